/*
 * Opens RingtonePreferenceActivity under Robolectric and checks the tone picker dialog, what OK
 * stores, and what moving the volume bar plays and stores. Before each test the test object
 * registers on the default EventBus and counts RingtoneChangedEvent; after each test the activity
 * is torn down before unregistering. The chosen tone and its name are read from the push
 * preferences, while volume and vibration are read from the default shared preferences. Picker and
 * OK steps idle the main looper so the work they post has finished before anything is checked.
 */
package com.velrozo.muell.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.Helper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velrozo.muell.TestTowns.find;

/**
 * The ringtone settings (RingtonePreferenceActivity): the tone picker and the volume, looping and
 * vibration preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneSettingsTest {

    /**
     * Reset for each test, because JUnit creates a new instance of the class for every test
     * method.
     */
    private int ringtoneChanges;
    private ActivityController<RingtonePreferenceActivity> controller;
    private RingtonePreferenceActivity activity;

    @Before
    public void openSettings() {
        // Registering before the activity is built means events it posts while starting up are
        // counted too.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(RingtonePreferenceActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopListening() {
        controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(RingtoneChangedEvent event) {
        ringtoneChanges++;
    }

    @Test
    public void choosingRingtoneStoresIt() {
        AlertDialog picker = openPicker();
        ListView tones = picker.getListView();
        // The first list entry is the default sound and is checked when the picker opens.
        assertEquals(activity.getString(R.string.notification_default_sound), tones.getItemAtPosition(0));
        assertEquals(0, tones.getCheckedItemPosition());

        // Entry 1 is the silent choice, stored as an empty tone string under the name for silent.
        shadowOf(tones).performItemClick(1);
        ok(picker);

        SharedPreferences prefs = Helper.getGCMPreferences(activity);
        assertEquals("", prefs.getString("USER_PROFILE_ALARM_RINGTONE", null));
        assertEquals(activity.getString(R.string.silent), prefs.getString("USER_PROFILE_ALARM_RINGTONE_NAME", null));
        // Exactly one change event follows a confirmed pick.
        assertEquals(1, ringtoneChanges);
        assertEquals(activity.getString(R.string.silent), ((TextView) activity.findViewById(R.id.ringtoneChoiceContainer).findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void okWithoutPickKeepsTheBundledAlarm() {
        ok(openPicker());
        SharedPreferences prefs = Helper.getGCMPreferences(activity);
        // OK with nothing picked stores the bundled standard ringtone under the default sound
        // name.
        assertEquals(Helper.getStandardRingtone(activity), prefs.getString("USER_PROFILE_ALARM_RINGTONE", null));
        assertEquals(activity.getString(R.string.notification_default_sound), prefs.getString("USER_PROFILE_ALARM_RINGTONE_NAME", null));

        // a stored tone that the list no longer offers stays as it is
        prefs.edit().putString("USER_PROFILE_ALARM_RINGTONE", "content://media/external/audio/media/7")
                .putString("USER_PROFILE_ALARM_RINGTONE_NAME", "Gelöschter Ton").commit();
        // A stored tone that the list does not contain survives an OK without a pick.
        ok(openPicker());
        assertEquals("content://media/external/audio/media/7", prefs.getString("USER_PROFILE_ALARM_RINGTONE", null));
    }

    @Test
    public void volumeChangePlaysTheAlarm() {
        // the bundled alarm plays as a device plays it, its alarm volume up
        Context app = RuntimeEnvironment.getApplication();
        // Lets the shadow player prepare the bundled alarm, here with a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Helper.getStandardRingtone(app))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected; the last one is the player started by the volume
        // change.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Alarm stream volume 5 is the level the stored value must end up above.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        ListView settings = activity.findViewById(android.R.id.list);
        // Clicking the third settings row sets the vibration flag checked below.
        shadowOf(settings).performItemClick(2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("user_profile_alarm_vibration", false));

        // find returns the SeekBar inside the settings list.
        SeekBar volume = find(settings, SeekBar.class);
        // A press and release at 90 % of the width moves the bar, which stores the volume and
        // plays the alarm.
        touch(volume, MotionEvent.ACTION_DOWN);
        touch(volume, MotionEvent.ACTION_UP);

        // 3 is returned only if nothing was stored.
        int stored = prefs.getInt("user_profile_alarm_volume", 3);
        assertTrue(stored > 5);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The player volume is the stored value divided by 10, e.g. 9 gives 0.9.
        assertEquals(stored / 10f, shadowOf(player).getLeftVolume(), 0.001);
        assertFalse(player.isLooping());
        // The preview also vibrates for 500 ms.
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    private AlertDialog openPicker() {
        RecyclerView choice = activity.findViewById(R.id.ringtoneChoiceContainer).findViewById(R.id.recycler_view);
        // The choice list's first row opens the picker; idling the main looper runs the posted
        // work that shows the dialog.
        choice.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A touch at 90 % of the bar's width.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // x is 90 % of the view's width and y its vertical middle; down time and event time are
        // the same instant.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() * 0.9f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
