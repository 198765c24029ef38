package branovio.lib.ui.date;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import branovio.lib.BaseActivity;
import branovio.lib.BaseApplication;
import branovio.lib.ui.dialog.AppAlertDialog;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.util.PersianCalendar;

/**
 * Dialog with day, month and year wheels in the Persian calendar, starting on today and reaching
 * back a hundred years. Confirming answers the DateCallBack with the Persian and Gregorian day.
 */
public class AppDatePicker {
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private BaseActivity context;
    private DateCallBack callBack;
    private String title;
    private NumberPicker year, month, day;

    public AppDatePicker(BaseActivity activity, DateCallBack callBack, String title) {
        this.context = activity;
        this.callBack = callBack;
        this.title = title;
    }

    public void show() {
        PersianCalendar today = new PersianCalendar(Calendar.getInstance());
        year = picker(today.getYear() - 100, today.getYear(), today.getYear());
        month = picker(1, 12, today.getMonth());
        month.setDisplayedValues(MONTHS);
        day = picker(1, PersianCalendar.getMonthLength(today.getYear(), today.getMonth()), today.getDay());
        NumberPicker.OnValueChangeListener lengthKeeper = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // The picker lowers a day past the new month's end to its last day.
                day.setMaxValue(PersianCalendar.getMonthLength(year.getValue(), month.getValue()));
            }
        };
        year.setOnValueChangedListener(lengthKeeper);
        month.setOnValueChangedListener(lengthKeeper);

        // Laid out left to right as day, month, year, so it reads year, month, day from the right.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(context.margin, context.margin, context.margin, 0);
        layout.addView(day);
        layout.addView(month);
        layout.addView(year);

        new AppAlertDialog(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] persian = {year.getValue(), month.getValue(), day.getValue()};
                        callBack.onResult(persian, PersianCalendar.toGregorian(persian[0], persian[1], persian[2]),
                                BaseApplication.Language.PERSIAN);
                    }
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setLayoutParams(LinearParams.get(0, -2, 1f));
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // No keyboard: the wheels alone choose.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }
}
