/*
 * Wraps a list of Address entries in one public field.
 */
package com.velrozo.muell.datatypes.wizard;

import java.util.List;

public class JsonAddress {
    public List<Address> address;
}
