/*
 * Plain holder for an address: parent, town and full address text.
 */
package com.velrozo.muell.datatypes.adressdetails;

public class AddressDetails {
    public String parent;
    public String town;
    public String full_address;
}
