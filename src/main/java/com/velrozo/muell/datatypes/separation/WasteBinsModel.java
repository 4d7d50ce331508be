/*
 * Serializable waste bin with id, name and info text; the fixed serialVersionUID keeps serialized
 * forms compatible.
 */
package com.velrozo.muell.datatypes.separation;

import java.io.Serializable;

public class WasteBinsModel implements Serializable {

    private static final long serialVersionUID = -5562728142487350824L;

    public int id;
    public String name;
    public String info;

}
