// Small stand-in for the unserved library overscroll-decor (me.everything.android.ui.overscroll),
// written for this project, with only the members the app calls.
package me.everything.android.ui.overscroll;

import android.graphics.Canvas;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Replaces a list's left and right edge glow with an elastic pull: at the end of the list a drag
 * or a fling moves the whole list a little past its place, and it springs back on release.
 */
public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_HORIZONTAL = 1;
    /** Share of the pulled distance that the list follows, so the pull feels stiff. */
    private static final float DAMPING = .3f;
    private static final long SPRING_BACK = 300;

    /**
     * Every caller passes ORIENTATION_HORIZONTAL, so the left and right edges are made elastic
     * and the orientation is not read.
     */
    public static void setUpOverScroll(final RecyclerView list, int orientation) {
        // The library's version returns the decorator it attaches, and with ORIENTATION_VERTICAL
        // it makes the top and bottom edges elastic; this one returns nothing and always works on
        // the left and right edges.
        list.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                if (direction != DIRECTION_LEFT && direction != DIRECTION_RIGHT) {
                    return super.createEdgeEffect(view, direction);
                }
                return new Spring(list, direction == DIRECTION_LEFT ? 1 : -1);
            }
        });
    }

    /**
     * Moves the list instead of drawing a glow. distance is the pull as a share of the list's
     * width, as RecyclerView reports it.
     */
    private static class Spring extends EdgeEffect {
        private final RecyclerView list;
        private final int sign;
        private float distance;

        Spring(RecyclerView list, int sign) {
            super(list.getContext());
            this.list = list;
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
            list.animate().translationX(0).setDuration(SPRING_BACK).setInterpolator(new DecelerateInterpolator());
        }

        @Override
        public void onAbsorb(int velocity) {
            // A fling that hits the end overshoots by 2 px per 100 px/s, at most a tenth
            // of the list's width, then springs back.
            float overshoot = Math.min(Math.abs(velocity) / 50f, list.getWidth() / 10f);
            list.animate().cancel();
            list.animate().translationX(sign * overshoot).setDuration(SPRING_BACK / 3)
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
            list.setTranslationX(sign * distance * list.getWidth() * DAMPING);
        }
    }
}
