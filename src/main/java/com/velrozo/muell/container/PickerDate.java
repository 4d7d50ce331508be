package com.velrozo.muell.container;

/**
 * A date chosen in a DatePickerFragment. Month is 0-based, as in Calendar.
 */
class PickerDate {
	
	int day;
	int month;
	int year;
	
	public PickerDate(final int day, final int month, final int year) {
		
		this.day = day;
		this.month = month;
		this.year = year;
	}
}
