/*
 * Holds an area identifier together with a url and comment string.
 */
package com.velrozo.muell.datatypes.calendar;

public class AreaId {
    public String id;
    public String url;
    public String comment;
}
