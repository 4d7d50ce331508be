package com.velrozo.muell.busevents;

/**
 * Event published if application data is faulty or cannot be read
 */
public class ApplicationDataFaultyEvent {
}
