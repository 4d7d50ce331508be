/*
 * Settings screen built from the notification ringtone preferences XML. It previews the alarm
 * sound each time the alarm volume preference changes. The preview uses a new MediaPlayer, the
 * alarm URI from Helper, the new volume, and the vibration flag from the default shared
 * preferences.
 */
package com.velrozo.muell.settings;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;

public class RingtonePreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_ringtone_preferences);

        // alarm volume preference
        try {
            // findPreference gives null if the XML lacks this key. The surrounding catch then
            // skips the listener and the screen still opens.
            Preference alarm_volume = getPreferenceScreen().findPreference("user_profile_alarm_volume");
            alarm_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // newValue is cast to int, so the volume preference must report an Integer.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // play ringtone
                    Helper.playSound(
                            new MediaPlayer(),
                            ContextHelper.getAppContext(),
                            Helper.getAlarmUri(ContextHelper.getAppContext()),
                            (int) newValue,
                            false,
                            PreferenceManager.getDefaultSharedPreferences(ContextHelper.getAppContext()).getBoolean("user_profile_alarm_vibration", false)
                    );
                    // Returning true lets the new volume be saved.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
