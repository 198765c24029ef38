/*
 * Model filled from JSON by field name, so the snake_case names must match the reply's keys. A
 * reply nests twice: the outer object's data holds the categories array, and each element is a
 * plain row.
 */
package branovio.model;

/**
 * A shop category, and also the wrapper around the category list in data.categories.
 */
public class Category {
    private String category_name;
    private String category_icon;
    /**
     * Like data and categories, this has no setter and comes only from the parsed reply.
     */
    private int all_products;
    private Category data;
    private Category[] categories;
    /**
     * Transient, so it is never sent or read; only the filter screens set it.
     */
    private transient boolean selected;

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_icon() {
        return category_icon;
    }

    public int getAll_products() {
        return all_products;
    }

    public Category getData() {
        return data;
    }

    public Category[] getCategories() {
        return categories;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
