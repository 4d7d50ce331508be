/*
 * Cancels the pending alarm, opens MainActivity, posts an UpdateTownDataEvent on the default
 * EventBus and finishes, all within onCreate. A configuration change restarts it with
 * Helper.locale applied.
 */
package com.velrozo.muell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.wizard.UpdateTownDataEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Cancels the alarm and returns to the main screen
 *
 */
public class StopAlarmActivity extends MuellAppCompatActivity {
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so request
        // code -1 and the AlarmActivity target must equal those used when the alarm was set.
        PendingIntent alarmIntent = PendingIntent.getActivity(StopAlarmActivity.this, -1, new Intent(StopAlarmActivity.this, AlarmActivity.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancel the alarm
        alarmManager.cancel(alarmIntent);

        startActivity(new Intent(StopAlarmActivity.this, MainActivity.class));

        EventBus.getDefault().post(new UpdateTownDataEvent(true, false));

        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // check if locale changed
        Configuration configuration = getResources().getConfiguration();
        // locale starts null, so the first check after creation sets the layout.
        if (locale != configuration.locale) {
            setContentView(R.layout.activity_stop_alarm);

            locale = configuration.locale;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = Helper.locale;

        resources.updateConfiguration(config, displayMetrics);

        finish();
        startActivity(getIntent());
    }
}
