/*
 * Shows a list of model objects as image pages, building each page on demand from the object's
 * image URL, the current mode and the Listener. setData installs a fresh adapter that reads the
 * list through the data field, as assigned rather than copied. The advance runnable runs only
 * while auto is on and the view is attached: setAuto and onAttachedToWindow start it, and
 * onDetachedFromWindow and setAuto stop it.
 */
package branovio.lib.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.FrameParams;
import branovio.model.Banner;
import branovio.model.Media;
import branovio.model.Video;

/**
 * Pager of images, one per item of setData: a Banner's image, a Video's banner or a Media's image
 * link. Taps report the page to the Listener; with auto on, the pages advance on a timer while the
 * slider is attached.
 */
public class AppSlider extends ViewPager {
    public interface Listener {
        void onClick(int position);
    }

    private static final long AUTO_DELAY = 4000;

    private BaseActivity context;
    private ArrayList<?> data = new ArrayList<>();
    private Listener listener;
    private boolean auto;
    /**
     * -1 matches no FooterItem ordinal, so by default pages are cropped and have no play sign.
     */
    private int mode = -1;
    /**
     * Moves one page forward and wraps: with three pages, from index 2 it goes to (2 + 1) % 3 = 0.
     * It reposts itself every time, even with one page or no adapter, so the timer keeps running
     * until removeCallbacks stops it.
     */
    private Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1)
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            postDelayed(this, AUTO_DELAY);
        }
    };

    public AppSlider(BaseActivity activity) {
        super(activity);
        context = activity;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the pages and goes back to the first. Items of other types get an empty page.
     */
    public final void setData(ArrayList<?> data) {
        this.data = data;
        // A new adapter makes the pager drop its old pages and start again at the first one.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return AppSlider.this.data.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns each page as its own key, so a page matches only itself.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = page(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Every caller turns expanding off, so a tap only reaches the Listener.
     */
    public final void setExpendable(boolean expendable) {
    }

    public final void setAuto(boolean auto) {
        this.auto = auto;
        // Removing first keeps repeated calls from stacking two posts of the same runnable.
        removeCallbacks(advance);
        // While detached, nothing is posted here; onAttachedToWindow posts it once the view
        // attaches.
        if (auto && isAttachedToWindow())
            postDelayed(advance, AUTO_DELAY);
    }

    /**
     * Takes a FooterItem ordinal. STORE shows each image whole, for product photos; VIDEO crops
     * it and lays a play sign over it; any other crops it.
     */
    public final void setMode(int footerItemOrdinal) {
        // Read when a page is built, so set it before setData; pages already built keep their old
        // look.
        mode = footerItemOrdinal;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (auto)
            postDelayed(advance, AUTO_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so a detached slider does not keep paging itself.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private View page(final int position) {
        FrameLayout page = new FrameLayout(context);
        page.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        // A null URL, from an item of an unknown type, leaves the image empty.
        String url = url(data.get(position));
        ImageView image = new ImageView(context);
        image.setLayoutParams(FrameParams.get(-1, -1));
        image.setScaleType(mode == AppFooter.FooterItem.STORE.ordinal()
                ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (url != null)
            context.loadImage(url, image);
        page.addView(image);

        if (mode == AppFooter.FooterItem.VIDEO.ordinal()) {
            ImageView play = new ImageView(context);
            play.setLayoutParams(FrameParams.get(context.big, context.big, Gravity.CENTER));
            play.setImageResource(R.drawable.player_play_big);
            page.addView(play);
        }

        // position is captured per page, so each page reports its own index.
        page.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(position);
            }
        });
        return page;
    }

    private static String url(Object item) {
        if (item instanceof Banner)
            return ((Banner) item).getBanner_image();
        if (item instanceof Video)
            return ((Video) item).getVideo_description().getVideo_banner();
        if (item instanceof Media)
            return ((Media) item).getImage_link();
        return null;
    }
}
