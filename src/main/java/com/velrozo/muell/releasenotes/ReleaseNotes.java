/*
 * Decides whether release notes should be shown for the installed app version. The constructor
 * compares the package versionName with a JSON array of seen versions, which is kept in the
 * preferences from Helper.getGCMPreferences. It then loads the string resources named "title_v"
 * and "content_v" followed by that version. setReleaseNotesSeenForCurrentVersion appends the
 * version to the array, so later instances report no notes. The getters only return what the
 * constructor computed.
 */
package com.velrozo.muell.releasenotes;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrozo.muell.helper.Helper;

import org.json.JSONArray;

public class ReleaseNotes
{
    private final Context ctx;

    private String title = null;
    private String content = null;
    private boolean hasReleaseNotesforThisVersion = false;

    public ReleaseNotes(Context ctx) {
        this.ctx = ctx;
        try
        {
            String versName = this.getVersionNumber();

            JSONArray seenVersions = getJsonReleaseNotes();

            // The test is a substring search on the array's JSON text for the quoted version. For
            // example, versName 2.1 searches for "2.1" with its quotes, so a stored "2.10" does
            // not match.
            if (versName != null && seenVersions != null && !seenVersions.toString().contains("\"" + versName + "\"")) {
                hasReleaseNotesforThisVersion = true;
            } else {
                // A null version or an unreadable preference also ends here. The flag stays false
                // and title and content stay null.
                return;
            }

            String titleName = "title_v" + versName;
            String contentName = "content_v" + versName;

            int titleId = ctx.getResources().getIdentifier(titleName, "string", ctx.getPackageName());
            int contentId = ctx.getResources().getIdentifier(contentName, "string", ctx.getPackageName());
            // getIdentifier returns 0 for a missing resource. Both resources must exist, or the
            // version counts as having no notes.
            if (titleId != 0 && contentId != 0) {
                this.title = getStringResourceByName(ctx, titleName);
                this.content = getStringResourceByName(ctx, contentName);
            } else {
                hasReleaseNotesforThisVersion = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONArray getJsonReleaseNotes() {
        try {
            SharedPreferences prefs = Helper.getGCMPreferences(ctx);
            return new JSONArray(prefs.getString("SHARED_PREFS_RELEASE_NOTES_SEEN_BY_USER", "[]"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setReleaseNotesSeenForCurrentVersion() {
        SharedPreferences.Editor editor = Helper.getGCMPreferences(this.ctx).edit();
        JSONArray jsonReleaseNotes = getJsonReleaseNotes();
        // The version is appended even if it is already listed, so the array can hold duplicates.
        // The constructor's contains check still works with duplicates.
        jsonReleaseNotes.put(getVersionNumber());

        editor.putString("SHARED_PREFS_RELEASE_NOTES_SEEN_BY_USER", jsonReleaseNotes.toString());
        editor.apply();
    }

    private String getVersionNumber() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param name name of the string resource
     * @return The string that the name of the resource identifies.
     */
    private String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(resId);
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public boolean hasReleaseNotesForThisVersion() {
        return hasReleaseNotesforThisVersion;
    }
}
