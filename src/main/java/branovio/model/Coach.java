/*
 * Holds a coach's profile, counters and subscription details, with nested Coach objects for the
 * description, a data envelope and a coaches list. Beyond plain getters it derives display values:
 * the first avatar link, a comma-joined category string, a relative last-activity label worked out
 * from a timestamp string, and a sex check read from the nested description object.
 */
package branovio.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Coach {
    private String[] categories;
    private Media[] coach_avatar;
    private String added_time;
    private String bio;
    private String coach_id;
    private int coach_index;
    private String coach_name;
    private double coach_price;
    private float coach_rate;
    private int favorite_counter;
    private int visit_counter;
    private int is_favorite;
    private int all_coaches;
    /**
     * This nested object is the one whose sex field isMale reads; the sex field on the outer
     * object is not used there.
     */
    private Coach coach_description;
    private String sex;
    private String program_title;
    private String food_program_title;
    private String last_activity_date;
    private int subscription_remain;
    private String food_program_id;
    private String program_id;
    private Coach data;
    private int unread_messages;
    private Coach[] coaches;

    public int getUnread_messages() {
        return unread_messages;
    }

    public void setUnread_messages(int unread_messages) {
        this.unread_messages = unread_messages;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getFood_program_title() {
        return food_program_title;
    }

    public void setFood_program_title(String food_program_title) {
        this.food_program_title = food_program_title;
    }

    public String getProgram_title() {
        return program_title;
    }

    public void setProgram_title(String program_title) {
        this.program_title = program_title;
    }

    public int getSubscription_remain() {
        return subscription_remain;
    }

    public void setSubscription_remain(int subscription_remain) {
        this.subscription_remain = subscription_remain;
    }

    public String getLast_activity_date() {
        return last_activity_date;
    }

    public void setLast_activity_date(String last_activity_date) {
        this.last_activity_date = last_activity_date;
    }

    public String getProgram_id() {
        return program_id;
    }

    public void setProgram_id(String program_id) {
        this.program_id = program_id;
    }

    public String getFood_program_id() {
        return food_program_id;
    }

    public void setFood_program_id(String food_program_id) {
        this.food_program_id = food_program_id;
    }

    public Coach[] getCoaches() {
        return coaches;
    }

    public void setCoaches(Coach[] coaches) {
        this.coaches = coaches;
    }

    public Coach getData() {
        return data;
    }

    public void setData(Coach data) {
        this.data = data;
    }

    public int getAll_coaches() {
        return all_coaches;
    }

    public void setAll_coaches(int all_coaches) {
        this.all_coaches = all_coaches;
    }

    public String getAdded_time() {
        return added_time;
    }

    public void setAdded_time(String added_time) {
        this.added_time = added_time;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public Media[] getCoach_avatar() {
        return coach_avatar;
    }

    public void setCoach_avatar(Media[] coach_avatar) {
        this.coach_avatar = coach_avatar;
    }

    public Coach getCoach_description() {
        // Returns a fresh empty Coach when unset, so chained getters do not hit null. That new
        // object is not stored, so any values set on it are lost.
        return coach_description == null ? new Coach() : coach_description;
    }

    public void setCoach_description(Coach coach_description) {
        this.coach_description = coach_description;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCoach_id() {
        return coach_id;
    }

    public void setCoach_id(String coach_id) {
        this.coach_id = coach_id;
    }

    public int getCoach_index() {
        return coach_index;
    }

    public void setCoach_index(int coach_index) {
        this.coach_index = coach_index;
    }

    public String getCoach_name() {
        return coach_name;
    }

    public void setCoach_name(String coach_name) {
        this.coach_name = coach_name;
    }

    public double getCoach_price() {
        return coach_price;
    }

    public void setCoach_price(double coach_price) {
        this.coach_price = coach_price;
    }

    public float getCoach_rate() {
        return coach_rate;
    }

    public void setCoach_rate(float coach_rate) {
        this.coach_rate = coach_rate;
    }

    public int getFavorite_counter() {
        return favorite_counter;
    }

    public void setFavorite_counter(int favorite_counter) {
        this.favorite_counter = favorite_counter;
    }

    public int getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(int is_favorite) {
        this.is_favorite = is_favorite;
    }

    public int getVisit_counter() {
        return visit_counter;
    }

    public void setVisit_counter(int visit_counter) {
        this.visit_counter = visit_counter;
    }

    /**
     * Only the first avatar is checked. A missing or empty array, a null first entry, or a first
     * entry without a link all give null, even when a later entry has a link.
     */
    public String getImage() {
        if (coach_avatar != null && coach_avatar.length > 0) {
            Media m = coach_avatar[0];
            if (m != null && m.getImage_link() != null)
                return m.getImage_link();
        }
        return null;
    }

    /**
     * Joins categories with ", ", so ["a", "b"] gives "a, b" and an empty or missing array gives "".
     */
    public String getCats() {
        if (categories == null) return "";
        // A separator is added only when the builder already holds text, so an empty first entry
        // drops its separator: ["", "b"] gives "b". A null entry appears as "null".
        StringBuilder result = new StringBuilder();
        for (String s : categories) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(s);
        }
        return result.toString();
    }

    public String getLastActivity() {
        try {
            // The timestamp is parsed in the device's default time zone. A null or malformed value
            // throws and ends in the catch below.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this.last_activity_date);
            // This is the milliseconds from then to now. A timestamp in the future is clamped to
            // zero below, and so it reads as online.
            long difference = Calendar.getInstance().getTimeInMillis() - d.getTime();
            if (difference < 0)
                difference = 0;
            // The 1000L literal keeps the products in long arithmetic, since a 365-day year is
            // 31,536,000,000 ms and that is beyond the int range. Units have fixed lengths, so a
            // month is 30 days and a year is 365 days, and each division floors: 45 days gives 1
            // month, and 364 days gives 12 months.
            if (difference >= (1000L * 60 * 60 * 24 * 365)) {
                long years = difference / (1000L * 60 * 60 * 24 * 365);
                return years + " سال پیش";
            }
            if (difference >= (1000L * 60 * 60 * 24 * 30)) {
                long months = difference / (1000L * 60 * 60 * 24 * 30);
                return months + " ماه پیش";
            }
            if (difference >= (1000L * 60 * 60 * 24)) {
                long days = difference / (1000L * 60 * 60 * 24);
                return days + " روز پیش";
            }
            // Example: 90 minutes is 5,400,000 ms, which is at least one hour, so it floors to 1
            // hour.
            if (difference >= (1000L * 60 * 60)) {
                long hours = difference / (1000L * 60 * 60);
                return hours + " ساعت پیش";
            }
            // Activity within the last five minutes counts as online
            if (difference >= 5 * (1000L * 60)) {
                // Between five minutes and an hour the count is floored to whole minutes, so 7
                // minutes 30 seconds gives 7.
                long minutes = difference / (1000L * 60);
                return minutes + " دقیقه پیش";
            } else {
                return "آنلاین";
            }

        } catch (Throwable t) {
            // Any failure, including a null or unparseable date, logs the stack trace and returns
            // an empty label instead of throwing.
            t.printStackTrace();
            return "";
        }
    }

    /**
     * True only when the nested description exists and its sex equals "male", ignoring case.
     * Reading the field directly avoids creating the empty object that getCoach_description would
     * return.
     */
    public boolean isMale() {
        return coach_description != null
                && coach_description.getSex() != null
                && coach_description.getSex().equalsIgnoreCase("male");
    }
}
