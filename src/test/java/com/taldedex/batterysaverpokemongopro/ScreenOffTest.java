/*
 * Robolectric tests for the Screen_Off service, which covers the screen with a black overlay, sets
 * "screen_off", optionally shows an ongoing notification and starts DisableHWButtons when "keys"
 * is on. The overlay goes away on a double tap with less than 300 ms between taps, unless the
 * proximity sensor reports something near, on a power-button start from ScreenState, or when the
 * service is destroyed. A subclass whose window manager throws on addView checks that a later
 * start still shows the overlay.
 */
package com.taldedex.batterysaverpokemongopro;

import static com.taldedex.batterysaverpokemongopro.Recorded.started;
import static com.taldedex.batterysaverpokemongopro.Recorded.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taldedex.batterysaverpokemongopro")
public class ScreenOffTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * no_notification is the inverse of the argument, so turnOff(true) asks for the ongoing
     * notification.
     */
    private static Intent turnOff(boolean notification) {
        return new Intent(RuntimeEnvironment.getApplication(), Screen_Off.class)
                .putExtra("noticon", true).putExtra("no_notification", !notification);
    }

    private static ServiceController<Screen_Off> start(Intent intent) {
        return Robolectric.buildService(Screen_Off.class, intent).create().startCommand(0, 1);
    }

    private static boolean overlayUp() {
        // Screen_Off's overlay is the first window; an empty list also counts as no overlay.
        return !windows().isEmpty() && windows().get(0).isShown();
    }

    @Before
    public void clockPastFirstTap() {
        // Robolectric's clock starts near 0 ms, where a first tap would pair with lastClickTime 0.
        SystemClock.sleep(1000);
    }

    private static void tap() {
        // Taps the overlay's double-touch area, the view whose clicks are timed against each
        // other.
        windows().get(0).findViewById(R.id.doubletoucharea).performClick();
    }

    @Test
    public void turnsTheScreenOff() {
        sp.edit().putBoolean("keys", true).commit();
        start(turnOff(true));
        assertTrue(overlayUp());
        View overlay = windows().get(0);
        assertEquals(Color.BLACK, ((ColorDrawable) overlay.getBackground()).getColor());
        assertTrue(sp.getBoolean("screen_off", false));
        Intent keys = started(DisableHWButtons.class);
        // With "keys" on the service starts DisableHWButtons with disable_keys set and autostart
        // false.
        assertTrue(keys.getBooleanExtra("disable_keys", false));
        assertFalse(keys.getBooleanExtra("autostart", true));

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification is ongoing, and its content intent starts Screen_Off again with
        // noticon.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent again = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Screen_Off.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("noticon", false));

        View logo = overlay.findViewById(R.id.logo_home);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The logo is shown at first and is gone after one second of main-looper time; the
        // overlay's window brightness is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(0f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenBrightness, 0f);
    }

    @Test
    public void doubleTapUnder300msWakesTheScreen() {
        start(turnOff(false));
        assertEquals(0, shadowOf(nm).size());
        tap();
        // The first two taps are exactly 300 ms apart and do not count; the third comes 299 ms
        // after the second and wakes the screen, so the gap must be under 300 ms.
        SystemClock.sleep(300);
        tap();
        assertTrue(overlayUp());
        SystemClock.sleep(299);
        tap();
        assertFalse(overlayUp());
        assertFalse(sp.getBoolean("screen_off", true));
    }

    @Test
    public void tapsAreIgnoredWhileSomethingIsNear() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(proximity);
        start(turnOff(false));
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        tap();
        tap();
        assertTrue(overlayUp());
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
        tap();
        tap();
        assertFalse(overlayUp());
    }

    @Test
    public void powerButtonWakesTheScreen() {
        ServiceController<Screen_Off> controller = start(turnOff(false));
        // Drains the starts made so far so that only the start caused by the broadcast is found.
        Recorded.startedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Running the main looper delivers the screen-off broadcast to the ScreenState receiver
        // the service registered, which asks to start Screen_Off with power_button_pressed; the
        // test then delivers that intent by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pressed = started(Screen_Off.class);
        assertTrue(pressed.getBooleanExtra("power_button_pressed", false));
        controller.get().onStartCommand(pressed, 0, 2);
        assertFalse(overlayUp());
        assertFalse(sp.getBoolean("screen_off", true));
    }

    @Test
    public void stoppingTakesTheOverlayAndNotificationDown() {
        ServiceController<Screen_Off> controller = start(turnOff(true));
        // One notification while the service runs, none after it is destroyed.
        assertEquals(1, shadowOf(nm).size());
        controller.destroy();
        assertFalse(overlayUp());
        assertEquals(0, shadowOf(nm).size());
    }

    /** Screen_Off whose window manager refuses the overlay while refuse is set, as without the permission. */
    public static class Refused extends Screen_Off {
        boolean refuse = true;

        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            // Only the window manager is wrapped; every other system service is returned
            // unchanged.
            return !WINDOW_SERVICE.equals(name) ? service : Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                    new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                        if (refuse && method.getName().equals("addView")) {
                            throw new SecurityException("overlay permission not granted");
                        }
                        try {
                            return method.invoke(service, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the cause so the caller sees the real manager's own
                            // exception rather than the reflection wrapper.
                            throw e.getCause();
                        }
                    });
        }
    }

    @Test
    public void refusedOverlayIsShownOnALaterStart() {
        Refused service = Robolectric.buildService(Refused.class, turnOff(false)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The refused addView leaves no window, even after the delayed work has run.
        assertTrue(windows().isEmpty());
        service.refuse = false;
        // A new start with the refusal lifted shows the overlay, so a failed add must not keep the
        // service from trying again.
        service.onStartCommand(turnOff(false), 0, 2);
        assertTrue(overlayUp());
    }
}
