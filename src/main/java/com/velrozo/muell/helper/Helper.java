/*
 * Static helpers that read and migrate values from two SharedPreferences stores (the private
 * "StartActivity" file returned by getGCMPreferences and the default preferences), fetch address
 * details and news categories over HTTP with Ion, and report the outcome through EventBus events
 * or retry dialogs. For push tokens, handleNewToken calls storeRegistrationId first, and
 * getRegistrationId later hands the token to registerForNewsPush only while the stored app version
 * still matches. The alarm helpers resolve a sound URI, play it on the alarm stream, and post or
 * snooze a notification under the fixed id 1000. For migration, switchToNewTownDataHandling reads
 * legacy preference keys and then hands the result to loadAddressDetails, which replaces
 * ApplicationData's town list and saves it. setupCalendarData filters calendar entries against the
 * area ids that loadUserProfileTrashTypes returns.
 */
package com.velrozo.muell.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.future.ResponseFuture;
import com.velrozo.muell.AlarmActivity;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.ApplicationDefines;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.busevents.AddressDetailsLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterSuccess;
import com.velrozo.muell.datatypes.Question;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.adressdetails.JsonAddressDetails;
import com.velrozo.muell.datatypes.calendar.AreaId;
import com.velrozo.muell.datatypes.calendar.CalendarEntry;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.NewsCategory;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {

    /**
     * Request code passed to the Play Services error dialog; an activity that wants the dialog's
     * result compares it against this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Public, mutable and shared by every caller; assigning a new Locale here changes it for all
     * users of the field.
     */
    public static Locale locale = new Locale("de");
    public Helper() {
    }

    /**
     * Opens the private "StartActivity" preference file, which holds the registration id, its app
     * version, the user's alarm ringtone and the pending push news ids. The method returns null
     * for a null context, so every caller here checks the result before using it.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        if (context != null)
            return context.getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        return null;
    }

    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which the null check below
        // turns into false; a network that is still connecting already counts as online.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static boolean isValidEmail(CharSequence target) {
        // A null or empty sequence returns false before the pattern runs, so the matcher never
        // sees null input.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        // A result other than SUCCESS returns false even when the error dialog is shown, so the
        // caller cannot continue until Play Services becomes available and the check is repeated.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context   application's context.
     * @param regId     registration ID
     */

    private static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);

        if (prefs != null) {

            // The version stamp is written together with the id; getRegistrationId compares it
            // with the running version code and discards an id that was saved by another build.
            int appVersion = getAppVersion(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", regId);
            editor.putInt("appVersion", appVersion);
            editor.apply();
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context) {
        // Three cases return "" (no preference file, no stored id, or a version mismatch), so
        // callers only need the isEmpty check that registerForNewsPush performs.
        SharedPreferences prefs = getGCMPreferences(context);
        if(prefs != null) {
            String registrationId = prefs.getString("registration_id", "");
            if (registrationId.isEmpty()) {
                return "";
            }
            // An ID stored by another app version is not used
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                return "";
            }
            return registrationId;
        }
        return "";
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // The lookup uses the app's own package name, so it is expected to succeed; if it
            // fails, the checked exception is rethrown unchecked instead of being returned as a
            // bogus version.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getCurrentTownID() {
        // Returns null when no town is selected or the selected town has no Town object;
        // handleNewToken relies on that null to skip device registration.
        if(ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getTown() != null) {
            return ApplicationData.getSelectedTownData().getTown().getId();
        }
        return null;
    }

    /**
     * Returns the selected town's alarm list when it exists, and otherwise a new empty list, so
     * callers never receive null.
     */
    public static List<Trash> loadUserProfileTrashAlarms() {
        List<Trash> trashAlarms = new ArrayList<>();
        if(ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getTrashAlarms() != null) {
            try {
                return ApplicationData.getSelectedTownData().getTrashAlarms();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return trashAlarms;
    }

    public static List<Trash> loadUserProfileTrashTypes(int townIndex) {

        // In town overview mode, townIndex is ignored and the trash areas of all towns are
        // concatenated in town order, with duplicates kept. For example, towns with [A] and [B, A]
        // give [A, B, A].
        if(ApplicationData.isTownOverview()) {
            List<Trash> trashAreas = new ArrayList<>();
            for(TownData townData: ApplicationData.getTowns()) {
                if(townData.getTrashAreas() != null) {
                    trashAreas.addAll(townData.getTrashAreas());
                }
            }
            return trashAreas;
        }
        else {
            // Outside overview mode, the result is the areas of the town at townIndex when every
            // step is non-null, and otherwise the empty list below.
            if(ApplicationData.getTownCount() > 0 && ApplicationData.getTownDataForIndex(townIndex) != null && ApplicationData.getTownDataForIndex(townIndex).getTrashAreas() != null) {
                return ApplicationData.getTownDataForIndex(townIndex).getTrashAreas();
            }
        }
        return new ArrayList<>();
    }


    private static List<CalendarEntry> loadCalendarFromPreferences(Context ctx) {
        List<CalendarEntry> calendar = new ArrayList<>();

        // A missing "Calendar" key leaves the empty list; invalid JSON is caught and also leaves
        // it empty.
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString("Calendar", null);
        if (json != null) {
            try {
                calendar = new Gson().fromJson(json, JsonCalendar.class).calendar;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return calendar;
    }

    /**
     * Linear search that returns the first Trash whose area_ids contains the id, or null when none
     * does. Each Trash in the list must have a non-null area_ids list.
     */
    public static Trash findTrashForAreaId(List<Trash> userSelectedTrash, AreaId areaId) {
        for (Trash t : userSelectedTrash) {
            if (t.area_ids.contains(areaId.id)) {
                return t;
            }
        }
        return null;
    }

    private static List<String> getAreaIdAndSubIdsDictionaryFromUserPreferences(int townIndex) {
        // Flattens the area_ids of every selected Trash into one list with duplicates kept;
        // setupCalendarData only tests membership with contains, so the order and duplicates do
        // not affect it.
        List<Trash> userSelectedTrash = Helper.loadUserProfileTrashTypes(townIndex);

        List<String> areaIds = new ArrayList<>();
        if (userSelectedTrash != null) {
            for (Trash trash : userSelectedTrash) {
                for (String areaId : trash.area_ids) {
                    areaIds.add(areaId);
                }
            }
        }
        return  areaIds;
    }


    /**
     * Shows a two-button dialog that delegates to the caller: Cancel runs cancelFunction and Retry
     * runs reloadFunction. The retrying callers below pass a reload that restarts their own
     * request, so each failure shows a new dialog.
     */
    public static void showLoadingError(Context context, final LoadingErrorFunctions functions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.DataLoadError_Message));
        builder.setNegativeButton(
                context.getString(R.string.Button_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        functions.cancelFunction();
                    }
                });
        builder.setPositiveButton(
                context.getString(R.string.DataLoadError_Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        functions.reloadFunction();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static String getParseableHexColor(String hexColor) {
        // Expands three-digit shorthand by doubling each character, so "f0a" becomes "#ff00aa".
        // Any other length only gets a "#" prefix, so "ff00aa" becomes "#ff00aa". The argument
        // must not be null.
        if (hexColor.length() == 3) {
            return "#" + hexColor.charAt(0) + hexColor.charAt(0) + hexColor.charAt(1) + hexColor.charAt(1) + hexColor.charAt(2) + hexColor.charAt(2);
        } else {
            return "#" + hexColor;
        }
    }

    public static boolean isCallActive(Context context){
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts as a call; other audio modes such as MODE_IN_COMMUNICATION
        // return false.
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    public static Location getLastBestLocation(Activity activity) {
        // Check the location permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With the fine location permission granted, the method returns the tracker's
            // location. If the tracker reports that it cannot get one, the user sees a toast and
            // the result is null.
            GPSTracker gpsTracker = new GPSTracker(activity);
            if (!gpsTracker.canGetLocation()) {
                Toast.makeText(activity, activity.getString(R.string.gps_disabled), Toast.LENGTH_LONG).show();
                return null;
            }
            return gpsTracker.getLocation();
        } else {
            // Without the permission, request it
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    987);
        }
        return null;
    }

    public static String getPushProblemManufacturer() {
         for (String manufacturer : ApplicationDefines.PUSH_PROBLEM_MANUFACTURER) {
             // The test is whether a list entry contains the device manufacturer, both lowercased,
             // not the reverse; a device reporting "Huawei" matches the entry "huawei". The first
             // matching entry wins.
             if(manufacturer.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {

                 // Huawei devices on API 24 (N) or later return null, as if their manufacturer
                 // were not listed.
                 if(manufacturer.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                     return null;
                 }

                 return manufacturer;
             }
         }

         return null;
    }

    public static String getStandardRingtone(Context ctx) {
        // Builds an android.resource URI that points to the bundled raw alarm sound of this
        // package; getAlarmUri uses it as the default.
        return "android.resource://" + ctx.getPackageName() + "/"
                                  + R.raw.alarm;
    }

    public static Uri getAlarmUri(Context ctx) {
        String alarmRingtone = getStandardRingtone(ctx);
        SharedPreferences prefs = getGCMPreferences(ctx);
        if(prefs != null) {
            // A ringtone string saved in the "StartActivity" file overrides the bundled sound;
            // without the preference file or the key, the bundled URI stays.
            alarmRingtone = prefs.getString("USER_PROFILE_ALARM_RINGTONE", alarmRingtone);
        }

        Uri alarmSound = Uri.parse(alarmRingtone);
        // The fallbacks are tried in order: the system default alarm, then the notification sound,
        // then the ringtone. The first non-null one is returned.
        if (alarmSound == null) {
            // alert is null, using backup
            alarmSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                // alert backup is null, using 2nd backup
                alarmSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION);

                if (alarmSound == null) {
                    // alert second backup is null, using 3rd backup
                    alarmSound =  RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE);
                }
            }
        }

        return alarmSound;
    }

    public static void playSound(MediaPlayer alarmTone, Context context, Uri alarmSound) {
        // Reads the user's settings from the default preferences, with defaults of volume 3, no
        // looping and no vibration, and passes them to the full overload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean loop = prefs.getBoolean("user_profile_alarm_looping", false);
        int volume = prefs.getInt("user_profile_alarm_volume", 3);
        boolean vibration = prefs.getBoolean("user_profile_alarm_vibration", false);
        playSound(alarmTone, context, alarmSound, volume, loop, vibration);
    }

    /**
     * The player must be in its idle state (new or reset); otherwise the first setDataSource
     * throws IllegalStateException, the catch below logs it, and nothing plays.
     */
    public static void playSound(MediaPlayer alarmTone, Context context, Uri alarmSound, int userVolume, boolean loop, boolean vibration) {

        if (context == null) {
            //Context should not be null
            return;
        }

        if(alarmSound == null) {
            // should not be null
            return;
        }

        if(alarmTone == null) {
            // should not be null
            return;
        }

        try {
            alarmTone.setDataSource(context, alarmSound);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The user volume is on a 0–10 scale and becomes a 0.0–1.0 gain: the default 3 gives
            // 0.3 and 10 gives full volume. Values above 10 are not clamped here.
            float volume = userVolume / 10.0f;
            // Sound only plays when the ringer is in normal mode and the alarm stream volume is
            // above zero. In silent or vibrate mode, or with the alarm stream muted, the method
            // returns without sound or vibration.
            if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                // After the reset the player is idle again, so it can be loaded once more and
                // bound to the alarm stream before prepare; setAudioStreamType has to be called
                // before prepare to take effect.
                alarmTone.reset();
                alarmTone.setDataSource(context, alarmSound);
                alarmTone.setAudioStreamType(AudioManager.STREAM_ALARM);
                alarmTone.setVolume(volume, volume);
                alarmTone.prepare();
                alarmTone.setLooping(loop);

                if(vibration) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates once for 500 ms, independent of whether the sound loops.
                    v.vibrate(500);
                }

                alarmTone.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The token is stored before anything else so that getRegistrationId returns it even when
     * registration is skipped. Device registration only runs when a town is selected and the
     * USER_PROFILE_DSGVO_ACCEPTED flag is true.
     */
    public static void handleNewToken(Context mContext, String token) {

        // store the new token
        storeRegistrationId(mContext, token);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        String townId = Helper.getCurrentTownID();
        if(townId != null && preference.getBoolean("USER_PROFILE_DSGVO_ACCEPTED",false)) {
            new InternetHelper.RegisterDevice(mContext, true).execute(token, townId);
        }
    }

    public static List<Integer> getReadPinnedNewsIds(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The key holds a JSON array of integer ids. A missing key, invalid JSON or the literal
        // null (which makes Arrays.asList throw, caught below) all give an empty list.
        String json = preferences.getString("USER_PROFILE_READ_PINNED_NEWS", null);

        if (json != null) {
            try {
                Integer[] readPinnedNews = new Gson().fromJson(json, Integer[].class);
                // Arrays.asList returns a fixed-size list backed by the array, so adding to the
                // result throws UnsupportedOperationException.
                return Arrays.asList(readPinnedNews);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the whole minutes from the given time of day (today, or yesterday when the flag is
     * set) to now; mContext is not read. Formatting both times with a minute-level pattern and
     * parsing them back drops seconds and milliseconds.
     */
    public static long getMinuteDiff(Context mContext, int oldHour, int oldMinute, boolean yesterday) {

        try {
            Calendar today = Calendar.getInstance();
            Calendar collectionDay = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

            // Example: at 19:45:30 with oldHour 19 and oldMinute 0, the difference is 45. With
            // yesterday set it is 24 × 60 + 45 = 1485. A time later than now gives a negative
            // value.
            if(yesterday) {
                collectionDay.add(Calendar.DAY_OF_MONTH, -1);
            }
            collectionDay.set(Calendar.HOUR_OF_DAY, oldHour);
            collectionDay.set(Calendar.MINUTE, oldMinute);

            String dateNow = simpleDateFormat.format(today.getTime());
            String oldCollectionDay = simpleDateFormat.format(collectionDay.getTime());

            Date dateToDay = simpleDateFormat.parse(dateNow);
            Date dateOldCollectionDay = simpleDateFormat.parse(oldCollectionDay);

            long diff = dateToDay.getTime() - dateOldCollectionDay.getTime();
            return TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A parse failure falls through to 0, which callers cannot tell apart from a zero
        // difference.
        return 0L;
    }

    /**
     * Keeps only calendar entries dated today or later whose area ids match the user's selection
     * for the town. Example: an entry with area ids [A, B] and a selection containing only B
     * becomes an entry with just [B], and an entry with only [C] is dropped. A null argument
     * leaves the stored calendar unchanged.
     */
    public static void setupCalendarData(int townIndex, JsonCalendar jsonCalendarEntries) {
        if(jsonCalendarEntries != null) {
            List<String> areaIds = Helper.getAreaIdAndSubIdsDictionaryFromUserPreferences(townIndex);
            JsonCalendar calendarEntries = new JsonCalendar();
            calendarEntries.calendar = new ArrayList<>();
            for (CalendarEntry calendarEntry : jsonCalendarEntries.calendar) {
                if (calendarEntry.isDateTodayOrLater()) {
                    // check if this calendar entry is in the users selection of trash
                    CalendarEntry newEntry = new CalendarEntry();
                    List<AreaId> listOfRelevantAreaIds = new ArrayList<>();
                    for (AreaId areaId : calendarEntry.area_ids) {
                        if (areaIds.contains(areaId.id)) {
                            listOfRelevantAreaIds.add(areaId);
                        }
                    }
                    if (listOfRelevantAreaIds.size() > 0) {
                        newEntry.area_ids = listOfRelevantAreaIds;
                        newEntry.date = calendarEntry.date;
                        calendarEntries.calendar.add(newEntry);
                    }
                }
            }

            // The town at townIndex must exist, since setCalendar is called on it without a null
            // check. After updateTownData, saveData persists the change and loadData reloads it,
            // so ApplicationData reflects what was saved.
            TownData town = ApplicationData.getTownDataForIndex(townIndex);
            town.setCalendar(calendarEntries.calendar);
            ApplicationData.updateTownData(townIndex, town);
            ApplicationData.saveData();
            ApplicationData.loadData();
        }
    }

    public static void showTestAlarmIntent(Context context, String title) {
        // Opens the alarm screen with the fixed type "test_alarm" and no address id, using the
        // localized test text as the message.
        showAlarmIntent(context, title, StringProvider.get(R.string.test_alarm_content), "test_alarm", null);
    }

    public static void showAlarmIntent(Context context, String title, String text, String type, String addressId) {

        Intent intent = new Intent(context, AlarmActivity.class);
        intent.putExtra("NOTIFICATION_PUSH_TITLE", title);
        intent.putExtra("NOTIFICATION_PUSH_MESSAGE", text);
        intent.putExtra("type", type);
        intent.putExtra("NOTIFICATION_PUSH_ADDRESS_ID", addressId);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // Activity, such as a service or receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendNotification(Context mContext, String title, String text) {
        sendNotification(mContext, title, text, null, null);
    }
    public static void sendNotification(Context mContext, String title, String text, String contentId, String townId) {
        // Every call uses the same id 1000, so a new notification replaces the one still shown,
        // and setSnoozeAlarm cancels it through the same id.
        int notificationId = 1000;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "MUELL_CHANNEL");

        // The collapsed and expanded layouts both show the title and text; only the expanded
        // layout has the two snooze buttons wired below.
        RemoteViews expandedView = new RemoteViews(mContext.getPackageName(), R.layout.notification_expanded_view);
        RemoteViews collapsedView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed_view);
        collapsedView.setTextViewText(R.id.push_title, title);
        collapsedView.setTextViewText(R.id.push_message, text);
        expandedView.setTextViewText(R.id.push_title, title);
        expandedView.setTextViewText(R.id.push_message, text);

        // Each snooze receiver gets the title, the text and its minute count as extras, so it can
        // schedule the snooze with the same content.
        Intent snooze30Intent = new Intent(mContext, AlarmActivity.SnoozeAlarmFor30MinutesButtonReceiver.class);
        snooze30Intent.putExtra("NOTIFICATION_PUSH_MESSAGE", text);
        snooze30Intent.putExtra("NOTIFICATION_PUSH_TITLE", title);
        snooze30Intent.putExtra("NOTIFICATION_MINUTES_TO_SNOOZE", 30);

        Intent snooze60Intent = new Intent(mContext, AlarmActivity.SnoozeAlarmFor60MinutesButtonReceiver.class);
        snooze60Intent.putExtra("NOTIFICATION_PUSH_MESSAGE", text);
        snooze60Intent.putExtra("NOTIFICATION_PUSH_TITLE", title);
        snooze60Intent.putExtra("NOTIFICATION_MINUTES_TO_SNOOZE", 60);

        // From API 31 a PendingIntent must declare its mutability explicitly, beside the update flag
        // that gives a pending button the new texts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            expandedView.setOnClickPendingIntent(R.id.btn_remind_in_30_minutes,
                    PendingIntent.getBroadcast(mContext, 0, snooze30Intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            expandedView.setOnClickPendingIntent(R.id.btn_remind_in_1_hour,
                    PendingIntent.getBroadcast(mContext, 0, snooze60Intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            expandedView.setOnClickPendingIntent(R.id.btn_remind_in_30_minutes,
                    PendingIntent.getBroadcast(mContext, 0, snooze30Intent, PendingIntent.FLAG_UPDATE_CURRENT));

            expandedView.setOnClickPendingIntent(R.id.btn_remind_in_1_hour,
                    PendingIntent.getBroadcast(mContext, 0, snooze60Intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        PendingIntent contentIntent = null;
        Intent bigContentIntent = new Intent(mContext, MainActivity.class);
        bigContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The news id and town id are passed through the "StartActivity" preferences instead of
        // intent extras, and only when both are present; bigContentIntent carries no extras.
        if(contentId != null && townId != null) {
            SharedPreferences prefs = Helper.getGCMPreferences(mContext);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PUSH_NEWS_ID", contentId);
                editor.putString("PUSH_NEWS_TOWN_ID", townId);
                editor.apply();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(mContext, 0, bigContentIntent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            // Below API 31 the content intent is FLAG_ONE_SHOT, so it can be sent only once.
            contentIntent = PendingIntent.getActivity(mContext, 0, bigContentIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        mBuilder
                .setContentTitle(title == null ? mContext.getResources().getString(R.string.app_name_full) : title)
                .setContentText(text)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setCustomBigContentView(expandedView)
                .setCustomContentView(collapsedView)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // This second setSmallIcon call replaces the launcher icon set in the chain above, so the
        // notification shows ic_notification_icon.
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);

        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Removes the visible notification 1000 and schedules the alarm receiver to fire after the
     * given minutes. Both the request code 1000 and the target component are fixed, so a second
     * snooze matches the same PendingIntent and replaces the earlier alarm instead of adding one.
     */
    public static void setSnoozeAlarm(Context mContext, String title, String text, int minutes) {
        int notificationId = 1000;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        Intent intent = new Intent(mContext, AlarmActivity.SnoozeAlarmManagerReceiver.class);
        intent.putExtra("NOTIFICATION_PUSH_MESSAGE", text);
        intent.putExtra("NOTIFICATION_PUSH_TITLE", title);

        PendingIntent pendingIntent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 1000, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The long literal makes the multiplication use long arithmetic. Example: 30 minutes gives
        // 1,800,000 ms and 60 minutes gives 3,600,000 ms.
        long snoozeTime = minutes * 60000L;
        long currentTime = System.currentTimeMillis();
        long futureInMillis = currentTime + snoozeTime;
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // setExact with RTC_WAKEUP wakes the device at that wall-clock time.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    private static Town getTownFromPreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // With the key missing, Gson is handed null and returns null, so the town can be null.
        return new Gson().fromJson(prefs.getString("TownObject", null), Town.class);
    }

    /**
     * Migrates the legacy per-key preferences into a TownData. Every value is read up front into
     * finals that the async callback captures. The address details request must succeed before
     * loadAddressDetails runs. Retry from the error dialog restarts the whole method and reads the
     * preferences again; Cancel leaves everything unchanged.
     */
    public static void switchToNewTownDataHandling(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = null;

        final Town townObject = Helper.getTownFromPreferences(ctx);

        // load faq
        json = prefs.getString("FAQ", "");
        // A missing FAQ key gives "", for which Gson returns null; the branch below turns that
        // into an empty array so Arrays.asList later gets a non-null array.
        Question[] faqObject = new Gson().fromJson(json, Question[].class);

        final Question[] questions;
        if(faqObject != null) {
            questions = faqObject;
        }
        else {
            questions = new Question[0];
        }

        final int hour;
        // Legacy defaults apply when a key is absent: 19:00 for the alarm time and the day-before
        // alarm switched on.
        hour = prefs.getInt("hour", 19);

        final int minute;
        minute = prefs.getInt("minute", 0);

        final boolean dayBefore;
        dayBefore = prefs.getBoolean("dayBefore", true);

        final boolean skippedStreetSelection;
        skippedStreetSelection = prefs.getBoolean("SkippedStreetSelection", false);

        final String addressId;
        // Comes from getAddressIdFromPreferences, which prefers the house-number id, falls back to
        // the street id, and returns "" when neither is stored. That value is appended to the
        // request path below.
        addressId = Helper.getAddressIdFromPreferences(ctx);

        final List<Trash> userProfileTrashTypes;
        userProfileTrashTypes = Helper.loadUserProfileTrashTypesOldVersion(ctx);

        final List<Trash> userProfileTrashAlarms;
        userProfileTrashAlarms = Helper.loadUserProfileTrashAlarmsOldVersion(ctx);

        final String streetId;
        streetId = prefs.getString("user_profile_street_id", null);

        final List<CalendarEntry> calendar;
        calendar = Helper.loadCalendarFromPreferences(ctx);

        final JsonNewsModel newsModel;
        json = prefs.getString("CACHED_NEWS_DATA", null);
        newsModel = new Gson().fromJson(json, JsonNewsModel.class);

        final int[] newsPushIds;
        json = prefs.getString("user_profile_news_pushes", "");
        // With the key missing, the "" default makes Gson return null, so newsPushIds can be null
        // in the TownData.
        newsPushIds = new Gson().fromJson(json, int[].class);

        com.koushikdutta.ion.builder.Builders.Any.B ionBuilder = Ion.with(ctx).load("https://data-service.example/api/address_detail/" + addressId);
        ResponseFuture<JsonAddressDetails> addressDetailsLoader = ionBuilder.as(new TypeToken<JsonAddressDetails>() { });

        addressDetailsLoader.setCallback(new FutureCallback<JsonAddressDetails>() {
            @Override
            public void onCompleted(Exception e, JsonAddressDetails addressDetails) {
                // A request error, an empty body or a body without an address all count as failure
                // and open the retry dialog.
                if (e != null || addressDetails == null || addressDetails.address == null) {
                    showLoadingError(ctx, new LoadingErrorFunctions() {
                        @Override
                        public void reloadFunction() {
                            switchToNewTownDataHandling(ctx);
                        }

                        @Override
                        public void cancelFunction() {

                        }
                    });
                }
                else {
                    // The trailing null arguments are passed as nulls to TownData's constructor.
                    TownData townData = new TownData(townObject, skippedStreetSelection,
                            dayBefore,
                            hour,
                            minute,
                            addressId,
                            userProfileTrashTypes,
                            userProfileTrashAlarms,
                            streetId,
                            calendar,
                            newsModel,
                            newsPushIds,
                            addressDetails.address,
                            Arrays.asList(questions),
                            null, null, null, null, null);

                    // A second request for the same address runs in loadAddressDetails, which sets
                    // the details and stores the town.
                    Helper.loadAddressDetails(ctx, addressId, townData);
                }
            }
        });
    }

    /**
     * On success, the town list is replaced by a list holding only this TownData, the data is
     * saved, and AddressDetailsLoaded(true) is posted. On failure, a retry dialog reruns this
     * method with the same arguments.
     */
    private static void loadAddressDetails(Context ctx,  String addressId, final TownData townData) {
        com.koushikdutta.ion.builder.Builders.Any.B ionBuilder = Ion.with(ctx).load("https://data-service.example/api/address_detail/" + addressId);
        ResponseFuture<JsonAddressDetails> addressDetailsLoader = ionBuilder.as(new TypeToken<JsonAddressDetails>() { });
        addressDetailsLoader.setCallback(new FutureCallback<JsonAddressDetails>() {
            @Override
            public void onCompleted(Exception e, JsonAddressDetails addressDetails) {
                if (e != null || addressDetails == null || addressDetails.address == null) {
                    showLoadingError(ctx, new LoadingErrorFunctions() {
                        @Override
                        public void reloadFunction() {
                            loadAddressDetails(ctx, addressId, townData);
                        }

                        @Override
                        public void cancelFunction() {

                        }
                    });
                } else {

                    // The failure check above already rejects a null address, so the success path
                    // stores the server's address.
                    if (addressDetails.address != null) {
                        townData.setAddressDetails(addressDetails.address);
                    } else {
                        AddressDetails details = new AddressDetails();
                        details.town = townData.getTown().getName();
                        details.full_address = details.town;
                        townData.setAddressDetails(details);
                    }

                    // Any towns already held by ApplicationData are discarded here, and the
                    // migrated town is left as the only one.
                    ApplicationData.getInstance().setTowns(new ArrayList<>());
                    ApplicationData.getInstance().getTowns().add(townData);
                    ApplicationData.saveData();
                    EventBus.getDefault().post(new AddressDetailsLoaded(true));
                }
            }
        });
    }

    /**
     * Refreshes one town's address details without any dialog: failures only print the stack trace
     * and leave townData unchanged. On success, townData is changed in place and written back at
     * townIndex with updateTownData; this callback does not call saveData.
     */
    public static void updateAddressDetails(Context ctx, int townIndex, final TownData townData) {
        com.koushikdutta.ion.builder.Builders.Any.B ionBuilder = Ion.with(ctx).load("https://data-service.example/api/address_detail/" + townData.getAddressId());
        ResponseFuture<JsonAddressDetails> addressDetailsLoader = ionBuilder.as(new TypeToken<JsonAddressDetails>() { });
        addressDetailsLoader.setCallback(new FutureCallback<JsonAddressDetails>() {
            @Override
            public void onCompleted(Exception e, JsonAddressDetails addressDetails) {
                if (e != null || addressDetails == null || addressDetails.address == null) {
                   if(e != null) {
                       try {
                           e.printStackTrace();
                       }
                       catch (Exception ex) {

                       }
                   }
                } else {

                    if (addressDetails.address != null) {
                        townData.setAddressDetails(addressDetails.address);
                    } else {
                        AddressDetails details = new AddressDetails();
                        details.town = townData.getTown().getName();
                        details.full_address = details.town;
                        townData.setAddressDetails(details);
                    }
                    ApplicationData.updateTownData(townIndex, townData);
                }
            }
        });
    }

    /**
     * Fallback order: house-number id, then street id, then "", which the caller uses directly in
     * the request path.
     */
    private static String getAddressIdFromPreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(prefs.getString("user_profile_house_number_id", null) != null) {
            return prefs.getString("user_profile_house_number_id", null);
        }
        else if(prefs.getString("user_profile_street_id", null) != null) {
            return prefs.getString("user_profile_street_id", null);
        }
        return "";
    }

    /**
     * Reads the legacy alarm list. Invalid JSON, or JSON that yields null (which makes
     * Arrays.asList throw), is caught and leaves the empty list. A successful result is
     * fixed-size.
     */
    private static List<Trash> loadUserProfileTrashAlarmsOldVersion(Context ctx) {
        List<Trash> trashAreas = new ArrayList<>();

        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString("user_profile_trash_alarms", null);
        if (json != null) {
            try {
                trashAreas = Arrays.asList(new Gson().fromJson(json, Trash[].class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return trashAreas;
    }

    /**
     * Same parsing and failure rules as the alarm loader above, applied to the
     * "user_profile_trash_areas" key.
     */
    private static List<Trash> loadUserProfileTrashTypesOldVersion(Context ctx) {
        List<Trash> trashAreas = new ArrayList<>();

        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString("user_profile_trash_areas", null);
        if (json != null) {
            try {
                trashAreas = Arrays.asList(new Gson().fromJson(json, Trash[].class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return trashAreas;
    }


    /**
     * Only the categories of the first town in the model are subscribed. With a null model, no
     * towns or no categories, the method returns without posting any event, so callers waiting for
     * a result event get none.
     */
    public static void registerForNewsPush(Context ctx, NewsSubscriptionModel newsSubscriptionModel) {


        if(newsSubscriptionModel != null && newsSubscriptionModel.getTowns() != null && newsSubscriptionModel.getTowns().size() > 0) {

            List<NewsCategory> categories = newsSubscriptionModel.getTowns().get(0).getCategories();

            JsonNewsModel newsModel = new JsonNewsModel();
            newsModel.categories = categories;

            if (newsModel.categories != null && newsModel.categories.size() > 0) {
                try {
                    com.koushikdutta.ion.builder.Builders.Any.B ionBuilder = Ion.with(ctx).load("https://data-service.example/api/subscribe_categories");
                    // A 20-second timeout bounds the request; a timeout reaches the callback as an
                    // exception and is reported as NewsCategoriesRegisterError.
                    ionBuilder.setHeader("Authorization", ApplicationDefines.AUTHORIZATION);
                    ionBuilder.setHeader("Host", InternetHelper.getHost("https://data-service.example/api/subscribe_categories"));
                    ionBuilder.setTimeout(20000);

                    String token = Helper.getRegistrationId(ctx);
                    // without a push token there is nothing to subscribe: the callers go on as
                    // after a refused registration
                    if (token.isEmpty()) {
                        EventBus.getDefault().post(new NewsCategoriesRegisterError());
                    } else {

                        List<Integer> categoryIds = new ArrayList<>();
                        for (NewsCategory category : newsModel.categories) {
                            // The body is a JSON object with the token and an array of integer
                            // category ids, sent as the multipart field "data".
                            categoryIds.add(Integer.valueOf(category.id));
                        }

                        JSONObject data = new JSONObject();
                        data.put("token", token);
                        data.put("categories", new JSONArray(categoryIds));

                        com.koushikdutta.ion.builder.Builders.Any.M multipartBuilder = ionBuilder.setMultipartParameter("data", data.toString());
                        com.koushikdutta.async.future.Future<Response<String>> responseFuture;
                        responseFuture = multipartBuilder.asString().withResponse();
                        responseFuture.setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> stringResponse) {
                                // Success requires both no exception and HTTP 200. Any other
                                // status posts the error event, and the exception message is
                                // logged when there is one.
                                if (e != null || stringResponse.getHeaders().code() != 200) {
                                    if (e != null) {
                                        Log.e("Helper", "registerForNewsPush " + e.getMessage());
                                    }
                                    NewsCategoriesRegisterError registerError = new NewsCategoriesRegisterError();
                                    EventBus.getDefault().post(registerError);
                                }
                                else {
                                    // The success event carries the full model that was passed in,
                                    // not only the first town's categories.
                                    NewsCategoriesRegisterSuccess registerSuccess = new NewsCategoriesRegisterSuccess(newsSubscriptionModel);
                                    EventBus.getDefault().post(registerSuccess);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    NewsCategoriesRegisterError registerError = new NewsCategoriesRegisterError();
                    EventBus.getDefault().post(registerError);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sends the town ids as a JSON array under "town_ids" in the multipart field "data" and posts
     * exactly one of two events: NewsCategoriesLoaded with the parsed model, or
     * NewsCategoriesLoadingError for a request error, a null result, or an exception while
     * building the request.
     */
    public static void loadNewsCategoriesForTowns(Context ctx, List<String> townIds) {
        try {
            com.koushikdutta.ion.builder.Builders.Any.B ionBuilder = Ion.with(ctx).load("https://data-service.example/api/categories");
            ionBuilder.setHeader("Authorization", ApplicationDefines.AUTHORIZATION);
            ionBuilder.setHeader("Host", InternetHelper.getHost("https://data-service.example/api/categories"));
            ionBuilder.setTimeout(20000);


            JSONObject data = new JSONObject();
            data.put("town_ids", new JSONArray(townIds));

            com.koushikdutta.ion.builder.Builders.Any.M multipartBuilder = ionBuilder.setMultipartParameter("data", data.toString());
            ResponseFuture<NewsSubscriptionModel> categoryLoader = multipartBuilder.as(new TypeToken<NewsSubscriptionModel>() { });
            categoryLoader.setCallback(new FutureCallback<NewsSubscriptionModel>() {
                @Override
                public void onCompleted(Exception e, NewsSubscriptionModel result) {
                    if(e == null && result != null) {
                        NewsCategoriesLoaded categoriesLoaded = new NewsCategoriesLoaded(result);
                        EventBus.getDefault().post(categoriesLoaded);
                    }
                    else {
                        if(e != null) {
                            e.printStackTrace();
                        }
                        NewsCategoriesLoadingError loadingError = new NewsCategoriesLoadingError();
                        EventBus.getDefault().post(loadingError);
                    }
                }
            });

        } catch (Exception e) {
            NewsCategoriesLoadingError loadingError = new NewsCategoriesLoadingError();
            EventBus.getDefault().post(loadingError);
            e.printStackTrace();
        }
    }

    public static String getFormattedDate(Date date, String pattern) {
        // Formats with the device's default locale, so month and day names follow the system
        // language rather than the German locale field.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Returns null when parsing fails, including for a null string, so callers must check the
     * result. The format uses the default locale.
     */
    public static Date getDate(String dateStr, String pattern) {
        Date date = null;
        DateFormat format = new SimpleDateFormat(pattern);
        try {
            date = format.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;

    }

    public static boolean isDarkModeOn(Context context) {
        // Masking uiMode leaves only the night bits, so the switch sees YES, NO or UNDEFINED, and
        // UNDEFINED is treated as not dark.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
        return false;
    }
}
