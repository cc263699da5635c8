/*
 * Robolectric test that sends the boot-completed broadcast and checks which services are reported
 * as started, first with default settings and then after two flags are saved in the "Settings"
 * preferences.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> boot() {
        // Idling the main looper before and after the broadcast lets queued work and the receiver
        // run before the names are read.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return Recorded.startedNames();
    }

    @Test
    public void restoresTheChosenServicesAtBoot() {
        assertEquals(Arrays.asList(DisableHWButtons.class.getName()), boot());
        app.getSharedPreferences("Settings", 0).edit()
                .putBoolean("chathead", true).putBoolean("overlay", true).commit();
        // List equality is order-sensitive, so ChatHead, Screen_Off, DisableHWButtons must start
        // in exactly that order.
        assertEquals(Arrays.asList(ChatHead.class.getName(), Screen_Off.class.getName(),
                DisableHWButtons.class.getName()), boot());
    }
}
