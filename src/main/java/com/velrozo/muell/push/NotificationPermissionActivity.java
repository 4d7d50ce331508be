/*
 * Activity that asks for the notification permission and, when it has been refused, explains why
 * or points to the app settings. Callers use checkAndRequestNotificationPermission or
 * requestPostNotificationsPermission. The latter records the caller in the static requestSource
 * before launching the system request, and the launcher callback reads it to decide whether a
 * permanent denial leads to the settings dialog. isPostNotificationsPermissionSet is the shared
 * check for whether notifications are allowed on the running Android version.
 */
package com.velrozo.muell.push;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrozo.muell.R;
import com.velrozo.muell.helper.MuellAppCompatActivity;

public class NotificationPermissionActivity extends MuellAppCompatActivity {

    /**
     * The launcher is registered while the field is initialized, which is before the activity
     * starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // offer the app settings only when the permission was denied permanently outside the wizard
                if (!isGranted && requestSource != RequestSource.WIZARD
                        && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Choosing the positive button opens this app's system settings page, where
                    // the user can still allow notifications.
                    new MaterialDialog.Builder(NotificationPermissionActivity.this)
                            .title(getString(R.string.notifications_blocked_title))
                            .content(getString(R.string.notifications_blocked_forever_dialog_desc))
                            .cancelable(true)
                            .negativeText(android.R.string.cancel)
                            .positiveText(getString(R.string.notifications_blocked_open_settings))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    openAppSettings();
                                }
                            })
                            .show();
                }
            });

    /**
     * When the system asks for a rationale, a dialog explains it first and only its OK button
     * requests the permission. Otherwise the permission is requested directly, unless fromSettings
     * is true. Nothing happens when notifications are already allowed, and on versions before
     * Android 13 no request is made.
     */
    public void checkAndRequestNotificationPermission(boolean fromSettings) {
        if (!isPostNotificationsPermissionSet() && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            new MaterialDialog.Builder(NotificationPermissionActivity.this)
                    .title(getString(R.string.notifications_blocked_title))
                    .content(getString(R.string.notifications_blocked_dialog_desc))
                    .cancelable(false)
                    .negativeText(android.R.string.cancel)
                    .positiveText(getString(R.string.Button_OK))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                requestPostNotificationsPermission(RequestSource.MAIN_ACTIVITY);
                            }
                        }
                    })
                    .show();
        } else if (!fromSettings && !isPostNotificationsPermissionSet()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                requestPostNotificationsPermission(RequestSource.MAIN_ACTIVITY);
            }
        }
    }

    /**
     * Static, so one value is shared by every instance; each request overwrites it, and it keeps
     * the last caller's source until the next request.
     */
    static RequestSource requestSource = RequestSource.MAIN_ACTIVITY;

    public enum RequestSource {
        WIZARD,
        MAIN_ACTIVITY
    }

    /**
     * The source is stored before anything else so that the launcher callback sees it. The system
     * request is launched only when notifications are not yet allowed. Accepting the explanation
     * dialog repeats this call with MAIN_ACTIVITY as the source.
     */
    public void requestPostNotificationsPermission(RequestSource requestSource) {
        NotificationPermissionActivity.requestSource = requestSource;
        if (isPostNotificationsPermissionSet() && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            new MaterialDialog.Builder(NotificationPermissionActivity.this)
                    .title(getString(R.string.notifications_blocked_title))
                    .content(getString(R.string.notifications_blocked_dialog_desc))
                    .cancelable(false)
                    .negativeText(android.R.string.cancel)
                    .positiveText(getString(R.string.Button_OK))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            requestPostNotificationsPermission(RequestSource.MAIN_ACTIVITY);
                        }
                    })
                    .show();
        } else if (!isPostNotificationsPermissionSet()) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public void openAppSettings() {
        // A package: URI makes the intent open this app's details screen, and
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Uri packageUri = Uri.parse("package:" + this.getPackageName());
        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        appDetailsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(appDetailsIntent);
    }

    public boolean isPostNotificationsPermissionSet() {
        // From Android 13 the runtime POST_NOTIFICATIONS permission decides; earlier versions have
        // no such permission, so the app-level notifications switch is checked instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int postNotificationsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (postNotificationsPermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
