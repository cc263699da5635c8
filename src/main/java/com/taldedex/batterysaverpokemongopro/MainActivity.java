/*
 * Main settings screen where five switches each commit a boolean to the "Settings" preferences and
 * start or stop the ChatHead, Screen_Off or DisableHWButtons services. onResume rebuilds every
 * switch from its stored preference combined with the current overlay or accessibility permission.
 * Because setChecked runs a switch's listener whenever its state changes, this also rewrites
 * preferences and starts or stops services. It then starts services from the final switch states,
 * always sending DisableHWButtons two start requests so it reloads its flags. The chathead and
 * autostart switches exclude each other: turning either on unchecks the other.
 */
package com.taldedex.batterysaverpokemongopro;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private Switch overlayswitch;

    private Switch keysswitch;
    private Switch chatheadswitch;
    private Switch autostartswitch;
    private Switch magneticswitch;


    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logoactionbar);
        actionBar.setTitle("   Battery Saver for Pokemon GO");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        sp = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit = sp.edit();


        overlayswitch = (Switch) findViewById(R.id.primo_switch);

        keysswitch = (Switch) findViewById(R.id.secondo_switch);
        chatheadswitch = (Switch) findViewById(R.id.terzo_switch);
        autostartswitch = (Switch) findViewById(R.id.quarto_switch);

        magneticswitch= (Switch) findViewById(R.id.magnetic_switch);





        overlayswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The preference is committed before the permission check so that onResume, after
                // the user returns from the system screen, still sees the request and can report a
                // missing permission.
                if (b==true) {
                    spedit.putBoolean("overlay",true);
                    spedit.commit();
                    // Code 1 sends the user to the system overlay screen for this package.
                    // Screen_Off is started only when overlays are allowed (0 or 2); otherwise
                    // onResume deals with it on return.
                    if (check_overlay_permission()== 1) {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivity(myIntent);

                    }
                    if (check_overlay_permission()==0 || check_overlay_permission()==2) {

                        Intent i = new Intent(getApplicationContext(), Screen_Off.class);
                        startService(i);
                    }
                }


                else if (b == false) {
                    spedit.putBoolean("overlay",false);
                    spedit.commit();
                    Intent i = new Intent(getApplicationContext(), Screen_Off.class);
                    stopService(i);

                }


            }
        });

        keysswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                        spedit.putBoolean("keys",true);
                        spedit.commit();

                    // Only the preference is saved here; DisableHWButtons picks it up from the
                    // start request that onResume sends.
                    if (check_accessibility_permission()==false) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivityForResult(intent, 0);
                    }

                }
                else if (b == false) {
                    spedit.putBoolean("keys",false);
                    spedit.commit();

                }
            }
        });

        chatheadswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    spedit.putBoolean("chathead",true);
                    spedit.commit();
                    if (check_overlay_permission()== 1) {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivity(myIntent);
                    }
                    if (check_overlay_permission()==0 || check_overlay_permission()==2) {
                        Intent i = new Intent(getApplicationContext(),ChatHead.class);
                        startService(i);
                    }
                    // Enabling the always-on chat head turns autostart off. That switch's listener
                    // then saves autostart=false and sends DisableHWButtons a start request so it
                    // reloads its flags.
                    autostartswitch.setChecked(false);

                }
                else if (b == false) {
                    spedit.putBoolean("chathead",false);
                    spedit.commit();
                    Intent i = new Intent(getApplicationContext(),ChatHead.class);
                    stopService(i);

                }

            }
        });


        autostartswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    spedit.putBoolean("autostart",true);
                    spedit.commit();
                    if (check_accessibility_permission()==false) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivityForResult(intent, 0);
                    }

                    // The start request makes DisableHWButtons reload its flags from the
                    // preferences committed just above; that service does not read the extra.
                    Intent i = new Intent(getApplicationContext(),DisableHWButtons.class);
                    i.putExtra("autostart",true);
                    startService(i);

                    // If chatheadswitch was checked, this runs its listener, which stops ChatHead
                    // and saves chathead=false.
                    chatheadswitch.setChecked(false);

                }
                else if (b == false) {
                    spedit.putBoolean("autostart",false);
                    spedit.commit();
                    // The start request is sent on disable too, so a running DisableHWButtons
                    // picks up autostart=false.
                    Intent i = new Intent(getApplicationContext(),DisableHWButtons.class);
                    i.putExtra("autostart",false);
                    startService(i);

                }

            }
        });

        magneticswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    spedit.putBoolean("magnetic",true);
                    spedit.commit();

                }
                if (b == false) {
                    spedit.putBoolean("magnetic",false);
                    spedit.commit();

                }

            }
        });



    }






    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The switch is on only when the preference is on and overlays are allowed. If the
        // preference is on without the permission, the switch is unchecked with a toast; if it had
        // been on, its listener then saves false and stops Screen_Off.
        if (sp.getBoolean("overlay",false)==true && (check_overlay_permission()==0 || check_overlay_permission()==2)) {
            overlayswitch.setChecked(true);
        }
        else if(sp.getBoolean("overlay",false)==true && check_overlay_permission()==1){
            overlayswitch.setChecked(false);
            Toast.makeText(getApplicationContext(),R.string.overlay, Toast.LENGTH_LONG).show();
        }
        else {
            overlayswitch.setChecked(false);
        }

        // keys and autostart are on only when stored on and DisableHWButtons is enabled in
        // accessibility settings; a stored on without that is shown off with a toast.
        if (sp.getBoolean("keys",false)==true && check_accessibility_permission()==true) {
            keysswitch.setChecked(true);
        }
        else if(sp.getBoolean("keys",false)==true && check_accessibility_permission()==false){
            keysswitch.setChecked(false);
            Toast.makeText(getApplicationContext(),R.string.accessibility_1, Toast.LENGTH_LONG).show();
        }
        else if(sp.getBoolean("keys",false)==false){

            keysswitch.setChecked(false);
        }
        if (sp.getBoolean("autostart",false)==true && check_accessibility_permission()==true) {
            autostartswitch.setChecked(true);
        }
        else if(sp.getBoolean("autostart",false)==true && check_accessibility_permission()==false){
            autostartswitch.setChecked(false);
            Toast.makeText(getApplicationContext(),R.string.accessibility_1, Toast.LENGTH_LONG).show();
        }
        else if(sp.getBoolean("autostart",false)==false){

            autostartswitch.setChecked(false);
        }


        // This is resolved after autostart. If both preferences are true, checking this switch
        // unchecks autostartswitch through its listener, leaving only chathead set.
        if (sp.getBoolean("chathead",false)==true && (check_overlay_permission()==0 || check_overlay_permission()==2)) {
            chatheadswitch.setChecked(true);
        }
        else if(sp.getBoolean("chathead",false)==true && check_overlay_permission()==1){
            chatheadswitch.setChecked(false);
            Toast.makeText(getApplicationContext(),(R.string.overlay),Toast.LENGTH_LONG).show();
        }
        else {
            chatheadswitch.setChecked(false);

        }
        // Services are started from the final switch states, after the listener side effects above
        // have run.
        if (chatheadswitch.isChecked() == true) {
            Intent i = new Intent(getApplicationContext(), ChatHead.class);
            startService(i);
        }

        if (overlayswitch.isChecked() == true) {
            Intent i = new Intent(getApplicationContext(), Screen_Off.class);
            startService(i);
        }




        // DisableHWButtons gets a start request in both branches, so it always rereads its flags;
        // the autostart block below sends a second request.
        if (keysswitch.isChecked() == true) {
            Intent i  = new Intent(getApplicationContext(),DisableHWButtons.class);
            i.putExtra("keys",true);
            startService(i);
        }

        else {
            Intent i  = new Intent(getApplicationContext(),DisableHWButtons.class);
            i.putExtra("keys",false);
            startService(i);
        }


        if (autostartswitch.isChecked() == true) {
            Intent i = new Intent(getApplicationContext(), DisableHWButtons.class);
            i.putExtra("autostart", true);
            startService(i);
        }
        else {
            Intent i = new Intent(getApplicationContext(), DisableHWButtons.class);
            i.putExtra("autostart",false);
            startService(i);
        }


        // magnetic needs no permission, so the switch simply mirrors the preference, which
        // ChatHead reads on each release.
        if (sp.getBoolean("magnetic",false) == true) {
            magneticswitch.setChecked(true);

        } else

            magneticswitch.setChecked(false);

    }


    // 0: no runtime permission needed, 1: overlay permission missing, 2: overlay permission granted
    private int check_overlay_permission() {
        boolean overlay;
        int status;

        // Below API 23 (M), overlay rights are granted at install, so the result is 0; from M on,
        // Settings.canDrawOverlays chooses between 1 and 2. Callers treat 0 and 2 alike.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay = Settings.canDrawOverlays(getApplicationContext());
            } else {
                overlay = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && overlay== false) {
                status=1;

            } else {
                status=2;
            }

        }
        else{
            status=0;
        }
        return status;
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.taldedex.batterysaverpokemongo.Screen_Off".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean check_accessibility_permission() {

        boolean enabled = false;

        // Enabled accessibility services are stored as one colon-separated string of flattened
        // component names, so this is a substring search for this app's DisableHWButtons entry. A
        // null setting counts as disabled.
        ComponentName expectedComponentName = new ComponentName(this, DisableHWButtons.class);
        String enabledServicesSetting = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
        {
            enabled=false;
        }
        else {
            if (enabledServicesSetting.contains(expectedComponentName.flattenToString())) {
                enabled=true;
            }
            else
            {
                enabled=false;
            }

        }
        return  enabled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            // The only handled entry opens the chat head size screen; false is returned for every
            // item.
            case R.id.MENU_1:
                Intent i = new Intent(getApplicationContext(),ChatHeadSize.class);
                startActivity(i);
                break;

        }
        return false;
    }
}
