/*
 * Builds a single-choice ringtone picker for the alarm sound and saves the pick into the
 * Helper.getGCMPreferences store. onPrepareDialogBuilder reads the stored ringtone name and
 * collects the choices: the app default, raw extra tones from ExtraRingtonePreference attributes,
 * the system default, a silent entry and the device notification sounds. It then preselects the
 * stored name. Tapping an entry previews the tone and records its URI in mValue. onDialogClosed
 * stops the preview and, on OK, stores that URI with the title getSummary derives from it, then
 * posts a RingtoneChangedEvent.
 */
package com.velrozo.muell.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.Helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class DialogPrefFragCompat extends PreferenceDialogFragmentCompat
{
    /**
     * mContext is set only in onPrepareDialogBuilder. uriFromRaw, getSounds and getSummary all
     * read it, so they must run after the dialog is built.
     */
    private Context mContext = null;
    private CharSequence [] mExtraRingtones = null;
    private CharSequence [] mExtraRingtoneTitles = null;
    /**
     * mValue first holds the stored ringtone title. From the end of onPrepareDialogBuilder it
     * holds a URI string, where an empty string means silent and null means nothing to save.
     */
    private String mValue;

    /**
     * The tone being previewed, kept so that the next tap or closing the dialog can stop it.
     */
    private Ringtone ringtone;

    /**
     * Puts the preference key under ARG_KEY, which PreferenceDialogFragmentCompat uses to find its
     * preference.
     */
    public static DialogPrefFragCompat newInstance(String key) {
        DialogPrefFragCompat dialogPrefFragCompat = new DialogPrefFragCompat();

        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialogPrefFragCompat.setArguments(args);

        return dialogPrefFragCompat;
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        mContext = getContext();

        SharedPreferences prefs = Helper.getGCMPreferences(getContext());
        mValue = prefs.getString("USER_PROFILE_ALARM_RINGTONE_NAME", getResources().getString(R.string.notification_default_sound));  // value of this dialog

        // No AttributeSet is passed, so only theme values are read. Otherwise the defaults here
        // apply: ringtone type, and both the silent and default entries shown.
        TypedArray a = mContext.obtainStyledAttributes(R.styleable.ExtraRingtonePreference);
        int ringtoneType = a.getInt(R.styleable.ExtraRingtonePreference_extraRingtoneType, RingtoneManager.TYPE_RINGTONE);
        boolean showSilent = a.getBoolean(R.styleable.ExtraRingtonePreference_extraShowSilent, true);
        boolean showDefault = a.getBoolean(R.styleable.ExtraRingtonePreference_extraShowDefault, true);
        mExtraRingtones = a.getTextArray(R.styleable.ExtraRingtonePreference_extraRingtones);
        mExtraRingtoneTitles = a.getTextArray(R.styleable.ExtraRingtonePreference_extraRingtoneTitles);
        a.recycle();

        // Insertion order is the display order. A later entry with an existing title replaces that
        // title's URI but keeps its earlier position.
        final LinkedHashMap<String,Uri> map = new LinkedHashMap<String,Uri>();

        // Add Default ringtone
        map.put(getString(R.string.notification_default_sound), Uri.parse(Helper.getStandardRingtone(mContext)));

        if(mExtraRingtones != null) {
            for(CharSequence ringtone : mExtraRingtones) {
                Uri uri = uriFromRaw(ringtone.toString());
                // If the title list is missing, this title is null and the extra is stored under a
                // null key.
                String title = getExtraRingtoneTitle(ringtone);
                map.put(title,uri);
            }

        }

        if(showDefault) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(ringtoneType);
            if(defaultRingtoneUri != null) {
                Ringtone defaultRingtone = RingtoneManager.getRingtone(mContext, defaultRingtoneUri);
                if(defaultRingtone != null) {
                    map.put(defaultRingtone.getTitle(mContext), defaultRingtoneUri);
                }
            }
        }

        if(showSilent) {
            // An empty URI marks silent. The click handler skips playback for it, and getSummary
            // maps it to the silent label.
            map.put(mContext.getString(R.string.silent), Uri.parse(""));
        }

        // Get notification sounds
        map.putAll(getSounds(RingtoneManager.TYPE_NOTIFICATION));

        // Both arrays are read from the same map, so index i in titleArray and uriArray refers to
        // the same entry.
        final String [] titleArray = map.keySet().toArray(new String[0]);
        final Uri [] uriArray = map.values().toArray(new Uri[0]);


        // Preselects by title. For example, if the stored name equals the third key,
        // defaultSelection is 2; an unmatched name stays -1 and no row is checked.
        int defaultSelection = -1;
        if(mValue != null)
            defaultSelection = (Arrays.asList(titleArray)).indexOf(mValue);

        // Select default if nothing selected
        if(defaultSelection == -1 && mValue != null && mValue.equalsIgnoreCase("2131755010")) defaultSelection = 0;

        // OK without a pick keeps the preselected tone: its URI, not its title. With none
        // preselected, OK stores nothing.
        mValue = defaultSelection != -1 ? uriArray[defaultSelection].toString() : null;

        builder.setSingleChoiceItems(titleArray, defaultSelection, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stops the previous preview before starting a new one, so only one tone plays at
                // a time.
                if(ringtone != null) ringtone.stop();
                String title = titleArray[which];

                Uri value = uriArray[which];
                if(value != null) {
                    // The silent entry's empty URI is stored as the choice but not played.
                    if(value.toString().length() > 0) {
                        ringtone = RingtoneManager.getRingtone(mContext, value);
                        ringtone.play();
                    }
                    mValue = value.toString();
                } else {
                    mValue = null;
                }
            }
        });

        // Both buttons call back into this fragment, which then runs onDialogClosed with whether
        // OK was pressed.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

    /**
     * Returns the device sounds of the given type keyed by title, sorted by title; if titles
     * repeat, the last URI wins. Without storage read permission it requests the permission and
     * returns an empty map, so these sounds appear only when the dialog is built after permission
     * is granted.
     */
    private Map<String,Uri> getSounds(int type) {
        final Map<String,Uri> map = new TreeMap<String,Uri>();
        // request permissions, if needed
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            RingtoneManager mgr = new RingtoneManager(mContext);
            mgr.setType(type);

            Cursor c = mgr.getCursor();

            while(c.moveToNext()) {
                // Rows are walked by cursor position, and getRingtoneUri takes that same position
                // to build each entry's URI.
                map.put(c.getString(RingtoneManager.TITLE_COLUMN_INDEX), mgr.getRingtoneUri(c.getPosition()));
            }
        } else {
            // The cast requires the fragment's context to be an Activity. 987 is the request code
            // passed back with the permission result.
            ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 987);
        }

        return map;
    }

    private Uri uriFromRaw(String name) {
        Resources resources = mContext.getResources();
        int id = resources.getIdentifier(name, "raw", mContext.getPackageName());
        String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + mContext.getPackageName() + "/" + id;
        return Uri.parse(path);
    }
    /**
     * Gets the relative title for an extra ringtone
     *
     * @param extraRingtone
     */
    private String getExtraRingtoneTitle(CharSequence extraRingtone) {
        // Titles are matched to extras by index, so the title array needs an entry at every
        // extra's index.
        if (mExtraRingtones == null || mExtraRingtoneTitles == null) {
            return null;
        }

        int index = Arrays.asList(mExtraRingtones).indexOf(extraRingtone);
        return mExtraRingtoneTitles[index].toString();
    }
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Stops any preview whether OK or Cancel closed the dialog.
        if(ringtone != null) ringtone.stop();

        // Nothing is saved when getSummary finds no title for mValue, for example when no row was
        // chosen and mValue is null.
        if(positiveResult && this.getSummary() != null) {
            // Save into User's Prefs
            SharedPreferences prefs = Helper.getGCMPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("USER_PROFILE_ALARM_RINGTONE", mValue);
            // The title is stored too because onPrepareDialogBuilder preselects by title, not by
            // URI.
            editor.putString("USER_PROFILE_ALARM_RINGTONE_NAME", this.getSummary().toString());
            editor.apply();

            // notify listeners
            EventBus.getDefault().post(new RingtoneChangedEvent());
        }
    }

    /**
     * Maps mValue to a display title. An empty string gives the silent label, a raw extra's URI
     * gives its configured title, and any other URI gives the title RingtoneManager reports. The
     * result is null when mValue is null or the resolved title is empty.
     */
    public CharSequence getSummary()
    {
        String ringtoneTitle = null;
        if (mValue != null) {
            // Silent mode
            if (mValue.length() == 0) {
                ringtoneTitle = mContext.getString(R.string.silent);
            }

            // Extra ringtones
            if (
                    ringtoneTitle == null &&
                            mExtraRingtones != null &&
                            mExtraRingtoneTitles != null) {
                for (int i = 0; i < mExtraRingtones.length; i++) {
                    Uri ringtoneUri = uriFromRaw(mExtraRingtones[i].toString());

                    // If mValue equals the app default-sound label, this matches on the first
                    // pass, so the first extra's title is used.
                    if (mValue.compareTo(mContext.getResources().getString(R.string.notification_default_sound)) == 0 || ringtoneUri.equals(Uri.parse(mValue))) {
                        ringtoneTitle = mExtraRingtoneTitles[i].toString();
                        break;
                    }
                }
            }

            // Set the title to the actual ringtone
            if (ringtoneTitle == null) {
                // Any URI other than silent or an extra is resolved through RingtoneManager. An
                // empty title counts as none.
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(mValue));
                ringtoneTitle = ringtone.getTitle(mContext);
                if (ringtoneTitle == null || ringtoneTitle.length() <= 0){
                    ringtoneTitle = null;
                }
            }
        }


        if (ringtoneTitle != null) {
            return ringtoneTitle;
        } else {
            return null;
        }
    }
}
