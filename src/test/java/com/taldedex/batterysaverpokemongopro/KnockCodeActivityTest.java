/*
 * Robolectric test for KnockCodeActivity: the four letter buttons build the code shown on screen
 * and vibrate, save writes it to "knockcode" in the "Settings" preferences, a reopened activity
 * shows it again, and reset clears both the preference and the display.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnockCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("Settings", 0);

    private static String shown(KnockCodeActivity a) {
        return ((TextView) a.findViewById(R.id.current_code)).getText().toString();
    }

    @Test
    public void recordsSavesExtendsAndResetsTheCode() {
        KnockCodeActivity a = Robolectric.buildActivity(KnockCodeActivity.class).setup().get();
        // The title carries three leading spaces.
        assertEquals("   Battery Saver for Go PRO!", a.getSupportActionBar().getTitle());
        for (int id : new int[] {R.id.buttonA, R.id.buttonB, R.id.buttonC, R.id.buttonD}) {
            a.findViewById(id).performClick();
        }
        // The displayed code always starts with one space, followed by the letters pressed.
        assertEquals(" ABCD", shown(a));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        a.findViewById(R.id.buttonsave).performClick();
        // The stored value is compared in upper case, so only the letters and their order are
        // checked, not their case.
        assertEquals("ABCD", sp.getString("knockcode", "").toUpperCase());
        assertEquals(a.getString(R.string.knockcode_saved), ShadowToast.getTextOfLatestToast());

        a = Robolectric.buildActivity(KnockCodeActivity.class).setup().get();
        // A new activity loads the saved code into the display, and further presses append to it.
        assertEquals(" ABCD", shown(a));
        a.findViewById(R.id.buttonA).performClick();
        assertEquals(" ABCDA", shown(a));
        a.findViewById(R.id.buttonreset).performClick();
        // Reset stores an empty string rather than removing the key, so the null default is never
        // returned.
        assertEquals("", sp.getString("knockcode", null));
        assertEquals(" ", shown(a));
    }
}
