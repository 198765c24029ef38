/*
 * Holds a product pack with its category name, title, brief and visibility, an array of products,
 * and a data array of further collections for a list response. Inside this package the simple name
 * Collection means this class, not java.util.Collection.
 */
package branovio.model;

public class Collection {
    private String category_name;
    private String pack_title;
    private String pack_brief;
    /**
     * Boxed, so it is null when unset; unboxing that null in a boolean test throws
     * NullPointerException.
     */
    private Boolean pack_visibility;
    private Product array[];
    private Collection data[];

    public Collection[] getData() {
        return data;
    }

    public void setData(Collection[] data) {
        this.data = data;
    }

    public Product[] getArray() {
        return array;
    }

    public void setArray(Product[] array) {
        this.array = array;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getPack_brief() {
        return pack_brief;
    }

    public void setPack_brief(String pack_brief) {
        this.pack_brief = pack_brief;
    }

    public String getPack_title() {
        return pack_title;
    }

    public void setPack_title(String pack_title) {
        this.pack_title = pack_title;
    }

    public Boolean getPack_visibility() {
        return pack_visibility;
    }

    public void setPack_visibility(Boolean pack_visibility) {
        this.pack_visibility = pack_visibility;
    }
}
