/*
 * Models a program listing: a Plan holds its id, title and edit time, a list of further Plans in
 * programs, and its content as weeks of days of Items. Week and Day are inner classes, so each
 * instance is tied to an enclosing Plan. getEditDate turns edit_date into a Persian relative-age
 * label, and Day.getItems guards against a missing item array.
 */
package branovio.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Plan {
    private String coach_id, program_id, program_title, edit_date;
    private Plan[] programs;
    private Week[] program;
    private Plan data;
    /**
     * copyMode is transient, so it is left out of Java serialization and starts false on each
     * instance; food is not transient.
     */
    private transient boolean copyMode;
    private boolean food;

    public String getEdit_date() {
        return edit_date;
    }

    public void setEdit_date(String edit_date) {
        this.edit_date = edit_date;
    }

    public Plan getData() {
        return data;
    }

    public void setData(Plan data) {
        this.data = data;
    }

    public Plan[] getPrograms() {
        return programs;
    }

    public void setPrograms(Plan[] programs) {
        this.programs = programs;
    }

    public String getCoach_id() {
        return coach_id;
    }

    public void setCoach_id(String coach_id) {
        this.coach_id = coach_id;
    }

    public String getProgram_id() {
        return program_id;
    }

    public void setProgram_id(String program_id) {
        this.program_id = program_id;
    }

    public String getProgram_title() {
        return program_title;
    }

    public void setProgram_title(String program_title) {
        this.program_title = program_title;
    }

    public Week[] getProgram() {
        return program;
    }

    public void setProgram(Week[] program) {
        this.program = program;
    }

    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    public boolean isCopyMode() {
        return copyMode;
    }

    public void setFood(boolean food) {
        this.food = food;
    }

    public boolean isFood() {
        return food;
    }

    /**
     * Parses edit_date as yyyy-MM-dd HH:mm:ss in the default time zone and picks the largest whole
     * unit. Units are years of 365 days, months of 30 days, days and hours, with a minutes label
     * below one hour. For example, an edit 3 days ago gives 259,200,000 ms, which is below 30
     * days, and 259,200,000 / 86,400,000 = 3 days. A future date is clamped to 0. A null or
     * unparseable edit_date prints the error and returns an empty string.
     */
    public String getEditDate(){
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(edit_date);
            long diff = Calendar.getInstance().getTimeInMillis() - date.getTime();
            if (diff < 0)
                diff = 0;
            // The l suffix makes each product a long. 365 days is 31,536,000,000 ms and 30 days is
            // 2,592,000,000 ms, both past the int limit of 2,147,483,647.
            if (diff >= 365l * 24 * 60 * 60 * 1000){
                return (diff / (365l * 24 * 60 * 60 * 1000)) + " سال پیش";
            }else if (diff >= 30l * 24 * 60 * 60 * 1000){
                return (diff / (30l * 24 * 60 * 60 * 1000)) + " ماه پیش";
            }else if (diff >= 24l * 60 * 60 * 1000){
                return (diff / (24l * 60 * 60 * 1000)) + " روز پیش";
            }else if (diff >= 60l * 60 * 1000){
                return (diff / (60l * 60 * 1000)) + " ساعت پیش";
            }else
                return "دقایقی پیش";
        }catch (Throwable t){
            t.printStackTrace();
        }
        return "";
    }

    public class Week{
        private Day[] days;
        private String program_id;
        private int week_index;

        public Day[] getDays() {
            return days;
        }

        public void setDays(Day[] days) {
            this.days = days;
        }

        public String getProgram_id() {
            return program_id;
        }

        public void setProgram_id(String program_id) {
            this.program_id = program_id;
        }

        public int getWeek_index() {
            return week_index;
        }

        public void setWeek_index(int week_index) {
            this.week_index = week_index;
        }
    }

    public class Day{
        private String program_id;
        private int week_index, day_index;
        private Item[] items;

        public int getDay_index() {
            return day_index;
        }

        public void setDay_index(int day_index) {
            this.day_index = day_index;
        }

        public String getProgram_id() {
            return program_id;
        }

        public void setProgram_id(String program_id) {
            this.program_id = program_id;
        }

        public int getWeek_index() {
            return week_index;
        }

        public void setWeek_index(int week_index) {
            this.week_index = week_index;
        }

        /**
         * Returns a fresh empty array in place of null so callers can loop over the items without
         * a check.
         */
        public Item[] getItems() {
            return items == null ? new Item[0] : items;
        }

        public void setItems(Item[] items) {
            this.items = items;
        }
    }
}
