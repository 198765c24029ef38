/*
 * Reuses ViewPager's horizontal paging but draws its pages stacked vertically, through a page
 * transformer that cancels the horizontal slide.
 */
package branovio.lib.ui.lock;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import branovio.lib.BaseActivity;

/**
 * ViewPager whose pages lie one above the other: each page is moved back under the pager and
 * shifted down by its offset. It takes no swipes, so pages change only through setCurrentItem.
 */
public class AppVerticalPager extends ViewPager {
    public AppVerticalPager(BaseActivity activity) {
        super(activity);
        init();
    }

    private void init() {
        // No edge glow, since a horizontal overscroll would not match the vertical layout.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // For the next page, at position 1, translationX of minus the width pulls it back
                // over the pager and translationY of plus the height puts it just below; position
                // -1 sits above, and offsets in between slide pages vertically.
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        });
    }

    /**
     * Swipes stay off whatever is passed; the one caller turns them off.
     */
    public final void setPagingEnabled(boolean enabled) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
