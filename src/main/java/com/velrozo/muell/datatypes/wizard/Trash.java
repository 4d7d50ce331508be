/*
 * Describes a waste type with its name, colour, image, one area id, a list of area ids and a type,
 * together with an isSelected flag. Two instances are equal when all six data fields match.
 */
package com.velrozo.muell.datatypes.wizard;

import java.util.List;

public class Trash {
    public String trash_name;
    public String color;
    public String image;
    public String area_id;
    public List<String> area_ids;
    public String type;

    /**
     * isSelected is not part of equals, so a selected copy and an unselected copy of the same
     * waste type compare equal.
     */
    public boolean isSelected;


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else {
            Trash t = (Trash) obj;
            // Each field matches when both values are null or both are equal. The area_ids lists
            // are compared with List.equals, so element order matters.
            return (this.trash_name == t.trash_name || (this.trash_name != null && this.trash_name.equals(t.trash_name))) &&
                    ((this.color == t.color) || (this.color != null && this.color.equals(t.color)))
                    && ((this.image == t.image) || (this.image != null && this.image.equals(t.image)))
                    && ((this.area_id == t.area_id) || (this.area_id != null && this.area_id.equals(t.area_id)))
                    && ((this.type == t.type) || (this.type != null && this.type.equals(t.type)))
                    && ((this.area_ids == t.area_ids) || (this.area_ids != null && this.area_ids.equals(t.area_ids)));
        }
    }
}
