/*
 * Runs a service that shows a draggable floating image over other apps, plus a second image pinned
 * at the bottom centre that is visible only while a drag is in progress. onCreate reads the size
 * and the last position from the "Settings" preferences, adds both windows and attaches a touch
 * listener. The listener moves the window on each move event. On release it treats a quick touch
 * as a tap that starts Screen_Off, optionally snaps to a screen edge, and then either closes the
 * service with a restore notification or saves the position. The size is read only in onCreate, so
 * a new size takes effect only after the service is recreated.
 */
package com.taldedex.batterysaverpokemongopro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ChatHead extends Service {

    private WindowManager windowManager;
    private ImageView chatHead;
    private ImageView x;
    private WindowManager.LayoutParams params;
    private WindowManager.LayoutParams xparams;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;
    /**
     * Side length in pixels of the floating window; the right-edge snap also uses it so the image
     * ends flush with the screen edge.
     */
    private int size;
    private int chatheadsizeint;

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.pokeredbig);
        x = new ImageView(this);
        x.setImageResource(R.drawable.x);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        sp = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit = sp.edit();
        // A stored size from 0 to 150 dp is used with 20 px added, which matches the preview in
        // ChatHeadSize. A missing key reads as 300 and, like any out-of-range value, falls back to
        // 50 dp. Example: 100 dp at density 2.0 gives 200 + 20 = 220 px.
        if (sp.getInt("chathead_size",300)<=150 && sp.getInt("chathead_size",300)>=0)
        {
            size=toPixels(sp.getInt("chathead_size",0),metrics)+20;
        }
        else
        {
            size=toPixels(50,metrics);
        }


        // TYPE_PHONE places the view above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to whatever is underneath.
        params = new WindowManager.LayoutParams(
                (size),
                (size),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are offsets of the window's top-left corner from the
        // screen's top-left corner, which the drag, snap and drop-zone math below rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Restores the last saved drop position, which defaults to 150,150 on first run and is
        // reset to that after a close.
        params.x = sp.getInt("paramx",150);
        params.y =  sp.getInt("paramy",150);



        xparams = new WindowManager.LayoutParams(
                (toPixels(50,metrics)),
                (toPixels(50,metrics)),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Pinned at the bottom centre and lifted 20 dp from the bottom edge; this window is never
        // moved.
        xparams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        xparams.x = 0;
        xparams.y = (toPixels(20,metrics));


        //this code is for dragging the chat head
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // Time of ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
            private long starttime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        starttime=System.currentTimeMillis();

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();


                        // Consuming DOWN is what keeps the MOVE and UP events of the same gesture
                        // coming to this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // a short touch counts as a tap
                        if (System.currentTimeMillis()-starttime <150)
                        {
                            // A tap does not return early, so it still runs the snap and the
                            // position save below.
                            Intent i = new Intent(getApplicationContext(), Screen_Off.class);
                            i.putExtra("noticon",true);
                            i.putExtra("no_notification",true);
                            startService(i);
                        }


                        if (sp.getBoolean("magnetic",false)==true) {

                            // Snapping uses the raw release point, not the window position. On a
                            // 1080 px wide screen, a release left of 360 moves the window to x =
                            // 0, a release right of 720 moves it to 1080 - size, and the middle
                            // third leaves it where it is.
                            if (event.getRawX() < (metrics.widthPixels / 3)) {
                                params.x = 0;
                                windowManager.updateViewLayout(chatHead, params);
                            } else if (event.getRawX() > metrics.widthPixels - (metrics.widthPixels / 3)) {
                                params.x = (metrics.widthPixels - size);
                                windowManager.updateViewLayout(chatHead, params);
                            }
                        }
                        x.setVisibility(View.INVISIBLE);

                        // dropped on the close target: hide the chat head and offer a notification to restore it
                        if (params.y  > metrics.heightPixels - toPixels(120, metrics) && params.x < metrics.widthPixels - (metrics.widthPixels / 3)  && params.x > (metrics.widthPixels / 3) ) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Tapping the notification restarts this service, which rebuilds the
                            // chat head at the 150,150 position saved just below.
                            Intent i = new Intent(getApplicationContext(), ChatHead.class);
                            i.putExtra("noticon",true);
                            PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification n = new Notification.Builder(getApplicationContext())
                                    .setContentText("Gotta catch'em all!")
                                    .setContentTitle("Battery Saver for Pokemon Go")
                                    .setSmallIcon(R.drawable.logoactionbar)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true)
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setStyle(new Notification.BigTextStyle().bigText("Restore ChatHead"))

                                    .build();

                            // Using the fixed id 0 means a later close replaces this notification
                            // instead of adding another, and auto-cancel removes it once tapped.
                            notificationManager.notify(0, n);
                            spedit.putInt("paramx",150);
                            spedit.putInt("paramy",150);
                            spedit.commit();
                            // onDestroy removes both windows. Returning here skips saving
                            // the drop position below.
                            stopSelf();
                            return true;
                        }

                        // Every other release persists the current offsets so the next onCreate
                        // reopens the chat head in the same place.
                        spedit.putInt("paramx",params.x);
                        spedit.putInt("paramy",params.y);
                        spedit.commit();


                        return true;
                    // New offsets are the start position plus the finger's raw displacement since
                    // DOWN; for example, a start of 150 and a move from raw 400 to raw 460 gives
                    // 210.
                    case MotionEvent.ACTION_MOVE:

                        x.setVisibility(View.VISIBLE);

                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinates
                        windowManager.updateViewLayout(chatHead, params);
                        return true;
                }
                // Other actions, such as CANCEL, are reported as unhandled and leave the saved
                // position unchanged.
                return false;
            }
        });

        // x is attached before the chat head and starts invisible; after this the touch listener
        // only toggles its visibility and never adds or removes it.
        windowManager.addView(x,xparams);
        x.setVisibility(View.INVISIBLE);
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatHead != null) windowManager.removeView(chatHead);
        if (x != null) windowManager.removeView(x);
    }

    /**
     * Converts density-independent pixels to whole screen pixels by truncation; for example, 50 dp
     * at density 2.75 gives 137.
     */
    public static int toPixels(int dp, DisplayMetrics metrics){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
