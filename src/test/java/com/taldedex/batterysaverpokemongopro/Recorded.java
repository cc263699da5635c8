/*
 * Shared test helpers that read what Robolectric recorded for the application: service start and
 * stop requests, and the views currently added through the window manager. Reading the records
 * consumes them, so tests use the helpers to clear old entries as well as to check new ones.
 */
package com.taldedex.batterysaverpokemongopro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What Robolectric recorded of the app: started services and the windows that are up. */
final class Recorded {
    private Recorded() {}

    /** The services started since the last call, drained from Robolectric's record. */
    static List<Intent> startedServices() {
        List<Intent> intents = new ArrayList<>();
        // Loops until the shadow returns null; every entry read is removed, so each call to this,
        // startedNames or started sees only starts made since the previous call.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /** The class names of those started services. */
    static List<String> startedNames() {
        List<String> names = new ArrayList<>();
        for (Intent i : startedServices()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** The first of those started services that runs the given class, or null. */
    static Intent started(Class<?> service) {
        // The intents that do not match are drained as well, so a later call will not see them.
        for (Intent i : startedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The class name of the next stopped service, or null. */
    static String stopped() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Returns the views the shadow window manager holds, in the order they were added; removed
     * views are no longer listed, and the tests treat this as the same list for every service in
     * the application.
     */
    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }
}
