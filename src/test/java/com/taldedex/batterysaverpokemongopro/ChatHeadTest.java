/*
 * Robolectric tests for the ChatHead service, which adds two windows: a hidden close target first
 * and the draggable head last. Touch events are sent straight to the head view and the tests check
 * its WindowManager.LayoutParams, the saved "paramx" and "paramy", and the services it starts. A
 * short press is treated as a tap and a press held for 200 ms as a drag; the tests rely on
 * Robolectric's clock, which SystemClock.sleep moves forward.
 */
package com.taldedex.batterysaverpokemongopro;

import static com.taldedex.batterysaverpokemongopro.Recorded.started;
import static com.taldedex.batterysaverpokemongopro.Recorded.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taldedex.batterysaverpokemongopro")
public class ChatHeadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);
    private final DisplayMetrics metrics = app.getResources().getDisplayMetrics();

    /**
     * The head is the last window added and the close target the first, so both helpers depend on
     * ChatHead adding them in that order.
     */
    private static View head() {
        return windows().get(windows().size() - 1);
    }

    private static View closeTarget() {
        return windows().get(0);
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * The coordinates go into a MotionEvent that is sent straight to the head view; both
     * timestamps use the current Robolectric uptime.
     */
    private static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        head().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A press, a move by (dx, dy) and, 200 ms later, the release: a drag, not a tap. */
    private static void drag(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy);
        SystemClock.sleep(200);
        touch(MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
    }

    @Test
    public void showsTheChatHeadAtTheSavedSizeAndPlace() {
        // Seeds a size of 100 and a place of (40, 60) before the service is created, because
        // onCreate reads them only once.
        sp.edit().putInt("chathead_size", 100).putInt("paramx", 40).putInt("paramy", 60).commit();
        Robolectric.buildService(ChatHead.class).create();
        assertEquals(2, windows().size());
        assertEquals(View.INVISIBLE, closeTarget().getVisibility());
        assertEquals(ChatHead.toPixels(100, metrics) + 20, params(head()).width);
        assertEquals(ChatHead.toPixels(100, metrics) + 20, params(head()).height);
        assertEquals(40, params(head()).x);
        assertEquals(60, params(head()).y);
    }

    @Test
    public void sizeFallsBackToFiftyAndPlaceTo150() {
        Robolectric.buildService(ChatHead.class).create();
        // With nothing stored the width is toPixels(50) with no 20-pixel margin, unlike a stored
        // size, and the place defaults to (150, 150).
        assertEquals(ChatHead.toPixels(50, metrics), params(head()).width);
        assertEquals(150, params(head()).x);
        assertEquals(150, params(head()).y);
    }

    @Test
    public void dragMovesTheChatHeadAndSavesItsPlace() {
        Robolectric.buildService(ChatHead.class).create();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // A move of (+30, +60) from the press carries the head from the default (150, 150) to
        // (180, 210).
        touch(MotionEvent.ACTION_MOVE, 230, 260);
        assertEquals(180, params(head()).x);
        assertEquals(210, params(head()).y);
        // The close target is shown only while a drag is in progress and is hidden again on
        // release.
        assertEquals(View.VISIBLE, closeTarget().getVisibility());
        // Holding for 200 ms makes the release count as the end of a drag; tapTurnsTheScreenOff
        // holds for only 100 ms and gets a tap.
        SystemClock.sleep(200);
        touch(MotionEvent.ACTION_UP, 230, 260);
        assertEquals(View.INVISIBLE, closeTarget().getVisibility());
        assertEquals(180, sp.getInt("paramx", 0));
        assertEquals(210, sp.getInt("paramy", 0));
        // A drag must not turn the screen off.
        assertNull(started(Screen_Off.class));
    }

    @Test
    public void magneticChatHeadSnapsToTheNearerEdge() {
        sp.edit().putBoolean("magnetic", true).commit();
        Robolectric.buildService(ChatHead.class).create();
        // The three releases land at raw x = w/3 - 1, 2w/3 + 1 and w/2, where w is the screen
        // width: just inside the left third, which snaps to 0, just inside the right third, which
        // snaps to w minus the head width, and the middle, which keeps the dragged position.
        drag(metrics.widthPixels / 3 - 201, 0);
        assertEquals(0, params(head()).x);
        drag(metrics.widthPixels - 199 - metrics.widthPixels / 3, 0);
        assertEquals(metrics.widthPixels - params(head()).width, params(head()).x);
        // The snapped position, not the release point, is what gets saved.
        assertEquals(params(head()).x, sp.getInt("paramx", 0));
        int before = params(head()).x;
        drag(metrics.widthPixels / 2 - 200, 0);
        assertEquals(before + metrics.widthPixels / 2 - 200, params(head()).x);
    }

    @Test
    public void tapTurnsTheScreenOff() {
        Robolectric.buildService(ChatHead.class).create();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        SystemClock.sleep(100);
        touch(MotionEvent.ACTION_UP, 200, 200);
        Intent i = started(Screen_Off.class);
        // A tap starts Screen_Off with both noticon and no_notification set.
        assertTrue(i.getBooleanExtra("noticon", false));
        assertTrue(i.getBooleanExtra("no_notification", false));
    }

    @Test
    public void releaseOnTheCloseTargetDismissesTheChatHead() {
        ServiceController<ChatHead> controller = Robolectric.buildService(ChatHead.class).create();
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        // The release lands at the bottom centre of the screen, over the close target.
        touch(MotionEvent.ACTION_MOVE, metrics.widthPixels / 2, metrics.heightPixels - 20);
        SystemClock.sleep(200);
        touch(MotionEvent.ACTION_UP, metrics.widthPixels / 2, metrics.heightPixels - 20);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The dismissed head leaves a notification whose content intent starts ChatHead again as a
        // service.
        assertEquals("Restore ChatHead", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent restore = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isServiceIntent());
        assertEquals(ChatHead.class.getName(), restore.getComponent().getClassName());
        // The stored place stays at (150, 150), not at the release point over the close target.
        assertEquals(150, sp.getInt("paramx", 0));
        assertEquals(150, sp.getInt("paramy", 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service removes both of its windows.
        assertTrue(windows().isEmpty());
    }
}
