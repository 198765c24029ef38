/*
 * Read-write model of the user's details; all four fields are plain strings, and only isMale adds
 * logic over them.
 */
package branovio.model;

/**
 * The user's own details, sent under register_information on sign-up and read back under
 * profile.
 */
public class Profile {
    private String name;
    private String sex;
    private String bio;
    private String birthday;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Computed from sex; anything but "male", including no sex at all, reads as female.
     */
    public boolean isMale() {
        // Case is ignored, so "Male" counts too; a null sex returns false before equalsIgnoreCase
        // is reached.
        return sex != null && sex.equalsIgnoreCase("male");
    }
}
