/*
 * Postal address tagged with a kind; only the kind is set at construction and every other field
 * starts null.
 */
package biz.evvimex.middleware.model;

public class Address
{
    public enum AddressType
    {
        HOME,
        WORK,
        OTHER;
    }

    public AddressType type;
    public String street;
    public String city;
    public String postalCode;
    public String state;
    public String country;

    public Address(AddressType type)
    {
        this.type = type;
    }
}
