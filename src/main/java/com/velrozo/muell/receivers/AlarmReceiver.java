/*
 * Turns an alarm broadcast into the alarm screen. It reads the string extra "names" and passes it
 * on to AlarmActivity as the extra "type".
 */
package com.velrozo.muell.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrozo.muell.AlarmActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // get types
        String type = intent.getStringExtra("names");

        // start alarm activity
        Intent alarmActivityIntent = new Intent(context, AlarmActivity.class);
        alarmActivityIntent.putExtra("type", type);
        // A receiver's context has no task of its own, so startActivity from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(alarmActivityIntent);
    }
}
