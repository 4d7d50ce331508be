/*
 * Serializable waste item with an id, name and int searchable value.
 */
package com.velrozo.muell.datatypes.separation;

import java.io.Serializable;

public class WasteModel implements Serializable {

    private static final long serialVersionUID = 809307156157136749L;

    public int id;
    public String name;
    public int searchable;
}
