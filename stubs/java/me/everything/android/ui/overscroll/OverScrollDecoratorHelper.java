// Small stand-in for the unserved library overscroll-decor (me.everything.android.ui.overscroll),
// written for this project, with only the members the app calls.
package me.everything.android.ui.overscroll;

import android.graphics.Canvas;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Replaces a list's edge glow with an elastic pull: at the end of the list a drag or a fling
 * moves the whole list a little past its place, and it springs back on release.
 */
public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_HORIZONTAL = 1;
    /** Share of the pulled distance that the list follows, so the pull feels stiff. */
    private static final float DAMPING = .3f;
    private static final long SPRING_BACK = 300;

    /**
     * Gives the list the elastic edges along the orientation; any value other than
     * ORIENTATION_HORIZONTAL means vertical.
     */
    public static void setUpOverScroll(final RecyclerView list, final int orientation) {
        final boolean horizontal = orientation == ORIENTATION_HORIZONTAL;
        list.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                boolean start = direction == DIRECTION_LEFT || direction == DIRECTION_TOP;
                boolean across = direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT;
                if (across != horizontal) {
                    return super.createEdgeEffect(view, direction);
                }
                return new Spring(list, horizontal, start ? 1 : -1);
            }
        });
    }

    /**
     * Moves the list instead of drawing a glow. distance is the pull as a share of the list's
     * size, as RecyclerView reports it.
     */
    private static class Spring extends EdgeEffect {
        private final RecyclerView list;
        private final boolean horizontal;
        private final int sign;
        private float distance;

        Spring(RecyclerView list, boolean horizontal, int sign) {
            super(list.getContext());
            this.list = list;
            this.horizontal = horizontal;
            this.sign = sign;
        }

        @Override
        public void onPull(float deltaDistance, float displacement) {
            pull(deltaDistance);
        }

        @Override
        public float onPullDistance(float deltaDistance, float displacement) {
            float before = distance;
            pull(deltaDistance);
            return distance - before;
        }

        @Override
        public float getDistance() {
            return distance;
        }

        @Override
        public void onRelease() {
            distance = 0;
            list.animate().cancel();
            translate(list.animate(), 0).setDuration(SPRING_BACK).setInterpolator(new DecelerateInterpolator());
        }

        @Override
        public void onAbsorb(int velocity) {
            // A fling that hits the end overshoots by 2 px per 100 px/s, at most a tenth
            // of the list's size, then springs back.
            float size = horizontal ? list.getWidth() : list.getHeight();
            float overshoot = Math.min(Math.abs(velocity) / 50f, size / 10f);
            list.animate().cancel();
            translate(list.animate(), sign * overshoot).setDuration(SPRING_BACK / 3)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            onRelease();
                        }
                    });
        }

        @Override
        public boolean draw(Canvas canvas) {
            return false;
        }

        private void pull(float deltaDistance) {
            list.animate().cancel();
            distance = Math.max(0, distance + deltaDistance);
            float size = horizontal ? list.getWidth() : list.getHeight();
            float offset = sign * distance * size * DAMPING;
            if (horizontal) {
                list.setTranslationX(offset);
            } else {
                list.setTranslationY(offset);
            }
        }

        private ViewPropertyAnimator translate(ViewPropertyAnimator animator, float to) {
            return horizontal ? animator.translationX(to) : animator.translationY(to);
        }
    }
}
