/*
 * Gives an AppCompat rating bar filled stars in the accent colour, picking the normal or the small
 * platform style by the flag.
 */
package branovio.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.widget.AppCompatRatingBar;

import branovio.R;

/**
 * Rating bar with stars filled in the accent colour; the small form is the platform's small
 * rating style, used for read-only ratings.
 */
public class MaterialRatingBar extends AppCompatRatingBar {

    public MaterialRatingBar(Context context, boolean small) {
        super(context, null, small ? android.R.attr.ratingBarStyleSmall : android.R.attr.ratingBarStyle);
        // Tinted through the layer, not setProgressTintList, which needs API 21.
        Drawable drawable = getProgressDrawable();
        // Only a layered drawable has a separate progress layer; any other drawable keeps its own
        // colours.
        if (drawable instanceof LayerDrawable) {
            Drawable progress = ((LayerDrawable) drawable).findDrawableByLayerId(android.R.id.progress);
            // SRC_ATOP keeps each star's shape and replaces its colour; the background and
            // secondary layers are left as they were.
            if (progress != null)
                progress.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
