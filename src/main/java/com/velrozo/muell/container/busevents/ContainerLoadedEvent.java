/*
 * Holds one JSONContainerModel in a public field for whoever receives the event.
 */
package com.velrozo.muell.container.busevents;

import com.velrozo.muell.datatypes.container.JSONContainerModel;

public class ContainerLoadedEvent {
    public JSONContainerModel container;

    public ContainerLoadedEvent(JSONContainerModel container) {
        this.container = container;
    }
}
