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

    public void setData(Receipt[] data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Receipt[] getBasket() {
        return basket;
    }

    public void setBasket(Receipt[] basket) {
        this.basket = basket;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
