/*
 * Holds a reason's id and name, plus an active value that counts as active when null or exactly
 * "1" and inactive for anything else.
 */
package com.velrozo.muell.datatypes;

public class Reason {
    private final String id;
    private final String name;
    private String active;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        if (active == null) {
            return true;
        }
        return active.equals("1");
    }

    public Reason(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
