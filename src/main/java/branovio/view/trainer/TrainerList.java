package branovio.view.trainer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.adaptor.MainAdaptor;
import branovio.lib.BaseView;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.params.FrameParams;
import branovio.model.CoachCategory;
import branovio.view.main.TrainPage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Grid of coach categories. In selector mode, a small FAB jumps the parent's vertical pager back
 * to page 0.
 */
public class TrainerList extends BaseView<MainActivity> {

    /**
     * The adaptor is given this list. fetch() appends to it and then notifies the adaptor.
     */
    private ArrayList<CoachCategory> list = new ArrayList<>();
    private TrainPage parent;
    private FloatingActionButton fab;
    private MainAdaptor adaptor;
    private AppSwipeRefresh refresh;

    public TrainerList(MainActivity context, TrainPage parent) {
        super(context);
        this.parent = parent;

        // Created before coachList(), which attaches it to the RecyclerView.
        adaptor = new MainAdaptor(context, list, MainAdaptor.Type.COACH_VITRINE, span);
        addView(coachList());
    }


    private View coachList() {
        FrameLayout coach = new FrameLayout(context);
        coach.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        {
            refresh = new AppSwipeRefresh(context);
            refresh.setLayoutParams(FrameParams.get(-1, -1));

            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            recyclerView.setLayoutManager(new GridLayoutManager(context, span));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adaptor);

            fab = new FloatingActionButton(context);
            if (isMaterial) {
                fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                        margin,
                        margin,
                        margin,
                        margin
                }, Gravity.RIGHT | Gravity.TOP));
            } else {
                fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                        medium,
                        medium,
                        medium,
                        medium
                }, Gravity.RIGHT | Gravity.TOP));
            }
            fab.setRippleColor(Color.WHITE);
            fab.setCompatElevation(tiny);
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.fade_white)));
            fab.setImageResource(R.mipmap.branovio_logo_small);
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.verticalPager.setCurrentItem(0);
                }
            });


            {
                // The RecyclerView sits inside the swipe layout so the pull gesture reaches it.
                // The FAB is added after the swipe layout and so draws over the list.
                refresh.addView(recyclerView);
            }
            coach.addView(refresh);
            coach.addView(fab);
        }
        return coach;
    }

    /**
     * Keeps the base view's refreshing state and the swipe indicator in step.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        refresh.setRefreshing(refreshing);
    }

    public boolean isRefreshing() {
        return refresh.isRefreshing();
    }

    /**
     * Selector mode turns off pull-to-refresh and shows the back FAB; other modes do the reverse.
     */
    public void init(boolean isSelector) {
        if (isSelector) {
            refresh.setEnabled(false);
            fab.setVisibility(View.VISIBLE);
        } else {
            refresh.setEnabled(true);
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Appends without clearing, so fetching the same coaches twice lists them twice. A null array
     * throws from Collections.addAll. An empty array leaves the list unchanged but still triggers
     * a redraw.
     */
    public void fetch(CoachCategory[] coaches) {
        Collections.addAll(list, coaches);
        adaptor.notifyDataSetChanged();
    }
}
