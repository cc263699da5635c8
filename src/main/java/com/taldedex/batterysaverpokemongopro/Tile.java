/*
 * Quick Settings tile that, when tapped, starts the Screen_Off service with noticon and
 * no_notification if the app may draw overlays. Otherwise it opens the system screen for granting
 * that permission. The tile is set inactive each time it starts listening.
 */
package com.taldedex.batterysaverpokemongopro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class Tile extends TileService {
    @Override
                  public void onCreate() {
                      super.onCreate();

                  }

              @Override
                  public void onStartListening() {
                      super.onStartListening();

                      getQsTile().setState(android.service.quicksettings.Tile.STATE_INACTIVE);
                      getQsTile().updateTile();
                  }

              @Override
                  public void onClick() {
                      super.onClick();
                      Intent intent=new Intent(this, Screen_Off.class);
                      intent.putExtra("noticon", true);
                      intent.putExtra("no_notification",true);

                      if(check_overlay_permission()==1)
                      {
                          Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                          // NEW_TASK is needed because the activity is started from a service
                          // context rather than from an activity.
                          myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          startActivity(myIntent);
                      }
                      // The status is read again here, so if it is still 1 after the settings
                      // screen opens, the service is not started on this tap.
                      if(check_overlay_permission()==0 || check_overlay_permission()==2)
                      {
                          startService(intent);
                      }
                  }
    /**
     * Returns 0 below Android M, where no overlay grant is checked, 1 on M or later without the
     * grant, and 2 on M or later with it.
     */
    private int check_overlay_permission() {
        int status = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            status = 0;
        }
        else
        {boolean overlay = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay = Settings.canDrawOverlays(this.getApplicationContext());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && overlay != true) {
                status = 1;
            } else {
                status = 2;
            }
        }

        return status;
    }
}
