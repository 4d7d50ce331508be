package com.velrozo.muell.datatypes.calendar;

import java.util.List;

/**
 * Wrapper only; calendar stays null, not empty, when never assigned.
 */
public class JsonCalendar {
    public List<CalendarEntry> calendar;
}
