/*
 * One specification row, made either empty for parsing to fill or directly from a key and value;
 * with no setters, it never changes after that.
 */
package branovio.model;

/**
 * One key/value row of a product's specifications.
 */
public class Detail {
    private String info_key;
    private String info_val;

    public Detail() {
    }

    public Detail(String info_key, String info_val) {
        this.info_key = info_key;
        this.info_val = info_val;
    }

    public String getInfo_key() {
        return info_key;
    }

    public String getInfo_val() {
        return info_val;
    }
}
