/*
 * Turns a flat array of rule constants and anchor ids into RelativeLayout.LayoutParams, so a
 * caller can write a position as one long[] literal. Verbs without an anchor, and anchor verbs
 * with no id after them, are added with addRule(verb).
 */
package branovio.lib.ui.params;

import android.widget.RelativeLayout;

/**
 * Builds RelativeLayout parameters from a size, margins in the order {left, top, right, bottom}
 * and rules written as verbs, each anchor-taking verb followed by the id of its anchor.
 */
public class RelativeParams {
    /**
     * Ids at or below this value are read as verbs, so an anchor id must be above it. The last
     * verb, ALIGN_PARENT_END, is 21.
     */
    private static final long LAST_VERB = 21;

    public static RelativeLayout.LayoutParams get(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    public static RelativeLayout.LayoutParams get(int width, int height, int[] margins) {
        RelativeLayout.LayoutParams params = get(width, height);
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    /**
     * Reads {BELOW, 99666201, ALIGN_PARENT_RIGHT} as BELOW the view 99666201, then
     * ALIGN_PARENT_RIGHT: a verb that takes an anchor uses the next value when it is an id.
     */
    public static RelativeLayout.LayoutParams get(int width, int height, long[] rules) {
        RelativeLayout.LayoutParams params = get(width, height);
        for (int i = 0; i < rules.length; i++) {
            // Each entry is cast to int, the type addRule takes for both verbs and ids.
            int verb = (int) rules[i];
            // The id is consumed with ++i so the loop does not read it again as a verb. For
            // {RIGHT_OF, 5}, 5 is not above 21 and so is read as ALIGN_LEFT, the verb with that
            // value.
            if (takesAnchor(verb) && i + 1 < rules.length && rules[i + 1] > LAST_VERB) {
                params.addRule(verb, (int) rules[++i]);
            } else {
                params.addRule(verb);
            }
        }
        return params;
    }

    public static RelativeLayout.LayoutParams get(int width, int height, int[] margins, long[] rules) {
        RelativeLayout.LayoutParams params = get(width, height, rules);
        // Margins are set after the rules; the two are independent, so the order does not change
        // the result.
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    /**
     * LEFT_OF to ALIGN_BOTTOM (0 to 8) and START_OF to ALIGN_END (16 to 19) name another view.
     */
    private static boolean takesAnchor(int verb) {
        return (verb >= RelativeLayout.LEFT_OF && verb <= RelativeLayout.ALIGN_BOTTOM)
                || (verb >= RelativeLayout.START_OF && verb <= RelativeLayout.ALIGN_END);
    }
}
