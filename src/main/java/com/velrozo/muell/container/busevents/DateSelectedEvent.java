/*
 * Holds a day, month and year together with the DatePickerFragment they came from. The values are
 * stored exactly as passed, with no range checks.
 */
package com.velrozo.muell.container.busevents;

import com.velrozo.muell.container.DatePickerFragment;

public class DateSelectedEvent {
    public DatePickerFragment datePickerFragment;
    public int day;
    public int month;
    public int year;

    public DateSelectedEvent(DatePickerFragment datePickerFragment, int day, int month, int year) {
        this.datePickerFragment = datePickerFragment;
        this.day = day;
        this.month = month;
        this.year = year;
    }
}
