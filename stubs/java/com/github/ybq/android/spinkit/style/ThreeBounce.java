// Small stand-in for the unserved library SpinKit (com.github.ybq.android.spinkit), written for
// this project, with only the members the app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Three dots in a row that grow and shrink one after another.
 */
public class ThreeBounce extends Sprite {
    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float cell = bounds.width() / 3f;
        float radius = Math.min(cell, bounds.height()) / 2f * .8f;
        for (int i = 0; i < 3; i++) {
            // Each dot lags the one before it by a sixth of the cycle.
            float scale = pulse(fraction - i / 6f);
            canvas.drawCircle(bounds.left + cell * (i + .5f), bounds.exactCenterY(), radius * scale, paint(1));
        }
    }
}
