/*
 * On any broadcast it is registered for, starts the app's services according to the saved
 * settings.
 */
package com.taldedex.batterysaverpokemongopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupManager extends BroadcastReceiver {
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;

    @Override
    public void onReceive(Context context, Intent intent) {
        sp=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("chathead",false)){
            Intent i=new Intent(context, ChatHead.class);
            context.startService(i);
        }
        if (sp.getBoolean("overlay",false)){
            // Started without extras, Screen_Off only posts its notification and looks up the
            // sensor; the overlay appears later.
            Intent l=new Intent(context, Screen_Off.class);
            context.startService(l);
        }
        // DisableHWButtons is started every time, with no extras.
        Intent e=new Intent(context,DisableHWButtons.class);
        context.startService(e);
    }
}
