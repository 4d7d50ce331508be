/*
 * Drives the push service under Robolectric the way Firebase Cloud Messaging would: each test
 * builds a message bundle, hands it to a fresh MuellFirebaseMessagingService, then checks the
 * shadowed notification manager and the next activity the application started. Alarm tests first
 * store a town with address details and set its alarm time against the current clock, because the
 * service decides from that time whether the alarm screen stays open. The alarm screen is judged
 * by building AlarmActivity from the started intent and checking whether it finishes itself at
 * once. The token test talks HTTP to the backend and waits until the device counts as registered.
 */
package com.velrozo.muell.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.velrozo.muell.AlarmActivity;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.TestTowns;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays FCM's part: creates the push service and hands it messages and tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared by every test; Robolectric gives each test a fresh application, so notifications and
     * started activities do not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lists the notifications posted so far; getNotification(1000) reads the one posted
     * under that id.
     */
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    @Before
    public void knownSound() {
        // The shadow media player cannot prepare a data source that has no registered media info,
        // so the standard ringtone is given a 3000 ms duration before any alarm screen tries to
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Helper.getStandardRingtone(app))), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void alarmPushShowsTheNotificationAndTheAlarmScreen() throws Exception {
        // Stores town 101 together with the address details that give the notification its title.
        TownData town = storeTownWithAddress();
        Calendar now = Calendar.getInstance();
        // The alarm is set for today at the current hour and minute, so the push counts as due
        // right now.
        town.setTrashAlarmOnDayBefore(false);
        town.setTrashAlarmHours(now.get(Calendar.HOUR_OF_DAY));
        town.setTrashAlarmMinutes(now.get(Calendar.MINUTE));

        receive("type", "alarm", "reference_id", "100101", "message", "Morgen: Restmüll");

        // The channel must exist after the first alarm push, and the notification must be posted
        // on it.
        assertNotNull(notificationManager.getNotificationChannel("MUELL_CHANNEL"));
        Notification notification = notifications.getNotification(1000);
        assertEquals("MUELL_CHANNEL", notification.getChannelId());
        assertEquals("Ahornweg 1, Lindenau", text(notification.contentView, R.id.push_title));
        // The message is read from the expanded layout, while the title comes from the collapsed
        // one.
        assertEquals("Morgen: Restmüll", text(notification.bigContentView, R.id.push_message));

        // Not finishing means the alarm screen accepted the push as current and stays visible.
        AlarmActivity alarm = startedAlarmScreen();
        assertFalse(alarm.isFinishing());
        assertEquals("Ahornweg 1, Lindenau", ((TextView) alarm.findViewById(R.id.push_title)).getText().toString());
        assertEquals("Morgen: Restmüll", ((TextView) alarm.findViewById(R.id.push_message)).getText().toString());
    }

    @Test
    public void dayBeforeAlarmPushAtTheReminderTimeShowsTheAlarmScreen() throws Exception {
        TownData town = storeTownWithAddress(); // reminded the day before
        // Only the hour is moved to now; day-before and minutes keep the values the stored town
        // already has.
        town.setTrashAlarmHours(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        receive("type", "alarm", "reference_id", "100101", "message", "Morgen: Restmüll");

        assertFalse(startedAlarmScreen().isFinishing());
    }

    @Test
    public void alarmOlderThanAnHourShowsNoAlarmScreenUnlessItIsATestAlarm() throws Exception {
        TownData town = storeTownWithAddress(); // reminded the day before at :00
        // Adding 12 and wrapping at 24 puts the alarm half a day away (now 14 gives 2), so the
        // first push is far from its time and the alarm screen closes itself.
        town.setTrashAlarmHours((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24);

        receive("type", "alarm", "reference_id", "100101", "message", "Morgen: Restmüll");
        assertTrue(startedAlarmScreen().isFinishing());

        // A push of type test_alarm skips that time check, so the same far-off setting still
        // leaves the screen open.
        receive("type", "test_alarm", "reference_id", "100101", "message", "Testalarm");
        assertFalse(startedAlarmScreen().isFinishing());
    }

    @Test
    public void alarmPushWithoutMessageShowsNothing() throws Exception {
        storeTownWithAddress();

        // A missing message key and an empty message are both treated as no message.
        receive("type", "alarm", "reference_id", "100101");
        receive("type", "alarm", "reference_id", "100101", "message", "");

        assertEquals(0, notifications.size());
        // getNextStartedActivity returns null when no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmPushForAnUnknownAddressOnlyNotifies() throws Exception {
        storeTownWithAddress();

        // A reference id with no stored address still posts a notification, titled with the full
        // app name, and the alarm screen it starts finishes at once.
        receive("type", "alarm", "reference_id", "999999", "message", "Morgen: Restmüll");

        assertEquals(app.getString(R.string.app_name_full),
                notifications.getNotification(1000).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(startedAlarmScreen().isFinishing());
    }

    @Test
    public void newsPushNotifiesAndRecordsTheNews() throws Exception {
        // No address details are stored here, and the news notification is titled with the town
        // name.
        TestTowns.storeTown("101", "1001", "100101");

        receive("type", "news", "reference_id", "1", "reference_parent_id", "101", "message", "Neue Abfuhrtermine");

        Notification notification = notifications.getNotification(1000);
        assertEquals("Lindenau", text(notification.contentView, R.id.push_title));
        assertEquals("Neue Abfuhrtermine", text(notification.contentView, R.id.push_message));
        // The news id and its town id are kept in the push preferences.
        assertEquals("1", Helper.getGCMPreferences(app).getString("PUSH_NEWS_ID", null));
        assertEquals("101", Helper.getGCMPreferences(app).getString("PUSH_NEWS_TOWN_ID", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sending the notification's content intent is what opens MainActivity; the push itself
        // opened nothing.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredAndRegistersTheDevice() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        // Consent is stored before the token arrives, so the registration set off by onNewToken
        // runs with it in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("USER_PROFILE_DSGVO_ACCEPTED", true).apply();
        // nanoTime makes the token new to the backend, which therefore rejects a test alarm for it
        // with 400.
        String token = "push-test-" + System.nanoTime();
        assertEquals(400, testAlarm(token));

        Robolectric.setupService(MuellFirebaseMessagingService.class).onNewToken(token);

        assertEquals(token, Helper.getRegistrationId(app));
        // Registration runs asynchronously, so the test polls until the backend answers 200 for
        // the same token.
        TestTowns.await(() -> testAlarm(token) == 200);
    }

    private TownData storeTownWithAddress() throws Exception {
        TownData town = TestTowns.storeTown("101", "1001", "100101");
        // The address JSON is fetched from the address detail endpoint and its address object is
        // mapped onto AddressDetails.
        town.setAddressDetails(new Gson().fromJson(
                TestTowns.get("https://waste-api.example/api/address_detail/100101").get("address"), AddressDetails.class));
        return town;
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call builds a new service instance, so nothing in the service object carries over
        // between pushes.
        Robolectric.setupService(MuellFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private AlarmActivity startedAlarmScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails the test unless the next started activity is AlarmActivity; the intent is also
        // removed from the queue.
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    private String text(RemoteViews views, int id) {
        // RemoteViews hold no views, so they are inflated into a throwaway FrameLayout parent
        // before the TextView is read.
        return ((TextView) views.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    /** The backend stand-in sends a test alarm only to a registered device: 200, else 400. */
    private static int testAlarm(String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://waste-api.example/api/test_alarm").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The JSON body is built by concatenation, so the token is sent as it is, without
                // escaping.
                out.write(("{\"token\":\"" + token + "\",\"address_id\":\"100101\"}").getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns error statuses such as 400 instead of throwing, so only I/O
            // failures reach the catch.
            return connection.getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
