/*
 * Holds an id, name and integer sub value, read through a nested inner object that must be set
 * before any getter is called.
 */
package com.velrozo.muell.datatypes.wizard;

public class Address {
    private InnerAddress address;

    public String getId() { return address.id; }
    public String getName() { return address.name; }

    public int getSub() {
        return address.sub;
    }

    private class InnerAddress {
        String id;
        String name;
        int sub;
    }
}
