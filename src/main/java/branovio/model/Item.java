/*
 * Plain data holder for a content item, its category and coach-related text, read by getters and
 * filled by setters or deserialization. An Item can carry child Items in items, and single nested
 * Items in item, other_information and data, so a response and its entries share this one shape.
 * Plan.Day holds its entries as an array of this type. category is the only transient field, a
 * local flag left out of Java serialization.
 */
package branovio.model;

public class Item {
    private String category_id;
    /**
     * Set through setCategory and read by isCategory. It starts false, so only instances that are
     * explicitly flagged report true.
     */
    private transient boolean category;
    private String category_title;
    /**
     * all_items is a separate count, not derived from items. It is 0 when unset, and nothing here
     * keeps it equal to items.length.
     */
    private int all_items;
    private String coach_description;
    private String coach_value;
    private String video_caption;
    private String video_duration;
    /**
     * items may be null when not set. getItems returns the array as stored, with no empty-array
     * fallback like the one in Plan.Day.getItems.
     */
    private Item[] items;
    private String create_date;
    private String item_description;
    private String item_video;
    private String item_brief;
    private String item_id;
    /**
     * item_order is an int and reads 0 when unset; nothing in this class sorts by it.
     */
    private int item_order;
    private String item_title;
    private String item_icon;
    /**
     * item, other_information and data nest further Items, and each stays null until it is set.
     */
    private Item item;
    private Item other_information;
    private Item data;

    public String getCategory_title() {
        return category_title;
    }

    public void setCategory_title(String category_title) {
        this.category_title = category_title;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCoach_description() {
        return coach_description;
    }

    public void setCoach_description(String coach_description) {
        this.coach_description = coach_description;
    }

    public String getCoach_value() {
        return coach_value;
    }

    public void setCoach_value(String coach_value) {
        this.coach_value = coach_value;
    }

    public Item getData() {
        return data;
    }

    public void setData(Item data) {
        this.data = data;
    }

    public int getAll_items() {
        return all_items;
    }

    public void setAll_items(int all_items) {
        this.all_items = all_items;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getItem_brief() {
        return item_brief;
    }

    public void setItem_brief(String item_brief) {
        this.item_brief = item_brief;
    }

    public String getItem_description() {
        return item_description;
    }

    public void setItem_description(String item_description) {
        this.item_description = item_description;
    }

    public String getItem_icon() {
        return item_icon;
    }

    public void setItem_icon(String item_icon) {
        this.item_icon = item_icon;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public int getItem_order() {
        return item_order;
    }

    public void setItem_order(int item_order) {
        this.item_order = item_order;
    }

    public String getItem_title() {
        return item_title;
    }

    public void setItem_title(String item_title) {
        this.item_title = item_title;
    }

    public Item getOther_information() {
        return other_information;
    }

    public void setOther_information(Item other_information) {
        this.other_information = other_information;
    }

    public String getItem_video() {
        return item_video;
    }

    public void setItem_video(String item_video) {
        this.item_video = item_video;
    }

    public String getVideo_caption() {
        return video_caption;
    }

    public void setVideo_caption(String video_caption) {
        this.video_caption = video_caption;
    }

    public String getVideo_duration() {
        return video_duration;
    }

    public void setVideo_duration(String video_duration) {
        this.video_duration = video_duration;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public void setCategory(boolean category){
        this.category = category;
    }

    public boolean isCategory(){
        return category;
    }
}
