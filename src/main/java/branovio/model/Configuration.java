/*
 * Holds a post option's id and name, a day name with two parallel numbered sets of capacity, part
 * date and part title, a Persian date string, an inner flag and a message. Its data, post_data and
 * tehran_times_data fields nest more instances. The static others factory builds an entry that
 * carries only a day name: either the given title or a fixed default text.
 */
package branovio.model;

public class Configuration {
    /**
     * The capitalised fields are assigned directly by their setters, so setPostID writes PostID.
     * The numbered pairs hold values for slot 1 and slot 2 side by side, and nothing keeps them in
     * step.
     */
    private int PostID;
    private String PostName;
    private int Capacity1;
    private int Capacity2;
    private String DayName;
    private String PartDate1;
    private String PartDate2;
    private String PartTitle1;
    private String PartTitle2;
    private String PersianDate;
    private Configuration data;
    private Configuration post_data;
    private Configuration[] tehran_times_data;
    /**
     * Boxed, so null means unset; unboxing that null in a boolean test throws
     * NullPointerException.
     */
    private Boolean inner;
    private String message;

    public Configuration getPost_data() {
        return post_data;
    }

    public void setPost_data(Configuration post_data) {
        this.post_data = post_data;
    }

    public int getPostID() {
        return PostID;
    }

    public void setPostID(int postID) {
        PostID = postID;
    }

    public String getPostName() {
        return PostName;
    }

    public void setPostName(String postName) {
        PostName = postName;
    }

    public Configuration[] getTehran_times_data() {
        return tehran_times_data;
    }

    public void setTehran_times_data(Configuration[] tehran_times_data) {
        this.tehran_times_data = tehran_times_data;
    }

    public int getCapacity1() {
        return Capacity1;
    }

    public void setCapacity1(int capacity1) {
        Capacity1 = capacity1;
    }

    public int getCapacity2() {
        return Capacity2;
    }

    public void setCapacity2(int capacity2) {
        Capacity2 = capacity2;
    }

    public String getDayName() {
        return DayName;
    }

    public void setDayName(String dayName) {
        DayName = dayName;
    }

    public String getPartDate1() {
        return PartDate1;
    }

    public void setPartDate1(String partDate1) {
        PartDate1 = partDate1;
    }

    public String getPartDate2() {
        return PartDate2;
    }

    public void setPartDate2(String partDate2) {
        PartDate2 = partDate2;
    }

    public String getPartTitle1() {
        return PartTitle1;
    }

    public void setPartTitle1(String partTitle1) {
        PartTitle1 = partTitle1;
    }

    public String getPartTitle2() {
        return PartTitle2;
    }

    public void setPartTitle2(String partTitle2) {
        PartTitle2 = partTitle2;
    }

    public String getPersianDate() {
        return PersianDate;
    }

    public void setPersianDate(String persianDate) {
        PersianDate = persianDate;
    }

    public Configuration getData() {
        return data;
    }

    public void setData(Configuration data) {
        this.data = data;
    }

    /**
     * Only a null title selects the two-line Persian default; an empty string is kept as an empty
     * day name. Every other field stays at its default, so PostID and both capacities are 0.
     */
    public static Configuration others(String title) {
        Configuration configuration = new Configuration();
        if (title != null) {
            configuration.setDayName(title);
        } else {
            configuration.setDayName("ارسال به وسیله پست\nحدود زمان تحویل ، پس از تایید سفارش حداکثر 4 روز کاری می باشد.");
        }
        return configuration;
    }

    public Boolean getInner() {
        return inner;
    }

    public void setInner(Boolean inner) {
        this.inner = inner;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
