/*
 * Runs a four-page onboarding tutorial: a ViewPager fills the screen above a white bottom bar that
 * holds a forward button on the right, a skip button on the left and a circle indicator in the
 * middle. The constructor builds the bar, then the pager, then calls fetch, which attaches the
 * adapter and binds the indicator, so both views must exist by then. A page-change listener
 * restyles the forward button and hides skip on the last page. Finishing, by skip or by forward on
 * the last page, records the user as introduced and closes the activity with RESULT_OK.
 */
package branovio.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import branovio.R;
import branovio.activity.IntroActivity;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.RelativeParams;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

public class IntroView extends BaseView<IntroActivity> {

    /**
     * Number of tutorial pages; index MAX - 1 (3) is the last page, where forward finishes instead
     * of advancing.
     */
    public static final int MAX = 4;
    private ViewPager pager;
    /**
     * Assigned inside fab() by gravity: the LEFT button becomes skip, the RIGHT one becomes next.
     */
    private FloatingActionButton next, skip;
    private CircleIndicator circleIndicator;

    public IntroView(IntroActivity activity) {
        super(activity);
        setBackgroundColor(Color.WHITE);
        addView(functionBar());
        addView(pager());
        // Must run after both addView calls, since fetch dereferences pager and circleIndicator.
        fetch();
    }

    private View pager() {
        pager = new ViewPager(context);
        // Lays the pager out above the view carrying id 65402633, which functionBar() assigns to
        // the bottom bar, so pages never sit under the buttons.
        pager.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new long[]{RelativeLayout.ABOVE, 65402633}));
        // A limit of 5 exceeds the four pages, so once created no page is destroyed while swiping.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires only on a change, so the initial page 0 keeps the accent tint set in
                // fab(); on page 3 the forward button takes the primary tint, on any other page
                // the accent tint.
                if (next != null)
                    next.setSupportBackgroundTintList(ColorStateList.valueOf(position == MAX - 1 ? parseColor(R.color.colorPrimary) : parseColor(R.color.colorAccent)));
                if (skip != null) {
                    // Skip is hidden on the last page, where forward already finishes, and shown
                    // again when the user swipes back.
                    if (position == MAX - 1)
                        skip.hide();
                    else
                        skip.show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return pager;
    }

    /**
     * Builds one page: a half-transparent tiled pattern under an image inset by margin on every
     * side. Positions outside 0..3 get no image, but getCount keeps the adapter within that range.
     */
    private View create(int position) {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View pattern = new View(context);
        pattern.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pattern.setBackgroundResource(R.drawable.tile_pattern_v1);
        pattern.setAlpha(0.5f);


        ImageView image = new ImageView(context);
        // Elevation is applied only when isMaterial is set, lifting the image above the pattern.
        if (isMaterial) {
            image.setElevation(medium);
        }
        image.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new int[]{margin, margin, margin, margin}));

        switch (position) {
            case 0:
                image.setImageResource(R.mipmap.intro_0);
                break;
            case 1:
                image.setImageResource(R.mipmap.intro_1);
                break;
            case 2:
                image.setImageResource(R.mipmap.intro_2);
                break;
            case 3:
                image.setImageResource(R.mipmap.intro_3);
                break;
        }

        // The pattern is added first so the image draws on top of it.
        layout.addView(pattern);
        layout.addView(image);
        return layout;
    }

    private View functionBar() {
        FrameLayout layout = new FrameLayout(context);
        // Same id that pager() uses in its ABOVE rule; changing one requires changing the other.
        layout.setId(65402633);
        layout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        if (isMaterial) {
            layout.setElevation(medium);
        }
        layout.setBackgroundColor(Color.WHITE);
        // The order of these adds sets drawing order; the indicator, added last, draws over the
        // buttons where they overlap.
        layout.addView(fab(Gravity.RIGHT));
        layout.addView(fab(Gravity.LEFT));
        layout.addView(indicator());
        return layout;
    }

    /**
     * Builds either button from its gravity: RIGHT yields next with accent tint and forward arrow,
     * anything else yields skip with primary tint and send icon. The button is stored in next or
     * skip so the page listener can restyle it later.
     */
    private View fab(int gravity) {
        FloatingActionButton button = new FloatingActionButton(context);
        button.setRippleColor(Color.BLACK);
        button.setCompatElevation(tiny);
        // Material devices get the margin value on all four sides, others the medium value.
        if (isMaterial) {
            button.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{margin, margin, margin, margin}, gravity | Gravity.CENTER_VERTICAL));
        } else {
            button.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, medium, medium, medium}, gravity | Gravity.CENTER_VERTICAL));
        }
        button.setSupportBackgroundTintList(ColorStateList.valueOf(gravity == Gravity.RIGHT ? parseColor(R.color.colorAccent) : parseColor(R.color.colorPrimary)));
        button.setImageResource(gravity == Gravity.RIGHT ? R.drawable.ic_arrow_forward_white : R.drawable.ic_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gravity == Gravity.RIGHT) {
                    // On page 3 forward finishes; from page 1, for example, it moves to page 2.
                    if (pager.getCurrentItem() == MAX - 1)
                        finishTutorial();
                    else
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    // Skip finishes from any page without visiting the rest.
                    finishTutorial();
                }
            }
        });
        if (gravity == Gravity.LEFT)
            skip = button;
        else
            next = button;
        return button;
    }

    private View indicator() {
        circleIndicator = new CircleIndicator(context);
        circleIndicator.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Selected and unselected dots use the same drawable, so the current page is marked only
        // by the scale_with_alpha animator.
        circleIndicator.initialize(new Config.Builder()
                .width(small)
                .height(small).margin(small)
                .animator(R.animator.scale_with_alpha)
                .animatorReverse(0)
                .drawableUnselected(R.drawable.shape_circle_accent)
                .drawable(R.drawable.shape_circle_accent)
                .build());
        return circleIndicator;
    }

    /**
     * Attaches a fresh adapter each time it runs, then binds the indicator to the pager so it
     * shows MAX dots.
     */
    @Override
    public void fetch() {
        super.fetch();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = create(position);
                // Index 0 inserts the page at the start of the container; the pager matches pages
                // by identity in isViewFromObject, not by child order.
                container.addView(view, 0);
                return view;
            }

            @Override
            public int getCount() {
                return MAX;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison suffices.
                return object == view;
            }
        });
        circleIndicator.setViewPager(pager);
    }

    /**
     * The introduced flag is stored before the result is set and the activity finishes.
     */
    private void finishTutorial() {
        UserInstance.setIntroduced(context);
        context.setResult(Activity.RESULT_OK);
        context.finish();
    }

    @Override
    public boolean onBackPressed() {
        // Back steps to the previous page and reports the event handled; on page 0 it falls
        // through to the base handling.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }
        return super.onBackPressed();
    }
}
