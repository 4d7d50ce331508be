/*
 * Wraps a list of Town entries in one public field.
 */
package com.velrozo.muell.datatypes.wizard;

import java.util.List;

public class JsonTowns {
    public List<Town> partner;
}
