package branovio.lib.ui.text;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatTextView;

import branovio.lib.BaseActivity;

/**
 * Text view that applies the app typeface, dark grey colour and centred gravity in every
 * constructor.
 */
public class AppText extends AppCompatTextView {
    public AppText(Activity activity) {
        super(activity);
        init(activity);
    }

    public AppText(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        init(activity);
    }

    public AppText(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
        init(activity);
    }

    /**
     * This runs after the super constructor has applied any XML attributes, so it overrides an XML
     * text colour and gravity. Set those in code after construction instead.
     */
    private void init(Activity activity) {
        setTypeface(BaseActivity.getTypefaceStatic(activity));
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    public final void setTextColorResource(@ColorRes int color) {
        setTextColor(getResources().getColor(color));
    }

    /**
     * Applies the style to the current typeface, for example Typeface.BOLD, rather than loading a
     * new family.
     */
    public final void setTypeface(int typeface) {
        setTypeface(getTypeface(), typeface);
    }

    public final void bold() {
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    /**
     * Sets the current typeface again with no style argument.
     */
    public final void regular() {
        setTypeface(getTypeface());
    }

    public final void italic() {
        setTypeface(getTypeface(), Typeface.ITALIC);
    }
}
