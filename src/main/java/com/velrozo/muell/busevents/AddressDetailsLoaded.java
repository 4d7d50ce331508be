package com.velrozo.muell.busevents;

/**
 * Event published when the address details were loaded
 */
public class AddressDetailsLoaded {

    /**
     * Set only through the constructor; subscribers read it directly.
     */
    public boolean shouldUpdateData;

    public AddressDetailsLoaded(boolean shouldUpdateData) {
        this.shouldUpdateData = shouldUpdateData;
    }
}
