/*
 * Builds a store screen from a tab strip, a four-page ViewPager and a filter button with a red
 * badge, then loads each page's list from context.oracle() through ResultInterface callbacks. Each
 * page is a CoordinatorLayout holding a swipe-refresh RecyclerView, and both views are registered
 * by position in two maps that every loader reads. Page 3 also gets a collapsing banner slider and
 * loads in a fixed chain: slider banners, then inside banners, then products with ad entries mixed
 * in. A recycler's tag is set once a page has a result, which stops fetch from loading it again,
 * and reaching the bottom of a list requests the next page through a per-list page counter.
 * updateFilter clears that tag and counter for page 3 so the product list reloads from page 1.
 */
package branovio.view.main;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Banner;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.Filter;
import branovio.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Positions 0 to 3 are categories, packages, top sellers and all products, as fetch's switch
 * shows. Every per-page lookup assumes create() has already registered that position.
 */
public class StorePage extends MainPage {

    private ViewPager pager;
    private TabLayout tabs;
    private FloatingActionButton fab;
    /**
     * Badge over the filter button. A non-null tag means the last product request carried a brand
     * or category filter, so init(int) can show the badge again when page 3 is selected.
     */
    private View dot;

    /**
     * Set by the first init(int) call once the custom tab views exist. Later calls only change
     * alpha and button visibility.
     */
    private boolean init;
    /**
     * Both maps are keyed by page position and filled by create() as pages are built. fetch checks
     * containsKey so that a page not yet built is skipped.
     */
    private HashMap<Integer, AppSwipeRefresh> refreshHashMap = new HashMap<>();
    private HashMap<Integer, RecyclerView> recyclerHashMap = new HashMap<>();
    /**
     * Each counter is the next page number to request for its list. Page 1 replaces the list,
     * higher pages append, and every result adds one.
     */
    private int page_top = 1;
    private int page_all = 1;
    private int page_package = 1;

    /**
     * Starts at 3, so the all-products page is selected first. container() uses it to decide which
     * page gets the banner header.
     */
    private int current = 3;

    /**
     * Assigned only when header() runs, which happens for the page built while it is current.
     * getProducts relies on it to collapse the header.
     */
    private AppBarLayout appBarLayout;
    private AppSlider slider;
    private CircleIndicator circleIndicator;
    /**
     * Both flags become true after their first result and are never reset here, so each banner
     * request runs once. After that, getBanners goes straight to the next stage.
     */
    private boolean bannersFetched;

    private boolean insideBannersFetched;
    /**
     * Source for the ad entries added by modifyListWithAds. It is replaced whole on each
     * inside-banner result.
     */
    private ArrayList<Banner> insideBanners = new ArrayList<>();

    /**
     * Order matters: pager() reads tabs.getId() for its BELOW rule, and init() needs tabs, pager,
     * fab and dot to exist already.
     */
    public StorePage(MainActivity ctx) {
        super(ctx);
        addView(tabs());
        addView(pager());
        addView(fab());
        init();
    }

    /**
     * Wraps one page. The page that is current when it is built gets the slider header above its
     * list.
     */
    private View container(final int position) {
        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(context) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (position == current)
                    fetch(position);
            }
        };
        // -1 is MATCH_PARENT for both width and height.
        coordinatorLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        if (position == current)
            coordinatorLayout.addView(header());

        coordinatorLayout.addView(create(position));
        return coordinatorLayout;
    }

    /**
     * Builds the collapsing banner header. Its height is dimen[0] times 9/16, truncated to int;
     * for example, 1080 gives 607.
     */
    private View header() {
        appBarLayout = new AppBarLayout(context);
        appBarLayout.setOrientation(LinearLayout.VERTICAL);
        appBarLayout.setLayoutParams(CoordinatorParams.get(-1, (int) (dimen[0] * 9f / 16f), new AppBarLayout.Behavior()));
        appBarLayout.setBackgroundResource(R.color.lite);

        CollapsingToolbarLayout collapsingToolbarLayout = new CollapsingToolbarLayout(context);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(-1, -1);
        // SCROLL lets the header scroll away with the list. EXIT_UNTIL_COLLAPSED stops it at its
        // collapsed height instead of letting it leave entirely.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        collapsingToolbarLayout.setLayoutParams(params);
        // A transparent scrim keeps the collapsed header from being tinted as it shrinks.
        collapsingToolbarLayout.setContentScrimColor(Color.TRANSPARENT);
        collapsingToolbarLayout.setScrimAnimationDuration(200);
        collapsingToolbarLayout.setBackgroundResource(R.color.lite);
        collapsingToolbarLayout.addView(sliderFrame());
        appBarLayout.addView(collapsingToolbarLayout);
        return appBarLayout;
    }

    /**
     * The slider fills the frame and moves with parallax while the header collapses. The dot
     * indicator sits over its bottom centre and is linked to the slider only after banners arrive
     * in getBanners.
     */
    private View sliderFrame() {
        FrameLayout frameLayout = new FrameLayout(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(-1, -1);
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        frameLayout.setLayoutParams(params);

        slider = new AppSlider(context);
        slider.setLayoutParams(FrameParams.get(-1, -1));
        slider.setBackgroundResource(R.color.gray);
        slider.setExpendable(false);
        slider.setAuto(true);

        circleIndicator = new CircleIndicator(context);
        if (isMaterial)
            circleIndicator.setElevation(tiny);
        circleIndicator.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, medium}, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Selected and unselected dots use the same white circle shape, so the scale_with_alpha
        // animator is the only visual difference between them.
        circleIndicator.initialize(new Config.Builder().width(small).height(small).margin(tiny).animator(R.animator.scale_with_alpha).animatorReverse(0).drawableUnselected(R.drawable.shape_circle_white).drawable(R.drawable.shape_circle_white).build());

        frameLayout.addView(slider);
        frameLayout.addView(circleIndicator);
        return frameLayout;
    }

    /**
     * The listener is added before setCurrentItem, so moving the pager to the starting page
     * selects its tab through onTabSelected. That call builds the tab views and starts the first
     * fetch.
     */
    private void init() {
        tabs.setupWithViewPager(pager);
        tabs.setPadding(0, 0, 0, 0);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                final int position = tab.getPosition();
                // The field must be updated before init(position) and fetch run, because
                // container(), updateFilter and fetch() all read it.
                current = position;
                init(position);
                // The fetch is posted 150 ms later on this view rather than run inside the
                // selection callback.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetch(position);
                    }
                }, 150);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        pager.setCurrentItem(current);
    }

    /**
     * The parameter shadows the current field and holds the newly selected index. Unselected tabs
     * are dimmed to half alpha, and only page 3 shows the filter button.
     */
    private void init(int current) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (!init) {
                AppText appText = new AppText(context);
                appText.setTextColor(Color.WHITE);
                appText.setMaxLines(1);
                if (i == 0) {
                    // This is the same height tabs() gives the strip, so the icon on tab 0 is a
                    // square as tall as the strip.
                    int size = toolbar_size - medium - small - tiny;
                    appText.setLayoutParams(LinearParams.get(size, size));
                    appText.setBackgroundResource(R.mipmap.ic_vitrin);
                    // Scales the icon from nothing to 30% of its size around its centre over one
                    // second. fillAfter keeps it at 30%; setAnimation without startAnimation lets
                    // it begin on the first draw.
                    ScaleAnimation scale = new ScaleAnimation(0, 0.3f, 0, 0.3f, Animation.RELATIVE_TO_SELF ,.5f, Animation.RELATIVE_TO_SELF ,.5f);
                    scale.setDuration(1000);
                    scale.setFillAfter(true);
                    appText.setAnimation(scale);
                } else {
                    appText.setLayoutParams(LinearParams.get(-1, -1));
                }
                appText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                appText.setGravity(Gravity.CENTER);
                // These texts match getPageTitle for the same indexes. Tab 0 shows only the icon.
                switch (i) {
                    case 0:
                        appText.setText("");
                        break;

                    case 1:
                        appText.setText("پکیج ها");
                        break;

                    case 2:
                        appText.setText("پرفروش ها");
                        break;

                    case 3:
                        appText.setText("همه محصولات");
                        break;
                }
                appText.setPadding(0, 0, 0, 0);
                tab.setCustomView(appText);
            }

            // getCustomView is non-null here because the first call set a custom view on every
            // tab.
            tab.getCustomView().setAlpha(i == current ? 1 : .5f);
        }

        init = true;

        // Page 3 is the only filterable list. The badge returns only when getProducts last left a
        // tag on dot.
        if (current == 3) {
            fab.show();
            dot.setVisibility(dot.getTag() != null ? View.VISIBLE : View.INVISIBLE);
        } else {
            fab.hide();
            dot.setVisibility(View.INVISIBLE);
        }
    }

    private View tabs() {
        tabs = new TabLayout(context);
        // An id is needed so that pager() and searchToggled can place the pager BELOW this view.
        tabs.setId(5146514);
        // Height is toolbar_size minus medium, small and tiny, the same size init(int) gives the
        // tab-0 icon.
        tabs.setLayoutParams(RelativeParams.get(-1, toolbar_size - medium - small - tiny));
        tabs.setBackgroundResource(R.color.colorPrimary);
        tabs.setSelectedTabIndicatorColor(Color.WHITE);
        tabs.setSelectedTabIndicatorHeight(tiny);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        if (isMaterial)
            tabs.setElevation(8f);
        return tabs;
    }

    private View pager() {
        pager = new ViewPager(context);
        // A limit of 6 covers all three neighbours of any of the four pages, so no page is
        // destroyed while swiping. Their maps entries and loaded tags therefore stay in place.
        pager.setOffscreenPageLimit(6);
        pager.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, tabs.getId()}));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Must match the four cases in create() and fetch, and the four tabs init(int)
                // labels.
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return "";

                    case 1:
                        return "پکیج ها";

                    case 2:
                        return "پرفروش ها";

                    case 3:
                        return "همه محصولات";

                    default:
                        return super.getPageTitle(position);
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return o == view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = container(position);
                container.addView(view, 0);
                return view;
            }
        });

        return pager;
    }

    /**
     * Creates one page's swipe-refresh list and registers it in both maps, overwriting any earlier
     * entry for the position. Pages 0 and 2 are plain grids, page 1 is a vertical list and page 3
     * is a grid whose ad entries span two columns.
     */
    private View create(final int position) {
        AppSwipeRefresh swipe = new AppSwipeRefresh(context);
        // ScrollingViewBehavior places the list below the app bar and passes its scrolling on to
        // it, which lets page 3's header collapse.
        swipe.setLayoutParams(CoordinatorParams.get(-1, -1, new AppBarLayout.ScrollingViewBehavior()));

        final RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        switch (position) {
            case 0:
                recycler.setLayoutManager(new GridLayoutManager(context, span));
                recycler.setHasFixedSize(true);
                recycler.setAdapter(new MainAdaptor(context, new ArrayList(), MainAdaptor.Type.VITRINE, span));
                break;

            case 1:
                recycler.setLayoutManager(new LinearLayoutManager(context));
                recycler.setHasFixedSize(true);
                recycler.setAdapter(new MainAdaptor(context, new ArrayList(), MainAdaptor.Type.PACKAGE, span));
                break;

            case 2:
                recycler.setLayoutManager(new GridLayoutManager(context, span));
                recycler.setHasFixedSize(true);
                recycler.setAdapter(new MainAdaptor(context, new ArrayList(), MainAdaptor.Type.PRODUCTS, span));
                break;

            case 3:
                final MainAdaptor adaptor = new MainAdaptor(context, new ArrayList(), MainAdaptor.Type.PRODUCTS, span);
                adaptor.setMode(1);
                GridLayoutManager manager = new GridLayoutManager(context, span);
                // Ad entries take two columns and everything else takes one; when span is 2, an ad
                // fills a whole row. An out-of-range index or a non-Product element is caught and
                // given span 1.
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        try {
                            return ((Product) adaptor.getList().get(position)).isAdvertise() ? 2 : 1;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return 1;
                    }
                });
                recycler.setLayoutManager(manager);
                recycler.setHasFixedSize(true);
                recycler.setAdapter(adaptor);
                break;
        }

        // Page 0 gets no paging listener, so categories load once.
        if (position != 0)
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Bottom reached and scrolling stopped. A refresh in progress means a request
                    // is already running, so none is added. Page 3 goes through getBanners, which
                    // skips ahead to getProducts once both banner stages are done.
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (swipe.isRefreshing())
                            return;
                        switch (position) {
                            case 1:
                                getPackages(position);
                                break;

                            case 2:
                                getTop(position);
                                break;

                            case 3:
                                getBanners(position);
                                break;
                        }
                    }
                }
            });

        swipe.addView(recycler);
        refreshHashMap.put(position, swipe);
        recyclerHashMap.put(position, recycler);
        return swipe;
    }

    /**
     * Builds the filter button and its badge in a frame anchored bottom-right. Both start
     * invisible until init(int) selects page 3.
     */
    private View fab() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(RelativeParams.get(-2, -2, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT}));

        fab = new FloatingActionButton(context);
        if (isMaterial)
            fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{margin, margin, margin, margin}, Gravity.CENTER));
        else
            fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{medium, medium, medium, medium}, Gravity.CENTER));
        fab.setRippleColor(parseColor(R.color.colorAccent));
        fab.setCompatElevation(tiny);
        fab.setImageResource(R.mipmap.ic_filter);
        fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorPrimary)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the product filter panel. Any change it makes is expected to come back
                // through updateFilter.
                context.showSliding(ViewManager.Type.FILTER_PRODUCT);
            }
        });
        fab.setVisibility(View.INVISIBLE);

        dot = new View(context);
        if (isMaterial)
            dot.setElevation(medium);
        dot.setBackgroundResource(R.drawable.shape_circle_red);
        // Places the badge near the button's top-right corner inside the same frame.
        dot.setLayoutParams(FrameParams.get(medium, medium, new int[]{medium, medium + margin, medium + medium, medium}, Gravity.TOP | Gravity.RIGHT));
        dot.setVisibility(View.INVISIBLE);

        frameLayout.addView(fab);
        frameLayout.addView(dot);

        return frameLayout;
    }

    @Override
    public void searchToggled(boolean open) {
        super.searchToggled(open);

        // Returns until both views exist, because the layout changes below use both of them.
        if (tabs == null)
            return;
        if (pager == null)
            return;

        // With search open the pager loses its BELOW rule and the tabs slide up by toolbar_size,
        // so the search bar takes their place. Each change of rule moves the pager by
        // toolbar_size; an offset the other way keeps it in place before it slides to 0.
        if (open) {
            pager.setLayoutParams(RelativeParams.get(-1, -1));
            pager.animate().setDuration(0).translationY(toolbar_size);
        } else {
            pager.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, tabs.getId()}));
            pager.animate().setDuration(0).translationY(-toolbar_size);
        }
        tabs.animate().setDuration(250).translationY(open ? -toolbar_size : 0);
        pager.animate().setDuration(2500).translationY(0);
    }

    /**
     * Outside callers can only trigger a load of the current page, and fetch's guards still apply.
     */
    @Override
    public void fetch() {
        super.fetch();
        fetch(current);
    }

    /**
     * Loads a page's first data only when the page has been built, holds no result yet in its
     * recycler tag, and is not refreshing. Paging past the first load goes through the scroll
     * listener, which calls the loaders directly.
     */
    private void fetch(int position) {
        if (!recyclerHashMap.containsKey(position))
            return;
        if (recyclerHashMap.get(position).getTag() != null)
            return;
        if (refreshHashMap.get(position).isRefreshing())
            return;
        switch (position) {
            case 0:
                getCategories(position);
                break;

            case 1:
                getPackages(position);
                break;

            case 2:
                getTop(position);
                break;

            case 3:
                getBanners(position);
                break;
        }
    }

    /**
     * First stage of the page-3 chain. After its first result it only passes control on: to
     * getProducts when inside banners are loaded, otherwise to getInsideBanners.
     */
    private void getBanners(final int position) {
        if (!bannersFetched) {
            Filter filter = new Filter();
            context.oracle().getBanners(new ResultInterface() {
                @Override
                public void onBefore() {
                    setRefreshing(true, position);
                }

                @Override
                public void onResult(String result) {
                    Banner banner = BaseView.GSON.fromJson(result, Banner.class);
                    // An empty or unparseable response still sets bannersFetched below, so the
                    // slider request is not repeated.
                    if (banner != null && banner.getData() != null && banner.getData().getBanners() != null) {
                        final ArrayList<Banner> list = new ArrayList<>();
                        Collections.addAll(list, banner.getData().getBanners());
                        slider.setData(list);
                        slider.setListener(new AppSlider.Listener() {
                            @Override
                            public void onClick(int position) {
                                // Here position is the slider index, not the page; list is the
                                // banner list captured for this result.
                                Banner banner = list.get(position);
                                // Only banners marked as a brand (is_brand 1) with banner_info
                                // present open SelectActivity, with the brand passed through
                                // AppInstance. Other clicks do nothing.
                                if (banner != null && banner.getBanner_info() != null && banner.getBanner_info().getIs_brand() == 1) {
                                    AppInstance.getInstance().setListType(SelectActivity.Type.BRAND);
                                    AppInstance.getInstance().setListObject(banner.getBrand());
                                    context.redirect(SelectActivity.class);
                                }
                            }
                        });
                        circleIndicator.setViewPager(slider);
                    }
                    bannersFetched = true;
                    // The refresh spinner stays on while the chain goes on; the products stage
                    // turns it off.
                    getInsideBanners(position);
                }

                @Override
                public void onError(String message) {
                    showError(this, message);
                    setRefreshing(false, position);
                }

                @Override
                public void onConnection() {
                    showConnection(this);
                    setRefreshing(false, position);
                }

                @Override
                public void onRetry() {
                    getBanners(position);
                }
            }, filter);
        } else
            if (insideBannersFetched)
                getProducts(position);
            else
                getInsideBanners(position);
    }

    /**
     * Second stage of the page-3 chain. It loads the banners that modifyListWithAds inserts into
     * the product list, then hands on to getProducts.
     */
    private void getInsideBanners(final int position) {
        if (!insideBannersFetched) {
            Filter filter = new Filter();
            context.oracle().getInsideBanners(new ResultInterface() {
                @Override
                public void onBefore() {
                    setRefreshing(true, position);
                }

                @Override
                public void onResult(String result) {
                    Banner banner = BaseView.GSON.fromJson(result, Banner.class);
                    if (banner != null && banner.getData() != null && banner.getData().getBanners() != null) {
                        // Clearing before adding replaces the earlier banners instead of
                        // accumulating them.
                        insideBanners.clear();
                        Collections.addAll(insideBanners, banner.getData().getBanners());
                    }
                    insideBannersFetched = true;
                    getProducts(position);
                }

                @Override
                public void onError(String message) {
                    showError(this, message);
                    setRefreshing(false, position);
                }

                @Override
                public void onConnection() {
                    showConnection(this);
                    setRefreshing(false, position);
                }

                @Override
                public void onRetry() {
                    getBanners(position);
                }
            }, filter);
        } else
            getProducts(position);
    }

    /**
     * Sends the next page_all page of 25 products, filtered by the brands and categories selected
     * in AppInstance. Either filter is null when nothing is selected.
     */
    private void getProducts(final int position) {
        boolean filtered = false;
        Filter filter = new Filter();
        if (AppInstance.getInstance().getBrands() != null) {
            ArrayList<String> names = new ArrayList<>();
            for (Brand brand : AppInstance.getInstance().getBrands())
                if (brand != null && brand.isSelected())
                    names.add(brand.getBrand_name());
            if (names.size() > 0) {
                filter.setBrands(names.toArray(new String[names.size()]));
                filtered = true;
            } else
                filter.setBrands(null);
        } else
            filter.setBrands(null);
        if (AppInstance.getInstance().getCategories() != null) {
            ArrayList<String> names = new ArrayList<>();
            for (Category category : AppInstance.getInstance().getCategories())
                if (category != null && category.isSelected())
                    names.add(category.getCategory_name());
            if (names.size() > 0) {
                filter.setCategories(names.toArray(new String[names.size()]));
                filtered = true;
            } else
                filter.setCategories(null);
        } else
            filter.setCategories(null);
        filter.setPage(page_all);
        filter.setCount(25);
        context.oracle().getProducts(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true, position);
            }

            @Override
            public void onResult(String result) {
                RecyclerView recycler = recyclerHashMap.get(position);
                Product product = BaseView.GSON.fromJson(result, Product.class);
                if (product != null && product.getData() != null && product.getData().getProducts() != null) {
                    ArrayList<Object> list = ((MainAdaptor) recycler.getAdapter()).getList();
                    ArrayList<Object> temp = new ArrayList<>();
                    // Page 1 replaces the list and later pages append. For example, page_all 1
                    // leaves 25 products, and page 2 then gives 50 plus ads.
                    if (page_all > 1)
                        temp.addAll(list);
                    Collections.addAll(temp, product.getData().getProducts());
                    list.clear();
                    list.addAll(temp);
                    // Ads are rebuilt over the whole list after each append, so their positions
                    // stay every 20 items.
                    modifyListWithAds(list);
                    recycler.getAdapter().notifyDataSetChanged();
                }
                // A tag is set even when parsing failed, so fetch will not retry this page until
                // updateFilter clears it.
                recycler.setTag(result);
                // The spinner stays on for a second after the result. Until then the scroll
                // listener ignores bottom events, which spaces out page requests.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false, position);
                    }
                }, 1000);
                // The counter also advances when the response held no products.
                page_all++;
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false, position);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false, position);
            }

            @Override
            public void onRetry() {
                getProducts(position);
            }
        }, filter);
        // Runs right after the request is issued, not on its result. A filtered request collapses
        // the header and shows the badge, and the "View" tag tells init(int) to keep it shown.
        if (filtered) {
            appBarLayout.setExpanded(false, true);
            dot.setVisibility(View.VISIBLE);
            dot.setTag("View");
        } else {
            dot.setVisibility(View.INVISIBLE);
            dot.setTag(null);
        }
    }

    /**
     * Same paging pattern as getProducts, using page_top and no filter or ads, for the page-2
     * grid.
     */
    private void getTop(final int position) {
        Filter filter = new Filter();
        filter.setPage(page_top);
        filter.setCount(25);
        context.oracle().getTopSellers(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true, position);
            }

            @Override
            public void onResult(String result) {
                RecyclerView recycler = recyclerHashMap.get(position);
                Product product = BaseView.GSON.fromJson(result, Product.class);
                if (product != null && product.getData() != null && product.getData().getProducts() != null) {
                    ArrayList<Object> list = ((MainAdaptor) recycler.getAdapter()).getList();
                    ArrayList<Object> temp = new ArrayList<>();
                    if (page_top > 1)
                        temp.addAll(list);
                    Collections.addAll(temp, product.getData().getProducts());
                    list.clear();
                    list.addAll(temp);
                    recycler.getAdapter().notifyDataSetChanged();
                }
                recycler.setTag(result);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false, position);
                    }
                }, 1000);
                page_top++;
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false, position);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false, position);
            }

            @Override
            public void onRetry() {
                getTop(position);
            }
        }, filter);
    }

    /**
     * Same paging pattern, reading getPackages() from the parsed Product for the page-1 list and
     * advancing page_package.
     */
    private void getPackages(final int position) {
        Filter filter = new Filter();
        filter.setPage(page_package);
        filter.setCount(25);
        context.oracle().getPackages(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true, position);
            }

            @Override
            public void onResult(String result) {
                RecyclerView recycler = recyclerHashMap.get(position);
                Product product = BaseView.GSON.fromJson(result, Product.class);
                if (product != null && product.getData() != null && product.getData().getPackages() != null) {
                    ArrayList<Object> list = ((MainAdaptor) recycler.getAdapter()).getList();
                    ArrayList<Object> temp = new ArrayList<>();
                    if (page_package > 1)
                        temp.addAll(list);
                    Collections.addAll(temp, product.getData().getPackages());
                    list.clear();
                    list.addAll(temp);
                    recycler.getAdapter().notifyDataSetChanged();
                }
                recycler.setTag(result);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false, position);
                    }
                }, 1000);
                page_package++;
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false, position);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false, position);
            }

            @Override
            public void onRetry() {
                getPackages(position);
            }
        }, filter);
    }

    /**
     * Loads the page-0 categories once. Each result replaces the list, and there is no page
     * counter.
     */
    private void getCategories(final int position) {
        Filter filter = new Filter();
        context.oracle().getCategories(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true, position);
            }

            @Override
            public void onResult(String result) {
                RecyclerView recycler = recyclerHashMap.get(position);
                Category category = BaseView.GSON.fromJson(result, Category.class);
                if (category != null && category.getData() != null && category.getData().getCategories() != null) {
                    ArrayList<Object> list = ((MainAdaptor) recycler.getAdapter()).getList();
                    list.clear();
                    Collections.addAll(list, category.getData().getCategories());
                    recycler.getAdapter().notifyDataSetChanged();
                }
                recycler.setTag(result);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false, position);
                    }
                }, 1000);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false, position);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false, position);
            }

            @Override
            public void onRetry() {
                getCategories(position);
            }
        }, filter);
    }

    /**
     * Requires that create() has registered position; otherwise get returns null and this throws.
     */
    private void setRefreshing(boolean refreshing, int position) {
        refreshHashMap.get(position).setRefreshing(refreshing);
    }

    /**
     * Reloads only when page 3 is selected. Clearing the tag lets fetch pass its guard, and
     * resetting page_all to 1 makes the result replace the list. With another tab selected,
     * nothing is reloaded here.
     */
    @Override
    public void updateFilter() {
        super.updateFilter();

        if (current == 3) {
            if (!recyclerHashMap.containsKey(3))
                return;

            recyclerHashMap.get(3).setTag(null);
            page_all = 1;

            fetch(current);
        }
    }

    // Drops old ad entries, then inserts the next inside banner after every 20 items
    private void modifyListWithAds(ArrayList<Object> list) {
        ArrayList<Object> temp = new ArrayList<>();
        for (Object object : list) {
            // The incoming list already holds ads from the previous rebuild, so they are dropped
            // to keep them from accumulating.
            if (!(object instanceof Product && ((Product) object).isAdvertise())) {
                temp.add(object);
            }
        }
        list.clear();

        // The list is split into runs, and a run is closed by appending an ad. index restarts at 0
        // each call, so ads always begin with the first inside banner.
        ArrayList<ArrayList<Object>> runs = new ArrayList<>();
        int index = 0;
        boolean startRun = true;
        for (Object object : temp) {
            if (startRun) {
                startRun = false;
                ArrayList<Object> run = new ArrayList<>();
                run.add(object);
                runs.add(run);
            } else {
                ArrayList<Object> run = runs.get(runs.size() - 1);
                run.add(object);
                // A run counts its first item, so an ad follows each 20th item. For example, 45
                // products and two banners give 20, ad, 20, ad, 5, which is 47 entries. With one
                // banner, the last 25 stay in a single run with no further ads, giving 46.
                if (run.size() >= 20 && run.size() % 20 == 0) {
                    if (insideBanners.size() > 0) {
                        if (insideBanners.size() > index) {
                            run.add(new Product(insideBanners.get(index)));
                            index++;
                            startRun = true;
                        }
                    }
                }
            }
        }

        for (ArrayList<Object> run : runs)
            list.addAll(run);
    }

    /**
     * Redraws every page list so that items show the updated basket state. Any error from an
     * adapter is caught and logged.
     */
    @Override
    public void updateBasket() {
        super.updateBasket();
        try {
            for (RecyclerView recycler : recyclerHashMap.values())
                if (recycler != null && recycler.getAdapter() != null)
                    recycler.getAdapter().notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
