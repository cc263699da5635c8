/*
 * Robolectric tests of clicking the Tile quick-settings service under both results of the
 * overlay-permission check: with permission it starts Screen_Off with two boolean extras set, and
 * without it it opens the system overlay-permission screen for this package and starts no service.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clickTurnsTheScreenOff() {
        ShadowSettings.setCanDrawOverlays(true);
        // Building and creating through Robolectric lets onStartListening and onClick be called
        // directly.
        Tile tile = Robolectric.buildService(Tile.class).create().get();
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        Intent i = Recorded.started(Screen_Off.class);
        assertTrue(i.getBooleanExtra("noticon", false));
        assertTrue(i.getBooleanExtra("no_notification", false));
    }

    @Test
    public void clickWithoutPermissionOpensThePermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(Tile.class).create().get().onClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
