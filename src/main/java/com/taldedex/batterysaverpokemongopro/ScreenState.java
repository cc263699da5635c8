/*
 * Turns every screen-on or screen-off broadcast into a start request for both Screen_Off and
 * KnockCodeService, flagged with power_button_pressed and no_notification, and leaves each service
 * to act on those extras in its own onStartCommand.
 */
package com.taldedex.batterysaverpokemongopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at run time by Screen_Off and KnockCodeService for ACTION_SCREEN_ON and
 * ACTION_SCREEN_OFF: either one means the power button was pressed, so both services are told to
 * take their overlay down. The context does not tell which one registered this receiver.
 */
public class ScreenState extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both services are always started, whichever one registered the receiver; startService
        // creates a service that is not yet running.
        for (Class<?> service : new Class<?>[] {Screen_Off.class, KnockCodeService.class}) {
            Intent i = new Intent(context, service);
            i.putExtra("power_button_pressed", true);
            i.putExtra("no_notification", true);
            context.startService(i);
        }
    }
}
