/*
 * Renders one saved Address as a tappable row and reports the user's choices through a Listener.
 * The constructor builds a horizontal row of remove button, text block and radio button. A tap
 * anywhere on the row checks the radio, and the check-change handler is the one place that raises
 * onSelect. Rows do not uncheck each other: their owner calls unSelect on the rest, which clears
 * the check without a callback. setListener may come after construction, since both handlers read
 * the field at click time.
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
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Address;

/**
 * One saved address: a remove button, the postal address over its province, city, zone and post
 * code, and a radio button. Checking it reports onSelect; the button reports onRemove.
 */
public class AddressLayout extends BaseView<BaseActivity> {

    private final Address address;
    /**
     * Kept so the row tap and unSelect can reach the radio; set while container() builds the row.
     */
    private AppCompatRadioButton radioButton;
    private Listener listener;

    public AddressLayout(BaseActivity context, Address address) {
        super(context);
        this.address = address;
        // -1 is MATCH_PARENT wide, -2 WRAP_CONTENT tall.
        setLayoutParams(LinearParams.get(-1, -2));
        addView(container());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private View container() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(LinearParams.get(-1, -2));
        // toPx turns 70 dp into pixels, so a short address still gives a row of that height.
        layout.setMinimumHeight(toPx(70));
        layout.setBackgroundResource(context.selectableBackground());
        layout.addView(remove());
        layout.addView(text());
        layout.addView(radioButton());
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap only checks; tapping a checked row keeps it checked.
                radioButton.setChecked(true);
            }
        });
        return layout;
    }

    private View remove() {
        AppButton button = new AppButton(context);
        // The button is a square of big + margin on each side, centred vertically in the row.
        button.setLayoutParams(LinearParams.get(big + margin, big + margin, Gravity.CENTER_VERTICAL));
        button.setImageResource(R.drawable.ic_delete);
        button.setScale(0.5f);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onRemove(address);
            }
        });
        return button;
    }

    private View text() {
        AppText tv = new AppText(context);
        // Width 0 with weight 1f lets the text take all the space left between the button and the
        // radio.
        tv.setLayoutParams(LinearParams.get(0, -2, 1f, new int[]{medium, medium, medium, medium}, Gravity.CENTER_VERTICAL));
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setMaxLines(5);
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        // Only the parts that are set are joined; a null province, city or zone is skipped.
        StringBuilder place = new StringBuilder();
        if (address.getProvince() != null)
            place.append(address.getProvince().getTitle());
        if (address.getCity() != null)
            place.append("، ").append(address.getCity().getTitle());
        if (address.getZone() != null)
            place.append("، ").append(address.getZone().getTitle());
        // Three lines: the postal address, the place line, and the post code after its label.
        String text = address.getPostAddress() + "\n" + place + "\nکد پستی: " + address.getPostCode();
        // The lines under the postal address are smaller and gray.
        SpannableString span = new SpannableString(text);
        // The text always holds a line break, so indexOf is never -1; the spans start at the first
        // break, so a postal address with its own break gets its later lines styled too. The true
        // flag makes 11 a dp size.
        span.setSpan(new AbsoluteSizeSpan(11, true), text.indexOf("\n"), text.length(), 0);
        span.setSpan(new ForegroundColorSpan(Color.GRAY), text.indexOf("\n"), text.length(), 0);
        tv.setText(span);
        return tv;
    }

    private View radioButton() {
        radioButton = new AppCompatRadioButton(context);
        // Only a right margin, of size small.
        radioButton.setLayoutParams(LinearParams.get(-2, -2, new int[]{0, 0, small, 0}, Gravity.CENTER_VERTICAL));
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only checking notifies; unSelect unchecks silently.
                if (checked && listener != null)
                    listener.onSelect();
            }
        });
        return radioButton;
    }

    /**
     * Clears the check without notifying the listener.
     */
    public void unSelect() {
        // setChecked(false) would fire the change listener, which ignores unchecks; the check
        // skips the call when there is nothing to clear.
        if (radioButton.isChecked())
            radioButton.setChecked(false);
    }

    /**
     * Implemented by the owner of the rows; onRemove hands back this row's own Address.
     */
    public interface Listener {
        void onSelect();

        void onRemove(Address item);
    }
}
