/*
 * Holds an order record: the order fields as strings, the invoice and delivery address ids, two
 * timestamps and an integer id.
 */
package com.velrozo.muell.datatypes.container;

public class ContainerOrderResponse {
    public String collection;
    public String position;
    public String assembly;
    public String town_id;
    public String payment_type_id;
    public String invoice_address_id;
    public String delivery_address_id;
    public String updated_at;
    public String created_at;
    public int id;
}
