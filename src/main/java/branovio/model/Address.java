/*
 * Holds one saved address: the chosen province, city and optional zone, which AddressView stores
 * without their nested lists, plus the typed postal text and post code.
 */
package branovio.model;

/**
 * A saved delivery address, the element of User.addresses and of a receipt. Rows are told
 * apart by identity (HashMap keys, ==), so equals and hashCode stay Object's.
 */
public class Address {
    private Province province;
    private City city;
    private Zone zone;
    private String address;
    private String postcode;

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Zone getZone() {
        return zone;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /**
     * An alias of getAddress; both read the same field.
     */
    public String getPostAddress() {
        return address;
    }

    /**
     * An alias of getPostcode; both read the same field.
     */
    public String getPostCode() {
        return postcode;
    }
}
