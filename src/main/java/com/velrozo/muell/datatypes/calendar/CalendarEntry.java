/*
 * Pairs a date string with the areas it applies to, parsing that string as yyyy-MM-dd into a Date
 * for formatting and comparison.
 */
package com.velrozo.muell.datatypes.calendar;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarEntry {
    public String date;
    public List<AreaId> area_ids;

    /**
     * Returns null when the string does not parse, after printing the stack trace.
     */
    public Date getDate() {
        DateFormat dF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return dF.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFormattedDate(String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(getDate());
    }

    /**
     * The parsed date is midnight, so today's entry compares earlier than now; the isToday check
     * keeps it counted.
     */
    public boolean isDateTodayOrLater() {
        return DateUtils.isToday(getDate().getTime()) || getDate().compareTo(new Date()) >= 0;
    }
}
