/*
 * Holds body and training details such as weight, height, birth date, experience, goal and fat
 * levels, with coach_info nesting another instance for a wrapped response. Numeric fields are
 * plain ints and read 0 when never set. Only the sickness history getter changes what it returns,
 * giving a fixed Persian text when nothing was stored.
 */
package branovio.model;

import android.text.TextUtils;

public class CoachInfo {
    private CoachInfo coach_info;
    private int weight;
    private int height;
    private String birth_date;
    private int experience_level;
    private String goal;
    private int fat_level;
    private int goal_fat_level;
    private String sickness_history;

    public CoachInfo getCoach_info() {
        return coach_info;
    }

    public void setCoach_info(CoachInfo coach_info) {
        this.coach_info = coach_info;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public int getExperience_level() {
        return experience_level;
    }

    public void setExperience_level(int experience_level) {
        this.experience_level = experience_level;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public int getFat_level() {
        return fat_level;
    }

    public void setFat_level(int fat_level) {
        this.fat_level = fat_level;
    }

    public int getGoal_fat_level() {
        return goal_fat_level;
    }

    public void setGoal_fat_level(int goal_fat_level) {
        this.goal_fat_level = goal_fat_level;
    }

    public void setSickness_history(String sickness_history) {
        this.sickness_history = sickness_history;
    }

    public String getSickness_history() {
        // TextUtils.isEmpty is true for both null and "", so this getter never returns either one.
        // A whitespace-only string such as " " is not empty and passes through unchanged.
        if (TextUtils.isEmpty(sickness_history))
            return "ندارد";
        else
            return sickness_history;
    }
}
