/*
 * News category with an id, color string, name and a mutable selection flag.
 */
package com.velrozo.muell.datatypes.news;

public class NewsCategory {
    public int id;
    public String color;
    public String name;
    public boolean isSelected;
}
