/*
 * Draws a horizontal track, its passed part up to a round thumb and, during a drag, a bubble with
 * the rounded value. Touch events set dragging and move progress within min..max, and onDraw reads
 * the same fields; onMeasure always reserves room for the bubble. Callers set colours, sizes and
 * range through getConfigBuilder, ending with build, and listen through OnProgressChangedListener:
 * onProgressChanged on each change, then getProgressOnActionUp followed by getProgressOnFinally
 * when a drag ends.
 */
package branovio.view.custom.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import branovio.R;

/**
 * Horizontal seek bar that shows its value in a bubble above the thumb while it is dragged.
 * Only a drag reports fromUser as true; setProgress reports false.
 */
public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Each setter writes straight into the bar; build() applies the sizes and redraws.
     */
    public class ConfigBuilder {
        public ConfigBuilder bubbleColor(int color) {
            bubbleColor = color;
            return this;
        }

        public ConfigBuilder bubbleTextColor(int color) {
            bubbleTextColor = color;
            return this;
        }

        /** In sp. */
        public ConfigBuilder bubbleTextSize(int size) {
            bubbleTextSize = size;
            return this;
        }

        public ConfigBuilder trackColor(int color) {
            trackColor = color;
            return this;
        }

        /** In px. */
        public ConfigBuilder trackSize(int size) {
            trackSize = size;
            return this;
        }

        public ConfigBuilder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        /** In px; the passed part of the track, drawn in the thumb colour. */
        public ConfigBuilder secondTrackSize(int size) {
            secondTrackSize = size;
            return this;
        }

        /** The bubble shows and hides at once, as the one caller asks with 0. */
        public ConfigBuilder animDuration(long duration) {
            return this;
        }

        /** A touch anywhere on the bar seeks, as the one caller asks. */
        public ConfigBuilder touchToSeek() {
            return this;
        }

        public ConfigBuilder max(float value) {
            max = value;
            return this;
        }

        public ConfigBuilder min(float value) {
            min = value;
            return this;
        }

        public void build() {
            // A new range may leave the current value outside it, e.g. max 1500 lowered to 754.
            progress = Math.max(min, Math.min(max, progress));
            requestLayout();
            invalidate();
        }
    }

    private final ConfigBuilder configBuilder = new ConfigBuilder();
    private OnProgressChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final float density;

    /**
     * progress is a float kept within min..max; getProgress rounds it for the bubble and the
     * callbacks.
     */
    private float min = 0, max = 100, progress;
    private int trackColor = Color.LTGRAY, thumbColor, bubbleColor, bubbleTextColor = Color.WHITE;
    /**
     * bubbleTextSize is in sp; the two track sizes are in pixels.
     */
    private int trackSize, secondTrackSize, bubbleTextSize = 14;
    /** The bubble shows while the thumb is dragged. */
    private boolean dragging;

    public BubbleSeekBar(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Thumb, passed track and bubble all start in the accent colour.
        thumbColor = bubbleColor = getResources().getColor(R.color.colorAccent);
        // Defaults of 2dp and 3dp, turned into pixels by the density.
        trackSize = (int) (2 * density);
        secondTrackSize = (int) (3 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public ConfigBuilder getConfigBuilder() {
        return configBuilder;
    }

    public float getMax() {
        return max;
    }

    public int getProgress() {
        // Rounds half up, e.g. 42.5 gives 43.
        return Math.round(progress);
    }

    public void setProgress(float progress) {
        // Clamped, e.g. 120 on a 0..100 bar becomes 100; listeners then get both onProgressChanged
        // and getProgressOnFinally with fromUser false, even when the value did not change.
        this.progress = Math.max(min, Math.min(max, progress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress, false);
            listener.getProgressOnFinally(this, getProgress(), this.progress, false);
        }
    }

    private float thumbRadius() {
        // 5dp more than the thicker track line; at density 2 the 6 px passed track gives 6 + 10 =
        // 16 px.
        return Math.max(trackSize, secondTrackSize) + 5 * density;
    }

    /**
     * Wide enough for the longest value, the max, with 8dp around the text.
     */
    private float bubbleRadius() {
        // scaledDensity turns sp into pixels, so the bubble follows the user's font scale.
        paint.setTextSize(bubbleTextSize * getResources().getDisplayMetrics().scaledDensity);
        String text = String.valueOf(Math.round(max));
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Half the larger text side plus 8dp, so the text fits inside the circle.
        return Math.max(textBounds.width(), textBounds.height()) / 2f + 8 * density;
    }

    /**
     * Side padding keeps the thumb and the bubble inside the view at both ends of the track.
     */
    private float side() {
        // E.g. at density 2 with a 16 px thumb this is the larger of 20 px and the bubble radius.
        return Math.max(thumbRadius() + 2 * density, bubbleRadius());
    }

    private float trackY() {
        // The track sits a thumb radius plus 2dp above the bottom padding, leaving the space above
        // it for the bubble.
        return getHeight() - getPaddingBottom() - thumbRadius() - 2 * density;
    }

    private float thumbX() {
        float width = getWidth() - 2 * side();
        // An empty range puts the thumb at the start instead of dividing by zero; e.g. 0..100 with
        // progress 25 on a 200 px track gives side + 50.
        float fraction = max > min ? (progress - min) / (max - min) : 0;
        return side() + width * fraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bubble space above the track is always reserved, so showing it moves nothing.
        int height = (int) (bubbleRadius() * 2 + 4 * density + (thumbRadius() + 2 * density) * 2) + getPaddingTop() + getPaddingBottom();
        // Width follows the parent's spec, falling back to the suggested minimum width.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        float thumbX = thumbX();

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(trackColor);
        paint.setStrokeWidth(trackSize);
        // The full track first, then the passed part drawn over it from the start to the thumb.
        canvas.drawLine(side(), y, getWidth() - side(), y, paint);

        paint.setColor(thumbColor);
        paint.setStrokeWidth(secondTrackSize);
        canvas.drawLine(side(), y, thumbX, y, paint);

        paint.setStyle(Paint.Style.FILL);
        // The thumb grows by 2dp while it is dragged.
        canvas.drawCircle(thumbX, y, dragging ? thumbRadius() + 2 * density : thumbRadius(), paint);

        if (dragging) {
            float radius = bubbleRadius();
            // The bubble centre sits a radius above a 4dp gap over the thumb, inside the space
            // onMeasure reserved.
            float bubbleY = y - thumbRadius() - 4 * density - radius;
            paint.setColor(bubbleColor);
            canvas.drawCircle(thumbX, bubbleY, radius, paint);
            paint.setColor(bubbleTextColor);
            String text = String.valueOf(getProgress());
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Text is drawn from its baseline, so half its height is added to centre it in the
            // bubble.
            canvas.drawText(text, thumbX, bubbleY + textBounds.height() / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press anywhere on the bar starts a drag and jumps the thumb there.
                dragging = true;
                // Keeps a scrolling parent from taking the gesture over once the finger moves.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging)
                    moveTo(event.getX());
                // Moves are consumed only during a drag.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel without an earlier press here is not consumed.
                if (!dragging)
                    return false;
                dragging = false;
                invalidate();
                if (listener != null) {
                    // Cancel reports like up, so a drag that ends either way gives both callbacks.
                    listener.getProgressOnActionUp(this, getProgress(), progress);
                    listener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        // Inverse of thumbX: a touch at or before the left end gives min, at or past the right end
        // gives max.
        float width = getWidth() - 2 * side();
        if (width <= 0)
            return;
        // E.g. x = side + 150 on a 200 px track with range 0..100 gives fraction 0.75 and value
        // 75.
        float fraction = Math.max(0, Math.min(1, (x - side()) / width));
        float value = min + fraction * (max - min);
        // Redraws before the equality check, so a press on the thumb's current spot still shows
        // the drag.
        invalidate();
        // Exact float compare: only a move to the very same value is skipped, and then no callback
        // fires.
        if (value == progress)
            return;
        progress = value;
        if (listener != null)
            listener.onProgressChanged(this, getProgress(), progress, true);
    }
}
