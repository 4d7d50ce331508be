/*
 * Shows a date dialog that opens on the date given to setDate, which must be called before showing
 * it, and blocks earlier days. The chosen date is posted on the default EventBus as a
 * DateSelectedEvent with this fragment as sender, so subscribers can tell pickers apart by
 * instance.
 */
package com.velrozo.muell.container;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.velrozo.muell.container.busevents.DateSelectedEvent;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	private int initDay;
	private int initMonth;
	private int initYear;
	
	private final EventBus bus = EventBus.getDefault();
	
	public void setDate(final int day, final int month, final int year) {
		
		initDay = day;
		initMonth = month;
		initYear = year;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // DatePickerDialog takes year, month and day, the reverse of setDate's order; the month is
        // zero-based.
        final DatePickerDialog picker = new DatePickerDialog(getActivity(), this, initYear, initMonth, initDay);
        
        // the initial date is the earliest selectable one
        final Calendar c = Calendar.getInstance();
        c.set(initYear, initMonth, initDay);
        
        // The minimum is one second before the start moment, so the start day stays selectable and
        // every earlier day is blocked.
        picker.getDatePicker().setMinDate(c.getTimeInMillis() - 1000);

        return picker;
    }
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// Posts the date as day, month, year, with the month still zero-based.
		bus.post(new DateSelectedEvent(this, day, month, year));
	}
}
