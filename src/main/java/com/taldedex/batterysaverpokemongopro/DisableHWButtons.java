/*
 * An accessibility service that starts or stops the ChatHead service based on the package names of
 * incoming accessibility events, and that can swallow hardware key presses. Its two flags are
 * reloaded from the "Settings" preferences on each onStartCommand. MainActivity triggers that
 * after committing those preferences, so a preference change takes effect only after the next
 * start request.
 */
package com.taldedex.batterysaverpokemongopro;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class DisableHWButtons extends AccessibilityService {

    private boolean block=false;
    private boolean autostart= false;
    private SharedPreferences sp;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

        // Acts only when autostart is on. Events from one fixed external package start ChatHead.
        // Events from any other package except this app stop ChatHead, unless the chathead
        // preference is set.
        if (accessibilityEvent.getPackageName()!=null && autostart ==true) {


            if (accessibilityEvent.getPackageName().toString().equals("com.nianticlabs.pokemongo") ) {

                Intent l = new Intent(getApplicationContext(), ChatHead.class);

                startService(l);
            }

            else if(!sp.getBoolean("chathead",false) && !(accessibilityEvent.getPackageName().toString().equals("com.taldedex.batterysaverpokemongopro")))
            {
                Intent l = new Intent(getApplicationContext(), ChatHead.class);

                stopService(l);
            }

        }
    }

    @Override
    public void onCreate() {

        // sp has to exist before onStartCommand and the event and key callbacks, all of which read
        // it.
        sp = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);


        super.onCreate();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        block=sp.getBoolean("keys",false);
        autostart=sp.getBoolean("autostart",false);
        // Extras on the start intent are not read; both flags come from preferences alone.
        return START_NOT_STICKY;


    }



    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
            // Volume keys always pass through. Any other key is consumed, by returning true, only
            // while both the keys flag and the screen_off preference are true.
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP  || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // do nothing

            }
            else
        if (block==true && sp.getBoolean("screen_off",false)==true) {
            return true;
        }
        return super.onKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
