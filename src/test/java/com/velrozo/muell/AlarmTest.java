/*
 * Exercises the alarm screen, the snooze paths and AlarmReceiver under Robolectric. Each test
 * calls real app code, such as the test-alarm helper, a notification button, a broadcast or an
 * activity build, and then reads back what reached the shadowed notification, alarm, media and
 * vibrator services. Before each test, media info is registered for the standard ringtone and the
 * chosen one, so the shadow media player accepts them as data sources. The helpers at the end
 * build the screen with a non-zero alarm volume, reach the screen's player through reflection, and
 * click buttons inside the posted notification's expanded view.
 */
package com.velrozo.muell;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.receivers.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm screen (sound, stop, snooze sheet), the snooze receivers, StopAlarmActivity and AlarmReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * A content URI used as the user's chosen ringtone; the tests only compare it with the
     * player's data source.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/42";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the notifications the app posts through the real manager, so tests can
     * fetch one by its id (1000 here) and count what is still shown.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * The shadow holds the scheduled alarms: getNextScheduledAlarm removes the alarm it returns,
     * while peekNextScheduledAlarm leaves it in place.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void knownSounds() {
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay; the shadow player
        // rejects a data source that has no registered info, so both URIs the screen may play must
        // be known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Helper.getStandardRingtone(app))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void alarmScreenPlaysTheChosenRingtoneAndStopEndsIt() {
        // The ringtone is read from the GCM preferences, while volume, looping and vibration are
        // read from the default preferences, so each setting goes into its own store.
        Helper.getGCMPreferences(app).edit().putString("USER_PROFILE_ALARM_RINGTONE", RINGTONE).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_profile_alarm_volume", 8)
                .putBoolean("user_profile_alarm_looping", true).putBoolean("user_profile_alarm_vibration", true).apply();

        AlarmActivity alarm = testAlarmScreen();

        assertEquals("Ahornweg 1, Lindenau", ((TextView) alarm.findViewById(R.id.push_title)).getText().toString());
        ShadowMediaPlayer player = player(alarm);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(RINGTONE)), player.getDataSource());
        // The stored volume 8 becomes a player volume of 0.8, so the setting is applied as tenths
        // (8 / 10).
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);
        // Looping is read from the real MediaPlayer object, because the shadow does not report it.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(alarm, "mMediaPlayer")).isLooping());
        // The vibrator shadow records the last requested duration, which must be 500 ms when
        // vibration is switched on.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The stop button has to stop playback as well as finish the screen; both are checked
        // below.
        alarm.findViewById(R.id.stopAlarm).performClick();

        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void leftAloneTheAlarmStopsAndClosesAfterAMinute() {
        AlarmActivity alarm = testAlarmScreen();
        ShadowMediaPlayer player = player(alarm);

        // Idling 59 seconds and then 1 more pins the timeout to exactly one minute: the screen is
        // still open just before it and stopped and finishing right at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(alarm.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void alarmScreenPlaysNoSoundDuringACall() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);

        AlarmActivity alarm = testAlarmScreen();

        // IDLE means the player never got a data source, so not only was it left unstarted, no
        // ringtone was loaded at all.
        assertEquals(ShadowMediaPlayer.State.IDLE, player(alarm).getState());
        assertEquals(app.getString(R.string.test_alarm_content), ((TextView) alarm.findViewById(R.id.push_message)).getText().toString());
    }

    @Test
    public void snoozeSheetAsksForTheExactAlarmPermissionThenSetsTheAlarm() throws Exception {
        AlarmActivity alarm = testAlarmScreen();
        // Opening the snooze sheet stops the sound before any duration is chosen.
        alarm.findViewById(R.id.snoozeButton).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player(alarm).getState());
        Dialog sheet = ShadowDialog.getLatestDialog();

        // With exact alarms not permitted, choosing a duration shows a dialog instead; its
        // positive button opens the system page for this package, nothing is scheduled and the
        // screen stays open for another try.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        sheet.findViewById(R.id.lyt_30_minutes).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alarms_blocked_title), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(alarm).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.velrozo.muell", settings.getDataString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(alarm.isFinishing());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The trigger time is bracketed by the clock before and after the click: for 2 hours it
        // must lie between before + 7,200,000 ms (120 × 60000) and now + 7,200,000 ms.
        long before = System.currentTimeMillis();
        sheet.findViewById(R.id.lyt_2_hours).performClick();
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, snooze.type);
        assertTrue(snooze.triggerAtTime >= before + 120 * 60000L && snooze.triggerAtTime <= System.currentTimeMillis() + 120 * 60000L);
        assertEquals(AlarmActivity.SnoozeAlarmManagerReceiver.class.getName(),
                shadowOf(snooze.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void notificationSnoozeButtonsSetTheAlarmThatBringsTheAlarmBack() throws Exception {
        // The notification posted here gets id 1000, the id that clickInNotification and the later
        // assertions read.
        Helper.sendNotification(app, "Ahornweg 1, Lindenau", "Morgen: Restmüll");

        long before = System.currentTimeMillis();
        // The 30-minute button must both remove the notification and schedule an alarm at least
        // 1,800,000 ms after the recorded start.
        clickInNotification(R.id.btn_remind_in_30_minutes);
        assertEquals(0, notifications.size());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + 30 * 60000L);

        Helper.sendNotification(app, "Ahornweg 1, Lindenau", "Morgen: Restmüll");
        clickInNotification(R.id.btn_remind_in_1_hour);
        // getNextScheduledAlarm removes this alarm, so the null peek that follows means the shadow
        // held no second alarm.
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
        assertTrue(snooze.triggerAtTime >= before + 60 * 60000L);
        assertNull(alarms.peekNextScheduledAlarm()); // the later snooze took the place of the earlier one

        // Firing the snooze's PendingIntent delivers its broadcast, and idling the main looper
        // runs the receiver, which posts notification 1000 again and starts the alarm screen with
        // the stored title.
        snooze.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Morgen: Restmüll", notifications.getNotification(1000).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Ahornweg 1, Lindenau", screen.getStringExtra("NOTIFICATION_PUSH_TITLE"));
    }

    @Test
    public void aNewSnoozeAndANewNotificationCarryTheirOwnTexts() {
        // Two snoozes in a row: the scheduled intent must carry the second call's title, so the
        // extras of the first are not kept.
        Helper.setSnoozeAlarm(app, "Erste", "Restmüll", 30);
        Helper.setSnoozeAlarm(app, "Zweite", "Papier", 120);
        assertEquals("Zweite", snoozedTitle());

        // Notification 1000 is posted twice; its buttons must snooze with the texts of the latest
        // posting, not the first.
        Helper.sendNotification(app, "Erste", "Restmüll");
        Helper.sendNotification(app, "Zweite", "Papier");
        clickInNotification(R.id.btn_remind_in_30_minutes);
        assertEquals("Zweite", snoozedTitle());
    }

    @Test
    public void stopAlarmActivityCancelsTheAlarmAndReturnsToTheMainScreen() {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L,
                PendingIntent.getActivity(app, -1, new Intent(app, AlarmActivity.class), PendingIntent.FLAG_IMMUTABLE));

        // setup runs the whole start lifecycle, during which the screen cancels the alarm, starts
        // the main screen and finishes.
        StopAlarmActivity stop = Robolectric.buildActivity(StopAlarmActivity.class).setup().get();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stop.isFinishing());
    }

    @Test
    public void alarmReceiverOpensTheAlarmScreenWithTheTypes() {
        // The receiver reads the types from the "names" extra and must pass them on to the alarm
        // screen as "type"; idling the looper delivers the broadcast.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("names", "Restmüll, Papier"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Restmüll, Papier", screen.getStringExtra("type"));
        // Building the screen from the receiver's intent must not make it finish at once.
        assertFalse(Robolectric.buildActivity(AlarmActivity.class, screen).setup().get().isFinishing());
    }

    /** The wizard's and the reminder screen's test alarm, on a device whose alarm volume is up (Robolectric's starts at 0). */
    private AlarmActivity testAlarmScreen() {
        Helper.showTestAlarmIntent(app, "Ahornweg 1, Lindenau");
        // The screen is built from the intent the helper started, and the alarm volume is set
        // after building but before setup, so it is in place when the lifecycle starts the sound.
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity());
        ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        return controller.setup().get();
    }

    private String snoozedTitle() {
        // Takes the next scheduled alarm out of the shadow and reads the title extra from the
        // intent saved in its PendingIntent.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("NOTIFICATION_PUSH_TITLE");
    }

    private static ShadowMediaPlayer player(AlarmActivity alarm) {
        // mMediaPlayer is a private field of the screen, so it is read by reflection and wrapped
        // in its shadow.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(alarm, "mMediaPlayer"));
    }

    private void clickInNotification(int button) {
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so the button's click
        // can fire its pending intent; idling then delivers the resulting broadcast.
        notifications.getNotification(1000).bigContentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
