/*
 * Holds one container selection index in a public field.
 */
package com.velrozo.muell.container.busevents;

public class ContainerDeletedEvent {
    public int containerSelectionIndex;

    public ContainerDeletedEvent(int containerSelectionIndex) {
        this.containerSelectionIndex = containerSelectionIndex;
    }
}
