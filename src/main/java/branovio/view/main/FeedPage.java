/*
 * Builds the main news feed page: a swipe-refresh wrapping a scroll view whose vertical box
 * receives rows as requests finish. fetch starts a chain that runs one request at a time. First
 * the most-viewed posts become a banner list, then the categories become a horizontal strip, and
 * then getContent walks the categories in order, adding a header and post list for each category
 * that has posts. The isFetchedMost and isFetchedCats flags make a finished stage skip on later
 * fetches. The spinner stays on across the whole chain, and fetch ignores calls while it spins.
 */
package branovio.view.main;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.TrackerInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Feed;
import branovio.model.FeedCategory;
import branovio.model.Filter;

import java.util.ArrayList;
import java.util.Collections;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * This class only appends rows to box, so each stage must add its rows once; the two fetched flags
 * guard the first two stages.
 */
public class FeedPage extends MainPage {

    /** @Values (Widgets) */
    private LinearLayout box;
    private AppSwipeRefresh refresh;

    /** @Values (State) */
    private boolean isFetchedMost;
    /**
     * Each flag is set once its stage's result has arrived, even an empty one, so fetch never
     * requests that stage again; an error leaves the flag unset, so a later fetch repeats the
     * stage.
     */
    private boolean isFetchedCats;

    /** @Values (Instances) */
    private FeedCategory[] categoryList;

    public FeedPage(MainActivity context) {
        super(context);

        addView(container());
    }

    /** @Layout (View) */
    private View container() {

        // The spinner widget also serves as the page's busy flag, which fetch reads through
        // isRefreshing.
        refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(RelativeParams.get(-1, -2));

        NestedScrollView parent = new NestedScrollView(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the scroll view fills the width, and the
        // box below grows with its rows.
        parent.setLayoutParams(new ViewGroup.LayoutParams(-1 , -2));
        parent.setSmoothScrollingEnabled(true);
        parent.setVerticalScrollBarEnabled(false);

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new FrameLayout.LayoutParams(-1 , -2));
        parent.addView(box);

        refresh.addView(parent);

        return refresh;
    }

    /** @Layout (View) */
    private View space() {

        // Adds empty room the height of the toolbar after the last category row.
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(-1, toolbar_size));

        return space;
    }

    /** @Values (Widgets) */
    private View list(FeedCategory object, Feed[] channels) {

        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(LinearParams.get(-2, -2, Gravity.LEFT));
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setHasFixedSize(true);
        /** define and initial content */
        ArrayList items = new ArrayList<>();
        // channels must be non-null; both callers pass only arrays they have already null-checked.
        Collections.addAll(items, channels);
        // A null category marks the most-viewed banner row, which gets the FEED_BANNER item type;
        // a real category gets the plain FEED type.
        if (object == null) {
            list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.FEED_BANNER, span));
        }
        else {
            list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.FEED, span));
        }
        OverScrollDecoratorHelper.setUpOverScroll(list, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        return list;
    }

    /** @Values (Widgets) */
    private View list(FeedCategory[] categories) {

        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(LinearParams.get(-2, -2, Gravity.LEFT));
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setHasFixedSize(true);
        /** define and initial content */
        ArrayList items = new ArrayList<>();
        Collections.addAll(items, categories);
        list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.FEED_CATEGORY, span));
        OverScrollDecoratorHelper.setUpOverScroll(list, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        return list;
    }

    /** @Layout (View) */
    private View header(FeedCategory object) {

        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(-1, toolbar_size - medium, new int[]{ margin , margin , 0 , medium }));
        // With no category, the header uses the primary colour and the fixed most-viewed title. A
        // category's colour string must be one that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        layout.addView(headerIcon(object == null ? parseColor(R.color.colorPrimary) : Color.parseColor(object.getCategory_color())));
        layout.addView(headerTv(object == null ? "پر بازدید" : object.getCategory_name()));
        layout.addView(headerMore(object));

        return layout;
    }

    /** @Values (Widgets) */
    private View headerMore(FeedCategory object) {

        AppButton button = new AppButton(context);
        button.setImageResource(R.drawable.ic_chevron_left_dark);
        button.setRotation(180);
        // Rotated 180 degrees, the left chevron points right, and it sits at the right edge of the
        // header.
        button.setLayoutParams(FrameParams.get(toolbar_size - medium, toolbar_size - medium, new int[]{ 0 , 0 , 0 , 0 }, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        button.setScale(0.7f);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The most-viewed section has no category object, so a new FeedCategory built from
                // the section title is stored for SelectActivity, and the same title is sent as
                // the tracking label.
                AppInstance.getInstance().setListObject(object == null ? new FeedCategory("پر بازدید") : object);
                AppInstance.getInstance().setListType(SelectActivity.Type.FEED);
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_NEWS,  object != null ? object.getCategory_name() : "پر بازدید");
                context.redirect(SelectActivity.class);
            }
        });

        return button;
    }

    /** @Values (Widgets) */
    private View headerTv(String title) {

        // A null title, which comes from a category without a name, shows the app logo image
        // instead of text.
        if (title == null) {
            ImageView image = new ImageView(context);
            // A left margin of medium + tiny + line clears the coloured bar, which is tiny + line
            // wide, and leaves a gap of medium after it.
            image.setLayoutParams(FrameParams.get(toPx(90), toolbar_size, new int[]{ medium + tiny + line , 0 , 0 , 0 }, Gravity.LEFT | Gravity.CENTER_VERTICAL));
            image.setImageResource(R.mipmap.branovio_logo);
            return image;
        }

        AppText tv = new AppText(context);
        tv.setLayoutParams(FrameParams.get(-2, -2, new int[]{ medium + tiny + line , 0 , 0 , 0 }, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 16);
        tv.bold();
        tv.setMaxLines(1);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setText(title);
        return tv;
    }

    /** @Values (Widgets) */
    private View headerIcon(int color) {

        View line = new View(context);
        // Vertical coloured bar that fills the header's height minus a small inset at the top and
        // bottom.
        line.setLayoutParams(FrameParams.get(tiny + this.line , -1, new int[]{ 0 , small , 0 , small }));
        line.setBackgroundColor(color);

        return line;
    }

    @Override
    public void setRefreshing(boolean status) {
        super.setRefreshing(status);
        // Forwards the state to the spinner, which fetch reads to decide whether a chain is
        // already running.
        refresh.setRefreshing(status);
    }

    @Override
    public void fetch() {
        super.fetch();
        // While the spinner shows, a chain is already running, so starting another would add its
        // rows a second time.
        if (refresh.isRefreshing())
            return;
        getMostViewed();
    }

    /** @Networking (Requests) */
    private void getMostViewed() {

        // If this stage is done, the flow jumps straight to the category stage, which returns at
        // once if it is done too; a fetch after a full load therefore makes no requests.
        if (isFetchedMost) {
            getCategories();
            return;
        }

        /** @Tools (Filter) */
        Filter filter = new Filter();
        filter.setCount(10);

        /** result callback */
        ResultInterface callback = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String response) {

                Feed data = BaseView.GSON.fromJson(response , Feed.class);
                // A missing level anywhere in the parsed response skips the banner row without
                // raising an error.
                if (data != null && data.getData() != null && data.getData().getPosts() != null) {

                    Feed[] list = data.getData().getPosts();

                    /** set data on adaptor (List) */
                    if (list.length > 0)
                        box.addView(list(null , list));
                }
                // The stage is marked done and the chain moves on even when no posts arrived, so
                // an empty result is not requested again and the categories still load; the
                // spinner stays on for the next stage.
                isFetchedMost = true;
                getCategories();
            }

            @Override
            public void onError(String error) {
                // The chain stops here. The callback passed to showError carries onRetry, which
                // reruns only this stage.
                showError(this, error);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                getMostViewed();
            }
        };

        /** request with (Oracle) */
        context.oracle().getTopFeeds(callback, filter);
    }

    /** @Networking (Requests) */
    private void getCategories() {

        if (isFetchedCats)
            return;

        /** @Tools (Filter) */
        Filter filter = new Filter();

        /** result callback */
        ResultInterface callback = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String response) {

                FeedCategory data = BaseView.GSON.fromJson(response , FeedCategory.class);
                if (data != null && data.getData() != null && data.getData().getCategories() != null) {

                    // The categories are kept in this view for getContent to index, and they are
                    // also stored in AppInstance.
                    categoryList = data.getData().getCategories();
                    AppInstance.getInstance().setNewsCategories(data.getData().getCategories());

                    /** set data on adaptor (List) */
                    if (categoryList.length > 0) {
                        box.addView(list(categoryList));
                        // Starts the per-category chain at index 0; that chain, not this callback,
                        // turns the spinner off when it finishes.
                        getContent(0);
                    }
                }
                isFetchedCats = true;
                // Without categories no content chain runs to stop the spinner
                if (categoryList == null || categoryList.length == 0) setRefreshing(false);
            }

            @Override
            public void onError(String error) {
                showError(this, error);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                getCategories();
            }
        };

        /** request with (Oracle) */
        context.oracle().getFeedCategories(callback, filter);
    }

    /** @Networking (Requests) */
    private void getContent(int index) {

        // index must fall within categoryList. The chain starts at 0 and advances only while index
        // + 1 is below the length.
        FeedCategory category = categoryList[index];

        /** @Tools (Filter) */
        Filter filter = new Filter();
        filter.setCount(10);
        // Posts are filtered by this category's name.
        filter.setPost_categories(new String[] {category.getCategory_name()});

        /** result callback */
        ResultInterface callback = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String response) {

                Feed data = BaseView.GSON.fromJson(response , Feed.class);
                if (data != null && data.getData() != null && data.getData().getPosts() != null) {

                    Feed[] list = data.getData().getPosts();

                    /** set data on adaptor (List) */
                    if (list.length > 0) {
                        // A category without posts gets neither a header nor a list, but the chain
                        // still moves on to the next one.
                        box.addView(header(category));
                        box.addView(list(category , list));
                    }
                }
                // Ends the chain at the last category. For 3 categories the chain runs indices 0,
                // 1 and 2; at 2 the test 3 >= 3 holds, so the bottom space is added and the
                // spinner clears one second later.
                if (index + 1 >= categoryList.length) {
                    box.addView(space());
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    }, 1000);
                }
                else
                    getContent(index + 1);
            }

            @Override
            public void onError(String error) {
                // An error or a lost connection ends the chain at this category. onRetry resumes
                // at the same index, so rows already added stay and the later categories follow.
                setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {
                setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                getContent(index);
            }
        };

        /** request with (Oracle) */
        context.oracle().getFeedContents(callback, filter);
    }
}
