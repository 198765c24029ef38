/*
 * Model filled from JSON by field name, so the snake_case names must match the reply's keys. A
 * reply nests twice: the outer object's data holds the brands array, and each element is a plain
 * brand row.
 */
package branovio.model;

/**
 * A shop brand, and also the wrapper around the brand list in data.brands.
 */
public class Brand {
    private String brand_name;
    private String brand_icon;
    private Brand data;
    /**
     * No setter for data or brands: they are filled only by parsing.
     */
    private Brand[] brands;
    /**
     * Transient, so it is never sent or read; only the filter screens set it.
     */
    private transient boolean selected;

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getBrand_icon() {
        return brand_icon;
    }

    public void setBrand_icon(String brand_icon) {
        this.brand_icon = brand_icon;
    }

    public Brand getData() {
        return data;
    }

    public Brand[] getBrands() {
        return brands;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
