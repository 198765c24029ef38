/*
 * Shows the chat images as a swipeable full-screen gallery. onCreate reads the tapped image and
 * the list from AppInstance, and closes at once when either is missing. The pager's adapter builds
 * one ImageView per page on demand, from the local file or the link, and removes it when the page
 * leaves. The pager opens at the tapped image's index, and a transparent toolbar with a back
 * button is laid over it.
 */
package branovio.activity;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.R;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.InternalChat;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager over the chat images set in AppInstance, opened at the one that was tapped.
 */
public class ImageSliderActivity extends BaseActivity {

    /**
     * The image that was tapped; its index in list chooses the first page shown.
     */
    private InternalChat banner;
    private ArrayList<InternalChat> list;

    @Override
    public void onCreate() {
        banner = AppInstance.getInstance().getBanner();
        list = AppInstance.getInstance().getBannerList();
        // An empty list would give a pager with no pages, so the activity closes instead.
        if (banner == null || list == null || list.isEmpty()) {
            finish();
            return;
        }
        // A black status bar, to match the black background set on the view.
        setStatusColor(Color.BLACK);
        setContentView();
    }

    @Override
    public View createViewObject() {
        BaseView<ImageSliderActivity> view = new BaseView<ImageSliderActivity>(this) {
        };
        view.setBackgroundColor(Color.BLACK);
        // The toolbar is added last so it draws above the pager.
        view.addView(pager());
        view.addView(toolbar());
        return view;
    }

    private View pager() {
        ViewPager pager = new ViewPager(this);
        pager.setLayoutParams(RelativeParams.get(-1, -1));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a plain
                // identity test is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                InternalChat image = list.get(position);
                ImageView imageView = new ImageView(ImageSliderActivity.this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A downloaded copy is preferred, as in the chat list; the link is used when there
                // is no path or the file is gone.
                if (image.getPath() != null && new File(image.getPath()).exists())
                    loadImageFile(image.getPath(), imageView);
                else
                    loadImage(image.getLink(), imageView);
                // The pager does not add the page itself; it must be added to the container here.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes what instantiateItem added, so pages that leave the pager free their
                // views.
                container.removeView((View) object);
            }
        });
        // The tapped image is matched by identity; ChatAdaptor puts that same object in the list.
        pager.setCurrentItem(Math.max(0, list.indexOf(banner)));
        return pager;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(this);
        // Full width and toolbar_size high.
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        AppButton button = toolbar.setBackButton(Gravity.RIGHT);
        // The rotation is set to 0, so the forward-arrow icon shows as drawn.
        button.setRotation(0);
        button.setImageResource(R.drawable.ic_arrow_forward_white);
        return toolbar;
    }
}
