/*
 * Robolectric tests for KnockCodeService, which shows a pad of four buttons in an overlay window
 * and checks the letters pressed against the stored "knockcode". The right code starts Screen_Off
 * with knock_ok and the service stops itself; a wrong code flashes the pad red and clears the
 * entry. The pad also closes after six seconds or when started with power_button_pressed. Each
 * test begins with "ABCA" stored and the service already started.
 */
package com.taldedex.batterysaverpokemongopro;

import static com.taldedex.batterysaverpokemongopro.Recorded.started;
import static com.taldedex.batterysaverpokemongopro.Recorded.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KnockCodeServiceTest {
    private ServiceController<KnockCodeService> pad;

    @Before
    public void showThePad() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0)
                .edit().putString("knockcode", "ABCA").commit();
        pad = Robolectric.buildService(KnockCodeService.class).create().startCommand(0, 1);
    }

    /**
     * Finds the first visible window that contains buttonA and returns the buttons' parent, the
     * view whose background flashes; null means no pad is on screen.
     */
    private View padView() {
        for (View window : windows()) {
            View button = window.findViewById(R.id.buttonA);
            if (button != null && window.isShown()) {
                return (View) button.getParent();
            }
        }
        return null;
    }

    private void knock(String letters) {
        View view = padView();
        for (char c : letters.toCharArray()) {
            // Any letter other than A, B or C presses D.
            int id = c == 'A' ? R.id.buttonA : c == 'B' ? R.id.buttonB : c == 'C' ? R.id.buttonC : R.id.buttonD;
            view.findViewById(id).performClick();
        }
    }

    @Test
    public void rightCodeWakesTheScreen() {
        knock("ABCA");
        Intent ok = started(Screen_Off.class);
        assertTrue(ok.getBooleanExtra("knock_ok", false));
        assertTrue(ok.getBooleanExtra("no_notification", false));
        // The pad window is gone or hidden once the right code has been entered.
        assertNull(padView());
        assertTrue(shadowOf(pad.get()).isStoppedBySelf());
    }

    @Test
    public void rightCodeTakesScreenOffsOverlayDown() {
        // A running Screen_Off supplies a real overlay, which is the last window added, so the
        // test can see it taken down.
        ServiceController<Screen_Off> screenOff = Robolectric.buildService(Screen_Off.class,
                new Intent().putExtra("noticon", true)).create().startCommand(0, 1);
        View overlay = windows().get(windows().size() - 1);
        assertTrue(overlay.isShown());
        knock("ABCA");
        // Robolectric only records the start that KnockCodeService requested, so the test delivers
        // that intent to Screen_Off by hand.
        screenOff.get().onStartCommand(started(Screen_Off.class), 0, 2);
        assertFalse(overlay.isShown());
    }

    @Test
    public void wrongCodeFlashesRedAndClearsTheEntry() {
        knock("ABCD");
        View view = padView();
        // The red flash lasts 500 ms of the main looper before the pad turns black again.
        assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        assertNull(started(Screen_Off.class));
        // The wrong entry was cleared, so a fresh "ABCA" is checked on its own and succeeds.
        knock("ABCA");
        assertNull(padView());
    }

    @Test
    public void padClosesAfterSixSecondsOrOnThePowerButton() {
        // At 5.5 s the pad is still up; after a further 500 ms, six seconds in all, it has closed
        // and the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertTrue(padView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(padView());
        assertTrue(shadowOf(pad.get()).isStoppedBySelf());

        // Builds a second pad in the same test to check the power-button path.
        showThePad();
        pad.get().onStartCommand(new Intent().putExtra("power_button_pressed", true), 0, 2);
        assertNull(padView());
    }

    @Test
    public void startingAgainKeepsOnePad() {
        int shown = windows().size();
        // A second start while the pad is up adds no window, and the existing pad still accepts
        // the code.
        pad.get().onStartCommand(new Intent(), 0, 2);
        assertEquals(shown, windows().size());
        knock("ABCA");
        assertNull(padView());
    }
}
