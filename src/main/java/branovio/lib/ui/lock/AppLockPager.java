/*
 * Keeps a ViewPager's paging logic while refusing every user gesture, so only code moves between
 * pages.
 */
package branovio.lib.ui.lock;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import branovio.lib.BaseActivity;

/**
 * ViewPager that never pages by swipe or arrow key: pages change only through setCurrentItem, and
 * touches go to the page's own children.
 */
public class AppLockPager extends ViewPager {
    public AppLockPager(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * ViewPager turns arrow and tab keys into page changes here; returning false drops them
     * unhandled.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
