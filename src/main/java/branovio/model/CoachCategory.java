/*
 * Holds a coach category's name, description, banner and banner type, with data and categories
 * nesting further categories and all_coaches carrying a count. The name getter maps one specific
 * Persian name to the English "Women"; every other value, null included, comes back as stored.
 */
package branovio.model;

public class CoachCategory {
    private String category_name;
    private String category_description;
    private String category_banner;
    private String category_banner_type;
    private CoachCategory data;
    private CoachCategory[] categories;
    private int all_coaches;

    public String getCategory_banner_type() {
        return category_banner_type;
    }

    public void setCategory_banner_type(String category_banner_type) {
        this.category_banner_type = category_banner_type;
    }

    public String getCategory_description() {
        return category_description;
    }

    public void setCategory_description(String category_description) {
        this.category_description = category_description;
    }

    public String getCategory_name() {
        // The setter keeps the raw text, so setting that Persian name and reading it back gives
        // "Women". The comparison is exact, so extra spaces or other spellings pass through
        // unchanged.
        if (category_name != null && category_name.equals("بانوان"))
            return "Women";
        else
            return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_banner() {
        return category_banner;
    }

    public void setCategory_banner(String category_banner) {
        this.category_banner = category_banner;
    }

    public CoachCategory getData() {
        return data;
    }

    public void setData(CoachCategory data) {
        this.data = data;
    }

    public CoachCategory[] getCategories() {
        return categories;
    }

    public void setCategories(CoachCategory[] categories) {
        this.categories = categories;
    }

    public int getAll_coaches() {
        return all_coaches;
    }

    public void setAll_coaches(int all_coaches) {
        this.all_coaches = all_coaches;
    }
}
