/*
 * Builds a sliding filter panel in one of two modes and fills it either from cached data or from
 * the API. In NEWS mode, up to six news categories appear as colored bubbles in two rows, and
 * tapping one opens a feed list. In PRODUCTS mode, scrolling category labels and brand icons
 * toggle selection flags on the objects held in AppInstance, and the header and bottom buttons
 * clear or apply them through MainActivity.refreshFilter. The constructor builds every container
 * first. fetch, run on each attach, then fills them, calling the API when the cached array is null
 * and running again once a request stores its result.
 */
package branovio.view.drag;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import branovio.R;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.instance.AppInstance;
import branovio.instance.TrackerInstance;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Brand;
import branovio.model.Category;
import branovio.model.FeedCategory;
import branovio.model.Filter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Random;

/**
 * Relies on DragView for context, the margin, big, medium, small, tiny and line sizes, dimen,
 * isMaterial and the toPx, parseColor and spaceH helpers.
 */
public class FilterView extends DragView {

    /**
     * Fixed at construction. It decides both which containers layout() builds and which branch
     * fetch() takes, so the two always agree.
     */
    private Mode mode;
    /**
     * Set by list(): position 0 fills the category pair and any other position fills the brand
     * pair. In NEWS mode list() is never called, so these stay null.
     */
    private LinearLayout categoryBox, brandBox;
    private HorizontalScrollView categoryScroll, brandScroll;
    /**
     * Keyed by row: false is the first bubble row and true the second. Only bubbles() fills it, in
     * NEWS mode, and fetch() reads both keys there, so both rows must exist before fetch runs.
     */
    private HashMap<Boolean, LinearLayout> bubbleMap = new HashMap<Boolean, LinearLayout>();
    /**
     * Counts every bubble built over the view's life and is never reset between fetches. bubble()
     * reads its parity to choose top or bottom alignment.
     */
    private int counter;

    /**
     * Builds the whole view tree right away, so the containers that fetch() writes into already
     * exist when the view is attached.
     */
    public FilterView(BaseActivity context, Mode mode) {

        super(context);

        this.mode = mode;

        addView(layout());

    }

    /**
     * Runs fetch on every attach, so a panel that is detached and attached again rebuilds its rows
     * from the cached arrays.
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // load filter data
        fetch();

    }

    // layout

    private View layout() {

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.color.transparent);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(RelativeParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.addView(container());

        return layout;

    }

    private View container() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{0, margin, 0, 0}));

        // first layer
        layout.addView(layer(0));

        // NEWS gets two empty bubble rows for fetch to fill. PRODUCTS gets category and brand
        // sections plus the apply button.
        if (mode == Mode.NEWS) {
            // news categories
            layout.addView(bubbles(false));
            layout.addView(bubbles(true));
        } else {
            // categories
            layout.addView(layer(1));
            layout.addView(list(0));

            // brands
            layout.addView(layer(2));
            layout.addView(list(1));

            // add function button
            layout.addView(function());
        }

        return layout;

    }

    private View bubbles(boolean secondRow) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{0, 0, 0, margin}));
        // The minimum height is a third of dimen[0], the same as the largest bubble size in
        // bubble(), so an empty row keeps its space while data loads.
        layout.setMinimumHeight((int) (dimen[0] / 3f));

        // add to map
        bubbleMap.put(secondRow, layout);

        return layout;

    }

    /**
     * The apply button needs no state of its own, because the label and icon click handlers have
     * already set the selection flags on the shared objects.
     */
    private View function() {

        Button button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_primary);
        button.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, toPx(50), new int[]{margin, big, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("اعمال فیلتر");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast on the next line throws ClassCastException if the hosting activity is
                // not a MainActivity.
                context.hideSliding();

                ((MainActivity) context).refreshFilter();

            }
        });

        return button;

    }

    /**
     * Builds a scrolling row for categories (position 0) or brands (any other position). It
     * records the row and its scroll view in the matching fields so fetch and the item views can
     * reach them later. The row starts with a spinner, which fetch's removeAllViews replaces.
     */
    private View list(final int position) {

        HorizontalScrollView view = new HorizontalScrollView(context);
        // Gravity.RIGHT keeps a row narrower than the panel against the right edge.
        view.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);

        // items list
        LinearLayout itemsList = new LinearLayout(context);
        itemsList.setOrientation(LinearLayout.HORIZONTAL);
        itemsList.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Brand rows are given more height than category rows because the icons are 80dp circles
        // and the labels are 35dp pills.
        if (position == 0) {
            itemsList.setMinimumHeight(toPx(40));
            categoryBox = itemsList;
            categoryScroll = view;
        } else {
            itemsList.setMinimumHeight(toPx(80));
            brandBox = itemsList;
            brandScroll = view;
        }

        // add loading
        itemsList.addView(loading());

        view.addView(itemsList);

        return view;

    }

    private View loading() {

        ProgressBar loading = new ProgressBar(context);
        loading.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{margin, 0, margin, 0}, Gravity.CENTER));
        return loading;

    }

    /**
     * Builds one round brand icon whose accent border marks selection. first adds a leading margin
     * so the row has a margin at both ends, and isLast makes the icon scroll the row to its right
     * end once attached.
     */
    private View brand(final Brand brand, boolean first, final boolean isLast) {

        int size = toPx(80);

        final CircleImageView brandIcon = new CircleImageView(context) {
            @Override
            protected void onAttachedToWindow() {

                super.onAttachedToWindow();

                if (isLast) {

                    // The scroll is posted so it runs after the current attach pass, when the
                    // row's width already includes this icon.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            brandScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    });

                }

                // The image is requested on every attach, not once at creation.
                context.loadImage(brand.getBrand_icon(), this);

            }
        };

        if (first) {
            brandIcon.setLayoutParams(LinearParams.get(size, size, new int[]{margin, 0, margin, 0}, Gravity.CENTER_VERTICAL));
        } else {
            brandIcon.setLayoutParams(LinearParams.get(size, size, new int[]{0, 0, margin, 0}, Gravity.CENTER_VERTICAL));
        }

        // set background
        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.getPaint().setColor(parseColor(R.color.lite));
        backgroundDrawable.setShape(new OvalShape());

        // The oval fill shows behind the circular icon while its image is not yet drawn.
        brandIcon.setBackgroundDrawable(backgroundDrawable);

        // check selected
        if (brand.isSelected()) {

            // selected
            brandIcon.setBorderColor(parseColor(R.color.colorAccent));
            // The border width is the same in both states and only the color changes, so the icon
            // keeps its size when toggled.
            brandIcon.setBorderWidth(tiny);

        } else {

            // not selected
            brandIcon.setBorderColor(Color.TRANSPARENT);
            brandIcon.setBorderWidth(tiny);

        }

        brandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the flag on the Brand object itself, which is an element of AppInstance's
                // array when fetch built the view, so clear() and later rebuilds see the change.
                brand.setSelected(!brand.isSelected());
                if (brand.isSelected()) {

                    // selected
                    brandIcon.setBorderColor(parseColor(R.color.colorAccent));
                    brandIcon.setBorderWidth(tiny);

                } else {

                    // not selected
                    brandIcon.setBorderColor(Color.TRANSPARENT);
                    brandIcon.setBorderWidth(tiny);

                }

            }
        });

        return brandIcon;

    }

    /**
     * Builds one pill-shaped category label with the same first-margin and last-scroll rules as
     * brand(), but here selection is shown by the fill and text colors.
     */
    private View label(final Category category, boolean first, final boolean isLast) {

        final AppText label = new AppText(context) {
            @Override
            protected void onAttachedToWindow() {

                super.onAttachedToWindow();

                if (isLast) {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            categoryScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    });

                }

            }
        };

        if (first) {
            label.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, toPx(35), new int[]{margin, 0, margin, 0}));
        } else {
            label.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, toPx(35), new int[]{0, 0, margin, 0}));
        }

        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);

        // check selected
        if (category.isSelected()) {

            // selected
            GradientDrawable drawable = new GradientDrawable();
            // Selected means an accent pill with white text, and not selected means a light gray
            // pill with gray text. The click handler repeats these two styles, so change both
            // places together.
            drawable.setColor(parseColor(R.color.colorAccent));
            drawable.setCornerRadius(big);

            label.setBackgroundDrawable(drawable);

            label.setTextColor(Color.WHITE);

        } else {

            // not selected
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xfff7f7f7);
            drawable.setCornerRadius(big);

            label.setBackgroundDrawable(drawable);

            label.setTextColor(Color.GRAY);

        }

        // The three spaces on each side act as horizontal padding inside the pill, since no
        // padding is set.
        label.setText("   " + category.getCategory_name() + "   ");

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the flag on the Category held in AppInstance's array, then restyles this
                // label in place without rebuilding the row.
                category.setSelected(!category.isSelected());

                if (category.isSelected()) {

                    // selected
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(parseColor(R.color.colorAccent));
                    drawable.setCornerRadius(big);

                    label.setBackgroundDrawable(drawable);

                    label.setTextColor(Color.WHITE);

                } else {

                    // not selected
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(0xfff7f7f7);
                    drawable.setCornerRadius(big);

                    label.setBackgroundDrawable(drawable);

                    label.setTextColor(Color.GRAY);

                }

            }

        });

        return label;

    }

    /**
     * Builds a header row. Position 0 is the panel title with the clear or back link, and
     * positions 1 and 2 are the category and brand section titles. Any other position gets only
     * the text, with no layout params of its own.
     */
    private View layer(int position) {

        FrameLayout layer = new FrameLayout(context);

        switch (position) {

            case 0: {

                if (mode == Mode.PRODUCTS) {

                    // Only PRODUCTS drops the bottom margin here, because a section header with
                    // its own top margin follows.
                    layer.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{margin, 0, margin, 0}));

                } else {

                    layer.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{margin, 0, margin, margin}));

                }

                // The link is added before the title, so the title draws above it wherever the two
                // overlap in the FrameLayout.
                layer.addView(clear());

                break;

            }

            case 1: {

                layer.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{margin, big, margin, medium}));

                break;

            }

            case 2: {

                layer.setLayoutParams(LinearParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{margin, big, margin, medium}));

                break;

            }

        }

        layer.addView(text(position));

        return layer;

    }

    private View clear() {

        // In NEWS mode this is a back link that only closes the panel. In PRODUCTS mode it is the
        // clear-filter link.
        if (mode == Mode.NEWS) {

            AppClickableText clear = new AppClickableText(context, true);
            clear.setTextColor(Color.parseColor("#CCCCCC"));
            clear.setText("بازگشت");
            clear.setIcon(margin, R.drawable.ic_chevron_left_gray);
            clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            clear.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, big, new int[]{0, 0, 0, 0}));

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.hideSliding();

                }
            });

            return clear;

        } else {

            AppClickableText clear = new AppClickableText(context);
            clear.setTextColor(parseColor(R.color.secondary_red));
            clear.setText("حذف فیلتر");
            clear.setIcon(margin, R.drawable.ic_close_red);
            clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            clear.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, big, new int[]{0, 0, 0, 0}));

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Either cached array may still be null if its request has not finished, and
                    // null elements are skipped. This handler does not restyle the visible labels
                    // and icons; they pick up the cleared flags when fetch rebuilds them.
                    if (AppInstance.getInstance().getCategories() != null) {

                        for (Category category : AppInstance.getInstance().getCategories()) {

                            if (category != null) {
                                category.setSelected(false);
                            }
                        }

                    }

                    if (AppInstance.getInstance().getBrands() != null) {

                        for (Brand brand : AppInstance.getInstance().getBrands()) {

                            if (brand != null) {
                                brand.setSelected(false);
                            }

                        }

                    }

                    context.hideSliding();

                    ((MainActivity) context).refreshFilter();

                }
            });

            return clear;

        }

    }

    /**
     * Makes the title text for the header at the same position as in layer(). Unknown positions
     * get a bare single-line AppText.
     */
    private View text(int position) {

        AppText text = new AppText(context);
        text.setMaxLines(1);

        switch (position) {

            case 0: {

                text.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                text.bold();
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                text.setTextColor(Color.BLACK);

                // In NEWS mode the panel title reuses the category section title, since that mode
                // has no section headers below it.
                if (mode == Mode.NEWS) {
                    text.setText("دسته بندی ها");
                } else {
                    text.setText("فیلتر");
                }

                break;

            }

            case 1: {

                text.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                text.bold();
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                text.setTextColor(Color.BLACK);
                text.setText("دسته بندی ها");

                break;

            }

            case 2: {

                text.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                text.bold();
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                text.setTextColor(Color.BLACK);
                text.setText("برندها");

                break;

            }

        }

        return text;

    }

    // main data

    @Override
    public void fetch() {

        // super.fetch runs first. Then one branch fills the containers for this mode from the
        // cache, or starts the request for the missing array.
        super.fetch();

        if (mode == Mode.NEWS) {

            // With no cache, the request's success handler stores the array and calls fetch again,
            // which then takes the else branch.
            if (AppInstance.getInstance().getNewsCategories() == null) {
                getNewsCategories();
            } else {

                // clear bubbles
                bubbleMap.get(false).removeAllViews();
                // Both rows are cleared first so that a repeated fetch does not append a second
                // set of bubbles.
                bubbleMap.get(true).removeAllViews();

                // create randoms
                Random random = new Random();

                // create bubbles
                for (int i = 0; i < AppInstance.getInstance().getNewsCategories().length; i++) {

                    // set to bubbles
                    if (i >= 3 && i < 6) {

                        // set to second row
                        bubbleMap.get(true).addView(spaceH(random.nextInt(4) + 1));
                        // Indexes 3 to 5 go to the second row, 0 to 2 go to the first, and indexes
                        // from 6 on are skipped. Each bubble comes after a spacer whose argument
                        // is a random 1 to 4. For example, eight categories give three bubbles per
                        // row and drop the last two.
                        bubbleMap.get(true).addView(bubble(AppInstance.getInstance().getNewsCategories()[i]));

                    } else if (i < 3) {

                        // set to first row
                        bubbleMap.get(false).addView(spaceH(random.nextInt(4) + 1));
                        bubbleMap.get(false).addView(bubble(AppInstance.getInstance().getNewsCategories()[i]));

                    }

                }

                // add extra space
                bubbleMap.get(true).addView(spaceH(random.nextInt(4) + 1));
                // A trailing spacer closes each row, so a row with n bubbles holds n + 1 spacers.
                bubbleMap.get(false).addView(spaceH(random.nextInt(4) + 1));

            }

        } else {

            // Brands are checked only inside the categories branch, so the brand request starts
            // after categories are cached: getCategories' success calls fetch, which then reaches
            // getBrands.
            if (AppInstance.getInstance().getCategories() == null) {
                getCategories();
            } else {

                // remove
                categoryBox.removeAllViews();

                // set data
                Category[] categories = AppInstance.getInstance().getCategories();
                // This local counter shadows the field. It marks the first label, which gets an
                // extra leading margin, and the last, which scrolls the row. With one category,
                // both flags are true for the same label.
                int counter = 0;
                for (Category category : categories) {

                    // add category
                    categoryBox.addView(label(category, counter == 0, counter == categories.length - 1));

                    counter++;

                }


                // brands
                if (AppInstance.getInstance().getBrands() == null) {
                    getBrands();
                } else {

                    // remove
                    brandBox.removeAllViews();

                    // set data
                    Brand[] brands = AppInstance.getInstance().getBrands();
                    counter = 0;
                    for (Brand brand : brands) {

                        // add brand
                        brandBox.addView(brand(brand, counter == 0, counter == brands.length - 1));

                        counter++;

                    }

                }

            }

        }

    }

    /**
     * Builds one round bubble whose size lies between a fifth and a third of dimen[0], scaled by
     * the category's percent. For example, with dimen[0] 1080 and percent 50: max 360, min 216,
     * size 216 + 144 * 0.5 = 288. The percent is truncated to int first, and values outside 0 to
     * 100 fall outside that range.
     */
    private View bubble(final FeedCategory category) {

        int size;

        int percent = (int) category.getCategory_percent();

        // set max size
        int maxSize = (int) (dimen[0] / 3f);
        int minSize = (int) (dimen[0] / 5f);

        // scale size by category percent
        size = (int) (minSize + ((maxSize - minSize) * (((1f * percent) / 100f))));

        FrameLayout bubble = new FrameLayout(context);
        // Even counter values attach the bubble to the top of the row and odd ones to the bottom.
        // The first bubble built is top, the second bottom, and so on, across both rows and across
        // repeated fetches.
        bubble.setLayoutParams(LinearParams.get(size, size, new int[]{small, small, small, small}, counter == 0 || counter % 2 == 0 ? Gravity.TOP : Gravity.BOTTOM));

        GradientDrawable drawable = new GradientDrawable();
        // Color.parseColor throws IllegalArgumentException when the category color string is not a
        // recognized color format.
        drawable.setColor(Color.parseColor(category.getCategory_color()));
        drawable.setShape(GradientDrawable.OVAL);

        bubble.setBackgroundDrawable(drawable);

        // material only
        if (isMaterial) {
            // The elevation here and the ripple below are applied only when isMaterial is set.
            bubble.setElevation(line);
        }

        AppText text = new AppText(context);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(FrameParams.get(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The text grows with the same percent, from 15dip at 0 to 25dip at 100. Percent 50 gives
        // 15 + 500 / 100 = 20dip.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 + ((10f * percent) / 100f));
        text.setText(category.getCategory_name());

        // material only
        if (isMaterial) {
            text.setBackgroundDrawable(context.rippleWideBackground(Color.DKGRAY));
        }

        text.bold();

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // using for list building
                AppInstance.getInstance().setListObject(category);
                AppInstance.getInstance().setListType(SelectActivity.Type.FEED);

                // track
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_NEWS, category.getCategory_name());

                // open feeds list
                context.redirect(SelectActivity.class);

            }
        });

        bubble.addView(text);

        // Incremented after the alignment is chosen, so the next bubble gets the opposite
        // alignment.
        counter++;

        return bubble;

    }

    /**
     * Requests news categories and turns the view's refresh indicator on while waiting. A response
     * with any null level (body, data or categories) is ignored, which leaves the cache null and
     * the rows empty.
     */
    private void getNewsCategories() {

        final Filter filter = new Filter();

        // get api result
        context.oracle().getFeedCategories(new ResultInterface() {

            @Override
            public void onBefore() {

                setRefreshing(true);

            }

            @Override
            public void onResult(String result) {

                FeedCategory data = BaseView.GSON.fromJson(result, FeedCategory.class);

                // check response
                if (data != null) {

                    if (data.getData() != null) {

                        if (data.getData().getCategories() != null) {

                            // set news category
                            AppInstance.getInstance().setNewsCategories(data.getData().getCategories());

                            fetch();

                        }

                    }

                }

            }

            @Override
            public void onError(String error) {

                // The callback itself is passed, so the error or connection prompt can call
                // onRetry, which restarts this request.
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

                getNewsCategories();

            }

        }, filter);

    }

    /**
     * Requests product categories. A successful response is cached and fetch runs again, which
     * builds the labels and then starts the brand request. Errors go to the activity's prompts
     * rather than the view's.
     */
    private void getCategories() {

        final Filter filter = new Filter();

        // get api result
        context.oracle().getCategories(new ResultInterface() {

            @Override
            public void onBefore() {

            }

            @Override
            public void onResult(String result) {

                Category data = BaseView.GSON.fromJson(result, Category.class);

                // check response
                if (data != null) {

                    if (data.getData() != null) {

                        if (data.getData().getCategories() != null) {

                            // set categories
                            AppInstance.getInstance().setCategories(data.getData().getCategories());

                            // Re-entering fetch here is what builds the category labels and then
                            // reaches the brand check.
                            fetch();

                        }

                    }

                }

            }

            @Override
            public void onError(String error) {

                context.showError(this, error);

            }

            @Override
            public void onConnection() {

                context.showConnection(this);

            }

            @Override
            public void onRetry() {

                getCategories();

            }

        }, filter);

    }

    /**
     * Unlike the other two requests, a successful response builds the brand icons directly instead
     * of calling fetch, so the category row is not rebuilt.
     */
    private void getBrands() {

        final Filter filter = new Filter();

        // get api result
        context.oracle().getBrands(new ResultInterface() {

            @Override
            public void onBefore() {

            }

            @Override
            public void onResult(String result) {

                Brand data = BaseView.GSON.fromJson(result, Brand.class);

                // check response
                if (data != null) {

                    if (data.getData() != null) {

                        if (data.getData().getBrands() != null) {

                            // set brands
                            AppInstance.getInstance().setBrands(data.getData().getBrands());

                            // remove
                            brandBox.removeAllViews();

                            // set data
                            Brand[] brands = data.getData().getBrands();
                            // The first and last icons are marked the same way as in fetch, so the
                            // last one scrolls the brand row to its end.
                            int counter = 0;
                            for (Brand brand : brands) {

                                // add brand
                                brandBox.addView(brand(brand, counter == 0, counter == brands.length - 1));

                                counter++;

                            }

                        }

                    }

                }

            }

            @Override
            public void onError(String error) {

                context.showError(this, error);

            }

            @Override
            public void onConnection() {

                context.showConnection(this);

            }

            @Override
            public void onRetry() {

                getBrands();

            }

        }, filter);

    }

    // mode switch
    public enum Mode {
        /**
         * NEWS selects the bubble panel with a back link. PRODUCTS selects the category and brand
         * filter with clear and apply actions.
         */
        NEWS, PRODUCTS
    }

}
