/*
 * Lays out a fixed-size image over a wrapping message line, both set once at construction with no
 * setter to change them later.
 */
package branovio.lib.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import branovio.lib.BaseActivity;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;

/**
 * Empty-state view: an image above a grey message, centred. It starts hidden; list screens show it
 * when a result comes back empty.
 */
public class PlaceHolder extends LinearLayout {
    public PlaceHolder(BaseActivity activity, int drawableRes, String message) {
        super(activity);
        init(activity, drawableRes, message);
    }

    private void init(BaseActivity activity, int drawableRes, String message) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);

        ImageView image = new ImageView(activity);
        // The image box is toPx(150) square, and FIT_CENTER scales the drawable to fit inside it
        // without cropping.
        image.setLayoutParams(LinearParams.get(activity.toPx(150), activity.toPx(150)));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(drawableRes);
        addView(image);

        AppText text = new AppText(activity);
        // The message wraps its content, with a gap of medium above it and margin on either side.
        text.setLayoutParams(LinearParams.get(-2, -2, new int[]{activity.margin, activity.medium, activity.margin, 0}));
        text.setTextColor(Color.GRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setText(message);
        addView(text);
    }
}
