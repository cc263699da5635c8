/*
 * Robolectric tests for the DisableHWButtons accessibility service, calling its callbacks
 * directly. Window-state events decide whether ChatHead is started or stopped, depending on the
 * game's package and the "autostart" and "chathead" settings. Key events are consumed only while
 * both "keys" and "screen_off" are set, and volume keys always pass through.
 */
package com.taldedex.batterysaverpokemongopro;

import static com.taldedex.batterysaverpokemongopro.Recorded.started;
import static com.taldedex.batterysaverpokemongopro.Recorded.stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisableHWButtonsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);

    private static DisableHWButtons start() {
        // Creates the service and delivers one start command (flags 0, start id 1), so
        // onStartCommand has run before any event arrives.
        return Robolectric.buildService(DisableHWButtons.class).create().startCommand(0, 1).get();
    }

    private static AccessibilityEvent from(String packageName) {
        // Only the type and the package name are set, which is all these tests vary.
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    @Test
    public void showsTheChatHeadWithTheGameOnly() {
        sp.edit().putBoolean("autostart", true).commit();
        DisableHWButtons service = start();
        // With autostart on, the game coming to the front starts ChatHead and any other package
        // stops it.
        service.onAccessibilityEvent(from("com.nianticlabs.pokemongo"));
        assertNotNull(started(ChatHead.class));
        service.onAccessibilityEvent(from("com.example.other"));
        assertEquals(ChatHead.class.getName(), stopped());
        service.onAccessibilityEvent(from(app.getPackageName()));
        // The app's own package neither starts nor stops ChatHead, so opening its settings over
        // the game leaves the head alone.
        assertNull(stopped());
    }

    @Test
    public void leavesTheChatHeadAloneWhenAlwaysOnOrWithoutAutostart() {
        // With "chathead" on the head is meant to stay up, so leaving the game does not stop it
        // even with autostart on.
        sp.edit().putBoolean("autostart", true).putBoolean("chathead", true).commit();
        start().onAccessibilityEvent(from("com.example.other"));
        assertNull(stopped());

        sp.edit().putBoolean("autostart", false).putBoolean("chathead", false).commit();
        DisableHWButtons service = start();
        service.onAccessibilityEvent(from("com.nianticlabs.pokemongo"));
        service.onAccessibilityEvent(from("com.example.other"));
        assertNull(started(ChatHead.class));
        assertNull(stopped());
    }

    @Test
    public void blocksKeysButVolumeWhileTheScreenIsOff() {
        sp.edit().putBoolean("keys", true).putBoolean("screen_off", true).commit();
        DisableHWButtons service = start();
        // Returning true consumes the key: Back is blocked while the screen is off, but the volume
        // keys return false and reach the system.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // The same service instance follows the change, so the setting is read on each key event
        // rather than cached at start.
        sp.edit().putBoolean("screen_off", false).commit();
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        sp.edit().putBoolean("keys", false).putBoolean("screen_off", true).commit();
        // With "keys" off nothing is blocked, even while "screen_off" is set.
        assertFalse(start().onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
