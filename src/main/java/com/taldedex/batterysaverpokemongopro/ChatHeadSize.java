/*
 * Lets the user pick the floating chat head's size on a seek bar, previews it on an image and
 * saves it as "chathead_size" in the "Settings" preferences. Moving the bar only updates a pending
 * value and the preview. The save button writes that value and, if ChatHead is running, stops and
 * restarts it, because ChatHead reads the size only when it is created. onResume loads the saved
 * value back into the bar, which runs the change listener again.
 */
package com.taldedex.batterysaverpokemongopro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ChatHeadSize extends AppCompatActivity {
    private DisplayMetrics metrics;
    private ImageView mylogo;
    private TextView size_value_txt;
    private SeekBar myseekbar;
    /**
     * Last value chosen on the seek bar, in dp; it is written to preferences only when save is
     * pressed.
     */
    private int chatheadsizeint;
    private Button savebutton;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_size);

        ActionBar actionBar = getSupportActionBar();
        try {


            actionBar.setLogo(R.drawable.logoactionbar);
            actionBar.setTitle("   "+getResources().getString(R.string.chatheadtitle));
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        sp = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        spedit = sp.edit();

        metrics = getResources().getDisplayMetrics();
        myseekbar = (SeekBar) findViewById(R.id.seek_bar);

        savebutton = (Button) findViewById(R.id.button_chathead);
        size_value_txt = (TextView) findViewById(R.id.SizeValue);
        mylogo = (ImageView) findViewById(R.id.pokeball_size);





        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                spedit.putInt("chathead_size", chatheadsizeint);
                spedit.commit();

                // restart a running chat head so it picks up the new size
                Intent i = new Intent(getApplicationContext(), ChatHead.class);
                // The running check means saving does not start a chat head that was not already
                // running.
                if (isMyServiceRunning(ChatHead.class)==true) {
                    stopService(i);
                    startService(i);
                }
                Toast.makeText(getApplicationContext(), "Ok !", Toast.LENGTH_SHORT).show();
            }
        });
        myseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                chatheadsizeint = progress;

                size_value_txt.setText(String.valueOf(progress));

                // The preview uses the same formula as ChatHead (dp converted to pixels, plus 20),
                // so it matches the size of the real window.
                mylogo.getLayoutParams().height = toPixels(progress, metrics) + 20;
                mylogo.getLayoutParams().width =  toPixels(progress, metrics) + 20;

            }

        });


        // Setting a progress runs onProgressChanged when the value differs from the current one,
        // which fills chatheadsizeint and the preview before onResume applies the saved value.
        myseekbar.setProgress(50);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Here a missing key reads as 0, which passes the range check, and the next read then
        // defaults to 50. So a missing value and an out-of-range value both show 50.
        if (sp.getInt("chathead_size",0)<=150 && sp.getInt("chathead_size",0)>=0)
        {
            myseekbar.setProgress(sp.getInt("chathead_size",50));
        }
        else
        {
            myseekbar.setProgress(50);
        }



    }



    public static int toPixels(int dp, DisplayMetrics metrics){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Scans every running service and matches on the fully qualified class name.
     */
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
