// Small stand-in for the unserved library ExpandableLayout (com.github.aakira.expandablelayout),
// written for this project, with only the members the app calls.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose height slides between 0 and the height of its content. The content is
 * measured as usual and the layout reports only the opened share of it, so rows added or removed
 * while open are followed on the next layout pass.
 */
public class ExpandableLinearLayout extends LinearLayout {
    private TimeInterpolator interpolator;
    private int duration = 300;
    private boolean expanded;
    /** Opened share of the content's height, 0 to 1. */
    private float opened;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Opens or closes at once. */
    public void setExpanded(boolean expanded) {
        move(expanded, 0, null);
    }

    /** Opens or closes over the set duration; isExpanded reports the new state at once. */
    public void toggle() {
        move(!expanded, duration, interpolator);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Measures the content again, after rows changed. */
    public void initLayout() {
        requestLayout();
    }

    /** Opens over the given time; 0 opens at once, and a null interpolator keeps the default easing. */
    public void expand(long duration, TimeInterpolator interpolator) {
        move(true, duration, interpolator);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * opened));
    }

    private void move(boolean expand, long time, TimeInterpolator timeInterpolator) {
        expanded = expand;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = expand ? 1 : 0;
        if (time <= 0) {
            opened = target;
            requestLayout();
            return;
        }
        animator = ValueAnimator.ofFloat(opened, target);
        animator.setDuration(time);
        if (timeInterpolator != null) {
            animator.setInterpolator(timeInterpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                opened = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }
}
