/*
 * Model filled from JSON by field name, with the list nested as data.categories in the reply. Rows
 * can also be made in code from a name alone, which is what sets exclude. There are no setters, so
 * a row never changes after it is built.
 */
package branovio.model;

/**
 * A video category, and also the wrapper around the category list in data.categories.
 */
public class VideoCategory {
    private String category_name;
    private String category_banner_type;
    private VideoCategory data;
    private VideoCategory[] categories;
    /**
     * Transient, so it is never sent or read. Its value comes only from code.
     */
    private transient boolean exclude;

    public VideoCategory() {
    }

    /**
     * Creates a category from a name alone, marked as excluded, so its list is not filtered by
     * that name. The no-argument constructor leaves exclude false.
     */
    public VideoCategory(String category_name) {
        this.category_name = category_name;
        this.exclude = true;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getCategory_banner_type() {
        return category_banner_type;
    }

    public VideoCategory getData() {
        return data;
    }

    public VideoCategory[] getCategories() {
        return categories;
    }

    /**
     * Rows built by parsing keep false; only the one-argument constructor sets true.
     */
    public boolean isExclude() {
        return exclude;
    }
}
