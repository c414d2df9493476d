/*
 * Starts pushService, through the receiving context, for every broadcast this receiver gets.
 */
package com.calribex.bolh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, pushService.class));
    }
}
