/*
 * Holds a Client together with a flag saying whether it is the delivery client, in two public
 * fields.
 */
package com.velrozo.muell.container.busevents;

import com.velrozo.muell.datatypes.container.Client;

public class ClientAdaptedEvent {
    public Client client;
    public boolean isDeliveryClient;

    public ClientAdaptedEvent(Client client, boolean isDeliveryClient) {
        this.client = client;
        this.isDeliveryClient = isDeliveryClient;
    }
}
