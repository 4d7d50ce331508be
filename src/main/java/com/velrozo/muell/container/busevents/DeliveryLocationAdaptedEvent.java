/*
 * Holds one location string in a public field.
 */
package com.velrozo.muell.container.busevents;

public class DeliveryLocationAdaptedEvent {
    public String location;

    public DeliveryLocationAdaptedEvent(String location) {
        this.location = location;
    }
}
