/*
 * Fields of a container order: town, collection, assembly and position strings, invoice and
 * delivery clients, chosen container ids and payment type.
 */
package com.velrozo.muell.datatypes.container;

import java.util.List;

public class ContainerOrder {
    public String town_id;
    public String collection;
    public String assembly;
    public String position;
    public Client invoice_address;
    public Client delivery_address;
    public List<Integer> containers;
    public int payment_type_id;
}
