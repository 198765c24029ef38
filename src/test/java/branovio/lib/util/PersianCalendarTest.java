/*
 * Converts known days both ways between Gregorian and Jalali dates and checks month lengths.
 * Gregorian to Persian goes through the PersianCalendar constructor, Persian to Gregorian through
 * the static toGregorian. The same day pairs appear in both directions, so each pair is checked as
 * a round trip.
 */
package branovio.lib.util;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Jalali ⇄ Gregorian conversion around Persian and Gregorian leap years and year ends. */
public class PersianCalendarTest {

    // ---- Gregorian to Persian, through the constructor ChatActivity uses ----

    @Test
    public void aPersianLeapYearEndsOnEsfand30() {
        // 1403 is a Persian leap year, so it has an Esfand 30 (2025-03-20), and the next day opens
        // 1404.
        assertArrayEquals(new int[]{1403, 12, 30}, persian(2025, 3, 20));
        assertArrayEquals(new int[]{1404, 1, 1}, persian(2025, 3, 21));
    }

    @Test
    public void aCommonPersianYearEndsOnEsfand29() {
        // 1402 is a common year, so its last day is Esfand 29 (2024-03-19), one Gregorian day
        // earlier than the leap-year case.
        assertArrayEquals(new int[]{1402, 12, 29}, persian(2024, 3, 19));
        assertArrayEquals(new int[]{1403, 1, 1}, persian(2024, 3, 20));
    }

    @Test
    public void theGregorianLeapDayAndYearEndFallInsideThePersianYear() {
        // Persian 1402 spans both the Gregorian leap day and the Gregorian new year, so these days
        // test the day count across Gregorian boundaries inside one Persian year.
        assertArrayEquals(new int[]{1402, 12, 10}, persian(2024, 2, 29));
        assertArrayEquals(new int[]{1402, 10, 10}, persian(2023, 12, 31));
        assertArrayEquals(new int[]{1402, 10, 11}, persian(2024, 1, 1));
    }

    // ---- Persian to Gregorian, as the date picker answers ----

    @Test
    public void persianYearEndsGoBackToTheirGregorianDays() {
        // toGregorian returns {year, month, day} with a 1-based month, unlike java.util.Calendar's
        // 0-based one.
        assertArrayEquals(new int[]{2025, 3, 20}, PersianCalendar.toGregorian(1403, 12, 30));
        assertArrayEquals(new int[]{2025, 3, 21}, PersianCalendar.toGregorian(1404, 1, 1));
        assertArrayEquals(new int[]{2024, 3, 19}, PersianCalendar.toGregorian(1402, 12, 29));
        assertArrayEquals(new int[]{2024, 3, 20}, PersianCalendar.toGregorian(1403, 1, 1));
    }

    @Test
    public void daysAroundTheGregorianLeapDayAndYearEndGoBack() {
        assertArrayEquals(new int[]{2024, 2, 29}, PersianCalendar.toGregorian(1402, 12, 10));
        assertArrayEquals(new int[]{2023, 12, 31}, PersianCalendar.toGregorian(1402, 10, 10));
        assertArrayEquals(new int[]{2024, 1, 1}, PersianCalendar.toGregorian(1402, 10, 11));
    }

    // ---- Month lengths the picker offers ----

    @Test
    public void esfandHas30DaysOnlyInALeapYear() {
        // Esfand is 30 days in 1403 and 29 in 1402, while month 6 has 31 and month 7 has 30.
        assertEquals(30, PersianCalendar.getMonthLength(1403, 12));
        assertEquals(29, PersianCalendar.getMonthLength(1402, 12));
        assertEquals(31, PersianCalendar.getMonthLength(1402, 6));
        assertEquals(30, PersianCalendar.getMonthLength(1402, 7));
    }

    private static int[] persian(int year, int month, int day) {
        // GregorianCalendar takes a 0-based month, hence month - 1, while getMonth() is expected
        // to be 1-based.
        PersianCalendar calendar = new PersianCalendar(new GregorianCalendar(year, month - 1, day));
        return new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()};
    }
}
