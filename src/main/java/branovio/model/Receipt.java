/*
 * One type plays three parts: the reply's data array holds orders with code, price, status and
 * address, and each order's basket array holds rows that use only name and quantity. Price and
 * quantity are boxed, so a missing value is null rather than 0.
 */
package branovio.model;

/**
 * A past order, and also its basket rows (name and quantity) and the order list, which
 * arrives as an array in data.
 */
public class Receipt {
    private Receipt[] data;
    private String code;
    private Double price;
    private String status_text;
    private Address address;
    private Receipt[] basket;
    private String name;
    private Integer quantity;

    public Receipt[] getData() {
        return data;
    }

    public String getCode() {
        return code;
    }

    public Double getPrice() {
        return price;
    }

    public String getStatus_text() {
        return status_text;
    }

    public Address getAddress() {
        return address;
    }

    public Receipt[] getBasket() {
        return basket;
    }

    public String getName() {
        return name;
    }

    public Integer getQuantity() {
        return quantity;
    }
}
