/*
 * Builds a FrameLayout with a centred ImageView and a small text badge. onMeasure sizes the image
 * from the space each measure pass offers, so setScale only stores the fraction and asks for a new
 * layout. setCounter and setDotState both drive the same badge view, so whichever is called last
 * decides what it shows.
 */
package branovio.lib.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.text.AppText;

/**
 * Square tappable icon on a ripple background, with a red badge in its top-right corner that shows
 * a count or a bare dot.
 */
public class AppButton extends FrameLayout {
    private ImageView image;
    private AppText badge;
    /** Icon size as a fraction of the button's smaller side. */
    private float scale = 0.5f;

    public AppButton(BaseActivity activity) {
        super(activity);
        init(activity);
    }

    private void init(BaseActivity activity) {
        setBackgroundResource(activity.selectableBackground());

        image = new ImageView(activity);
        // Starts at zero size; onMeasure gives it its real size on every pass.
        image.setLayoutParams(FrameParams.get(0, 0, Gravity.CENTER));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image);

        badge = new AppText(activity);
        // The badge is a square as wide as the activity's margin value, pinned to the top-right
        // corner over the icon.
        badge.setLayoutParams(FrameParams.get(activity.margin, activity.margin,
                new int[]{0, activity.medium, activity.medium, 0}, Gravity.TOP | Gravity.RIGHT));
        badge.setBackgroundResource(R.drawable.shape_circle_red);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        badge.setMaxLines(1);
        badge.bold();
        badge.setVisibility(GONE);
        addView(badge);
    }

    /**
     * The icon is sized here because the button's own size is known only once it is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 48 by 40 px offered and a scale of 0.5, side is 40 and the icon 20 by 20. A spec
        // whose size is 0 leaves the icon at 0.
        int side = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        image.getLayoutParams().width = (int) (side * scale);
        image.getLayoutParams().height = (int) (side * scale);
        // Called after the icon's params change, so the children are measured with the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setImageResource(int drawableRes) {
        image.setImageResource(drawableRes);
    }

    public final void setScale(float fraction) {
        scale = fraction;
        // requestLayout makes onMeasure run again with the new fraction.
        requestLayout();
    }

    /**
     * Shows the count in the badge, or hides the badge for zero.
     */
    public final void setCounter(int count) {
        badge.setText(String.valueOf(count));
        // A count of zero or below sets the text but keeps the badge hidden.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    /**
     * Shows the badge as a dot without a count, or hides it, count included.
     */
    public final void setDotState(boolean show) {
        // Clears any earlier count, so the dot shows no stale number.
        badge.setText("");
        badge.setVisibility(show ? VISIBLE : GONE);
    }
}
