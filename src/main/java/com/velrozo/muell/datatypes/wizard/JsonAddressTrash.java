/*
 * Wraps a list of Trash entries in one public field.
 */
package com.velrozo.muell.datatypes.wizard;

import java.util.List;

public class JsonAddressTrash {
    public List<Trash> address_trash;
}
