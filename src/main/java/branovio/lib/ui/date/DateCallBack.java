/*
 * Hands the chosen day back in both calendars at once, so a caller needs no conversion of its own.
 */
package branovio.lib.ui.date;

import branovio.lib.BaseApplication;

/**
 * Answer of the date picker: the chosen day as {year, month, day} in the Persian calendar and the
 * same day in the Gregorian one, months 1-based, with the language the picker was shown in.
 */
public interface DateCallBack {
    void onResult(int[] persian, int[] gregorian, BaseApplication.Language language);
}
