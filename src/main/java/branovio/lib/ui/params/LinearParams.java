/*
 * Chains small builders for LinearLayout.LayoutParams: every overload creates the base params
 * through a shorter one and then sets one more field, weight, margins or gravity.
 */
package branovio.lib.ui.params;

import android.widget.LinearLayout;

/**
 * Builds LinearLayout parameters from a size, an optional weight, margins in the order
 * {left, top, right, bottom} and a gravity. A bare int third argument is the gravity, not a
 * weight.
 */
public class LinearParams {
    public static LinearLayout.LayoutParams get(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Java picks this overload for an int third argument over the float one: get(w, h, 1) sets
     * gravity 1, while get(w, h, 1f) sets weight 1.
     */
    public static LinearLayout.LayoutParams get(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = get(width, height);
        params.gravity = gravity;
        return params;
    }

    /**
     * A weight shares the leftover space: AppFooter's get(0, -1, 1f) gives each tab width 0 plus
     * an equal share of the row.
     */
    public static LinearLayout.LayoutParams get(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    public static LinearLayout.LayoutParams get(int width, int height, float weight, int gravity) {
        LinearLayout.LayoutParams params = get(width, height, weight);
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams get(int width, int height, float weight, int[] margins) {
        LinearLayout.LayoutParams params = get(width, height, weight);
        // margins must hold at least four values.
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    public static LinearLayout.LayoutParams get(int width, int height, float weight, int[] margins, int gravity) {
        LinearLayout.LayoutParams params = get(width, height, weight, margins);
        params.gravity = gravity;
        return params;
    }

    /**
     * Margin overloads without a weight leave it at 0, so the child keeps its own size.
     */
    public static LinearLayout.LayoutParams get(int width, int height, int[] margins) {
        LinearLayout.LayoutParams params = get(width, height);
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    public static LinearLayout.LayoutParams get(int width, int height, int[] margins, int gravity) {
        LinearLayout.LayoutParams params = get(width, height, margins);
        params.gravity = gravity;
        return params;
    }
}
