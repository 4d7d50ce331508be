/*
 * Holds two selection indexes, one for a container type and one for a container.
 */
package com.velrozo.muell.container.busevents;

public class ContainerAddedEvent {
    public int selectedContainerIndex;
    public int selectedContainerTypeIndex;

    /**
     * The type index comes first here, in the opposite order to the field declarations.
     */
    public ContainerAddedEvent(int selectedContainerTypeIndex, int selectedContainerIndex) {
        this.selectedContainerIndex = selectedContainerIndex;
        this.selectedContainerTypeIndex = selectedContainerTypeIndex;
    }
}
