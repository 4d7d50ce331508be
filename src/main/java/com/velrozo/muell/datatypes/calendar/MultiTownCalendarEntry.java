/*
 * Calendar entry that also carries the address details it belongs to.
 */
package com.velrozo.muell.datatypes.calendar;

import com.velrozo.muell.datatypes.adressdetails.AddressDetails;

public class MultiTownCalendarEntry extends CalendarEntry {
    public AddressDetails addressDetails;
}
