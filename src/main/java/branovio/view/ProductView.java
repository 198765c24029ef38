/*
 * Builds the product detail screen in code for the product held in AppInstance. The screen has
 * three parts: a collapsing header with an image slider, a discount badge and a pinned toolbar; a
 * scrolling body with the title, rating, a collapsible description and specification rows; and a
 * purchase card laid over the bottom of the screen. The constructor creates every view before
 * calling updateBasket, because that call reads basketBtn, priceText and addFunction. An app bar
 * offset listener slides the purchase card as the header collapses. After the view is attached, a
 * posted task checks the description's line count and wires up the expand toggle.
 * checkAvailability sets the price text and the add button's alpha, and the buy click handler
 * treats that alpha as its enabled flag.
 */
package branovio.view;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import branovio.Application;
import branovio.R;
import branovio.activity.BasketActivity;
import branovio.activity.CompareActivity;
import branovio.activity.ProductActivity;
import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Detail;
import branovio.model.Product;
import branovio.view.custom.MaterialRatingBar;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Root view for ProductActivity. The inherited context is that activity and is used for redirects,
 * colours, price formatting and favourite requests.
 */
public class ProductView extends BaseView<ProductActivity> {
    /**
     * Read once in the constructor and used by every builder without a null check, so AppInstance
     * must hold a product before this view is created.
     */
    private Product product;
    /**
     * The add-to-basket button's frame. checkAvailability sets its alpha to 1 when stock allows
     * and to 0 otherwise, and the click handler adds to the basket only while the alpha is above
     * 0.
     */
    private FrameLayout addFunction;
    /**
     * Description toggle state. It is false while the description is clamped to five lines.
     */
    private boolean expanded;
    private AppText expand;
    private LinearLayout purchaseCard;
    private AppSlider slider;
    private AppText detail;
    private CircleIndicator circleIndicator;
    private AppButton faveBtn;
    private AppText priceText;
    private AppButton basketBtn;
    /**
     * Mirrors the refresh state passed to setRefreshing. While it is true, taps on the favourite
     * button are ignored.
     */
    private boolean isRequesting;

    /**
     * The build order matters: container() creates the header, toolbar buttons and list, and
     * purchaseCard() creates priceText and addFunction, before updateBasket uses them.
     */
    public ProductView(ProductActivity context) {
        super(context);
        product = AppInstance.getInstance().getProduct();
        // Init Background
        setBackgroundResource(R.color.white);
        // Add Container
        addView(container());
        // Add Card
        addView(purchaseCard());
        // Update Basket
        updateBasket();
    }

    /**
     * The line count of the description only exists after layout, so the check is posted to run
     * after the attach pass instead of running here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Add Post Listener
        post(new Runnable() {
            @Override
            public void run() {
                // The description is capped at five lines, so this also fires for a description of
                // exactly five lines. Shorter text never gets a click listener or the expand
                // label.
                if (detail.getLineCount() >= 5) {
                    // The same listener goes on the description and on the expand label, so
                    // tapping either one toggles the state.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Fades the description out over 200 ms and swaps its line limit only
                            // in the end callback, so the size change happens while the text is
                            // invisible. It then fades back in.
                            YoYo.with(Techniques.FadeOut)
                                    .duration(200)
                                    .onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            // Toggle Expanded
                                            if (!expanded) {
                                                expanded = true;
                                                expand.setVisibility(GONE);
                                                // 1000 lines acts as no limit. The expand label is
                                                // hidden because tapping the text now collapses it.
                                                detail.setMaxLines(1000);
                                            } else {
                                                expanded = false;
                                                expand.setVisibility(VISIBLE);
                                                // Returns to the five-line clamp set in title(false)
                                                // and shows the expand label again.
                                                detail.setMaxLines(5);
                                            }
                                            // Play Fade In
                                            YoYo.with(Techniques.FadeIn)
                                                    .duration(200)
                                                    .playOn(detail);
                                        }
                                    }).playOn(detail);
                        }
                    };
                    detail.setOnClickListener(clickListener);
                    expand.setOnClickListener(clickListener);
                    expand.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * The coordinator holds the app bar first and then the scroll list. The list's
     * ScrollingViewBehavior places it below the app bar and links the two scrolls.
     */
    private View container() {
        CoordinatorLayout layout = new CoordinatorLayout(context);
        layout.setLayoutParams(RelativeParams.get(MATCH_PARENT, MATCH_PARENT));
        // Add Header
        layout.addView(header());
        // Add List
        layout.addView(list());
        return layout;
    }

    private View header() {
        AppBarLayout appBar = new AppBarLayout(context);
        // The header is 300 dp tall, and its Behavior lets the coordinator collapse it as the list
        // scrolls.
        appBar.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, toPx(300F), new AppBarLayout.Behavior()));
        appBar.setBackgroundResource(R.color.lite);
        // Add Offset Changed
        appBar.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset is 0 when fully expanded and grows negative as the header collapses.
                // For example, -200 becomes a translationY of 100, so the card moves down half as
                // far as the header has scrolled. The null check covers calls that come before
                // purchaseCard() has run, and a duration of 0 applies the move at once.
                if (purchaseCard != null) {
                    // Make Positive
                    if (i < 0) i = i * -1;
                    // Move
                    purchaseCard.animate().setDuration(0).translationY(i * 0.5F);
                }
            }
        });
        // Add Collapsing
        CollapsingToolbarLayout collapsing = new CollapsingToolbarLayout(context);
        collapsing.setContentScrimColor(parseColor(R.color.lite));
        collapsing.setScrimAnimationDuration(100);
        // The scrim colour appears once the visible header height drops to two toolbar heights
        // plus the status bar.
        collapsing.setScrimVisibleHeightTrigger(toolbar_size + toolbar_size + context.getStatusBarSize());
        AppBarLayout.LayoutParams collapsingParams = new AppBarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The header scrolls away but stops at its collapsed height.
        collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        collapsing.setLayoutParams(collapsingParams);
        // Add Container
        collapsing.addView(headerContainer());
        // Add Toolbar
        collapsing.addView(toolbar());
        // Add
        appBar.addView(collapsing);
        // Return
        return appBar;
    }

    /**
     * Parallax frame holding the image area. The badge is added after the image, so it is drawn on
     * top of the slider.
     */
    private View headerContainer() {
        FrameLayout layout = new FrameLayout(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // Parallax, so the image moves slower than the scroll.
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        layout.setLayoutParams(params);
        // add subviews
        layout.addView(image());
        layout.addView(percent());
        // return layout
        return layout;
    }

    /**
     * Accent-coloured rounded badge at the bottom-left showing the discount as a whole percent,
     * because the int cast drops any fraction. A discount of 0 makes the badge INVISIBLE rather
     * than GONE, so its space is kept.
     */
    private View percent() {
        AppText tv = new AppText(context);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        GradientDrawable d = new GradientDrawable();
        d.setColor(context.parseColor(R.color.colorAccent));
        d.setCornerRadius(margin);
        tv.setBackgroundDrawable(d);
        if (isMaterial) tv.setElevation(line);
        tv.setLayoutParams(FrameParams.get(big + big, big, new int[]{margin, margin, margin, margin}, Gravity.BOTTOM | Gravity.LEFT));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setMaxLines(1);
        tv.bold();
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        if (product.getDiscount() == 0)
            tv.setVisibility(INVISIBLE);
        else
            tv.setText((int) product.getDiscount() + "%");

        return tv;
    }

    /**
     * Stacks the gallery slider with a dot indicator centred at the bottom.
     */
    private View image() {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));
        // Add Image Slider
        (slider = new AppSlider(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The gallery is loaded on attach, when circleIndicator has already been created
                // further down this method. If there is more than one image, the first is dropped,
                // so [a, b, c] shows [b, c], while a single image is kept.
                if (product.getProduct_gallery() != null) {
                    ArrayList images = new ArrayList<>();
                    Collections.addAll(images, product.getProduct_gallery());
                    if (images.size() > 1)
                        images.remove(0);
                    setData(images);
                    circleIndicator.setViewPager(slider);
                }
            }
        }).setMode(AppFooter.FooterItem.STORE.ordinal());
        slider.setBackgroundResource(R.color.lite);
        slider.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));
        slider.setExpendable(false);
        slider.setAuto(true);
        slider.setListener(new AppSlider.Listener() {
            @Override
            public void onClick(int position) {

            }
        });
        // Add Indicator
        circleIndicator = new CircleIndicator(context);
        if (isMaterial) circleIndicator.setElevation(tiny);
        circleIndicator.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, 0, 0, medium}, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // Dots are small squares with tiny spacing. Selected and unselected dots use the same
        // white circle drawable, so only the scale_with_alpha animator marks the current page.
        circleIndicator.initialize(new Config.Builder()
                .width(small)
                .height(small)
                .margin(tiny)
                .animator(R.animator.scale_with_alpha)
                .animatorReverse(0)
                .drawableUnselected(R.drawable.shape_circle_white)
                .drawable(R.drawable.shape_circle_white).build());
        // Add Silder and Indicator Layout
        layout.addView(slider);
        layout.addView(circleIndicator);
        // return layout
        return layout;
    }

    /**
     * Transparent toolbar pinned below the status bar. The back button sits at the right with an
     * unrotated forward-arrow icon, and the favourite and basket buttons sit at the left.
     */
    private View toolbar() {
        AppToolbar tool = new AppToolbar(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, toolbar_size);
        // Pinned, keeping the toolbar fixed below the status bar while the header collapses.
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
        params.topMargin = context.getStatusBarSize();
        tool.setLayoutParams(params);
        tool.setBackgroundColor(Color.TRANSPARENT);
        // back button
        AppButton back = tool.setBackButton(Gravity.RIGHT);
        back.setRotation(0);
        back.setImageResource(R.drawable.ic_arrow_forward_toturial);
        // fave button
        faveBtn = tool.setButton(product.getIs_favorite() == 1 ? R.drawable.ic_favorite : R.drawable.ic_favorite_border_gray, Gravity.LEFT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInstance.isEmpty(context))
                    context.showSliding(ViewManager.Type.SIGN);
                else if (!isRequesting) {
                    faveBtn.setImageResource(product.getIs_favorite() == 0 ? R.drawable.ic_favorite : R.drawable.ic_favorite_border_gray);
                    context.setToFavorite(product);
                }
            }
        });
        // basket button
        basketBtn = tool.setButton(R.mipmap.ic_basket_product, Gravity.LEFT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Basket Activity
                context.redirect(BasketActivity.class);
            }
        });
        // is Trainer
        if (Application.isTrainer()) {
            faveBtn.setVisibility(GONE);
            basketBtn.setVisibility(GONE);
        }
        // return tool
        return tool;

    }

    /**
     * Body sections in order: the title bar, then the description with its expand label, then the
     * specification rows. The final spacer of three toolbar heights leaves room for the last rows
     * to scroll clear of the purchase card laid over the bottom.
     */
    private View list() {
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, WRAP_CONTENT, new AppBarLayout.ScrollingViewBehavior()));
        scroll.setSmoothScrollingEnabled(true);
        // Add Container
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        container.setMinimumHeight((int) dimen[1]);
        // Add Views
        container.addView(titleBar());
        container.addView(separator());
        container.addView(headerTv("توضیحات"));
        // title(false) also stores the description view in detail, which the posted task in
        // onAttachedToWindow relies on.
        container.addView(title(false));
        container.addView(expand());
        container.addView(space(margin));
        container.addView(separator());
        container.addView(headerTv("مشخصات"));
        // Add Fields
        if (product.getProduct_information() != null)
            for (int i = 0; i < product.getProduct_information().length; i++)
                container.addView(field(product.getProduct_information()[i], i));
        container.addView(space(toolbar_size * 3));
        // Add Container After Add Views
        scroll.addView(container);
        // return
        return scroll;
    }

    /**
     * The expand label starts GONE. Only the posted line-count check shows it and gives it a click
     * listener. The ripple is applied on material devices only.
     */
    private View expand() {
        expand = new AppText(context);
        // Add Ripple
        if (isMaterial)
            expand.setBackground(context.rippleWideBackground(parseColor(R.color.colorAccent)));
        // Define
        expand.setTextColor(parseColor(R.color.secondary_blue));
        expand.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        expand.setLayoutParams(LinearParams.get(WRAP_CONTENT, big, new int[]{medium, 0, medium, 0}));
        expand.setVisibility(GONE);
        expand.setGravity(Gravity.CENTER);
        expand.setMaxLines(1);
        expand.setText("     بیشتر ›     ");
        // return
        return expand;
    }

    /**
     * Fixed-height, full-width spacer used between and after sections.
     */
    private View space(int height) {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(MATCH_PARENT, height));
        return space;
    }

    /**
     * Bold, right-aligned section heading with a small circle icon.
     */
    private View headerTv(String title) {
        AppClickableText tv = new AppClickableText(context);
        tv.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, margin, margin - small, margin}, Gravity.RIGHT));
        tv.setIcon(medium, R.drawable.shape_circle_previous);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(Color.BLACK);
        tv.setMaxLine(1);
        tv.bold();
        tv.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText(title);
        return tv;
    }

    /**
     * Row striping: even indexes (0, 2, 4…) get white and odd indexes get the lite colour. The
     * index == 0 test is already covered by index % 2 == 0.
     */
    private View field(Detail detail, int index) {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(MATCH_PARENT, toPx(55F)));
        // check color
        if (index == 0 || index % 2 == 0)
            layout.setBackgroundColor(Color.WHITE);
        else
            layout.setBackgroundResource(R.color.lite);
        // add field
        layout.addView(fieldTv(true, detail.getInfo_key()));
        layout.addView(fieldTv(false, detail.getInfo_val()));
        // return
        return layout;
    }

    /**
     * The key and the value share one right-aligned frame. The key is 110 dp wide at the right
     * margin, and the value is inset by 110 dp plus a margin from the right, so values line up in
     * one column beside their keys.
     */
    private View fieldTv(boolean isTitle, String title) {
        AppText tv = new AppText(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setMaxLines(1);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setTextColor(isTitle ? Color.BLACK : Color.DKGRAY);
        tv.setLayoutParams(FrameParams.get(WRAP_CONTENT, isTitle ? toPx(110F) : WRAP_CONTENT, new int[]{0, 0, isTitle ? margin : toPx(110F) + margin, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        tv.setText(title);
        return tv;
    }

    private View separator() {
        View separator = new View(context);
        separator.setLayoutParams(LinearParams.get(MATCH_PARENT, tiny));
        separator.setBackgroundResource(R.color.lite);
        return separator;
    }

    /**
     * The title gets a 95 dp left margin, which keeps it clear of the rating bar at the top-left
     * of the same frame.
     */
    private View titleBar() {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT));
        // Add Views
        layout.addView(title(true));
        layout.addView(rate());
        // return
        return layout;
    }

    private View rateSystem() {
        AppText tv = new AppText(context);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tv.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{margin, 0, 0, big}, Gravity.BOTTOM | Gravity.LEFT));
        tv.setMaxLines(1);
        tv.setText(product.getRate_counter() + " نظر");
        return tv;
    }

    /**
     * Read-only five-star bar showing product.getRate().
     */
    private View rate() {
        MaterialRatingBar rate = new MaterialRatingBar(context, true);
        rate.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{margin, margin + medium, 0, 0}, Gravity.TOP | Gravity.LEFT));
        rate.setNumStars(5);
        rate.setIsIndicator(true);
        rate.setRating(product.getRate());
        return rate;
    }


    private View title(boolean isTitle) {
        AppText tv = new AppText(context);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (isTitle) {
            tv.setLayoutParams(FrameParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{toPx(95F), margin, margin, margin}, Gravity.CENTER_VERTICAL));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tv.bold();
            tv.setMaxLines(6);
            String title = product.getProduct_name() + "\n" + product.getEnglish_name();
            SpannableString span = new SpannableString(title);
            span.setSpan(new AbsoluteSizeSpan(13, true), title.indexOf("\n"), title.length(), 0);
            span.setSpan(new CalligraphyTypefaceSpan(Typeface.SANS_SERIF), title.indexOf("\n"), title.length(), 0);
            span.setSpan(new ForegroundColorSpan(Color.DKGRAY), title.indexOf("\n"), title.length(), 0);
            tv.setText(span);
        } else {
            tv.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{margin, 0, margin, 0}));
            tv.setMaxLines(5);
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setText(product.getProduct_description());
            detail = tv;
        }

        // return
        return tv;
    }

    /**
     * Elevated white card aligned to the parent's bottom, which is why the header offset listener
     * can slide it. Trainers never see it.
     */
    private View purchaseCard() {
        purchaseCard = new LinearLayout(context);
        purchaseCard.setOrientation(LinearLayout.VERTICAL);
        if (isMaterial) purchaseCard.setElevation(medium);
        purchaseCard.setBackgroundResource(R.color.white);
        // The card overlays the bottom of the screen above the list.
        purchaseCard.setLayoutParams(RelativeParams.get(MATCH_PARENT, WRAP_CONTENT, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        // Add Views
        purchaseCard.addView(price());
        purchaseCard.addView(functions());
        // Hide if Trainer
        if (Application.isTrainer())
            purchaseCard.setVisibility(GONE);
        // return
        return purchaseCard;
    }

    /**
     * Compare button first, then buy. Both have zero width, so their weights of 5 and 8 split the
     * row into 5/13 and 8/13, less margins.
     */
    private View functions() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT));
        // add views
        container.addView(function(false));
        container.addView(function(true));
        // return
        return container;
    }

    /**
     * Builds either the buy button (filled background, white text) or the compare button
     * (outlined, primary-coloured text). Only the buy frame is kept in addFunction.
     */
    private View function(boolean isBuy) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundResource(isBuy ? R.drawable.button_primary : R.drawable.button_primary_outline_transparent);
        // Add Text Button
        AppClickableText btnTv = new AppClickableText(context);
        btnTv.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        btnTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btnTv.setMaxLine(1);
        btnTv.setText(isBuy ? "افزودن به سبد خرید" : "مقایسه محصول");
        btnTv.setTextColor(isBuy ? Color.WHITE : parseColor(R.color.colorPrimary));


        // Set Layout Margin
        if (isBuy) {
            layout.setLayoutParams(LinearParams.get(0, toPx(50F), 8F, new int[]{medium, margin, margin, margin}));
            addFunction = layout;
        } else {
            layout.setLayoutParams(LinearParams.get(0, toPx(50F), 5F, new int[]{margin, margin, medium, margin}));
        }
        // Add Text
        layout.addView(btnTv);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buy button adds only while checkAvailability has left its alpha above 0, so
                // a hidden button ignores taps. The compare button first puts this product back
                // into AppInstance and then opens CompareActivity.
                if (isBuy) {
                    if (layout.getAlpha() > 0) {
                        BasketInstance.getInstance().addToBasket(product, context);
                    }
                } else {
                    AppInstance.getInstance().setProduct(product);
                    context.redirect(CompareActivity.class);
                }
            }
        });


        // return
        return layout;
    }

    /**
     * Stays empty until checkAvailability fills in the price or the out-of-stock text. Of the
     * gravity calls, the last one, CENTER, is the one that applies.
     */
    private View price() {
        priceText = new AppText(context);
        priceText.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{margin, margin, margin, 0}));
        priceText.setEllipsize(TextUtils.TruncateAt.END);
        priceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        priceText.setMaxLines(1);
        priceText.setGravity(Gravity.CENTER);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        priceText.bold();


        return priceText;
    }

    /**
     * Refreshes the basket counter and then reruns the stock and price check. It needs basketBtn,
     * addFunction and priceText, so it can only run after the constructor has built them.
     */
    public void updateBasket() {
        basketBtn.setCounter(BasketInstance.getInstance().getAll());
        // Update Price
        checkAvailability();
    }

    /**
     * Keeps isRequesting in step with the refresh state, so favourite taps are blocked while a
     * request is running.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        isRequesting = refreshing;
    }

    /**
     * The product is available when its quantity is above 0 and above the count already in the
     * basket. A quantity of 3 with 2 in the basket stays available; with 3 in the basket the
     * button goes transparent and the text turns red.
     */
    private void checkAvailability() {
        try {
            if (product.getQuantity() > 0 && product.getQuantity() > BasketInstance.getInstance().getCounter(product)) {
                addFunction.setAlpha(1F);

                String price = "";

                // With no discount, a single price plus the currency word is shown. Otherwise the
                // original and discounted prices are joined by two spaces.
                if (product.getPrice() == product.getPrice_after_discount()) {
                    price = context.formatPrice(product.getPrice_after_discount()) + " تومان";
                } else {
                    price = context.formatPrice(product.getPrice()) + "  " + context.formatPrice(product.getPrice_after_discount()) + " تومان";
                }

                SpannableString item = new SpannableString(price);
                // The currency word and everything after it are set to 14 sp, starting from where
                // that word is found in the string.
                item.setSpan(new AbsoluteSizeSpan(14, true), price.indexOf("تومان"), price.length(), 0);

                // From the start up to the first space is the original price, which is struck
                // through, made smaller and set dark grey. This relies on the formatted price
                // containing no space, because the first space ends the span.
                if (product.getPrice() != product.getPrice_after_discount()) {
                    item.setSpan(new AbsoluteSizeSpan(12, true), 0, price.indexOf(" "), 0);
                    item.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, price.indexOf(" "), 0);
                    item.setSpan(new StrikethroughSpan(), 0, price.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                priceText.setText(item);
                priceText.setTextColor(context.parseColor(R.color.colorAccent));
            } else {
                addFunction.setAlpha(0F);
                priceText.setText("ناموجود");
                priceText.setTextColor(Color.RED);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
