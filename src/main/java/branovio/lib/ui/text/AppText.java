/*
 * A text view that, in every constructor, applies the shared app typeface from BaseActivity, dark
 * gray text and centered gravity, and then offers shortcuts for switching the typeface style and
 * for setting a color from a resource id. Because init runs after the superclass constructor has
 * read the XML attributes, a textColor or gravity given in a layout is replaced by these defaults,
 * so set them in code after construction instead.
 */
package branovio.lib.ui.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatTextView;

import branovio.lib.BaseActivity;

public class AppText extends AppCompatTextView {
    public AppText(Activity activity) {
        super(activity);
        init(activity);
    }

    // A layout inflates views through the (Context, AttributeSet) constructor
    public AppText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setTypeface(BaseActivity.getTypefaceStatic(context));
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
        // Turns the resource id into a packed color int, then applies it through setTextColor.
        setTextColor(getResources().getColor(color));
    }

    public final void setTypeface(int style) {
        setTypeface(getTypeface(), style);
    }

    /**
     * Each style helper passes just one style together with the current typeface, so the styles
     * replace one another instead of adding up.
     */
    public final void bold() {
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    /**
     * Sets the normal style of the current typeface, undoing bold() and italic().
     */
    public final void regular() {
        setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
    }

    public final void italic() {
        setTypeface(getTypeface(), Typeface.ITALIC);
    }
}
