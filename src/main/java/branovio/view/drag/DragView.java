/*
 * Base for slide-in panels: a transparent, full-width, wrap-height, clickable view with empty open
 * and close hooks and isMovable returning false, all of which subclasses may override.
 */
package branovio.view.drag;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.params.FrameParams;

public class DragView extends BaseView<BaseActivity> {
    public boolean keyboardShow;

    public DragView(BaseActivity context) {
        super(context);
        setBackgroundResource(R.color.transparent);
        setLayoutParams(FrameParams.get(-1, -2));
        setLongClickable(true);
        setClickable(true);
    }

    public void onOpen(int height) {

    }

    public void onClose() {

    }

    public boolean isMovable() {
        return false;
    }
}
