/*
 * Models a shop product and, through self-typed fields, responses that hold product and package
 * lists. Most members are plain fields. A Product built from a Banner marks itself as an
 * advertisement, and getImage takes the first gallery image. getProduct_information wraps the
 * stored details with category, brand and a formatted price. selected and advertise are transient
 * local flags.
 */
package branovio.model;

import branovio.lib.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Product {

    private String product_name;
    private String brand_name;
    private String category_name;
    private String english_name;
    private int favorite_counter;
    /**
     * discount and price_after_discount are stored separately; nothing here computes one from the
     * other.
     */
    private float discount;
    /**
     * is_favorite is an int, not a boolean; its values are whatever the setter or incoming data
     * supplies.
     */
    private int is_favorite;
    private double price, price_after_discount;
    private String product_description;
    private Media[] product_gallery;
    private Detail[] product_information;
    private float rate;
    private int rate_counter;
    /**
     * all_products and all_packages are counts stored independently of the products and packages
     * arrays.
     */
    private int all_products, all_packages;
    private Product[] packages;
    private Product[] products;
    private Product data;
    private String product_id;
    private Product[] messages;
    /**
     * transient keeps selected and advertise out of Java serialization, so a Product restored that
     * way starts with both false.
     */
    private transient boolean selected;
    private Banner advertisement;
    private transient boolean advertise;
    private int quantity;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Product(){

    }

    /**
     * Wraps a banner so it can sit in a product list. The advertise flag lets callers tell it
     * apart from an ordinary product, whose other fields stay at their defaults here.
     */
    public Product(Banner data){
        advertisement = data;
        advertise = true;
    }

    public Banner getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(Banner advertisement) {
        this.advertisement = advertisement;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
    }

    public int getFavorite_counter() {
        return favorite_counter;
    }

    public void setFavorite_counter(int favorite_counter) {
        this.favorite_counter = favorite_counter;
    }

    public int getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(int is_favorite) {
        this.is_favorite = is_favorite;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice_after_discount() {
        return price_after_discount;
    }

    public void setPrice_after_discount(double price_after_discount) {
        this.price_after_discount = price_after_discount;
    }

    public String getProduct_description() {
        return product_description;
    }

    public void setProduct_description(String product_description) {
        this.product_description = product_description;
    }

    public Media[] getProduct_gallery() {
        return product_gallery;
    }

    public void setProduct_gallery(Media[] product_gallery) {
        this.product_gallery = product_gallery;
    }

    /**
     * Builds a new array on each call. It adds category and brand rows (a dash when either is
     * null), then every stored detail in order, then a price row from price_after_discount
     * formatted by BaseActivity.formatPriceStatic with a currency label. For example, 2 stored
     * details give 5 rows. When product_information is null it returns null and adds no rows, even
     * if the name fields are set.
     */
    public Detail[] getProduct_information() {
        if (product_information != null) {
            java.util.List<Detail> details = new ArrayList<>();
            details.add(new Detail("دسته بندی", category_name == null ? "-" : category_name));
            details.add(new Detail("برند", brand_name == null ? "-" : brand_name));
            Collections.addAll(details, product_information);
            details.add(new Detail("قیمت", BaseActivity.formatPriceStatic(price_after_discount) + " تومان"));
            return details.toArray(new Detail[details.size()]);
        }
        return product_information;
    }

    public void setProduct_information(Detail[] product_information) {
        this.product_information = product_information;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getRate_counter() {
        return rate_counter;
    }

    public void setRate_counter(int rate_counter) {
        this.rate_counter = rate_counter;
    }

    public int getAll_products() {
        return all_products;
    }

    public void setAll_products(int all_products) {
        this.all_products = all_products;
    }

    public int getAll_packages() {
        return all_packages;
    }

    public void setAll_packages(int all_packages) {
        this.all_packages = all_packages;
    }

    public Product[] getPackages() {
        return packages;
    }

    public void setPackages(Product[] packages) {
        this.packages = packages;
    }

    public Product getData() {
        return data;
    }

    public void setData(Product data) {
        this.data = data;
    }

    public Product[] getProducts() {
        return products;
    }

    public void setProducts(Product[] products) {
        this.products = products;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    /**
     * Returns the first gallery entry's image link, or null when the gallery is null or empty, or
     * when its first entry or that entry's link is null. Later entries are not checked.
     */
    public String getImage(){
        if (product_gallery != null && product_gallery.length > 0){
            Media media = product_gallery[0];
            if (media != null && media.getImage_link() != null)
                return media.getImage_link();
        }
        return null;
    }

    public Product[] getMessages() {
        return messages;
    }

    public void setMessages(Product[] messages) {
        this.messages = messages;
    }

    /**
     * Builds a product with fixed field values and a random UUID id, so each call returns an
     * instance with a distinct product_id.
     */
    public static Product sample(){
        Product product = new Product();
        product.setDiscount(12);
        product.setEnglish_name("Christ");
        product.setProduct_name("JESUS");
        product.setPrice(15000);
        product.setPrice_after_discount(250000);
        product.setProduct_id(UUID.randomUUID().toString());
        return product;
    }

    public boolean isAdvertise() {
        return advertise;
    }

    public void setAdvertise(boolean advertise) {
        this.advertise = advertise;
    }
}
