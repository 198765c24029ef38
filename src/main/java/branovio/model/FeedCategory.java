/*
 * Holds a feed category's color, description, icon, name and percent, with data and categories
 * nesting more instances. Categories made through the name-only constructor get the exclude flag,
 * which is transient, so Java serialization leaves it out. The color getter falls back to black
 * when no color is set.
 */
package branovio.model;

public class FeedCategory {
    private String category_color;
    private String category_description;
    private String category_icon;
    private String category_name;
    private FeedCategory data;
    private FeedCategory[] categories;
    private double category_percent;
    private transient boolean exclude;

    public double getCategory_percent() {
        return category_percent;
    }

    public void setCategory_percent(double category_percent) {
        this.category_percent = category_percent;
    }

    /**
     * Declaring the name constructor removes Java's implicit no-argument constructor, so this
     * empty one is what keeps new FeedCategory() and reflective creation working.
     */
    public FeedCategory() {
    }

    public FeedCategory(String category_name) {
        this.category_name = category_name;
        this.exclude = true;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public FeedCategory getData() {
        return data;
    }

    public void setData(FeedCategory data) {
        this.data = data;
    }

    public FeedCategory[] getCategories() {
        return categories;
    }

    public void setCategories(FeedCategory[] categories) {
        this.categories = categories;
    }

    public String getCategory_color() {
        // Only null falls back to "#000000"; an empty or malformed string is returned unchanged.
        return category_color == null ? "#000000" : category_color;
    }

    public void setCategory_color(String category_color) {
        this.category_color = category_color;
    }

    public String getCategory_description() {
        return category_description;
    }

    public void setCategory_description(String category_description) {
        this.category_description = category_description;
    }

    public String getCategory_icon() {
        return category_icon;
    }

    public void setCategory_icon(String category_icon) {
        this.category_icon = category_icon;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }
}
