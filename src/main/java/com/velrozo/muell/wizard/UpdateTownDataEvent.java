/*
 * Holds two flags and an optional TownData as one value object; the no-argument constructor sets
 * both flags to false and townData to null.
 */
package com.velrozo.muell.wizard;

import com.velrozo.muell.datatypes.TownData;

public class UpdateTownDataEvent
{
	public boolean shouldUpdateData;
	public boolean showUpdateDialogForFirstStart;
	public TownData townData;
	
	public UpdateTownDataEvent()
	{
		shouldUpdateData = false;
		showUpdateDialogForFirstStart = false;
		townData = null;
	}
	
	/**
	 * Leaves townData at its field default of null; use the three-argument form to attach town
	 * data.
	 */
	public UpdateTownDataEvent(boolean shouldUpdateData, boolean showUpdateDialogForFirstStart)
	{
		this.shouldUpdateData = shouldUpdateData;
		this.showUpdateDialogForFirstStart = showUpdateDialogForFirstStart;
	}
		
	public UpdateTownDataEvent(TownData townData, boolean shouldUpdateData, boolean showUpdateDialogForFirstStart)
	{
		this.shouldUpdateData = shouldUpdateData;
		this.showUpdateDialogForFirstStart = showUpdateDialogForFirstStart;
		this.townData = townData;
	}
}
