/*
 * Request model that is mostly write-only: every field has a setter, but only page and count can
 * be read back. Field names match the request keys as they stand, so renaming one changes what the
 * server receives. A single instance can carry any mix of criteria, and each call sets only the
 * ones it needs.
 */
package branovio.model;

/**
 * Request body of the list and rate calls. Unset arrays and strings are left out of the
 * request, while page, count and rate always go out, as 0 when unset.
 */
public class Filter {
    private int page;
    private int count;
    private String[] brands;
    private String[] categories;
    private String[] post_categories;
    private String banner_type;
    private String category_name;
    private String coach_id;
    private String user_id;
    private String product_id;
    private String search;
    private String sort;
    private int rate;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The array is stored as given, not copied, so later changes to it show in the request.
     */
    public void setBrands(String[] brands) {
        this.brands = brands;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public void setPost_categories(String[] post_categories) {
        this.post_categories = post_categories;
    }

    public void setBanner_type(String banner_type) {
        this.banner_type = banner_type;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setCoach_id(String coach_id) {
        this.coach_id = coach_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
