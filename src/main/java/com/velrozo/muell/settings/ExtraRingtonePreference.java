/*
 * Preference whose summary shows a ringtone title, with extra tones taken from raw resources named
 * in its ExtraRingtonePreference XML attributes. The constructor reads the extra names and their
 * titles once. getSummary turns mValue into a title by the same rules as the dialog fragment and
 * inserts it into the base summary.
 */
package com.velrozo.muell.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.velrozo.muell.R;

public class ExtraRingtonePreference extends DialogPreference
{
	private final CharSequence [] mExtraRingtones;
	private final CharSequence [] mExtraRingtoneTitles;
	private String mValue;
	private Ringtone ringtone;
	private final Context mContext;

	public ExtraRingtonePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

        // Reads this preference's XML attributes with no default style. A preference without these
        // attributes gets null arrays, and getSummary checks for that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtraRingtonePreference, 0, 0);
        mExtraRingtones = a.getTextArray(R.styleable.ExtraRingtonePreference_extraRingtones);
        mExtraRingtoneTitles = a.getTextArray(R.styleable.ExtraRingtonePreference_extraRingtoneTitles);
        a.recycle();
	}

    /**
     * Uses the same android.resource URI form as the dialog fragment, so a stored extra URI equals
     * the one rebuilt here.
     */
    private Uri uriFromRaw(String name) {
        Resources resources = mContext.getResources();
        int id = resources.getIdentifier(name, "raw", mContext.getPackageName());
        String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + mContext.getPackageName() + "/" + id;
        return Uri.parse(path);
    }

	@Override
    public CharSequence getSummary()
    {
        String ringtoneTitle = null;
        if (mValue != null) {
            // Silent mode
            if(mValue.length() == 0) {
                ringtoneTitle = mContext.getString(R.string.silent);
            }

            // Extra ringtones
            if(
                ringtoneTitle == null &&
                mExtraRingtones != null &&
                mExtraRingtoneTitles != null
            ) {
                // The loop stops at the first extra whose rebuilt URI equals mValue. If mValue is
                // the default-sound label, it stops at index 0.
                for(int i = 0; i < mExtraRingtones.length; i++) {
                    Uri ringtoneUri = uriFromRaw(mExtraRingtones[i].toString());

                    if(mValue.compareTo(mContext.getResources().getString(R.string.notification_default_sound)) == 0 ||  ringtoneUri.equals(Uri.parse(mValue))) {
                        ringtoneTitle = mExtraRingtoneTitles[i].toString();
                        break;
                    }
                }
            }

            // Set the title to the actual ringtone
            if(ringtoneTitle == null) {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(mValue));
                // A URI that RingtoneManager cannot resolve gives a null title, so the plain
                // summary is returned.
                ringtoneTitle = ringtone == null ? null : ringtone.getTitle(mContext);
                if(ringtoneTitle == null || ringtoneTitle.length() <= 0){
                    ringtoneTitle = null;
                }
            }
        }

        // The XML summary is used as a format string. For example, summary "Tone: %s" with title
        // "Bell" returns "Tone: Bell". With no title the summary is returned unchanged, and with
        // no summary the bare title is returned.
        CharSequence summary = super.getSummary();
        if(ringtoneTitle != null) {
            if (summary != null) {
                final String summaryFormat = summary.toString();
                return String.format(summaryFormat, ringtoneTitle);
            } else {
                return ringtoneTitle;
            }
        } else {
            return summary;
        }
    }
}
