/*
 * Blacks out the display with a full-screen overlay window while the phone stays awake, and lifts
 * it again on a double tap or a start request. onStartCommand posts an ongoing notification whose
 * tap restarts the service with "noticon", which calls turn_off_screen. That adds the black
 * overlay and shows the logo, and one second later remove_banner hides the logo and turns the
 * backlight off. turn_on_screen removes the overlay and undoes the sensor and receiver
 * registrations. The "screen_off" preference mirrors the current state, and each change also
 * restarts DisableHWButtons with a matching "disable_keys" extra.
 */
package com.taldedex.batterysaverpokemongopro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Screen_Off extends Service implements SensorEventListener{

    private BroadcastReceiver mReceiver;
    private Handler adshandler;
    private Runnable myrunnable;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private RelativeLayout mylayout,doubletoucharea;
    private ImageView mylogo;
    private IntentFilter filter;
    private View xml_ads_layout;
    private LayoutInflater myinflater;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;
    /**
     * Two taps on the touch area that are closer together than this many milliseconds count as a
     * double tap.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;
    /**
     * Starts at zero, so the first tap can never complete a double tap.
     */
    long lastClickTime = 0;
    /**
     * Set by onSensorChanged; while true and a proximity sensor exists, taps on the overlay are
     * ignored.
     */
    private Boolean near=false;
    private SensorManager sensorManager;
    private Sensor mProximity;
    private Boolean fromchatheads=false;

    @Override
    public void onCreate() {
        super.onCreate();

        sp= getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit=sp.edit();
        adshandler=new Handler();
        // Runs one second after turn_off_screen to hide the logo and darken the backlight;
        // turn_on_screen cancels it if the overlay goes away first.
        myrunnable=new Runnable() {
            @Override
            public void run() {
                remove_banner();
            }
        };
        // Overlay root: an empty black layout that gets the inflated ads layout as its only child
        // each time the screen is turned off.
        mylayout=new RelativeLayout(this);
        mylayout.setBackgroundColor(Color.BLACK);
        myinflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        xml_ads_layout= myinflater.inflate(R.layout.ads_layout,null);
        mylogo=(ImageView)xml_ads_layout.findViewById(R.id.logo_home);
        doubletoucharea=(RelativeLayout)xml_ads_layout.findViewById(R.id.doubletoucharea);

        doubletoucharea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap check is skipped while the sensor reads near, unless no sensor was
                // found, in which case every tap counts.
                if (!near | (mProximity==null)) {
                    long clickTime = System.currentTimeMillis();
                    // Example: taps at 5000 and 5200 ms differ by 200, under 300, so the overlay
                    // is removed; taps at 5000 and 5400 differ by 400 and do nothing.
                    if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                        turn_on_screen();
                    }
                    // Updated on every counted tap, so each tap is compared only with the one just
                    // before it.
                    lastClickTime = clickTime;
                }
            }
        });
        // Screen on and off broadcasts go to ScreenState, registered here once per service
        // instance.
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenState();
        registerReceiver(mReceiver, filter);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Registers again because turn_on_screen unregisters the receiver; a later start after
            // the screen was turned back on would otherwise get no broadcasts.
            registerReceiver(mReceiver, filter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification restarts this service with "noticon" set, which is what turns
        // the screen off; FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and
        // refreshes its extras.
        Intent i = new Intent(this, Screen_Off.class);
        i.putExtra("noticon", true);
        PendingIntent pIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The flags passed to the constructor are overwritten on the next line; the window keeps
        // the screen on and dims what lies behind it.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.flags = WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;


        Notification n = new Notification.Builder(this)
                .setContentText("Gotta catch'em all!")
                .setContentTitle("Battery Saver for Pokemon Go")
                .setSmallIcon(R.drawable.logoactionbar)
                .setContentIntent(pIntent)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MIN)
                .setStyle(new Notification.BigTextStyle().bigText("Gotta catch'em all!"))
                .build();
        // Ongoing, so it cannot be swiped away; using id 0 means each start replaces the same
        // notification.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        if (!intent.getBooleanExtra("no_notification",false)) {
            notificationManager.notify(0, n);
        }
        // A power-button or knock start lifts the overlay and skips the sensor lookup, so
        // mProximity and sensorManager keep whatever earlier starts set, possibly null.
        if (intent.getBooleanExtra("power_button_pressed",false) || intent.getBooleanExtra("knock_ok",false)){
            turn_on_screen();
        } else {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        // After the sensor is looked up, so that turn_off_screen listens to it on a first start.
        if (intent.getBooleanExtra("noticon", false)) {
            turn_off_screen();
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service on its
        // own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Order matters: load_banner resets the brightness override before the window is added, so the
     * overlay first appears at system brightness with the logo.
     */
    private void turn_off_screen() {
        if (mProximity!=null) {
            sensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        spedit.putBoolean("screen_off", true);
        spedit.commit();
        load_banner();
        Intent i=new Intent(getApplicationContext(),DisableHWButtons.class);
        // Hardware keys are disabled only if the "keys" setting is on.
        i.putExtra("disable_keys",sp.getBoolean("keys",false));
        i.putExtra("autostart",sp.getBoolean("autostart",false));
        startService(i);
        // isShown is false until the layout is attached, so repeated off requests add the overlay
        // only once; a repeat just posts the delayed update again.
        if(!mylayout.isShown()){
                mylayout.addView(xml_ads_layout, params);
                try {
                    windowManager.addView(mylayout, params);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    // Without the window, the child is freed for the next start and the delayed
                    // update, which needs an added view, is not posted.
                    mylayout.removeView(xml_ads_layout);
                    return;
                }
        }
        // After one second remove_banner hides the logo and sets the backlight off.
        adshandler.postDelayed(myrunnable,1000);
    }

    private void turn_on_screen(){
        spedit.putBoolean("screen_off",false);
        spedit.commit();
        // Nothing is undone unless the overlay is showing, so repeated on requests only rewrite
        // the preference.
        if(mylayout.isShown()){
            // Detaching the ads layout lets turn_off_screen add it to the root again later.
            mylayout.removeAllViews();
            windowManager.removeView(mylayout);
            adshandler.removeCallbacks(myrunnable);

            Intent i=new Intent(getApplicationContext(),DisableHWButtons.class);
            // Keys are always re-enabled here, whatever the "keys" setting says.
            i.putExtra("disable_keys",false);
            i.putExtra("autostart",sp.getBoolean("autostart",false));
            startService(i);
            try {
                // sensorManager stays null if the first start asked to turn the screen on, hence
                // the catch.
                sensorManager.unregisterListener(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                unregisterReceiver(mReceiver);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void remove_banner(){
        if(mylogo.isShown()){
            mylogo.setVisibility(View.GONE);
        }
        // OFF asks for the lowest backlight for this window. updateViewLayout applies it at once.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        windowManager.updateViewLayout(mylayout, params);
    }

    private void load_banner(){
        // NONE lets the window follow the system brightness. This takes effect when the overlay is
        // next added.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        mylogo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restarts DisableHWButtons with the stored "keys" setting; turn_on_screen then restarts
        // it with keys enabled if the overlay is still showing.
        Intent i = new Intent(getApplicationContext(), DisableHWButtons.class);
        i.putExtra("disable_keys", sp.getBoolean("keys", false));
        i.putExtra("autostart",sp.getBoolean("autostart",false));
        startService(i);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only id 0.
        notificationManager.cancelAll();
        turn_on_screen();
        // Repeats turn_on_screen's cleanup for when the overlay was not showing; the extra catches
        // cover listeners that are already unregistered.
        try {
            sensorManager.unregisterListener(this);
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // checking sensor type
        if(sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY){
            // checking distance
            if(sensorEvent.values[0] == 0){
                near = true;
            }else{
                near = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}
}
