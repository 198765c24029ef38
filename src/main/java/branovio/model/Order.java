/*
 * The request side is written through setters only, and the reply side is read through getters
 * only, with basket_id the one field that goes both ways. Field names match the JSON keys as they
 * stand, so the snake_case request keys and the camelCase reply keys both depend on them. The
 * priced values are read from getData(), not from the outer object.
 */
package branovio.model;

/**
 * One class stands for the basket requests (delivery address, basket_info, contact details)
 * and the priced basket that prepareOrder returns under data.
 */
public class Order {
    /**
     * Request fields have setters but no getters: they are only written for sending.
     */
    private String neighbourhood_id;
    private String province_id;
    private String city_id;
    private String post_code;
    private String address;
    private Product[] basket_info;
    private String first_name;
    private String last_name;
    private String mobile;
    private String phone;
    private String description;
    private String part_date;
    /**
     * The only request field that can also be read back.
     */
    private String basket_id;
    private String email;
    /**
     * Only parsed; the outer reply object holds the priced basket here.
     */
    private Order data;
    // The prepareOrder reply's keys are camelCase, unlike the rest of the API.
    private double totalPayCost;
    private double deliveryCost;
    private boolean deliveryType;

    public void setNeighbourhood_id(String neighbourhood_id) {
        this.neighbourhood_id = neighbourhood_id;
    }

    public void setProvince_id(String province_id) {
        this.province_id = province_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public void setPost_code(String post_code) {
        this.post_code = post_code;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBasket_info(Product[] basket_info) {
        this.basket_info = basket_info;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPart_date(String part_date) {
        this.part_date = part_date;
    }

    public String getBasket_id() {
        return basket_id;
    }

    public void setBasket_id(String basket_id) {
        this.basket_id = basket_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Order getData() {
        return data;
    }

    public double getTotalPayCost() {
        return totalPayCost;
    }

    public double getDeliveryCost() {
        return deliveryCost;
    }

    /**
     * True when the basket goes by courier.
     */
    public boolean isDeliveryType() {
        return deliveryType;
    }
}
