package com.velrozo.muell.settings;

/**
 * Ringtone changed
 */
public class RingtoneChangedEvent {
}
