/*
 * Describes one orderable container with its dimensions, rent, transport, price, price note and
 * the id of its container type, and implements Parcelable so instances can travel between Android
 * components. writeToParcel and CREATOR must handle the ten fields in one shared order: the int
 * id, six strings, the int type id, then the two timestamp strings. The timestamps are kept only
 * so they survive the parcel round trip.
 */
package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerModel implements Parcelable {
    private final int id;
    private final String name;
    private final String dimensions;
    private final String rent;
    private final String transport;
    private final String price;
    private final String price_comment;

    private final int container_type_id;
    private final String created_at;
    private final String updated_at;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDimensions() {
        return dimensions;
    }

    public String getRent() {
        return rent;
    }

    public String getTransport() {
        return transport;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceComment() {
        return price_comment;
    }

    public int getContainerTypeId() {
        return container_type_id;
    }

    public ContainerModel(int id, String name, String dimensions, String rent, String transport, String price, String price_comment, int container_type_id, String created_at, String updated_at) {
        this.id = id;
        this.name = name;
        this.dimensions = dimensions;
        this.rent = rent;
        this.transport = transport;
        this.price = price;
        this.price_comment = price_comment;
        this.container_type_id = container_type_id;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    /**
     * The field order here is the parcel layout; adding or moving a field needs the same change in
     * createFromParcel, or every later value lands in the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.dimensions);
        dest.writeString(this.rent);
        dest.writeString(this.transport);
        dest.writeString(this.price);
        dest.writeString(this.price_comment);
        dest.writeInt(this.container_type_id);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
    }

    public static final Creator<ContainerModel> CREATOR = new Creator<ContainerModel>() {
        @Override
        public ContainerModel createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these reads follow the constructor's
            // parameter order, which matches the write order above.
            return new ContainerModel(source.readInt(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readInt(), source.readString(), source.readString());
        }

        @Override
        public ContainerModel[] newArray(int size) {
            return new ContainerModel[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
