/*
 * Records one chosen container as an index pair: its type in the catalogue and its position inside
 * that type.
 */
package com.velrozo.muell.container;

class ContainerSelection {
	
	int selectedContainerTypeIndex;
	int selectedContainerIndex;
	
	public ContainerSelection(final int selectedContainerTypeIndex, final int selectedContainerIndex) {
		
		this.selectedContainerTypeIndex = selectedContainerTypeIndex;
		this.selectedContainerIndex = selectedContainerIndex;
	}
}
