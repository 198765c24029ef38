// Small stand-in for the unserved library SpinKit (com.github.ybq.android.spinkit), written for
// this project, with only the members the app calls.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * An indeterminate ProgressBar that paints its Sprite drawable in the colour given to setColor,
 * whichever of the two is set first.
 */
public class SpinKitView extends ProgressBar {
    private int color = Color.WHITE;

    public SpinKitView(Context context) {
        super(context);
        // The library's view puts in one of its own sprites when it is created; this one shows the
        // platform's default spinner until a Sprite is set.
        setIndeterminate(true);
    }

    public void setColor(int color) {
        this.color = color;
        Drawable drawable = getIndeterminateDrawable();
        if (drawable instanceof Sprite) {
            ((Sprite) drawable).setColor(color);
        }
    }

    @Override
    public void setIndeterminateDrawable(Drawable drawable) {
        // Also reached from ProgressBar's constructor, before color is assigned; the default
        // drawable is no Sprite, so the unset field is never read.
        if (drawable instanceof Sprite) {
            ((Sprite) drawable).setColor(color);
        }
        super.setIndeterminateDrawable(drawable);
    }
}
