package com.velrozo.muell.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Alarm sound settings. The ringtone choice is an androidx preference and the volume, looping and
 * vibration are framework preferences; the two libraries cannot share one screen, so each part
 * has its own container.
 */
public class RingtonePreferenceActivity extends MuellAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_preferences);

        setupActionBar();

        // Both fragment managers restore their fragments themselves after a recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ringtoneChoiceContainer, new RingtoneChoiceFragment())
                    .commit();
            getFragmentManager().beginTransaction()
                    .replace(R.id.ringtonePreferencesContainer, new RingtonePreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Holds only the ExtraRingtonePreference. Its dialog stores the choice itself; the summary
     * shows the stored ringtone name and follows RingtoneChangedEvent.
     */
    public static class RingtoneChoiceFragment extends PreferenceFragmentCompat {

        private static final String RINGTONE_KEY = "USER_PROFILE_ALARM_RINGTONE";
        private static final String DIALOG_TAG = "RingtoneChoiceDialog";

        private ExtraRingtonePreference ringtonePreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());

            ringtonePreference = new ExtraRingtonePreference(getPreferenceManager().getContext(), null);
            ringtonePreference.setKey(RINGTONE_KEY);
            ringtonePreference.setTitle("Klingelton");
            ringtonePreference.setPersistent(false);
            screen.addPreference(ringtonePreference);

            setPreferenceScreen(screen);
            updateSummary();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof ExtraRingtonePreference) {
                // Nothing else shows this dialog, so a second tap while it is open is ignored.
                if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
                    return;
                }
                DialogPrefFragCompat dialog = DialogPrefFragCompat.newInstance(preference.getKey());
                // The dialog finds its preference through the target fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), DIALOG_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Subscribe
        public void onEvent(RingtoneChangedEvent event) {
            updateSummary();
        }

        private void updateSummary() {
            ringtonePreference.setSummary(Helper.getGCMPreferences(requireContext())
                    .getString("USER_PROFILE_ALARM_RINGTONE_NAME", getString(R.string.notification_default_sound)));
        }
    }
}
