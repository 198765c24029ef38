/*
 * Places an activity's content inside a SlidingUpPanelLayout whose bottom panel shows one DragView
 * at a time. hostSliding must run before showSliding or hideSliding, since both use sliding and
 * slot. showSliding builds the view for a Type, swaps it into the panel and expands it.
 * hideSliding and the collapse listener both go through close, which clears dragChild before
 * calling onClose. Every setPanelState call also starts settle, which steps the panel's scroll
 * once per frame.
 */
package branovio.lib.activity;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.view.drag.ChargeView;
import branovio.view.drag.CreatePlanView;
import branovio.view.drag.DashBoardView;
import branovio.view.drag.DragView;
import branovio.view.drag.FilterView;
import branovio.view.drag.LoginView;
import branovio.view.drag.PlanCreatorView;
import branovio.view.drag.SubscribeView;

/**
 * Activity layer that hosts the screen over a bottom panel, which shows one drag view at a time.
 * The panel has no visible part while collapsed, so collapsed means closed.
 */
public abstract class ViewManager extends AppCompatActivity {
    /**
     * PLAN_FOOD and PLAN_SPORT both build a PlanCreatorView; the two FILTER types pick the
     * FilterView mode.
     */
    public enum Type {SIGN, SUBSCRIBE, CHARGE, PLAN, PLAN_FOOD, PLAN_SPORT, DASHBOARD, FILTER_NEWS, FILTER_PRODUCT}

    /**
     * Frames the panel may take to reach a new state: about two seconds.
     */
    private static final int SETTLE_FRAMES = 120;

    /**
     * The drag view on show, null while the panel is closed.
     */
    public DragView dragChild;
    /**
     * Null until hostSliding runs.
     */
    public SlidingUpPanelLayout sliding;
    /**
     * The panel itself: it holds the drag view and gives it the white background, since drag views
     * are transparent.
     */
    private FrameLayout slot;

    /**
     * Builds the sliding layout with the content above a closed, empty panel and returns it.
     */
    protected View hostSliding(View content) {
        // The subclass must also be a BaseActivity, or this cast throws.
        BaseActivity activity = (BaseActivity) this;
        int radius = activity.medium;

        // Overriding setPanelState makes every state change, from this class or from the library,
        // start settle.
        sliding = new SlidingUpPanelLayout(this) {
            @Override
            public void setPanelState(PanelState state) {
                super.setPanelState(state);
                settle(state, SETTLE_FRAMES);
            }
        };
        sliding.setGravity(Gravity.BOTTOM);
        // With a height of 0 the collapsed panel shows nothing at all.
        sliding.setPanelHeight(0);
        // The shadow would sit on the bottom edge while the panel is closed; elevation replaces it
        sliding.setShadowHeight(0);
        sliding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GradientDrawable background = new GradientDrawable();
        background.setColor(activity.parseColor(R.color.white));
        // GradientDrawable reads the radii as x,y pairs from the top-left corner clockwise, so
        // only the two top corners are rounded, by medium.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        slot = new FrameLayout(this);
        slot.setBackground(background);
        // Without material there is no shadow at all, since the shadow height is 0.
        if (activity.isMaterial) {
            slot.setElevation(radius);
        }

        // The layout treats its first child as the main content and its second as the panel, so
        // this order must stay.
        sliding.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sliding.addView(slot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        sliding.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only COLLAPSED closes the view; EXPANDED, DRAGGING and the other states are
                // ignored.
                if (newState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    return;
                }
                // Dragged down by the user or collapsed directly on sliding, the drag view still
                // has to hear onClose. It leaves only now, so it stays visible while sliding away.
                close();
                // Emptied after close, so onClose runs while the view is still attached.
                slot.removeAllViews();
            }
        });
        sliding.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the faded area over the content closes the panel.
                hideSliding();
            }
        });

        // A visible frame much shorter than the window means the soft keyboard is up
        sliding.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The check runs only while a drag view is showing.
                if (dragChild != null) {
                    Rect frame = new Rect();
                    sliding.getWindowVisibleDisplayFrame(frame);
                    int window = sliding.getRootView().getHeight();
                    // With a window 2000 px high and a frame of 1400, 600 > 500 gives true; a
                    // frame of 1700 gives 300, so false.
                    dragChild.keyboardShow = window - frame.height() > window / 4;
                }
            }
        });
        return sliding;
    }

    /**
     * Builds the drag view of the type, puts it in the panel and opens it. dragChild is set
     * before this returns, so callers can cast it right away. A panel already open is closed
     * first.
     */
    public void showSliding(Type type) {
        // The same BaseActivity precondition as in hostSliding.
        BaseActivity activity = (BaseActivity) this;
        DragView view;
        switch (type) {
            case SIGN:
                view = new LoginView(activity);
                break;
            case SUBSCRIBE:
                view = new SubscribeView(activity);
                break;
            case CHARGE:
                view = new ChargeView(activity);
                break;
            case PLAN:
                view = new CreatePlanView(activity);
                break;
            case PLAN_FOOD:
            case PLAN_SPORT:
                view = new PlanCreatorView(activity);
                break;
            case DASHBOARD:
                view = new DashBoardView(activity);
                break;
            case FILTER_NEWS:
                view = new FilterView(activity, FilterView.Mode.NEWS);
                break;
            // Covers FILTER_PRODUCT and any type with no case of its own.
            default:
                view = new FilterView(activity, FilterView.Mode.PRODUCTS);
                break;
        }

        // The old view hears onClose and leaves before the new one goes in, and dragChild is null
        // in between.
        close();
        slot.removeAllViews();
        slot.addView(view);
        dragChild = view;

        // The panel slides by its measured height, so the new view is measured before it opens
        if (sliding.getWidth() > 0) {
            sliding.measure(View.MeasureSpec.makeMeasureSpec(sliding.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(sliding.getHeight(), View.MeasureSpec.EXACTLY));
        }
        // Only a movable panel can be dragged down by hand
        sliding.setTouchEnabled(view.isMovable());
        // Goes through the overridden setPanelState, so settle starts for EXPANDED.
        sliding.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Before the layout has a height, the display height is passed instead.
        view.onOpen(sliding.getHeight() > 0 ? sliding.getHeight() : getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Closes the panel. Its drag view hears onClose at once and leaves the panel once it is down.
     */
    public void hideSliding() {
        sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // If the collapse is already reported inside setPanelState, the listener has closed the
        // view and this close finds dragChild null and does nothing.
        close();
    }

    /**
     * The panel moves in computeScroll, which drawing calls. Calling it on every frame as well
     * keeps the panel moving to its state where nothing draws the window.
     */
    private void settle(final SlidingUpPanelLayout.PanelState state, final int frames) {
        // Each run reposts itself until the panel reports the target state or frames reaches 0, so
        // it runs at most 121 times from 120.
        sliding.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                sliding.computeScroll();
                if (sliding.getPanelState() != state && frames > 0) {
                    settle(state, frames - 1);
                }
            }
        });
    }

    private void close() {
        if (dragChild == null) {
            return;
        }
        // dragChild is cleared before onClose, so an onClose that calls hideSliding or close again
        // does nothing a second time.
        DragView view = dragChild;
        dragChild = null;
        view.onClose();
    }
}
