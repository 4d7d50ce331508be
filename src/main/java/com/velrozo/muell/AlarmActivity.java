/*
 * Shows a full-screen alarm that appears over the lock screen and turns the display on, then
 * decides from the launching intent whether to ring. An intent with an address id only rings if
 * one of that address's towns has an alarm time within an hour of now, or if it is marked as a
 * test alarm. While ringing, the shared MediaPlayer plays the alarm sound until the user stops it,
 * picks a snooze length from a bottom sheet, or a one-minute timeout closes the screen. Snoozing
 * first checks the exact-alarm permission. The nested receivers handle snooze buttons sent by
 * broadcast and relaunch the alarm when a snooze expires.
 */
package com.velrozo.muell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;

/**
 * Reads its title, message and address id once in onCreate, and every later step uses these
 * fields.
 */
public class AlarmActivity extends MuellAppCompatActivity {
    /**
     * Created with the activity and reused by every stop path; onDestroy releases it, after which
     * it must not be touched again.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottom_sheet;
    private String title;
    private String message;
    private String addressId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These window flags let the alarm wake the device and show above the keyguard, and they
        // keep the screen lit while the sound plays.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alarm);
        Intent intent = getIntent();
        bottom_sheet = findViewById(R.id.bottom_sheet);

        // get the Bottom Sheet behaviour
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        if (intent != null) {
            message = intent.getStringExtra("NOTIFICATION_PUSH_MESSAGE");
            title = intent.getStringExtra("NOTIFICATION_PUSH_TITLE");
            addressId = intent.getStringExtra("NOTIFICATION_PUSH_ADDRESS_ID");

            if(addressId == null || addressId.isEmpty()){
                if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equalsIgnoreCase("test_alarm") || Math.abs(0) < 60) {
                    showActivity();
                } else {
                    if (message != null) {
                        Helper.sendNotification(this, title, message);
                        finish();
                    }
                }
            }else{
                // Records whether any town matched; if none did, the activity closes without ever
                // showing anything.
                boolean showNotification = false;

                // A null result means the address has no known towns, so the loop is skipped and
                // the activity finishes.
                ArrayList<TownData> townsForAddressId = ApplicationData.getTownsForAddressId(addressId);
                if(townsForAddressId != null){
                    for (TownData town : townsForAddressId) {
                        // The loop stops at the first matching town, so only one ringing screen is
                        // set up. For example, a diff of 45 rings, while 75 or -75 fails the check
                        // and that town is skipped.
                        long minDiff =  Helper.getMinuteDiff(this, town.getTrashAlarmHours(), town.getTrashAlarmMinutes(), false);

                        //in case the alarm was sent less than 60 minutes ago, we show the alarm, otherwise it is an old alarm,
                        //which shouldn't be shown anymore.
                        if(intent.getStringExtra("type") != null && intent.getStringExtra("type").equalsIgnoreCase("test_alarm") || Math.abs(minDiff) < 60) {
                            showActivity();
                            showNotification = true;
                            break;
                        }
                    }
                }
                if(!showNotification){
                    finish();
                }
            }
        }
    }


    /**
     * Builds a new dialog on every call, wiring three options that snooze for 30, 60 or 120
     * minutes. Each option first needs exact-alarm permission. If the permission is missing, the
     * sheet stays open so the user can grant it and tap again. Otherwise the snooze is scheduled,
     * the sheet is dismissed and the activity finishes.
     */
    private void showBottomSheetDialog(String title, String message) {
        // Collapses the layout's own sheet so it does not sit expanded behind the dialog.
        if (mBehavior != null) {
            // collapse the Bottom Sheet if it is expanded
            if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
        View view = getLayoutInflater().inflate(R.layout.snooze_times_list, null);
        view.findViewById(R.id.lyt_30_minutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!alarmPermissionSet()){
                    return;
                }
                Helper.setSnoozeAlarm(getApplicationContext(), title, message, 30);
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
                finish();
            }
        });
        view.findViewById(R.id.lyt_1_hour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!alarmPermissionSet()){
                    return;
                }
                Helper.setSnoozeAlarm(getApplicationContext(), title, message, 60);
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
                finish();
            }
        });
        view.findViewById(R.id.lyt_2_hours).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!alarmPermissionSet()){
                    return;
                }
                Helper.setSnoozeAlarm(getApplicationContext(), title, message, 120);
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
                finish();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mBottomSheetDialog.show();

        // Clearing the field on dismissal makes the null checks in the click handlers skip a
        // dialog that is already gone.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Returns true when snoozing may go ahead. Otherwise it shows a dialog the user cannot back
     * out of and returns false. OK opens the system screen for this package's exact-alarm
     * permission, and Cancel only closes the dialog.
     */
    private boolean alarmPermissionSet() {
        if (!isCanScheduleExactAlarmsSet()) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.alarms_blocked_title))
                    .content(getString(R.string.alarms_blocked_dialog_desc))
                    .cancelable(false)
                    .negativeText(android.R.string.cancel)
                    .positiveText(getString(R.string.Button_OK))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent permissionIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(permissionIntent);
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }
    /**
     * Before Android 12 (API 31) exact alarms need no runtime grant, so it returns true there.
     */
    public boolean isCanScheduleExactAlarmsSet() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    private void showActivity() {
        // Created on the UI thread during onCreate, so the timeout runs there. The stop button
        // shares this handler so it can remove the pending timeout.
        final Handler handler = new Handler();

        ((TextView) findViewById(R.id.push_title)).setText(title);
        ((TextView) findViewById(R.id.push_message)).setText(message);

        // Runs sixty seconds after the screen appears if nothing else has closed it; any exception
        // is printed rather than thrown.
        final Runnable stopAlarmRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mMediaPlayer.stop();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        findViewById(R.id.stopAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaPlayer.stop();
                // Rebuilds an intent for this activity with the same title and message, so the
                // AlarmManager can cancel an alarm registered with a matching PendingIntent.
                Intent i = new Intent(AlarmActivity.this, AlarmActivity.class);
                i.putExtra("NOTIFICATION_PUSH_MESSAGE", message);
                i.putExtra("NOTIFICATION_PUSH_TITLE", title);
                PendingIntent pendingIntent = PendingIntent.getActivity(AlarmActivity.this, -1, i, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                // Removing the timeout keeps it from firing on an activity that is already
                // finishing.
                handler.removeCallbacks(stopAlarmRunnable);
                finish();
            }
        });

        // Snooze silences the sound but leaves the screen open until a duration is chosen in the
        // sheet.
        findViewById(R.id.snoozeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaPlayer.stop();
                showBottomSheetDialog(title, message);
            }
        });

        // The sound is skipped during an active call, but the screen still appears and the timeout
        // is still posted.
        if(!Helper.isCallActive(this)){
            Helper.playSound(this.mMediaPlayer, this, Helper.getAlarmUri(this));
        }
        // Untouched, the alarm stops and the screen closes by itself after a minute.
        handler.postDelayed(stopAlarmRunnable, 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources before the activity is torn down.
        mMediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Handles a snooze request arriving as a broadcast. The snooze length and texts come from the
     * intent extras, so one class serves every duration.
     */
    public static class SnoozeButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSnoozeAlarm(context, intent);
        }

        /**
         * The default of 1 is used only if the extra holds a value that is not an int, since
         * setSnoozeAlarm checks that the extra is present first.
         */
        private int getMinutesToSnooze(Intent intent) {
            return intent.getIntExtra("NOTIFICATION_MINUTES_TO_SNOOZE", 1);
        }

        private String getMessage(Intent intent) {
            return intent.getStringExtra("NOTIFICATION_PUSH_MESSAGE");
        }

        private String getTitle(Intent intent) {
            return intent.getStringExtra("NOTIFICATION_PUSH_TITLE");
        }

        private void setSnoozeAlarm(Context context, Intent intent) {
            // Both the minutes and the message extras are required, and a request missing either
            // is ignored; the title may be absent and is passed on as null.
            if (intent == null || !(intent.hasExtra("NOTIFICATION_MINUTES_TO_SNOOZE") && intent.hasExtra("NOTIFICATION_PUSH_MESSAGE"))) {
                return;
            }

            Helper.setSnoozeAlarm(context, getTitle(intent), getMessage(intent), getMinutesToSnooze(intent));
        }
    }

    /**
     * Fires when a snooze ends: it posts a notification with the stored texts and opens the alarm
     * screen again.
     */
    public static class SnoozeAlarmManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("NOTIFICATION_PUSH_TITLE");
            String message = intent.getStringExtra("NOTIFICATION_PUSH_MESSAGE");
            Helper.sendNotification(context, title, message);
            Helper.showAlarmIntent(context,title,message,null,null);
        }
    }

    /**
     * Adds no behaviour of its own; the minutes still come from the intent's extra, not from the
     * class.
     */
    public static class SnoozeAlarmFor60MinutesButtonReceiver extends SnoozeButtonReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }
    }

    /**
     * Like the 60-minute variant, it defers wholly to the parent and takes its duration from the
     * intent.
     */
    public static class SnoozeAlarmFor30MinutesButtonReceiver extends SnoozeButtonReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }
    }
}
