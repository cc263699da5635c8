/*
 * Robolectric tests for the ChatHeadSize activity: the seek bar drives the number label and the
 * preview size, the save button stores the size in the "Settings" preferences, and a ChatHead that
 * is already running is stopped and started again. Each test opens a fresh activity through
 * setup(), so onResume reads the stored value back into the seek bar.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadSizeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "Settings" file the activity writes, so the test can seed values before opening it
     * and check them after a save.
     */
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);

    private ChatHeadSize open() {
        return Robolectric.buildActivity(ChatHeadSize.class).setup().get();
    }

    @Test
    public void picksPreviewsAndSavesTheSize() {
        ChatHeadSize a = open();
        // The activity title carries three leading spaces before the string resource.
        assertEquals("   " + a.getString(R.string.chatheadtitle), a.getSupportActionBar().getTitle());
        ((SeekBar) a.findViewById(R.id.seek_bar)).setProgress(100);
        assertEquals("100", ((TextView) a.findViewById(R.id.SizeValue)).getText().toString());
        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        // The preview is the converted size plus 20 pixels on each side: a progress of 100 gives
        // toPixels(100) + 20 for both width and height.
        assertEquals(ChatHeadSize.toPixels(100, metrics) + 20, a.findViewById(R.id.pokeball_size).getLayoutParams().width);
        assertEquals(ChatHeadSize.toPixels(100, metrics) + 20, a.findViewById(R.id.pokeball_size).getLayoutParams().height);

        a.findViewById(R.id.button_chathead).performClick();
        assertEquals(100, sp.getInt("chathead_size", 0));
        assertEquals("Ok !", ShadowToast.getTextOfLatestToast());
        // With no ChatHead reported as running, a save starts and stops nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void saveRestartsARunningChatHead() {
        // A fake running-service entry for ChatHead, handed to the shadow ActivityManager, is what
        // makes the activity see the chat head as up.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHead.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        open().findViewById(R.id.button_chathead).performClick();
        // The save stops the running ChatHead and then starts it again, so the new size takes
        // effect.
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(running.service, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void resumeShowsTheSavedSizeOrFifty() {
        // With nothing stored the seek bar starts at 50, a stored 120 is shown as is, and a stored
        // 151 is not accepted and falls back to 50.
        assertEquals(50, ((SeekBar) open().findViewById(R.id.seek_bar)).getProgress());
        sp.edit().putInt("chathead_size", 120).commit();
        assertEquals(120, ((SeekBar) open().findViewById(R.id.seek_bar)).getProgress());
        sp.edit().putInt("chathead_size", 151).commit();
        assertEquals(50, ((SeekBar) open().findViewById(R.id.seek_bar)).getProgress());
    }
}
