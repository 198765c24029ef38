/*
 * Shows one day from a Configuration as a header above two parts, each a title with a radio
 * button, and lets the user pick at most one part. The constructor builds the views, then fetch
 * fills the texts from time. Both maps are keyed by part id 0 or 1 and link the builders to fetch,
 * the click handlers and unSelect. When a part is checked, its date goes to Listener and the other
 * part is unchecked. Parts with zero capacity are dimmed and rejected.
 */
package branovio.view.custom;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import branovio.R;
import branovio.activity.BasketActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Configuration;

import java.util.HashMap;

public class TimeLayout extends BaseView<BasketActivity> {

    private AppText text;
    /**
     * Filled while container() runs; the row click, the check listener and unSelect look buttons
     * up by part id.
     */
    private HashMap<Integer, AppCompatRadioButton> checkHashMap = new HashMap<>();
    private HashMap<Integer, AppText> tvHashMap = new HashMap<>();
    private Configuration time;
    private Listener listener;

    public TimeLayout(BasketActivity context, Configuration time) {
        super(context);
        this.time = time;
        addView(container());
        // Must run after container(), since it writes into the header and into the titles stored
        // in tvHashMap.
        fetch();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private View container() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(LinearParams.get(-1, -2));
        linearLayout.addView(header());
        linearLayout.addView(part(0));
        linearLayout.addView(line());
        linearLayout.addView(part(1));
        linearLayout.addView(line());
        return linearLayout;
    }

    /**
     * id 0 or 1 selects capacity, date and title 1 or 2 from time.
     */
    private View part(final int id) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(LinearParams.get(-1, toPx(55)));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(partTitle(id));
        linearLayout.addView(radioButton(id));
        linearLayout.setBackgroundResource(context.selectableBackground());
        // A zero-capacity part is drawn at half opacity and gets no row click listener.
        if (id == 0 && time.getCapacity1() == 0)
            linearLayout.setAlpha(0.5f);
        else if (id == 1 && time.getCapacity2() == 0)
            linearLayout.setAlpha(0.5f);
        else
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppCompatRadioButton radioButton = checkHashMap.get(id);
                    // Tapping the row also unchecks an already checked part, which a plain radio
                    // button tap would not do.
                    radioButton.setChecked(!radioButton.isChecked());
                }
            });
        return linearLayout;
    }

    private View radioButton(final int id) {
        final AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
        radioButton.setLayoutParams(LinearParams.get(-2, -2, new int[]{0, 0, small, 0}, Gravity.CENTER_VERTICAL));
        radioButton.setId(id);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // With no listener or time set, the button checks freely and nothing is
                // enforced. Unchecking never notifies the listener.
                if (listener != null && time != null) {
                    if (isChecked) {
                        // Undoes the check at once for a zero-capacity part, so a direct tap on
                        // its button leaves nothing selected.
                        if (id == 0 && time.getCapacity1() == 0) {
                            radioButton.setChecked(false);
                            return;
                        }
                        if (id == 1 && time.getCapacity2() == 0) {
                            radioButton.setChecked(false);
                            return;
                        }
                        // Reports the date and then unchecks the other part; that uncheck
                        // re-enters this listener with isChecked false, which does nothing.
                        listener.onSelect(id == 0 ? time.getPartDate1() : time.getPartDate2());
                        AppCompatRadioButton another = checkHashMap.get(id == 0 ? 1 : 0);
                        if (another.isChecked())
                            another.setChecked(false);
                    }
                }
            }
        });
        checkHashMap.put(id, radioButton);
        return radioButton;
    }

    private View partTitle(int id) {
        AppText tv = new AppText(context);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setId(id);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setMaxLines(5);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tv.setTextColor(Color.DKGRAY);
        tv.setLayoutParams(LinearParams.get(0, -2, 1f, new int[]{medium, 0, medium, 0}, Gravity.CENTER_VERTICAL));
        // Stored so fetch can set the titles after construction.
        tvHashMap.put(id, tv);
        return tv;
    }

    private View line() {
        View view = new View(context);
        view.setLayoutParams(LinearParams.get(-1, line, new int[]{margin, 0, margin, 0}));
        view.setBackgroundResource(R.color.colorPrimary);
        return view;
    }

    private View header() {
        text = new AppText(context);
        text.setLayoutParams(LinearParams.get(-1, big + margin, new int[]{0, margin, 0, 0}));
        text.setTextColor(Color.BLACK);
        text.bold();
        text.setBackgroundResource(R.color.colorAccent);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        text.setMaxLines(2);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return text;
    }

    @Override
    public void fetch() {
        String day = time.getDayName() + "\n" + time.getPersianDate();
        SpannableString spannable = new SpannableString(day);
        // The span runs from the first newline to the end, so the date line, e.g. "Day\nDate", is
        // drawn at 12 dp (the true flag means dp) in dark gray under the normal-size day name.
        spannable.setSpan(new AbsoluteSizeSpan(12, true), day.indexOf("\n"), day.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), day.indexOf("\n"), day.length(), 0);
        text.setText(spannable);
        text.setPadding(medium, 0, medium, 0);
        tvHashMap.get(0).setText(time.getPartTitle1());
        tvHashMap.get(1).setText(time.getPartTitle2());
    }

    /**
     * Unchecks every part; the listener is not told, since unchecking never reports.
     */
    public void unSelect() {
        for (int id : checkHashMap.keySet()) {
            AppCompatRadioButton radioButton = checkHashMap.get(id);
            if (radioButton.isChecked())
                radioButton.setChecked(false);
        }
    }

    /**
     * onSelect receives the part date of the part that was just checked.
     */
    public interface Listener {
        void onSelect(String selectedTime);
    }
}
