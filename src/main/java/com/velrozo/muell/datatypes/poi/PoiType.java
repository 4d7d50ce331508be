/*
 * Holds an id and a name, readable only through getters.
 */
package com.velrozo.muell.datatypes.poi;

public class PoiType {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
