/*
 * Builds a store screen whose tab row and view pager show one product grid per category plus a
 * final all-products page, and loads their data in steps. fetch() first loads the categories,
 * which build the tabs and pager pages, then asks getProducts for the current page, 25 products
 * per request, using pageMap, nextMap and each list's tag to decide whether to request more. On
 * the last page, with no brand or category filter selected, the grid hides and a scroll box shows
 * a banner slider and collection rows, filled once by the chain getBanners, getInsideBanners,
 * getCollections. updateFilter reloads that page's grid from page one.
 */
package branovio.view.main;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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
import branovio.model.BannerList;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.Collection;
import branovio.model.Filter;
import branovio.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Every pager page is built by container(position). The page at categories.length - 1 is special
 * throughout: it alone holds the slider and collection box, shows the filter button and reads the
 * selected brands and categories from AppInstance.
 */
public class StorePage2 extends MainPage {
    // Banner Types
    private static final int BANNER_TWICE      = 1;
    /**
     * Row layouts for advertiseBox. Each one picks a height ratio, and the two TWICE types also
     * halve each image's width so two banners share the row.
     */
    private static final int BANNER_SINGLE_THIN = 2;
    private static final int BANNER_SINGLE     = 3;
    private static final int BANNER_TWICE_BIG  = 4;

    // Views
    private AppSwipeRefresh refresh;
    private AppSlider       slider;
    private CircleIndicator circleIndicator;
    /**
     * Red marker over the filter button. Its tag doubles as a flag: getProducts sets it to a
     * non-null value while a filter is active, and onPageSelected shows the dot only then.
     */
    private View            dot;
    /**
     * Scroll box of the last page only, assigned when that page is built; fetch swaps its
     * visibility against the filtered product grid.
     */
    private NestedScrollView container;
    /**
     * Receives the banner rows and collection rows that getCollections appends. It is never
     * cleared, so fetchedAll keeps the chain from appending a second copy.
     */
    private LinearLayout    containerBox;
    private FloatingActionButton fab;
    private HorizontalScrollView scrollView;
    private ViewPager       pager;
    private LinearLayout    tabs;

    // Maps
    private HashMap<Integer, RecyclerView> recyclerViewMap    = new HashMap<>();
    /**
     * Tab view per category, used to restyle all tabs on a click and to click a tab from
     * onPageSelected.
     */
    private HashMap<Category, AppText>     tabMap             = new HashMap<>();
    /**
     * Keyed by pager position like recyclerViewMap: the page number the next request for that list
     * uses. It starts at 1 on the first request and rises by one after each result, so after page
     * 1 loads it holds 2.
     */
    private HashMap<Integer, Integer>      pageMap            = new HashMap<>();
    /**
     * True after a scroll to the bottom of that position's list asks for another page; onResult
     * sets it back to false.
     */
    private HashMap<Integer, Boolean>      nextMap            = new HashMap<>();
    /**
     * Banners consumed from the front, one or two at a time, while getCollections lays out the
     * box.
     */
    private ArrayList<Banner>              insideBanners      = new ArrayList<>();
    /**
     * Every list whose items updateBasket rebinds: the product grid of each page and the
     * horizontal row of each collection.
     */
    private ArrayList<RecyclerView>        recyclerViewArrayList = new ArrayList<>();

    /**
     * Set once the banner and collection chain reaches its end, so the box is filled at most once.
     */
    private boolean fetchedAll;
    /**
     * True while the banner and collection chain runs, from its start to its end or a failed step,
     * so a fetch meanwhile starts no second one.
     */
    private boolean fetchingAll;
    /**
     * Stays false until a categories response yields a list; until then every fetch asks for
     * categories and loads nothing else.
     */
    private boolean fetchedCategories;
    /**
     * Server categories in reverse order with a synthetic all-products entry appended, so the
     * array index equals the pager position and the last index is the all-products page.
     */
    private Category[] categories;
    /**
     * Position of the selected pager page, updated in onPageSelected; it starts at 0.
     */
    private int current;

    // ------------------------------------------------------------------ //
    //  Constructor                                                         //
    // ------------------------------------------------------------------ //

    public StorePage2(MainActivity context) {
        super(context);
        // The filter button's container is added after the content, so it is laid over it.
        addView(container());
        addView(fab());
    }

    // ------------------------------------------------------------------ //
    //  Layout Builders                                                     //
    // ------------------------------------------------------------------ //

    private View container() {
        CoordinatorLayout container = new CoordinatorLayout(context);
        container.setLayoutParams(RelativeParams.get(-1, -1));
        container.addView(tabContainer());
        container.addView(pager());
        return container;
    }

    private View tabContainer() {
        AppBarLayout container = new AppBarLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // The bar is one toolbar_size high; the pager below uses ScrollingViewBehavior so it is
        // placed under this bar and scrolling it drives the bar's collapse.
        container.setLayoutParams(CoordinatorParams.get(-1, toolbar_size, new AppBarLayout.Behavior()));
        container.setBackgroundResource(R.color.lite);

        CollapsingToolbarLayout tabContainer = new CollapsingToolbarLayout(context);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(-1, -1);
        // The tab bar scrolls away with the content.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        tabContainer.setLayoutParams(params);
        // A transparent scrim, so collapsing does not tint the tabs.
        tabContainer.setContentScrimColor(Color.TRANSPARENT);
        tabContainer.setScrimAnimationDuration(100L);
        tabContainer.setBackgroundResource(R.color.lite);
        tabContainer.addView(tabs());

        container.addView(tabContainer);
        return container;
    }

    private View tabs() {
        scrollView = new HorizontalScrollView(context);
        CollapsingToolbarLayout.LayoutParams layoutParams =
            new CollapsingToolbarLayout.LayoutParams(-2, -1);
        // A short tab row is centred.
        layoutParams.gravity = Gravity.CENTER;
        // The tabs move with the bar without parallax or pinning.
        layoutParams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF);
        scrollView.setLayoutParams(layoutParams);

        tabs = new LinearLayout(context);
        tabs.setLayoutParams(new FrameLayout.LayoutParams(-2, -1));
        tabs.setBackgroundResource(R.color.transparent);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(tabs);
        return scrollView;
    }

    private View pager() {
        // The swipe-refresh view wraps the pager, and setRefreshing mirrors every request's busy
        // state onto it.
        refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(CoordinatorParams.get(-1, -1, new AppBarLayout.ScrollingViewBehavior()));

        pager = new ViewPager(context);
        // Keeps up to 50 pages on each side of the current one instantiated, so with up to 51
        // categories every page, and the list stored for it in recyclerViewMap, stays alive.
        pager.setOffscreenPageLimit(50);
        pager.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Any page change goes through here, including the jump to the last page that its
                // container makes when attached to the window.
                current = position;
                // The filter button only belongs to the all-products page; the dot shows there
                // only while getProducts has tagged it as having an active filter.
                if (current == categories.length - 1) {
                    fab.show();
                    dot.setVisibility(dot.getTag() != null ? View.VISIBLE : View.INVISIBLE);
                } else {
                    fab.hide();
                    dot.setVisibility(View.INVISIBLE);
                }
                // Clicking the tab restyles the tab row to match the page, then fetch loads the
                // new page's products if they are not loaded yet.
                tabMap.get(categories[current]).performClick();
                fetch();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        refresh.addView(pager);
        return refresh;
    }

    private View tabItem(final Category category, int index) {
        AppText textView = new AppText(context);
        // Each tab is 35 dp high; the first tab's margin array differs only in its first entry.
        textView.setLayoutParams(LinearParams.get(
            -2, toPx(35.0f),
            new int[]{index == 0 ? medium : small, medium, small, medium}, Gravity.CENTER_VERTICAL));
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        // The spaces on both sides widen the tab's rounded background around the name.
        textView.setText("    " + category.getCategory_name() + "    ");
        if (isMaterial) textView.setElevation(small);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restyles every tab on each click: the chosen one gets a white background,
                // primary-colour bold text, and the rest the reverse, all with corners of radius
                // small.
                for (Category tabCategory : tabMap.keySet()) {
                    AppText tab = tabMap.get(tabCategory);
                    GradientDrawable shape = new GradientDrawable();
                    if (tabCategory == category) {
                        shape.setColor(Color.WHITE);
                        tab.setTextColorResource(R.color.colorPrimary);
                        tab.bold();
                    } else {
                        shape.setColor(parseColor(R.color.colorPrimary));
                        tab.setTextColorResource(R.color.white);
                        tab.regular();
                    }
                    shape.setCornerRadius(small);
                    tab.setBackgroundDrawable(shape);
                }
                // The page index is found by comparing object identity against categories, which
                // holds the same Category objects used as tabMap keys.
                int i = 0;
                for (Category pageCategory : categories) {
                    if (pageCategory == category) {
                        pager.setCurrentItem(i);
                        return;
                    }
                    i++;
                }
            }
        });
        tabMap.put(category, textView);
        return textView;
    }

    private View container(final int position) {
        // When the last page is attached, the pager moves to it, so the all-products page is the
        // one shown first after the adapter is set.
        FrameLayout container = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (position == categories.length - 1) {
                    pager.setCurrentItem(position);
                }
            }
        };
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        // Only the last page gets the scroll box with the slider and containerBox; every page,
        // this one too, gets the product grid below, and the two are shown in turn by visibility.
        if (position == categories.length - 1) {
            this.container = new NestedScrollView(context);
            this.container.setLayoutParams(FrameParams.get(-1, -2));
            this.container.setHorizontalScrollBarEnabled(false);
            this.container.setVerticalScrollBarEnabled(false);

            containerBox = new LinearLayout(context);
            containerBox.setOrientation(LinearLayout.VERTICAL);
            containerBox.setLayoutParams(LinearParams.get(-1, -2));

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            column.addView(slider());
            column.addView(containerBox);

            this.container.addView(column);
            container.addView(this.container);
        }

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(FrameParams.get(-1, -2));
        // The grid starts with an empty list; getProducts later fills that same list in place and
        // notifies the adapter.
        recyclerView.setLayoutManager(new GridLayoutManager(context, span));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new MainAdaptor(context, new ArrayList<Object>(), MainAdaptor.Type.PRODUCTS, span));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom. The nextMap flag lets getProducts
                // past its already-loaded check. The request goes to the current page, which is
                // the one being scrolled.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Each request's onBefore sets refreshing, so this return stops a second page
                    // request while one is still running.
                    if (refresh.isRefreshing()) return;
                    nextMap.put(position, true);
                    fetch();
                }
            }
        });

        // Registered by position so getProducts, onPageSelected's fetch and updateFilter can find
        // the grid for a page.
        recyclerViewMap.put(position, recyclerView);
        recyclerViewArrayList.add(recyclerView);
        container.addView(recyclerView);
        return container;
    }

    private View slider() {
        FrameLayout container = new FrameLayout(context);
        // A 16:9 box scaled from dimen[0]; with dimen[0] = 1080 the slider is 607 high.
        container.setLayoutParams(LinearParams.get(-1, (int)(dimen[0] * 9.0f / 16.0f)));

        slider = new AppSlider(context);
        slider.setLayoutParams(FrameParams.get(-1, -1));
        slider.setBackgroundResource(R.color.gray);
        slider.setExpendable(false);
        slider.setAuto(true);

        circleIndicator = new CircleIndicator(context);
        if (isMaterial) circleIndicator.setElevation(tiny);
        // The dots sit at the slider's lower edge.
        circleIndicator.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, medium}, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        circleIndicator.initialize(new Config.Builder()
            .width(small).height(small).margin(tiny)
            .animator(R.animator.scale_with_alpha).animatorReverse(0)
            .drawableUnselected(R.drawable.shape_circle_white)
            .drawable(R.drawable.shape_circle_white).build());

        container.addView(slider);
        container.addView(circleIndicator);
        return container;
    }

    private View fab() {
        FrameLayout container = new FrameLayout(context);
        // The button sits at the bottom right.
        container.setLayoutParams(RelativeParams.get(-2, -2, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT}));

        fab = new FloatingActionButton(context);
        if (isMaterial) {
            fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{margin, margin, margin, margin}, Gravity.CENTER));
        } else {
            fab.setLayoutParams(FrameParams.get(-2, -2, new int[]{medium, medium, medium, medium}, Gravity.CENTER));
        }
        fab.setRippleColor(parseColor(R.color.colorAccent));
        fab.setCompatElevation(tiny);
        fab.setImageResource(R.mipmap.ic_filter);
        fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorPrimary)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showSliding(ViewManager.Type.FILTER_PRODUCT);
            }
        });
        // Hidden at start; onPageSelected shows it only on the last page.
        fab.setVisibility(View.INVISIBLE);

        dot = new View(context);
        if (isMaterial) dot.setElevation(medium);
        dot.setBackgroundResource(R.drawable.shape_circle_red);
        // This puts the dot on the button's corner.
        dot.setLayoutParams(FrameParams.get(medium, medium, new int[]{medium, margin + medium, medium + medium, medium}, Gravity.TOP | Gravity.RIGHT));
        dot.setVisibility(View.INVISIBLE);

        container.addView(fab);
        container.addView(dot);
        return container;
    }

    private View advertiseBox(int type, Banner... banners) {
        // Row heights scale with dimen[0]; with dimen[0] = 1080, THIN gives 166, SINGLE 486,
        // TWICE_BIG 540 and TWICE 303. An unknown type gives a row of height 0.
        int height;
        switch (type) {
            case BANNER_SINGLE_THIN:
                height = (int)(dimen[0] * 200.0f / 1300.0f);
                break;
            case BANNER_SINGLE:
                height = (int)(dimen[0] * 9.0f / 20.0f);
                break;
            case BANNER_TWICE_BIG:
                height = (int)(dimen[0] * 1.0f / 2.0f);
                break;
            case BANNER_TWICE:
                height = (int)(dimen[0] * 9.0f / 16.0f * 1.0f / 2.0f);
                break;
            default:
                height = 0;
                break;
        }

        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(LinearParams.get(-1, height));
        container.setOrientation(LinearLayout.HORIZONTAL);
        // One image per banner passed, so BANNER_TWICE and BANNER_TWICE_BIG rows are filled by
        // calling this with two banners.
        for (Banner banner : banners) {
            container.addView(advertiseBoxImage(type, banner));
        }
        return container;
    }

    private View advertiseBoxImage(int type, final Banner banner) {
        // Each image takes the full context.dimen[0] width, or half of it for the two-banner rows;
        // with 1080 that is 540. Height -1 fills the row height chosen by advertiseBox.
        int width  = (int)(context.dimen[0] * 1.0f);
        int height = -1;
        if (type == BANNER_TWICE || type == BANNER_TWICE_BIG) {
            width = (int)(width * 1.0f / 2.0f);
        }
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(LinearParams.get(width, height));
        if (banner.getBanner_info() != null) {
            context.loadImage(banner.getBanner_info().getBanner_image(), imageView, R.color.gray);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only banners marked as a brand (is_brand equal to 1) react; the brand is handed
                // to SelectActivity through the AppInstance singleton, which must be set before
                // redirect.
                if (banner == null || banner.getBanner_info() == null) return;
                if (banner.getBanner_info().getIs_brand() != 1) return;
                AppInstance.getInstance().setListType(SelectActivity.Type.BRAND);
                AppInstance.getInstance().setListObject(banner.getBrand());
                context.redirect(SelectActivity.class);
            }
        });
        return imageView;
    }

    private View collectionItem(Collection collection) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(LinearParams.get(-1, -2));
        container.addView(collectionTitle(collection));
        container.addView(collectionList(collection));
        return container;
    }

    private View collectionTitle(Collection collection) {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, medium, 0, 0}));
        container.addView(collectionTitleText(collection, false));
        container.addView(collectionTitleText(collection, true));
        return container;
    }

    private View space() {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(-1, toolbar_size));
        return space;
    }

    private View collectionTitleText(final Collection collection, boolean start) {
        AppText textView = new AppText(context);
        // Both texts share one FrameLayout. The title sits at the right, and the link that opens
        // the full collection at the left.
        textView.setLayoutParams(FrameParams.get(-2, big, new int[]{0, 0, 0, 0}, start ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL));
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        textView.setTextColorResource(start ? R.color.dark : R.color.colorPrimary);
        // The link text is a fixed label; only the title comes from the collection.
        textView.setText(start ? collection.getPack_title() : "مشاهده همه");
        textView.setPadding(margin, 0, margin, 0);
        // Only the link opens the collection: it stores the collection in AppInstance with the
        // COLLECTION type, then opens SelectActivity.
        if (!start) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppInstance.getInstance().setListType(SelectActivity.Type.COLLECTION);
                    AppInstance.getInstance().setListObject(collection);
                    context.redirect(SelectActivity.class);
                }
            });
        }
        return textView;
    }

    private View collectionList(Collection collection) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(LinearParams.get(-1, -2));
        // Reverse layout starts the row from the right end, which matches the right-aligned title
        // above it.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        recyclerView.setHasFixedSize(true);
        ArrayList<Object> arrayList = new ArrayList<>();
        // The adapter gets its own list filled from the collection's array.
        Collections.addAll(arrayList, collection.getArray());
        recyclerView.setAdapter(new MainAdaptor(context, arrayList, MainAdaptor.Type.PRODUCT_HORIZONTAL, span));
        // Horizontal overscroll, matching the layout manager.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
        // Added to the basket-refresh list; rows from every chain run pile up here because the
        // list is never cleared.
        recyclerViewArrayList.add(recyclerView);
        return recyclerView;
    }

    // ------------------------------------------------------------------ //
    //  Data Fetching                                                       //
    // ------------------------------------------------------------------ //

    private boolean getProducts(final int position) {
        final RecyclerView recyclerView = recyclerViewMap.get(position);
        final Filter filter = new Filter();
        Log.wtf("FUCK", "getProducts: " + recyclerViewMap.size() + "  " + recyclerView + "   " + position + "   " + categories.length);
        // On the all-products page the filter comes from the brands and categories the user
        // selected, kept in AppInstance; null entries and unselected ones are skipped.
        if (position == categories.length - 1) {
            boolean hasFilter = false;
            if (AppInstance.getInstance().getBrands() != null) {
                ArrayList<String> names = new ArrayList<>();
                for (Brand brand : AppInstance.getInstance().getBrands()) {
                    if (brand != null && brand.isSelected()) {
                        names.add(brand.getBrand_name());
                    }
                }
                if (names.size() > 0) {
                    filter.setBrands(names.toArray(new String[names.size()]));
                    hasFilter = true;
                } else {
                    filter.setBrands(null);
                }
            } else {
                filter.setBrands(null);
            }

            if (AppInstance.getInstance().getCategories() != null) {
                ArrayList<String> names = new ArrayList<>();
                for (Category category : AppInstance.getInstance().getCategories()) {
                    if (category != null && category.isSelected()) {
                        names.add(category.getCategory_name());
                    }
                }
                if (names.size() > 0) {
                    filter.setCategories(names.toArray(new String[names.size()]));
                    hasFilter = true;
                } else {
                    filter.setCategories(null);
                }
            } else {
                filter.setCategories(null);
            }

            // Without any selection the grid hides and the dot is cleared, and fetch shows the
            // scroll box instead; no request is sent.
            if (!hasFilter) {
                recyclerView.setVisibility(View.GONE);
                dot.setVisibility(View.INVISIBLE);
                dot.setTag(null);
                return false;
            }
            recyclerView.setVisibility(View.VISIBLE);
            dot.setVisibility(View.VISIBLE);
            dot.setTag("View");
        } else {
            // Every other page asks only for its own category by name.
            filter.setCategories(new String[]{categories[position].getCategory_name()});
        }

        Boolean nextPage = nextMap.get(position);
        // A non-null tag means this list's first page has already loaded, the filtered last page's
        // too. Further pages load only after a scroll to the bottom sets nextMap for this
        // position. The last page still reports its filter as set.
        if ((nextPage == null || !nextPage) && recyclerView.getTag() != null) {
            return position == categories.length - 1;
        }

        Integer pageInt = pageMap.get(position);
        if (pageInt == null) {
            pageInt = 1;
            pageMap.put(position, pageInt);
        }

        filter.setPage(pageInt);
        filter.setCount(25);

        // Each callback works on the recyclerView and filter captured above, so a result always
        // lands in the list of the page that asked, even if the user has moved on.
        context.oracle().getProducts(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                Product product = BaseView.GSON.fromJson(result, Product.class);
                if (product != null && product.getData() != null
                        && product.getData().getProducts() != null) {
                    ArrayList<Object> existing = ((MainAdaptor) recyclerView.getAdapter()).getList();
                    ArrayList<Object> merged = new ArrayList<>();
                    // Page 1 replaces the list, so a reload after updateFilter drops old items;
                    // later pages append, so after pages 1 and 2 the list holds up to 50 items.
                    if (filter.getPage() > 1) merged.addAll(existing);
                    Collections.addAll(merged, product.getData().getProducts());
                    // The merged items are written back into the adapter's own list rather than
                    // set as a new one.
                    existing.clear();
                    existing.addAll(merged);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                nextMap.put(position, false);
                // The page number advances and the tag is set even when the response held no
                // products, so the next scroll asks for the following page.
                pageMap.put(position, pageMap.get(position) + 1);
                recyclerView.setTag(result);
                // The spinner stays for a second after the data is shown.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 1000L);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                // A retry resends this position with its current pageMap and nextMap, which only a
                // result changes.
                getProducts(position);
            }
        }, filter);
        return true;
    }

    /**
     * Loads the category list that defines the tabs and the pager pages. On success it rebuilds
     * the tab row, replaces categories and sets a new pager adapter; it does not load products
     * itself.
     */
    private void getCategories() {
        Filter filter = new Filter();
        context.oracle().getCategories(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                Category category = BaseView.GSON.fromJson(result, Category.class);
                if (category != null && category.getData() != null
                        && category.getData().getCategories() != null) {
                    tabs.removeAllViews();
                    categories = category.getData().getCategories();
                    ArrayList<Object> arrayList = new ArrayList<>();
                    Collections.addAll(arrayList, categories);
                    // Reversed, then the all-products entry appended: a response of A, B, C gives
                    // tabs C, B, A, all-products, with all-products at position 3.
                    Collections.reverse(arrayList);
                    Category allCategory = new Category();
                    allCategory.setCategory_name("همه محصولات");
                    arrayList.add(allCategory);
                    categories = arrayList.toArray(new Category[arrayList.size()]);
                    int i = 0;
                    for (Category tabCategory : categories) {
                        tabs.addView(tabItem(tabCategory, i));
                        i++;
                    }
                }
                // Without categories there are no pages; a later fetch asks for them again.
                if (categories == null) {
                    setRefreshing(false);
                    return;
                }
                fetchedCategories = true;
                pager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return categories.length;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        // Pages are views themselves, so the object returned by instantiateItem is
                        // the view that gets removed here.
                        container.removeView((View) object);
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        View view = container(position);
                        // Inserted at index 0 of the pager.
                        container.addView(view, 0);
                        return view;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return object == view;
                    }
                });
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The last tab sits at the right end, so this brings it into view. It is
                        // posted so the scroll runs after the new tabs have been laid out.
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }

            @Override
            public void onError(String message) {
                showError(this, message);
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

    /**
     * First step of the chain that fills the last page's scroll box: slider banners, then inside
     * banners, then collections. Each step calls the next one from onResult even if its own
     * response was empty, and an error or connection failure in any step ends the chain by
     * clearing fetchingAll.
     */
    private void getBanners() {
        Filter filter = new Filter();
        // Banner type 0 feeds the slider; getInsideBanners asks for type 1.
        filter.setBanner_type("0");
        filter.setCategory_name("دسته بندی نشده");
        context.oracle().getAdvertisement(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                final Banner[] banners;
                BannerList banner = BaseView.GSON.fromJson(result, BannerList.class);
                if (banner != null && banner.getData() != null) {
                    // fetch is called on the parsed list before its banners are read.
                    banner.fetch();
                    banners = banner.getData();
                    ArrayList<Object> arrayList = new ArrayList<>();
                    Collections.addAll(arrayList, banners);
                    slider.setData(arrayList);
                    slider.setListener(new AppSlider.Listener() {
                        @Override
                        public void onClick(int index) {
                            // The index is into the banners array captured for this response, the
                            // same one given to the slider.
                            Banner banner = banners[index];
                            if (banner == null || banner.getBanner_info() == null) return;
                            if (banner.getBanner_info().getIs_brand() != 1) return;
                            AppInstance.getInstance().setListType(SelectActivity.Type.BRAND);
                            AppInstance.getInstance().setListObject(banner.getBrand());
                            context.redirect(SelectActivity.class);
                        }
                    });
                    // The indicator is bound after the slider has its data.
                    circleIndicator.setViewPager(slider);
                }
                getInsideBanners();
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onRetry() {
                // A retry repeats only this step, and its result carries the chain on.
                getBanners();
            }
        }, filter);
    }

    private void getInsideBanners() {
        Filter filter = new Filter();
        filter.setBanner_type("1");
        filter.setCategory_name("دسته بندی نشده");
        context.oracle().getAdvertisement(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                BannerList banner = BaseView.GSON.fromJson(result, BannerList.class);
                if (banner != null && banner.getData() != null) {
                    banner.fetch();
                    // Cleared first, so a rerun of the chain does not stack banners from an
                    // earlier run.
                    insideBanners.clear();
                    Collections.addAll(insideBanners, banner.getData());
                }
                getCollections();
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onRetry() {
                getInsideBanners();
            }
        }, filter);
    }

    /**
     * Last step of the chain: lays out the collection rows with the inside banners between them,
     * then marks the chain done.
     */
    private void getCollections() {
        Filter filter = new Filter();
        filter.setCategory_name("دسته بندی نشده");
        context.oracle().getCollections(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                Collection collection = BaseView.GSON.fromJson(result, Collection.class);
                if (collection != null && collection.getData() != null) {
                    // Banners go out front first: a pair as one BANNER_TWICE row, then one
                    // BANNER_SINGLE. With 6 banners and 3 collections: a pair and a single go on
                    // top, collection 0 gets a thin row below it, collection 1 a TWICE_BIG pair,
                    // and collection 2 nothing.
                    if (insideBanners.size() >= 2) {
                        Banner first = insideBanners.get(0);
                        Banner second = insideBanners.get(1);
                        insideBanners.remove(first);
                        insideBanners.remove(second);
                        containerBox.addView(advertiseBox(BANNER_TWICE, first, second));
                    }
                    if (insideBanners.size() >= 1) {
                        Banner first = insideBanners.get(0);
                        insideBanners.remove(first);
                        containerBox.addView(advertiseBox(BANNER_SINGLE, first));
                    }

                    int i = 0;
                    for (Collection item : collection.getData()) {
                        containerBox.addView(collectionItem(item));
                        // Below the first collection only one thin banner is placed; below later
                        // ones a pair is preferred, falling back to a single thin banner when one
                        // is left.
                        if (i == 0) {
                            if (insideBanners.size() >= 1) {
                                Banner first = insideBanners.get(0);
                                insideBanners.remove(first);
                                containerBox.addView(advertiseBox(BANNER_SINGLE_THIN, first));
                            }
                        } else if (insideBanners.size() >= 2) {
                            Banner first = insideBanners.get(0);
                            Banner second = insideBanners.get(1);
                            insideBanners.remove(first);
                            insideBanners.remove(second);
                            containerBox.addView(advertiseBox(BANNER_TWICE_BIG, first, second));
                        } else if (insideBanners.size() >= 1) {
                            Banner first = insideBanners.get(0);
                            insideBanners.remove(first);
                            containerBox.addView(advertiseBox(BANNER_SINGLE_THIN, first));
                        }
                        i++;
                    }
                    // Ends the box with toolbar_size of empty space.
                    containerBox.addView(space());
                }
                // Set only at the end of the whole chain. Until then, each fetch on the unfiltered
                // last page that finds no chain running starts it again.
                fetchedAll = true;
                fetchingAll = false;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 1000L);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
                fetchingAll = false;
            }

            @Override
            public void onRetry() {
                getCollections();
            }
        }, filter);
    }

    // ------------------------------------------------------------------ //
    //  Overrides                                                           //
    // ------------------------------------------------------------------ //

    @Override
    public void updateBasket() {
        super.updateBasket();
        try {
            Iterator<RecyclerView> iterator = recyclerViewArrayList.iterator();
            while (iterator.hasNext()) {
                RecyclerView view = iterator.next();
                if (view != null && view.getAdapter() != null) {
                    view.getAdapter().notifyDataSetChanged();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        refresh.setRefreshing(refreshing);
    }

    @Override
    public void fetch() {
        super.fetch();
        if (!fetchedCategories) {
            getCategories();
            return;
        }
        boolean isFilterSet = getProducts(current);
        // On the last page the filter decides the view: with a filter the grid shows and the box
        // hides; without one the box shows and, if it has not been filled and no chain is running,
        // the banner chain starts.
        if (current == categories.length - 1) {
            if (isFilterSet) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
            if (!isFilterSet && !fetchedAll && !fetchingAll) {
                fetchingAll = true;
                getBanners();
            }
        }
    }

    @Override
    public void updateFilter() {
        super.updateFilter();
        // If categories is still null, the failure here is caught and printed.
        try {
            if (current == categories.length - 1) {
                recyclerViewMap.get(current).setTag(null);
                nextMap.put(current, false);
                pageMap.put(current, 1);
                fetch();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
