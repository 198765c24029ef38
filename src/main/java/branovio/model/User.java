/*
 * Holds one user's account data as plain fields with getters and setters, plus a few derived
 * readers that shape those fields for display. getUsername prefers the profile's name over the
 * stored username. The two subscription getters clamp negative counts to zero. isCoached needs
 * both the flag and a coach object. getLastActivity turns the stored activity timestamp into a
 * relative-time label. Other User objects can be nested in the data and users fields, so one
 * instance may carry several users.
 */
package branovio.model;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class User {

    private String token;
    private String username;
    private String password;
    /**
     * Another User nested inside this one, read and written only through getData and setData.
     */
    private User data;
    private String user_id;
    private String push_token;
    private String phone_number;
    private String sms_code;
    private String register_date;
    private String avatar;
    private String user_avatar;
    /**
     * Integer flag rather than a boolean; isCoached treats only the value 1 as having a coach.
     */
    private int has_coach;
    private String last_activity_date;

    private String invite_code;
    private String program_title;
    private String program_id;
    private String food_program_id;
    private String food_program_title;
    private Coach coach;
    private CoachInfo coach_info;
    private Profile profile;
    private Profile register_information;

    private double wallet;
    private double wallet_invite;
    private double invite_counter;
    private double invite_effective_counter;
    private int subscription_remain;
    private int video_subscription_remain;
    /**
     * The three rate fields are Integer rather than int, so an unset value stays null and is kept
     * distinct from 0.
     */
    private Integer is_videos_rate;
    private Integer is_coach_rate;
    private Integer is_application_rate;
    private int unread_messages;
    private int admin_unread_messages;
    private InternalChat last_message;
    private int all_users;
    private User[] users;
    private Address[] addresses;

    public Integer getIs_application_rate() {
        return is_application_rate;
    }

    public void setIs_application_rate(Integer is_application_rate) {
        this.is_application_rate = is_application_rate;
    }

    public Integer getIs_coach_rate() {
        return is_coach_rate;
    }

    public void setIs_coach_rate(Integer is_coach_rate) {
        this.is_coach_rate = is_coach_rate;
    }

    public Integer getIs_videos_rate() {
        return is_videos_rate;
    }

    public void setIs_videos_rate(Integer is_videos_rate) {
        this.is_videos_rate = is_videos_rate;
    }

    public int getVideo_subscription_remain() {
        // A negative stored value reads as 0, so callers never see a negative remaining count,
        // while the field itself keeps the raw value.
        return video_subscription_remain < 0 ? 0 : video_subscription_remain;
    }

    public void setVideo_subscription_remain(int video_subscription_remain) {
        this.video_subscription_remain = video_subscription_remain;
    }

    public int getAdmin_unread_messages() {
        return admin_unread_messages;
    }

    public void setAdmin_unread_messages(int admin_unread_messages) {
        this.admin_unread_messages = admin_unread_messages;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public double getWallet_invite() {
        return wallet_invite;
    }

    public void setWallet_invite(double wallet_invite) {
        this.wallet_invite = wallet_invite;
    }

    public double getInvite_counter() {
        return invite_counter;
    }

    public void setInvite_counter(double invite_counter) {
        this.invite_counter = invite_counter;
    }

    public double getInvite_effective_counter() {
        return invite_effective_counter;
    }

    public void setInvite_effective_counter(double invite_effective_counter) {
        this.invite_effective_counter = invite_effective_counter;
    }

    public double getWallet() {
        return wallet;
    }

    public void setWallet(double wallet) {
        this.wallet = wallet;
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

    public int getSubscription_remain() {
        // Clamped the same way as the video count: a stored value of -3 reads as 0.
        return subscription_remain < 0 ? 0 : subscription_remain;
    }

    public void setSubscription_remain(int subscription_remain) {
        this.subscription_remain = subscription_remain;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public int getUnread_messages() {
        return unread_messages;
    }

    public void setUnread_messages(int unread_messages) {
        this.unread_messages = unread_messages;
    }

    public InternalChat getLast_message() {
        return last_message;
    }

    public void setLast_message(InternalChat last_message) {
        this.last_message = last_message;
    }

    public int getAll_users() {
        return all_users;
    }

    public void setAll_users(int all_users) {
        this.all_users = all_users;
    }

    public User[] getUsers() {
        return users;
    }

    public void setUsers(User[] users) {
        this.users = users;
    }

    public String getRegister_date() {
        return register_date;
    }

    public void setRegister_date(String register_date) {
        this.register_date = register_date;
    }

    public int getHas_coach() {
        return has_coach;
    }

    public void setHas_coach(int has_coach) {
        this.has_coach = has_coach;
    }

    public Coach getCoach() {
        return coach;
    }

    public void setCoach(Coach coach) {
        this.coach = coach;
    }

    public String getPush_token() {
        return push_token;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public CoachInfo getCoach_info() {
        return coach_info;
    }

    public void setCoach_info(CoachInfo coach_info) {
        this.coach_info = coach_info;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getSms_code() {
        return sms_code;
    }

    public void setSms_code(String sms_code) {
        this.sms_code = sms_code;
    }

    public Profile getRegister_information() {
        return register_information;
    }

    public void setRegister_information(Profile register_information) {
        this.register_information = register_information;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        // A non-empty profile name wins over the username field. TextUtils.isEmpty treats null and
        // "" alike, so either falls back to the stored username, which may itself be null.
        if (profile != null && !TextUtils.isEmpty(profile.getName()))
            return profile.getName();
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getLast_activity_date() {
        return last_activity_date;
    }

    public void setLast_activity_date(String last_activity_date) {
        this.last_activity_date = last_activity_date;
    }

    public String getLastActivity() {
        try {
            // Expects last_activity_date in this exact pattern, read in the device's default time
            // zone. A null or mismatched string throws, and the catch below then returns an empty
            // string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date last = sdf.parse(last_activity_date);
            long now = Calendar.getInstance().getTimeInMillis();
            long diff = now - last.getTime();
            // A timestamp in the future gives a negative difference; clamping it to 0 makes it
            // fall through to the online label.
            if (diff < 0)
                diff = 0;
            // 365 days
            if (diff >= 31536000000L)
                return diff / 31536000000L + " سال پیش";
            // 30 days
            if (diff >= 2592000000L)
                return diff / 2592000000L + " ماه پیش";
            // Units are checked from largest to smallest and integer division truncates, so
            // 200,000,000 ms gives 2 days, not 2.3.
            if (diff >= 86400000L)
                return diff / 86400000L + " روز پیش";
            // At least one hour but under a day shows whole hours, e.g. 7,200,000 ms gives 2.
            if (diff >= 3600000L)
                return diff / 3600000L + " ساعت پیش";
            // From 5 minutes up to an hour the count is in whole minutes, e.g. 400,000 ms gives 6.
            // Below 300,000 ms the fixed online label is returned, so counts of 1 to 4 minutes are
            // never shown.
            if (diff >= 300000L)
                return diff / 60000L + " دقیقه پیش";
            else
                return "آنلاین";
        } catch (Throwable e) {
            // Catching Throwable means any failure in parsing or arithmetic yields an empty label
            // instead of propagating to the caller.
            e.printStackTrace();
            return "";
        }
    }

    public boolean isCoached() {
        // Both conditions are required: a flag of 1 with a null coach still reports false, as does
        // a coach object with any flag other than 1.
        return has_coach == 1 && coach != null;
    }

    public Address[] getAddresses() {
        return addresses;
    }

    public void setAddresses(Address[] addresses) {
        this.addresses = addresses;
    }

}
