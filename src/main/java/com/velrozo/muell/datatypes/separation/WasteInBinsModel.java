/*
 * Links one waste id to one waste bin id.
 */
package com.velrozo.muell.datatypes.separation;

public class WasteInBinsModel {

    public int waste_id;
    public int waste_bin_id;
}
