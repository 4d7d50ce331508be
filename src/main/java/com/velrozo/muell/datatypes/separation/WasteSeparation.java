/*
 * Serializable bundle of waste items, waste bins and two separate lists of waste-id-to-bin-id
 * links, each held in an ArrayList.
 */
package com.velrozo.muell.datatypes.separation;

import java.io.Serializable;
import java.util.ArrayList;

public class WasteSeparation implements Serializable {

    private static final long serialVersionUID = 6544997293320594223L;

    public ArrayList<WasteModel> waste;
    public ArrayList<WasteInBinsModel> waste_in_bins;
    public ArrayList<WasteInBinsModel> waste_not_in_bins;
    public ArrayList<WasteBinsModel> waste_bins;
}
