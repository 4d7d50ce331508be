package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable client or delivery address. The field names are the JSON names of an order's
 * invoice_address and delivery_address.
 */
public class Client implements Parcelable {
    private final String name;
    private final String street;
    private final String zip;
    private final String city;
    private final String phone;
    private final String email;

    public Client(String name, String street, String zip, String city, String phone, String email) {
        this.name = name;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.phone = phone;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Equal when all six fields are equal; a delivery client equal to the main client means the
     * main client's address is in use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Client)) return false;
        Client other = (Client) o;
        return same(name, other.name) && same(street, other.street) && same(zip, other.zip)
                && same(city, other.city) && same(phone, other.phone) && same(email, other.email);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{name, street, zip, city, phone, email});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Write order must match the argument order read in CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.street);
        dest.writeString(this.zip);
        dest.writeString(this.city);
        dest.writeString(this.phone);
        dest.writeString(this.email);
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these reads follow the write order above.
            return new Client(source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
