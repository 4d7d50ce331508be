/*
 * Groups containers under a named type with a description and makes the group Parcelable.
 * writeToParcel writes the scalar fields and then the container list. The private Parcel
 * constructor reads them back in that same order, and CREATOR simply calls that constructor.
 */
package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContainerTypesModel implements Parcelable {
    private final int id;
    private final String name;
    private final String created_at;
    private final String updated_at;
    private final String type_description;

    /**
     * Public and non-final, unlike the other fields, so callers may replace it; getContainers
     * returns this same list object.
     */
    public List<ContainerModel> containers;

    public ContainerTypesModel(int id, String name, String created_at, String updated_at, String type_description, List<ContainerModel> containers) {
        this.id = id;
        this.name = name;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.type_description = type_description;
        this.containers = containers;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTypeDescription() {
        return type_description;
    }

    public List<ContainerModel> getContainers() {
        return containers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.type_description);
        // Each ContainerModel goes in as a Parcelable tagged with its class name, so reading the
        // list back needs a class loader that can find that class.
        dest.writeList(this.containers);
    }

    private ContainerTypesModel(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.type_description = in.readString();
        // readList fills the list passed to it rather than returning one, so an empty ArrayList is
        // created first.
        this.containers = new ArrayList<>();
        // The ContainerModel class loader lets the Parcel resolve the class name written for each
        // element.
        in.readList(this.containers, ContainerModel.class.getClassLoader());
    }

    public static final Creator<ContainerTypesModel> CREATOR = new Creator<ContainerTypesModel>() {
        @Override
        public ContainerTypesModel createFromParcel(Parcel source) {
            return new ContainerTypesModel(source);
        }

        @Override
        public ContainerTypesModel[] newArray(int size) {
            return new ContainerTypesModel[size];
        }
    };
}
