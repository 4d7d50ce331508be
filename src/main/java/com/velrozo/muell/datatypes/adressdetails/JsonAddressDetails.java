/*
 * Wraps a single AddressDetails in an address field, one level deep.
 */
package com.velrozo.muell.datatypes.adressdetails;

public class JsonAddressDetails {
    public AddressDetails address;
}
