// Small stand-in for the unserved library SpinKit (com.github.ybq.android.spinkit), written for
// this project, with only the members the app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Three discs that spread out from the centre and fade as they grow, a third of a cycle apart.
 */
public class MultiplePulse extends Sprite {
    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        for (int i = 0; i < 3; i++) {
            float grow = (fraction + i / 3f) % 1f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * grow, paint(1 - grow));
        }
    }
}
