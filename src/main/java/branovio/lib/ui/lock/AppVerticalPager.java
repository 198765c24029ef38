package branovio.lib.ui.lock;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import branovio.lib.BaseActivity;

/**
 * ViewPager whose pages lie one above the other: each page is moved back under the pager and
 * shifted down by its offset, and vertical drags are fed to the pager as horizontal ones. Swipes
 * can be switched off, leaving setCurrentItem.
 */
public class AppVerticalPager extends ViewPager {
    private boolean pagingEnabled = true;

    public AppVerticalPager(BaseActivity activity) {
        super(activity);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        });
    }

    public final void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled)
            return false;
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The children get the event as it came.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(swapXY(event));
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth(), height = getHeight();
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }
}
