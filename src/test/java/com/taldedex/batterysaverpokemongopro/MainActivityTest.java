package com.taldedex.batterysaverpokemongopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launches() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("   Battery Saver for Pokemon GO", a.getSupportActionBar().getTitle());
        for (int id : new int[] {R.id.primo_switch, R.id.secondo_switch, R.id.terzo_switch,
                R.id.quarto_switch, R.id.magnetic_switch}) {
            assertNotNull(a.findViewById(id));
        }
    }
}
