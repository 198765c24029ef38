/*
 * Two static builders cover the ways children are placed in a CoordinatorLayout here: by a
 * Behavior or by an anchor view.
 */
package branovio.lib.ui.params;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Builds CoordinatorLayout parameters with a behavior, or anchored to another child by id.
 */
public class CoordinatorParams {
    /**
     * The behavior travels with the params, so the child gets it when it is added with them.
     */
    public static CoordinatorLayout.LayoutParams get(int width, int height, CoordinatorLayout.Behavior behavior) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(width, height);
        params.setBehavior(behavior);
        return params;
    }

    /**
     * The gravity is used both on the anchor and on the child, so Gravity.CENTER centres the child
     * over the anchor and Gravity.BOTTOM puts it just below the anchor's bottom edge.
     */
    public static CoordinatorLayout.LayoutParams get(int width, int height, int anchorId, int anchorGravity) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(width, height);
        // anchorId must be the id of a sibling in the same CoordinatorLayout.
        params.setAnchorId(anchorId);
        params.anchorGravity = anchorGravity;
        params.gravity = anchorGravity;
        return params;
    }
}
