// Small stand-in for the unserved library SpinKit (com.github.ybq.android.spinkit), written for
// this project, with only the members the app calls.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Base of the loading drawables: one colour, and a loop that redraws every frame while started.
 * Subclasses draw one moment of a cycle of DURATION ms, given as a fraction from 0 to 1.
 */
public abstract class Sprite extends Drawable implements Animatable, Runnable {
    private static final long DURATION = 1200;
    private static final long FRAME = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    private boolean running;

    public void setColor(int color) {
        paint.setColor(color);
        alpha = Color.alpha(color);
        invalidateSelf();
    }

    /** The paint at the given share, 0 to 1, of the colour's opacity. */
    protected Paint paint(float share) {
        paint.setAlpha(Math.round(alpha * share));
        return paint;
    }

    protected abstract void draw(Canvas canvas, Rect bounds, float fraction);

    /** Triangle wave from 0 up to 1 and back to 0 over one cycle, for pulsing parts. */
    protected static float pulse(float fraction) {
        fraction = fraction - (float) Math.floor(fraction);
        return fraction < .5f ? fraction * 2 : (1 - fraction) * 2;
    }

    @Override
    public void draw(Canvas canvas) {
        float fraction = (SystemClock.uptimeMillis() % DURATION) / (float) DURATION;
        draw(canvas, getBounds(), fraction);
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
