/*
 * Styles an AppText as padded text with touch feedback and one compound icon, whose side is fixed
 * at construction by iconLeft, and offers small setters for the icon, line limit, padding and
 * gravity.
 */
package branovio.lib.ui.text;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import branovio.lib.BaseActivity;

/**
 * AppText on a selectable background with padding and an optional icon beside the text: on the
 * right, where an RTL line starts, or on the left when constructed with iconLeft.
 */
public class AppClickableText extends AppText {
    private boolean iconLeft;

    public AppClickableText(Activity activity) {
        super(activity);
        init(activity, false);
    }

    public AppClickableText(Activity activity, boolean iconLeft) {
        super(activity);
        init(activity, iconLeft);
    }

    private void init(Activity activity, boolean iconLeft) {
        this.iconLeft = iconLeft;
        // Both constructors accept any Activity, but this cast requires a BaseActivity for its
        // dimensions and background.
        BaseActivity context = (BaseActivity) activity;
        // Not made clickable here: BasketView's step button leaves the taps to its frame.
        setBackgroundResource(context.selectableBackground());
        setPadding(context.medium, context.small, context.medium, context.small);
        setCompoundDrawablePadding(context.small);
    }

    /**
     * Shows the drawable beside the text, scaled to sizePx square.
     */
    public final void setIcon(int sizePx, int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(getContext(), drawableRes);
        // setCompoundDrawables uses the bounds as set, so they must be set first; sizePx 48 draws
        // a 48 by 48 icon whatever the drawable's own size.
        icon.setBounds(0, 0, sizePx, sizePx);
        // The other side gets null, so each call replaces any earlier icon.
        setCompoundDrawables(iconLeft ? icon : null, null, iconLeft ? null : icon, null);
    }

    /**
     * Limits the text to the given lines, ending a longer one with an ellipsis.
     */
    public final void setMaxLine(int lines) {
        setMaxLines(lines);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Drops the padding around the text and icon, for use inside rows that space it themselves.
     */
    public final void removeMargin() {
        // Clears the padding set in init, medium at the sides and small above and below.
        setPadding(0, 0, 0, 0);
    }

    public final void setTextGravity(int gravity) {
        setGravity(gravity);
    }
}
