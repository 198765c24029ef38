/*
 * Builds a video home page: a collapsing header holding an auto-advancing banner slider with a dot
 * indicator, above a pull-to-refresh scroll area. Below the header, sections stack vertically,
 * each a title row with a "more" image and a horizontal video list. fetch starts a chain of remote
 * calls in which each success callback starts the next stage and appends sections to the shared
 * vertical container box as results arrive. Completion flags let a later fetch resume at the first
 * unfinished stage instead of starting over. Every list adapter is collected so refresh can redraw
 * them all.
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.activity.PlayerActivity;
import branovio.activity.SelectActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.TrackerInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Filter;
import branovio.model.Video;
import branovio.model.VideoCategory;

import java.util.ArrayList;
import java.util.Collections;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class VideoPage extends MainPage {

    /**
     * Completion flags for the first three stages; they are set only inside onResult callbacks and
     * never cleared here, so a stage that succeeded is not requested again.
     */
    private boolean isFetchedCats, isFetchedBanners, isFetchedMost;
    /**
     * Most-viewed videos held until the first category's result arrives, because that row is
     * inserted right after the first section; stays null if the response had no video array.
     */
    private Video[] mostView;
    /**
     * Non-image categories from the last category response; their order sets both the request
     * order and the section order in getContent.
     */
    private ArrayList<VideoCategory> categoryList = new ArrayList<>();
    /**
     * Every adapter made by list(VideoCategory, Video[], int), in creation order, so refresh can
     * notify them all; it grows with each section added.
     */
    private ArrayList<RecyclerView.Adapter> adaptors = new ArrayList<>();

    /**
     * Vertical container inside the scroll view; getContent appends the title and list views of
     * every section here.
     */
    private LinearLayout box;
    private AppSwipeRefresh refresh;
    private AppSlider slider;
    private CircleIndicator circleIndicator;

    /**
     * The whole layout is built synchronously here; no data is requested until fetch is called.
     */
    public VideoPage(MainActivity context) {
        super(context);
        addView(container());
    }

    /**
     * A CoordinatorLayout lets the app bar collapse as the content scrolls; the header is added
     * first and the scrolling content second.
     */
    private View container() {
        CoordinatorLayout main = new CoordinatorLayout(context);
        main.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        main.addView(header());
        main.addView(list());
        return main;
    }


    private View list() {

        refresh = new AppSwipeRefresh(context);
        // ScrollingViewBehavior places the refresh view below the app bar and links its scrolling
        // to the bar's collapse.
        refresh.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, WRAP_CONTENT,
                new AppBarLayout.ScrollingViewBehavior()));


        // A NestedScrollView passes its scroll events up to the CoordinatorLayout, which is what
        // collapses the header.
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.setSmoothScrollingEnabled(true);
        scroll.setVerticalScrollBarEnabled(false);


        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params are used because the parent, NestedScrollView, is a FrameLayout
        // subclass.
        box.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        scroll.addView(box);
        refresh.addView(scroll);
        return refresh;
    }

    /**
     * Section title row; a null item means the most-viewed row, which uses a fixed label instead
     * of a category name.
     */
    private View header(VideoCategory item) {
        FrameLayout box = new FrameLayout(context);
        box.setLayoutParams(LinearParams.get(MATCH_PARENT, toolbar_size - medium,
                new int[]{0, margin, 0, medium}));

        box.addView(headerTv(item == null ? "پر بازدید" : item.getCategory_name()));
        box.addView(headerMore(item));

        return box;
    }

    private View headerMore(VideoCategory category) {
        // Width is 110 dp in pixels and height keeps the image's 218:64 ratio; for example, if
        // toPx(110) returns 330, h = 330 * 64 / 218 = 96.88, truncated to 96.
        int w = toPx(110), h = (int) ((w * 64f) / 218f);
        ImageView image = new ImageView(context);
        image.setLayoutParams(FrameParams.get(w, h, new int[]{medium, small, small, small}));
        image.setImageResource(R.mipmap.ic_show_more);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For the most-viewed row there is no category object, so a new one is built from
                // the same fixed label. The list object and type are stored on the singleton and
                // tracked before the redirect is called.
                AppInstance.getInstance().setListObject(category == null ?
                        new VideoCategory("پر بازدید") : category);
                AppInstance.getInstance().setListType(SelectActivity.Type.VIDEO);
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_VIDEO,
                        category != null ? category.getCategory_name() : "پر بازدید");
                context.redirect(SelectActivity.class);
            }
        });


        return image;
    }

    private View headerTv(String name) {
        AppText tv = new AppText(context);
        // The label sits at the right edge, vertically centered, on one line and ellipsized at the
        // end when too long.
        tv.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT,
                new int[]{margin, 0, margin, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        tv.setTextColor(context.parseColor(R.color.colorPrimary));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.bold();
        tv.setMaxLines(1);
        tv.setShadowLayer(1, 1, 1, Color.DKGRAY);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setText(name);

        return tv;
    }

    /**
     * type 0 gives the story-style list used for the first category, 1 the most-viewed list, and
     * any other value the plain video list. Each call creates a new adapter and records it in
     * adaptors.
     */
    private View list(VideoCategory category, Video[] videos, int type) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.LEFT));
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setHasFixedSize(true);

        ArrayList<Video> items = new ArrayList<>();
        // Callers pass only arrays already checked as non-null; Collections.addAll would throw on
        // a null array.
        Collections.addAll(items, videos);

        // Null entries are skipped. The story flag is true only for type 0, and false is written
        // for every other type, so it is overwritten on each Video object passed in.
        for (Video it : items)
            if (it != null)
                it.setIsStory(type == 0);

        switch (type) {
            case 0:
                list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.VIDEO_STORY, span));
                break;
            case 1:
                list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.VIDEO_FAVORITE, span));
                break;
            default:
                list.setAdapter(new MainAdaptor(context, items, MainAdaptor.Type.VIDEO, span));
                break;
        }


        adaptors.add(list.getAdapter());

        // Adds a horizontal overscroll bounce to the list.
        OverScrollDecoratorHelper.setUpOverScroll(list, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
        return list;
    }


    /**
     * A blank strip, toolbar_size tall, appended after the last section to leave room at the
     * bottom.
     */
    private View space() {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(MATCH_PARENT, toolbar_size));
        return space;
    }

    private View header() {

        AppBarLayout box = new AppBarLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // The app bar is 16:9 relative to dimen[0]; for example, with dimen[0] = 1080 the height
        // is 1080 * 9 / 16 = 607.5, truncated to 607.
        box.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, (int) (dimen[0] * 9f / 16f),
                new AppBarLayout.Behavior()));
        box.setBackgroundResource(R.color.lite);


        CollapsingToolbarLayout face = new CollapsingToolbarLayout(context);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // SCROLL with EXIT_UNTIL_COLLAPSED makes the bar scroll away as the content scrolls up,
        // until it reaches its collapsed height.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        face.setLayoutParams(params);

        // A transparent content scrim keeps any color overlay from appearing while the bar
        // collapses.
        face.setContentScrimColor(Color.TRANSPARENT);
        face.setScrimAnimationDuration(200L);
        face.setBackgroundResource(R.color.lite);

        face.addView(sliderFrame());


        box.addView(face);
        return box;
    }

    private View sliderFrame() {

        FrameLayout box = new FrameLayout(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT
        );
        // Parallax mode moves the slider more slowly than the scroll while the bar collapses.
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        box.setLayoutParams(params);


        slider = new AppSlider(context);
        // The slider mode is the ordinal of the VIDEO footer item.
        slider.setMode(AppFooter.FooterItem.VIDEO.ordinal());
        slider.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));
        slider.setBackgroundResource(R.color.gray);
        slider.setExpendable(false);
        slider.setAuto(true);

        circleIndicator = new CircleIndicator(context);
        // Elevation is applied only when isMaterial is true.
        if (isMaterial)
            circleIndicator.setElevation(tiny);
        circleIndicator.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT,
                new int[]{0, 0, 0, medium}, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Both drawables are the same white circle of size small with tiny spacing, so the
        // selected dot is shown through the scale_with_alpha animator.
        circleIndicator.initialize(new Config.Builder().width(small).height(small)
                .margin(tiny).animator(R.animator.scale_with_alpha)
                .animatorReverse(0).drawableUnselected(R.drawable.shape_circle_white)
                .drawable(R.drawable.shape_circle_white).build());


        // The indicator is added after the slider, so it is drawn on top of it, bottom-centered.
        box.addView(slider);
        box.addView(circleIndicator);
        return box;
    }

    @Override
    public void setRefreshing(final boolean active) {
        super.setRefreshing(active);
        // Mirrors the refresh state on the swipe view, guarded in case it is called before list()
        // has created that view.
        if (refresh != null)
            refresh.setRefreshing(active);
    }


    @Override
    public void fetch() {
        super.fetch();
        // No new chain starts while the swipe view shows refreshing. Each stage's onBefore sets
        // refreshing to true, so a fetch during a running chain does not send duplicate requests.
        if (refresh.isRefreshing()) return;
        getCategories();
    }


    private void getCategories() {

        // The chain runs categories, then banners (only if an image-type category exists), then
        // most-viewed, then one request per category. Each flag is set only on success, so a later
        // fetch skips finished stages and resumes at the first unfinished one. Once most-viewed is
        // fetched, sections are never added to the box again.
        if (isFetchedCats && isFetchedMost) return;

        // A default filter is used for the category request, with no categories, sort or count set
        // on it.
        Filter filter = new Filter();


        context.oracle().getVideoCategories(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                VideoCategory category = BaseView.GSON
                        .fromJson(data, VideoCategory.class);

                VideoCategory banner = null;
                // categoryList is cleared only when a category array actually arrives. Entries
                // with a null banner type are dropped, and if several are of image type, the last
                // one is used as the banner.
                if (category != null && category.getData() != null && category.getData().getCategories() != null)
                    if (category.getData().getCategories() != null) {
                        categoryList.clear();
                        for (VideoCategory it : category.getData().getCategories()) {
                            if (it.getCategory_banner_type() == null) continue;
                            if (it.getCategory_banner_type().equalsIgnoreCase("image"))
                                banner = it;
                            else categoryList.add(it);
                        }
                    }
                // The flag is set even when the response parsed to nothing, so an empty or null
                // result still counts as done.
                isFetchedCats = true;

                // For example, categories [A image, B video, C video] give banner A and
                // categoryList [B, C], so banners are loaded next; with no image category, the
                // chain goes straight to most-viewed.
                if (banner != null) getBanners(banner);
                else getMostViewed();
            }

            @Override
            public void onError(String error) {
                // The callback is passed along with the error, and its onRetry repeats only this
                // stage.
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
        }, filter);
    }

    private void getBanners(VideoCategory category) {

        // Banners already loaded: skip to the next stage without a request.
        if (isFetchedBanners) {
            getMostViewed();
            return;
        }

        Filter filter = new Filter();
        // The banner videos are requested by the name of the image-type category.
        filter.setCategories(new String[]{category.getCategory_name()});

        context.oracle().getVideos(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                Video video = BaseView.GSON
                        .fromJson(data, Video.class);
                if (video != null && video.getData() != null && video.getData().getVideos() != null)
                    if (video.getData().getVideos() != null) {

                        Video[] videos = video.getData().getVideos();

                        // The click listener reads from this list, so a slider position indexes
                        // the videos in the order they arrived; null entries are ignored on click.
                        final ArrayList<Video> list = new ArrayList<>();
                        Collections.addAll(list, videos);

                        slider.setData(list);
                        slider.setListener(new AppSlider.Listener() {
                            @Override
                            public void onClick(int position) {
                                Video video = list.get(position);
                                if (video != null) {
                                    AppInstance.getInstance().setVideo(video);
                                    context.redirect(PlayerActivity.class);
                                }
                            }
                        });
                        // The indicator is bound only after the slider has its data, so it follows
                        // the loaded banner pages.
                        circleIndicator.setViewPager(slider);
                    }
                // The flag is set and the chain continues even when no video array came back.
                isFetchedBanners = true;
                getMostViewed();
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
                getBanners(category);
            }
        }, filter);
    }

    private void getMostViewed() {
        if (isFetchedMost) return;

        Filter filter = new Filter();
        // Requests the ten most-viewed videos.
        filter.setSort("View");
        filter.setCount(10);

        context.oracle().getVideos(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                Video video = BaseView.GSON
                        .fromJson(data, Video.class);
                if (video != null && video.getData() != null && video.getData().getVideos() != null)
                    if (video.getData().getVideos() != null) {
                        mostView = video.getData().getVideos();
                    }
                isFetchedMost = true;
                // Sections are built only from categories. With an empty category list, the
                // most-viewed row is fetched but never shown, and the spinner stops here.
                if (categoryList.size() > 0)
                    getContent(0);
                else setRefreshing(false);
            }

            @Override
            public void onError(String error) {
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
                getMostViewed();
            }
        }, filter);
    }


    // Loads the categories one after another, appending a section for each
    private void getContent(final int index) {
        // index must be within categoryList; getMostViewed starts at 0 only when the list is
        // non-empty, and the recursion stops at the last entry.
        final VideoCategory category = categoryList.get(index);
        Filter filter = new Filter();
        // Each category's videos are requested by its name.
        filter.setCategories(new String[]{category.getCategory_name()});


        context.oracle().getVideos(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                Video video = BaseView.GSON
                        .fromJson(data, Video.class);
                if (video != null && video.getData() != null && video.getData().getVideos() != null)
                    if (video.getData().getVideos() != null) {
                        Video[] videos = video.getData().getVideos();

                        // A category that returns no videos adds no section, but the chain still
                        // moves on to the next one.
                        if (videos.length > 0) {
                            box.addView(header(category));
                            // The most-viewed row is placed right after the first section, and
                            // only if the first category returned videos. For example, with
                            // categoryList [B, C], both non-empty, box gets: B title, B story
                            // list, most-viewed title, most-viewed list, C title, C list, then the
                            // space.
                            switch (index) {
                                case 0:
                                    box.addView(list(category, videos, 0));
                                    if (mostView != null && mostView.length > 0) {
                                        box.addView(header(null));
                                        box.addView(list(null, mostView, 1));
                                    }
                                    break;
                                default:
                                    box.addView(list(category, videos, 2));
                                    break;

                            }
                        }
                    }
                // After the last category, the trailing space is added and the spinner stops one
                // second later, posted on this view.
                if (index + 1 >= categoryList.size()) {
                    box.addView(space());
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    }, 1000L);
                } else getContent(index + 1);

            }

            @Override
            public void onError(String error) {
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
                // Retry repeats only this index; sections already added stay in box.
                getContent(index);
            }
        }, filter);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Every collected adapter is told to redraw, and any Throwable is caught and printed so it
        // does not propagate from refresh.
        try {
            for (RecyclerView.Adapter it : adaptors)
                if (it != null)
                    it.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
