/*
 * Builds a slide-in panel for naming a plan, with a header row holding a back link and a title, a
 * multiline name field and a save button. Save accepts names longer than three characters. Only
 * when the host is PlanActivity does it pass the text to savePlan and close the panel. fetch
 * pre-fills the field from an existing Plan, and it needs construction to have finished because
 * editText is created during layout.
 */
package branovio.view.drag;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import branovio.R;
import branovio.activity.PlanActivity;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.Plan;

public class CreatePlanView extends DragView {
    /**
     * Created in input() during construction; both the save button and fetch read it.
     */
    private AppEditText editText;

    public CreatePlanView(BaseActivity context) {
        super(context);
        addView(layout());
    }

    private View layout() {
        FrameLayout b = new FrameLayout(context);
        b.setBackgroundResource(R.color.transparent);
        b.setLayoutParams(RelativeParams.get(-1, -2));
        b.addView(container());
        return b;
    }

    private View container() {
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        // Uses FrameParams because its parent here is the FrameLayout from layout().
        b.setLayoutParams(FrameParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        b.addView(layer());
        b.addView(input());
        b.addView(function());
        return b;
    }

    private View function() {
        Button button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_primary);
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("ذخیره برنامه");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw length must exceed 3, so "abc" gets the error and "abcd" passes. Spaces
                // count toward the length.
                if (editText.length() > 3) {
                    // When the host is not PlanActivity, a valid name does nothing and the panel
                    // stays open.
                    if (context instanceof PlanActivity) {
                        ((PlanActivity) context).savePlan(editText.getText().toString());
                        context.hideSliding();
                    }
                } else {
                    editText.setError("نام باید حداقل 4 حرف باشد");
                }
            }
        });
        return button;
    }

    private View layer() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{medium, 0, margin, 0}));
        b.addView(clear());
        b.addView(text());
        return b;
    }

    private View clear() {
        AppClickableText b = new AppClickableText(context, true);
        b.setTextColor(Color.parseColor("#CCCCCC"));
        b.setText("بازگشت");
        b.setIcon(margin, R.drawable.ic_chevron_left_gray);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        b.setLayoutParams(FrameParams.get(-2, big, new int[]{0, 0, 0, 0}));
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.hideSliding();
            }
        });
        return b;
    }

    private View text() {
        AppText b = new AppText(context);
        b.setMaxLines(1);
        b.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        b.bold();
        b.setTextColor(Color.BLACK);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // The title suffix depends on PlanActivity.type: FOOD picks one word and any other type
        // picks the other. With any other host the title is left without text.
        if (context instanceof PlanActivity)
            b.setText("برنامه " + (((PlanActivity) context).type == PlanActivity.Type.FOOD ? "غذایی" : "ورزشی"));
        return b;
    }

    private View input() {
        editText = new AppEditText(context);
        editText.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, margin, margin, margin}));
        editText.setMinimumHeight(toolbar_size);
        // The name wraps over up to five lines, and text past the limit is cut off at the end.
        editText.setSingleLine(false);
        editText.setMaxLines(5);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setHintTextColor(Color.LTGRAY);
        editText.setTextColor(Color.DKGRAY);
        editText.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorPrimary)));
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        editText.setHint("نامی برای برنامه انتخاب کنید");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field uses 12dp while empty and 14dp once it has content, matching the hint
                // size to the empty state.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s.length() == 0 ? 12 : 14);
            }
        });
        // Padding is removed after setup; the height comes from the toolbar_size minimum and the
        // wrapped content.
        editText.setPadding(0, 0, 0, 0);
        return editText;
    }

    /**
     * A null plan leaves the field unchanged. Otherwise the field's text is replaced with the
     * plan's title, and the watcher resizes it to 14dp when that title is not empty.
     */
    public void fetch(Plan plan) {
        if (plan == null) return;
        editText.setText(plan.getProgram_title());
    }
}
