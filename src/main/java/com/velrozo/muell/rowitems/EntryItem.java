/*
 * Immutable list row holding an id, a title, a position and an icon. It reports itself as a
 * non-section row and ignores taps.
 */
package com.velrozo.muell.rowitems;

import android.graphics.drawable.Drawable;

public class EntryItem implements Item {

    private final String title;
    private final int position;
    private final int id;
    private final Drawable icon;

    public EntryItem(int id, String title, int position, Drawable icon) {
        this.title = title;
        this.position = position;
        this.icon = icon;
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPosition() {
        return this.position;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * Tapping an entry does nothing here, so any reaction must come from the list that shows it.
     */
    @Override
    public void itemTapped() {
        // nothing
    }
}
