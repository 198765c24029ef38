/*
 * Wraps the Toolbar.LayoutParams constructors; the gravity decides where Toolbar places a custom
 * child beside its own views.
 */
package branovio.lib.ui.params;

import androidx.appcompat.widget.Toolbar;

/**
 * Builds parameters for children added to a Toolbar from a size, margins in the order
 * {left, top, right, bottom}, which may be negative, and a gravity.
 */
public class ToolbarParams {
    public static Toolbar.LayoutParams get(int width, int height) {
        return new Toolbar.LayoutParams(width, height);
    }

    public static Toolbar.LayoutParams get(int width, int height, int gravity) {
        return new Toolbar.LayoutParams(width, height, gravity);
    }

    public static Toolbar.LayoutParams get(int width, int height, int[] margins, int gravity) {
        Toolbar.LayoutParams params = get(width, height, gravity);
        // margins needs four entries; a negative one lets the child reach past the toolbar's edge.
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }
}
