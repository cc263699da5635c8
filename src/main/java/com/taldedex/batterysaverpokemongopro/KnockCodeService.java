/*
 * Shows a full-screen dimmed overlay with four buttons and removes it once the stored knock code
 * is tapped correctly, when told the power button was pressed, or after 6 seconds. onCreate builds
 * the overlay, starts the 6-second timeout and registers a screen on/off receiver. onStartCommand
 * then either attaches the overlay or tears it down. Each tap appends a letter to code, and
 * check_code compares only once the tapped length reaches the stored length. Teardown goes through
 * turn_on_screen, which removes the overlay, cancels the timeout and stops the service, after
 * which onDestroy unregisters the receiver.
 */
package com.taldedex.batterysaverpokemongopro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class KnockCodeService extends Service {
    private BroadcastReceiver mReceiver;
    private WindowManager.LayoutParams params;
    private Button buttonA, buttonB, buttonC, buttonD;
    /**
     * Length of the stored code, read once in onCreate, so a code saved afterwards is not seen
     * until the service is created again.
     */
    private int code_length;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefs_edit;
    private Handler timeout_handler,adshandler;
    private Runnable timeout_runnable,myrunnable;
    private WindowManager windowManager;
    private View knockcodelayout;
    private LayoutInflater myinflater;
    private RelativeLayout mylayout;
    private ImageView mylogo;
    private Vibrator vb;
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;
    long lastClickTime = 0;
    /**
     * Letters tapped so far in this attempt, always upper case, and emptied after each wrong
     * attempt.
     */
    private String code ="";


    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        prefs_edit = prefs.edit();
        myinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mylayout=new RelativeLayout(this);
        vb= (Vibrator) getSystemService(VIBRATOR_SERVICE);

        timeout_handler = new Handler();
        timeout_runnable = new Runnable() {
            @Override
            public void run() {
                turn_on_screen();
            }
        };
        // The timeout runs from service creation, not from the last tap, so the overlay is removed
        // 6000 ms after onCreate whatever the user is doing.
        timeout_handler.postDelayed(timeout_runnable, 6000);

        code_length=prefs.getString("knockcode", "").length();

        knockcodelayout = myinflater.inflate(R.layout.knockcodeservice_layout, null);
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        params=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR ,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // This assignment replaces the FLAG_LAYOUT_IN_SCREEN passed to the constructor, leaving
        // only dither and dim-behind.
        params.flags = WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        buttonA = (Button) knockcodelayout.findViewById(R.id.buttonA);
        buttonB = (Button) knockcodelayout.findViewById(R.id.buttonB);
        buttonC = (Button) knockcodelayout.findViewById(R.id.buttonC);
        buttonD = (Button) knockcodelayout.findViewById(R.id.buttonD);

        buttonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vb.vibrate(20);
                code+="A";
                check_code();
            }
        });

        buttonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vb.vibrate(20);
                code+="B";
                check_code();
            }
        });

        buttonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vb.vibrate(20);
                code+="C";
                check_code();
            }
        });

        buttonD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vb.vibrate(20);
                code+="D";
                check_code();
            }
        });
        IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver=new ScreenState();
        registerReceiver(mReceiver,filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The overlay is shown for any start without the power_button_pressed extra set to true.
        // With that extra, the overlay is removed and the service stops.
        if (intent.getBooleanExtra("power_button_pressed", false))
        { turn_on_screen();
        }
        else
        {
            turn_off_screen();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void turn_off_screen()
    {
        if(mylayout!=null)
        {
        // isShown is true only while the layout is attached and visible, so a first call skips the
        // removal and just adds.
        if(mylayout.isShown())
        {
            // knockcodelayout is detached from its parent and mylayout from the window manager
            // here, because addView throws for a child that already has a parent or a view that is
            // already added.
            mylayout.removeAllViews();
            windowManager.removeView(mylayout);
        }
        }
        mylayout.addView(knockcodelayout);
        windowManager.addView(mylayout,params);
    }

    private void turn_on_screen()
    {
        // Guarding on isShown keeps removeView from being called for a layout that was never added
        // or was already removed.
        if (mylayout.isShown())
        {
            mylayout.removeAllViews();
            windowManager.removeView(mylayout);
        }

        // Cancelling the pending timeout keeps it from calling turn_on_screen again after the
        // service has stopped.
        timeout_handler.removeCallbacks(timeout_runnable);
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mylayout.isShown())
        {
            mylayout.removeAllViews();
            windowManager.removeView(mylayout);
        }

        timeout_handler.removeCallbacks(timeout_runnable);
        try
        {
            unregisterReceiver(mReceiver);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
    private void check_code() {
        // Nothing is checked until the tapped length equals the stored length, and a wrong attempt
        // resets code, so it never grows past that length. With a stored "ABCA", the fourth tap
        // triggers the comparison.
        if (code.length()==code_length)
        {
            if(code.toUpperCase().equals(prefs.getString("knockcode", "").toUpperCase()))
            {
                Intent intent=new Intent(this,Screen_Off.class);
                intent.putExtra("knock_ok", true);
                intent.putExtra("no_notification",true);
                startService(intent);
                turn_on_screen();
            }
            else
            {
                error_feedback();
                // Clearing code lets the next tap start a fresh attempt.
                code="";
            }
        }
    }

    private void error_feedback() {
        vb.vibrate(200);

        // The background flashes red for 500 ms and is then set to black, whatever colour the
        // layout had before.
        knockcodelayout.setBackgroundColor(Color.RED);
        Handler error_handler = new Handler();
        Runnable error_runnable = new Runnable() {
            @Override
            public void run() {
                knockcodelayout.setBackgroundColor(Color.BLACK);
            }
        };
        error_handler.postDelayed(error_runnable, 500);

    }
}
