// Small stand-in for the unserved library SpinKit (com.github.ybq.android.spinkit), written for
// this project, with only the members the app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Twelve dots on a ring that swell in turn, so the swelling runs round the ring.
 */
public class Circle extends Sprite {
    private static final int DOTS = 12;

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float dot = radius / 6f;
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            float scale = pulse(fraction - (float) i / DOTS);
            canvas.drawCircle(bounds.exactCenterX() + (float) Math.sin(angle) * (radius - dot),
                    bounds.exactCenterY() - (float) Math.cos(angle) * (radius - dot),
                    dot * scale, paint(1));
        }
    }
}
