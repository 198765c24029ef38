/*
 * Shortens FrameLayout.LayoutParams creation; each longer overload builds on a shorter one and
 * adds margins. Sizes take pixels or -1 and -2, the values of MATCH_PARENT and WRAP_CONTENT.
 */
package branovio.lib.ui.params;

import android.widget.FrameLayout;

/**
 * Builds FrameLayout parameters from a size, margins in the order {left, top, right, bottom} and
 * a gravity.
 */
public class FrameParams {
    /**
     * Without a gravity argument the child takes FrameLayout's default placement at the top start
     * corner.
     */
    public static FrameLayout.LayoutParams get(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }

    public static FrameLayout.LayoutParams get(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(width, height, gravity);
    }

    public static FrameLayout.LayoutParams get(int width, int height, int[] margins) {
        FrameLayout.LayoutParams params = get(width, height);
        // margins needs at least four entries.
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    public static FrameLayout.LayoutParams get(int width, int height, int[] margins, int gravity) {
        FrameLayout.LayoutParams params = get(width, height, gravity);
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }
}
