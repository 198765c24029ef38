/*
 * Converts between Gregorian and Jalali dates through day numbers counted from 1970-01-01 in UTC.
 * Both directions rest on farvardinFirst, which finds the day number of a year's 1 Farvardin from
 * the leap breaks, and on epochDay; the offset from that day then maps to month and day by fixed
 * month lengths, and back.
 */
package branovio.lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Jalali (Persian) date of a Calendar's day, with 1-based months, plus the conversion back to
 * Gregorian and the month lengths the date picker needs.
 */
public class PersianCalendar {
    /**
     * Jalali years where the 33-year leap cycle shifts; between two of them the leap years follow
     * the cycle, which keeps 1 Farvardin on the day of the March equinox.
     */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635,
            2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};
    /**
     * Milliseconds in a day; dividing by it gives whole days only because every calendar used here
     * is UTC.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final int year, month, day;

    public PersianCalendar(Calendar calendar) {
        // Calendar months are 0-based, hence the +1; the fields are read in the passed calendar's
        // own time zone.
        int[] date = toPersian(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        year = date[0];
        month = date[1];
        day = date[2];
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Returns {year, month, day} in the Persian calendar; the month is 1-based, as is the input's.
     */
    private static int[] toPersian(int gy, int gm, int gd) {
        long days = epochDay(gy, gm, gd);
        // First guess: the Persian year that starts in March of gy, e.g. 2024 gives 1403.
        int jy = gy - 621;
        long first = farvardinFirst(jy);
        // Before Nowruz the day still belongs to the previous Persian year.
        if (days < first) {
            jy--;
            first = farvardinFirst(jy);
        }
        // k is the 0-based day of the Persian year, 0 to 364, or 365 in a leap year.
        int k = (int) (days - first);
        // The first six months have 31 days (186 in all), the next five 30 and Esfand 29 or 30.
        if (k < 186)
            return new int[]{jy, 1 + k / 31, 1 + k % 31};
        // E.g. k = 200 leaves 14, which is month 7, day 15.
        k -= 186;
        return new int[]{jy, 7 + k / 30, 1 + k % 30};
    }

    /**
     * Returns {year, month, day} in the Gregorian calendar; the month is 1-based.
     */
    public static int[] toGregorian(int jy, int jm, int jd) {
        // Days before month jm: month 7 starts at offset 186, month 12 at 336.
        int dayOfYear = jm <= 6 ? (jm - 1) * 31 : 186 + (jm - 7) * 30;
        Calendar calendar = utc();
        // jd - 1 because 1 Farvardin itself is offset 0.
        calendar.setTimeInMillis((farvardinFirst(jy) + dayOfYear + jd - 1) * DAY);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * Esfand has 30 days in a leap year, which is when the next Nowruz is 366 days away.
     */
    public static int getMonthLength(int jy, int jm) {
        if (jm <= 6)
            return 31;
        if (jm <= 11)
            return 30;
        // 336 days come before Esfand, so a 365-day year gives 29 and a 366-day year 30.
        return (int) (farvardinFirst(jy + 1) - farvardinFirst(jy)) - 336;
    }

    /**
     * Day number (days since 1970-01-01) of 1 Farvardin of the year jy, which falls in March of
     * Gregorian year jy + 621. Valid for the years in BREAKS' range.
     */
    private static long farvardinFirst(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        // Sums the leap days of each whole segment between breaks up to jy, 8 per full 33 years
        // plus one per 4 of the rest; for a jy in range, jp ends as the last break at or below jy
        // and jump as the length of the segment holding it.
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm)
                break;
            leapJ += jump / 33 * 8 + jump % 33 / 4;
            jp = jm;
        }
        int n = jy - jp;
        // Persian leap days from 621 to the start of jy, against the Gregorian ones to gy.
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
        // One more leap day when jy is four years before the end of a segment whose length leaves
        // 4 after the whole 33-year cycles.
        if (jump % 33 == 4 && jump - n == 4)
            leapJ++;
        // E.g. gy = 2024 gives 506 - 15 - 150 = 341.
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        return epochDay(gy, 3, 20 + leapJ - leapG);
    }

    private static long epochDay(int y, int m, int d) {
        Calendar calendar = utc();
        // clear() in utc() zeroed the time fields, so this is midnight UTC of that date.
        calendar.set(y, m - 1, d);
        // Midnight UTC is a whole number of days from the epoch, before 1970 as well.
        return calendar.getTimeInMillis() / DAY;
    }

    /** A UTC calendar, so that a day is always 24 hours long. */
    private static Calendar utc() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        return calendar;
    }
}
