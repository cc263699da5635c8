/*
 * Robolectric tests for MainActivity's switches, which store "overlay", "keys", "chathead",
 * "autostart" and "magnetic" in the "Settings" preferences and start or stop the matching
 * services. Switches that need the overlay permission or the accessibility service send the user
 * to the system settings screen, and the check happens again on resume: the switch shows as
 * checked only once the permission or service is actually in place. The chat-head and autostart
 * switches exclude each other, both on click and when the stored values are read back on resume.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);
    /**
     * The controller is kept so tests can call pause() and resume() to replay the permission
     * checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // Drains the services started during setup, so later checks see only what the test's own
        // clicks start.
        Recorded.startedNames();
    }

    private Switch sw(int id) {
        return a.findViewById(id);
    }

    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Returns the action of the next started activity when it has one, for settings screens,
        // or else its target class name; null when no activity was started.
        return i == null ? null : i.getAction() != null ? i.getAction() : i.getComponent().getClassName();
    }

    private void enableAccessibility() {
        // Lists DisableHWButtons in the secure setting of enabled accessibility services, in the
        // flattened component form the system uses.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, DisableHWButtons.class).flattenToString());
    }

    @Test
    public void launches() {
        open();
        assertEquals("   Battery Saver for Pokemon GO", a.getSupportActionBar().getTitle());
        for (int id : new int[] {R.id.primo_switch, R.id.secondo_switch, R.id.terzo_switch,
                R.id.quarto_switch, R.id.magnetic_switch}) {
            assertFalse(sw(id).isChecked());
        }
    }

    @Test
    public void overlaySwitchStartsAndStopsScreenOff() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        sw(R.id.primo_switch).performClick();
        // With the permission granted, turning the overlay switch on saves "overlay" and starts
        // Screen_Off; turning it off saves false and stops it.
        assertTrue(sp.getBoolean("overlay", false));
        assertTrue(Recorded.startedNames().contains(Screen_Off.class.getName()));
        sw(R.id.primo_switch).performClick();
        assertFalse(sp.getBoolean("overlay", true));
        assertEquals(Screen_Off.class.getName(), Recorded.stopped());
    }

    @Test
    public void overlaySwitchAsksForPermissionThenStartsOnResume() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        sw(R.id.primo_switch).performClick();
        // The preference is saved as on even though the permission is missing; the click opens the
        // overlay-permission screen for this package and Screen_Off is not started yet.
        assertTrue(sp.getBoolean("overlay", false));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertFalse(Recorded.startedNames().contains(Screen_Off.class.getName()));

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, resume checks the switch and starts Screen_Off.
        controller.pause().resume();
        assertTrue(sw(R.id.primo_switch).isChecked());
        assertTrue(Recorded.startedNames().contains(Screen_Off.class.getName()));
    }

    @Test
    public void overlaySwitchesShowUncheckedWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        // Covers both switches that need the overlay permission: each opens the permission screen,
        // and while the permission is still missing resume leaves the switch unchecked and shows
        // the overlay toast.
        for (int id : new int[] {R.id.primo_switch, R.id.terzo_switch}) {
            sw(id).performClick();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity());
            controller.pause().resume();
            assertFalse(sw(id).isChecked());
            assertEquals(a.getString(R.string.overlay), ShadowToast.getTextOfLatestToast());
        }
        // The chat-head switch must not start ChatHead without the permission.
        assertFalse(Recorded.startedNames().contains(ChatHead.class.getName()));
    }

    @Test
    public void keysSwitchNeedsTheAccessibilityService() {
        open();
        sw(R.id.secondo_switch).performClick();
        // "keys" is saved and DisableHWButtons is started even though the accessibility service is
        // off, but the switch shows as unchecked after resume until it is enabled.
        assertTrue(sp.getBoolean("keys", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity());
        controller.pause().resume();
        assertFalse(sw(R.id.secondo_switch).isChecked());
        assertEquals(a.getString(R.string.accessibility_1), ShadowToast.getTextOfLatestToast());
        assertTrue(Recorded.startedNames().contains(DisableHWButtons.class.getName()));

        enableAccessibility();
        sw(R.id.secondo_switch).performClick();
        // With the service enabled the click opens no settings screen and resume keeps the switch
        // checked.
        assertNull(nextActivity());
        controller.pause().resume();
        assertTrue(sw(R.id.secondo_switch).isChecked());
        sw(R.id.secondo_switch).performClick();
        assertFalse(sp.getBoolean("keys", true));
    }

    @Test
    public void chatHeadAndAutostartSwitchesExcludeEachOther() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        sw(R.id.terzo_switch).performClick();
        assertTrue(sp.getBoolean("chathead", false));
        assertTrue(Recorded.startedNames().contains(ChatHead.class.getName()));

        // Turning autostart on opens the accessibility settings, starts DisableHWButtons with the
        // autostart extra, unchecks the chat-head switch, saves "chathead" as false and stops
        // ChatHead.
        sw(R.id.quarto_switch).performClick();
        assertTrue(sp.getBoolean("autostart", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DisableHWButtons.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("autostart", false));
        assertFalse(sw(R.id.terzo_switch).isChecked());
        assertFalse(sp.getBoolean("chathead", true));
        assertEquals(ChatHead.class.getName(), Recorded.stopped());

        // Turning the chat head back on unchecks autostart and saves it as false, and
        // DisableHWButtons is started again; the next click turns the chat head off.
        sw(R.id.terzo_switch).performClick();
        assertFalse(sw(R.id.quarto_switch).isChecked());
        assertFalse(sp.getBoolean("autostart", true));
        assertTrue(Recorded.startedNames().contains(DisableHWButtons.class.getName()));
        sw(R.id.terzo_switch).performClick();
        assertFalse(sp.getBoolean("chathead", true));
    }

    @Test
    public void resumeKeepsOnlyTheChatHeadWhenBothAreSaved() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibility();
        // When both values are stored as true, resume keeps the chat head and writes autostart
        // back as false.
        sp.edit().putBoolean("chathead", true).putBoolean("autostart", true).commit();
        open();
        assertTrue(sw(R.id.terzo_switch).isChecked());
        assertFalse(sw(R.id.quarto_switch).isChecked());
        assertTrue(sp.getBoolean("chathead", false));
        assertFalse(sp.getBoolean("autostart", true));
    }

    @Test
    public void magneticSwitchSavesAndShowsTheSetting() {
        open();
        sw(R.id.magnetic_switch).performClick();
        assertTrue(sp.getBoolean("magnetic", false));
        // Resume reads "magnetic" back from the preferences, so a value changed outside the switch
        // is shown.
        sp.edit().putBoolean("magnetic", false).commit();
        controller.pause().resume();
        assertFalse(sw(R.id.magnetic_switch).isChecked());
    }

    @Test
    public void menuOpensChatHeadSize() {
        open();
        // The menu is inflated into a RoboMenu so that selecting MENU_1 can be tested without a
        // real menu; it opens ChatHeadSize.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.MENU_1));
        assertEquals(ChatHeadSize.class.getName(), nextActivity());
    }
}
