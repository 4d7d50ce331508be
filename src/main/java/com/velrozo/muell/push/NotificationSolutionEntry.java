/*
 * Holds a title, an icon resource, a tint color resource and a NotificationSolutionType for one
 * entry. The tint defaults to black when the three-argument constructor is used.
 */
package com.velrozo.muell.push;

import androidx.annotation.NonNull;

import com.velrozo.muell.R;
import com.velrozo.muell.settings.NotificationSolutionType;

public class NotificationSolutionEntry {

    public NotificationSolutionEntry(@NonNull String title, int iconRes, @NonNull NotificationSolutionType notificationSolutionType) {
        this.title = title;
        this.iconRes = iconRes;
        this.notificationSolutionType = notificationSolutionType;
    }


    public NotificationSolutionEntry(@NonNull String title, int iconRes, int tintColorRes, @NonNull NotificationSolutionType notificationSolutionType) {
        this.title = title;
        this.iconRes = iconRes;
        this.tintColorRes = tintColorRes;
        this.notificationSolutionType = notificationSolutionType;
    }

    private final @NonNull String title;
    private final int iconRes;
    /**
     * Not final because the field initializer runs first and the four-argument constructor then
     * overwrites it; only the three-argument constructor leaves the default.
     */
    private int tintColorRes = R.color.md_black_1000;
    private final @NonNull NotificationSolutionType notificationSolutionType;

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTintColorRes() {
        return tintColorRes;
    }

    public NotificationSolutionType getNotificationSolutionType() {
        return notificationSolutionType;
    }
}
