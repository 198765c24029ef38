/*
 * Holds one banner's fields and is also its own envelope: data, banners and banner_info nest
 * further Banner objects, so the same class can read a single item, a list or a wrapper.
 * BannerList.fetch fills banner_info from the top-level poster and brand fields, and getBrand
 * later reads the brand name and icon back out of that nested object.
 */
package branovio.model;

public class Banner {
    private String banner_id;
    private Banner[] banners;
    private String create_date;
    private String banner_title;
    private String banner_description;
    private String banner_image;
    private String banner_poster;
    private String brand_name;
    private String brand_icon;
    private Banner data;
    private int is_brand;
    /**
     * Stays null until BannerList.fetch or setBanner_info fills it, and getBrand reads only from
     * here.
     */
    private Banner banner_info;

    public String getBanner_poster() {
        return banner_poster;
    }

    public void setBanner_poster(String banner_poster) {
        this.banner_poster = banner_poster;
    }

    public int getIs_brand() {
        return is_brand;
    }

    public void setIs_brand(int is_brand) {
        this.is_brand = is_brand;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public void setBanner_id(String banner_id) {
        this.banner_id = banner_id;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public Banner getBanner_info() {
        return banner_info;
    }

    public void setBanner_info(Banner banner_info) {
        this.banner_info = banner_info;
    }

    public String getBanner_description() {
        return banner_description;
    }

    public void setBanner_description(String banner_description) {
        this.banner_description = banner_description;
    }

    /**
     * The poster wins whenever it is non-null, even when it is an empty string. With poster
     * "p.png" and image "i.png" it returns "p.png"; with a null poster it returns "i.png".
     */
    public String getBanner_image() {
        if (banner_poster != null)
            return banner_poster;
        else
            return banner_image;
    }

    public void setBanner_image(String banner_image) {
        this.banner_image = banner_image;
    }

    public String getBanner_title() {
        return banner_title;
    }

    public void setBanner_title(String banner_title) {
        this.banner_title = banner_title;
    }

    public String getBrand_icon() {
        return brand_icon;
    }

    public void setBrand_icon(String brand_icon) {
        this.brand_icon = brand_icon;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public Banner getData() {
        return data;
    }

    public void setData(Banner data) {
        this.data = data;
    }

    public Banner[] getBanners() {
        return banners;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    /**
     * Always returns a new Brand, never null. With banner_info unset the Brand stays empty, and
     * the brand fields on this object itself are not read.
     */
    public Brand getBrand() {
        Brand b = new Brand();
        if (banner_info != null) {
            b.setBrand_name(banner_info.brand_name);
            b.setBrand_icon(banner_info.brand_icon);
        }
        return b;
    }
}
