/*
 * Contract for list rows: whether a row is a section header, a tap hook, and the row's position.
 */
package com.velrozo.muell.rowitems;

public interface Item {
    public boolean isSection();
    public void itemTapped();
    public int getPosition();
}
