package com.velrozo.muell.busevents;

/**
 * Event to refresh the overview fragment.
 * Has no parameters.
 */
public class RefreshOverviewFragmentEvent {
}
