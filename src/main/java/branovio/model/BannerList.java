/*
 * Wraps an array of banners. Run fetch before Banner.getBrand, because fetch builds each banner's
 * banner_info from that banner's own poster and, when a brand icon or name exists, from its brand
 * fields with is_brand set to 1.
 */
package branovio.model;

public class BannerList {
    private Banner[] data;

    public Banner[] getData() {
        return data;
    }

    public void setData(Banner[] data) {
        this.data = data;
    }

    public void fetch() {
        if (data != null) {
            for (Banner banner : data) {
                if (banner != null) {
                    // Replaces any earlier banner_info on every call.
                    banner.setBanner_info(new Banner());
                    banner.getBanner_info().setBanner_poster(banner.getBanner_poster());
                    if (banner.getBrand_icon() != null || banner.getBrand_name() != null) {
                        banner.getBanner_info().setIs_brand(1);
                        banner.getBanner_info().setBrand_icon(banner.getBrand_icon());
                        banner.getBanner_info().setBrand_name(banner.getBrand_name());
                    }
                }
            }
        }
    }
}
