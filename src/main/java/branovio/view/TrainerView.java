/*
 * Builds a coach profile screen in code: a coordinator layout with a collapsing header that holds
 * an avatar slider and indicator, a scrolling body with category chips, name, rating and a bio
 * with an expand link, and a bottom card with the monthly price and a select button. The
 * constructor builds every view first and then calls refresh(), which sets alreadyFull, shows or
 * hides the purchase card and sets the bio's line limit. onAttachedToWindow reads that flag to
 * decide whether to wire the expand toggle. The header's offset listener moves the purchase card
 * as the header collapses. All content comes from the coach held by AppInstance when the view is
 * constructed.
 */
package branovio.view;

import android.animation.Animator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import branovio.Application;
import branovio.R;
import branovio.activity.CVActivity;
import branovio.activity.TrainerActivity;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.CoordinatorParams;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Coach;
import branovio.model.Handshake;
import branovio.model.User;
import branovio.view.custom.MaterialRatingBar;

import java.util.ArrayList;
import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TrainerView extends BaseView<TrainerActivity> {

    /**
     * Read once when the view is constructed; every builder below reads this field rather than
     * going back to AppInstance.
     */
    private Coach coach = AppInstance.getInstance().getCoach();
    /**
     * detail is assigned inside title() in the bio branch and expand inside expand(); both must
     * exist before refresh() or the attach callback dereference them.
     */
    private AppText detail, expand;
    private LinearLayout purchaseCard;
    private AppSlider slider;
    private CircleIndicator circleIndicator;
    /**
     * expanded is the current state of the bio toggle; alreadyFull is set by refresh(), and true
     * means the bio is shown in full with no toggle.
     */
    private boolean expanded, alreadyFull;

    public TrainerView(TrainerActivity context) {
        super(context);

        setBackgroundResource(R.color.lite);

        // The content is added before the purchase card so the card is drawn above it, and
        // refresh() runs last because it touches purchaseCard and detail, which only exist once
        // both builders have run.
        addView(container());
        addView(purchaseCard());

        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // When alreadyFull is set the bio already has no practical line cap, so the expand link
        // stays hidden and no listeners are attached.
        if (alreadyFull)
            return;

        // Deferred with post() so the check runs after layout; before layout the TextView has no
        // line count to report.
        post(new Runnable() {
            @Override
            public void run() {
                // With maxLines at 5 the count stops at 5, so this holds whenever the bio reaches
                // the limit, including a bio of exactly five lines; a three-line bio leaves the
                // link hidden.
                if (detail.getLineCount() >= 5) {
                    View.OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bio fades out over 200 ms, its line limit is switched only when
                            // the fade ends, and it then fades back in, so the change in height
                            // happens while the text is invisible.
                            YoYo.with(Techniques.FadeOut).duration(200).onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    if (!expanded) {
                                        expanded = true;
                                        // The link is hidden while expanded, so collapsing again
                                        // is only possible by tapping the bio itself.
                                        expand.setVisibility(GONE);
                                        detail.setMaxLines(1000);
                                    } else {
                                        expanded = false;
                                        expand.setVisibility(VISIBLE);
                                        detail.setMaxLines(5);
                                    }

                                    YoYo.with(Techniques.FadeIn).duration(200).playOn(detail);
                                }
                            }).playOn(detail);
                        }
                    };

                    // One shared listener, so tapping either the bio or the link flips the same
                    // expanded flag.
                    detail.setOnClickListener(listener);
                    expand.setOnClickListener(listener);

                    expand.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * The header goes in first and the scroll view second; the scroll view's ScrollingViewBehavior
     * places it below the app bar and lets its scrolling collapse the header.
     */
    private View container() {
        CoordinatorLayout container = new CoordinatorLayout(context);
        container.setLayoutParams(RelativeParams.get(MATCH_PARENT, MATCH_PARENT));
        container.addView(header());
        container.addView(list());
        return container;
    }

    private View list() {
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, WRAP_CONTENT, new AppBarLayout.ScrollingViewBehavior()));
        scroll.setSmoothScrollingEnabled(true);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        container.setMinimumHeight((int) dimen[1]);

        // Body order is the category and rating bar, the bio, the expand link, and a trailing
        // blank space one toolbar high.
        container.addView(titleBar());
        container.addView(title(65198333));
        container.addView(expand());
        container.addView(space());
        scroll.addView(container);
        return scroll;
    }

    private View space() {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(MATCH_PARENT, toolbar_size));
        return space;
    }

    /**
     * The link starts GONE and only the check posted from onAttachedToWindow makes it visible; the
     * ripple background is applied only when isMaterial is set.
     */
    private View expand() {
        expand = new AppText(context);
        if (isMaterial)
            expand.setBackground(context.rippleWideBackground(parseColor(R.color.colorAccent)));
        expand.setTextColor(parseColor(R.color.secondary_blue));
        expand.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        expand.setLayoutParams(LinearParams.get(WRAP_CONTENT, big, new int[]{medium, 0, medium, 0}));
        expand.setGravity(Gravity.CENTER);
        expand.setMaxLines(1);
        expand.setText("     بیشتر ›     ");
        expand.setVisibility(GONE);

        return expand;
    }

    private View titleBar() {
        FrameLayout container = new FrameLayout(context);
        // A FrameLayout, so the chips on the left and the name and rating on the right overlap in
        // one row, each placed by its own gravity.
        container.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{0, margin, 0, margin}));
        container.addView(titles());
        container.addView(rateLayout());
        return container;
    }

    /**
     * One outlined chip per category. The text size shrinks by 1.5 dp for each category: two
     * categories give 14.5 − 3 = 11.5 dp, three give 10 dp. An empty array leaves the row empty.
     */
    private View titles() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL));

        for (String item : coach.getCategories()) {
            TextView title = title(514514);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(margin);
            drawable.setStroke(line, parseColor(R.color.colorPrimary));
            drawable.setColor(Color.TRANSPARENT);

            title.setBackgroundDrawable(drawable);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f - (coach.getCategories().length * 1.5f));
            title.setText("  " + item + "  ");

            container.addView(title);
        }

        return container;
    }

    private View rateLayout() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Right-aligned with a right margin; it holds the coach name above the rating bar.
        container.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, 0, margin, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        container.addView(title(65403686));
        container.addView(rate());
        return container;
    }

    private View rate() {
        // A read-only five-star bar filled from the coach's rate.
        MaterialRatingBar rate = new MaterialRatingBar(context, true);
        rate.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, small, 0, 0}, Gravity.RIGHT));
        rate.setNumStars(5);
        rate.setIsIndicator(true);
        rate.setRating(coach.getCoach_rate());
        return rate;
    }

    /**
     * The id is both set as the view's id and used to pick a styling branch; an id not listed gets
     * only the id and end ellipsis.
     */
    private TextView title(int id) {
        AppText title = new AppText(context);
        title.setId(id);
        title.setEllipsize(TextUtils.TruncateAt.END);

        switch (id) {
            case 65198333:
                title.setGravity(Gravity.RIGHT);
                title.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{margin, 0, margin, 0}));
                title.setTextColor(Color.GRAY);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                title.setText(coach.getCoach_description().getBio());

                // During construction alreadyFull still has its default of false, so the bio
                // starts at 5 lines; refresh() then overwrites the limit.
                if (alreadyFull) {
                    title.setMaxLines(1000);
                } else {
                    title.setMaxLines(5);
                }

                detail = title;
                break;
            case 65403686:
                title.setGravity(Gravity.RIGHT);
                title.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT));
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                title.bold();
                title.setMaxLines(6);
                title.setText(coach.getCoach_name());
                break;
            case 514514:
                title.setGravity(Gravity.CENTER);
                title.setLayoutParams(LinearParams.get(WRAP_CONTENT, big, new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
                title.setTextColorResource(R.color.colorPrimary);
                title.setMaxLines(1);

                break;
        }

        return title;
    }

    private View header() {
        AppBarLayout header = new AppBarLayout(context);
        // The header height is 9/16 of dimen[0], cast down to an int: for dimen[0] = 1080 this
        // gives 607.5, stored as 607.
        header.setLayoutParams(CoordinatorParams.get(MATCH_PARENT, (int) (((dimen[0] * 9) / 16)), new AppBarLayout.Behavior()));
        header.setBackgroundResource(R.color.colorPrimary);
        header.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (purchaseCard != null) {
                    int value = i < 0 ? i * -1 : i;
                    purchaseCard.animate().setDuration(0).translationY(value);
                }
            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = new CollapsingToolbarLayout(context);
        collapsingToolbarLayout.setContentScrimColor(parseColor(R.color.colorPrimary));
        collapsingToolbarLayout.setScrimAnimationDuration(100);
        // The scrim colour appears once the visible header height drops below two toolbar heights
        // plus the status bar.
        collapsingToolbarLayout.setScrimVisibleHeightTrigger(toolbar_size + toolbar_size + context.getStatusBarSize());
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The header scrolls away with the content but stops at its collapsed minimum instead of
        // leaving the screen.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        collapsingToolbarLayout.setLayoutParams(params);


        // Child order sets stacking: the parallax image at the bottom, then the pinned toolbar,
        // then the hint text, which is GONE and is never made visible here.
        collapsingToolbarLayout.addView(headerContainer());
        collapsingToolbarLayout.addView(toolbar());
        collapsingToolbarLayout.addView(hint());

        header.addView(collapsingToolbarLayout);
        return header;
    }

    private View hint() {
        AppText hint = new AppText(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, toolbar_size);
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
        hint.setLayoutParams(params);
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        hint.setMaxLines(1);
        hint.setText("انتخاب مربی");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        hint.setVisibility(View.GONE);
        return hint;
    }

    private View headerContainer() {
        FrameLayout container = new FrameLayout(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        container.setLayoutParams(params);
        container.addView(image());
        return container;
    }

    private View image() {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));

        // Slides are loaded when the slider is attached, not when it is built. The avatars are
        // copied, the first is dropped, and data and indicator binding happen only if any remain:
        // three avatars give two slides, while one avatar leaves the slider on its plain primary
        // background.
        slider = new AppSlider(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();

                ArrayList list = new ArrayList<>();
                if (coach.getCoach_avatar() != null) {
                    Collections.addAll(list, coach.getCoach_avatar());

                    // the first avatar is not shown in the slider
                    if (list.size() > 0)
                        list.remove(0);

                    if (list.size() > 0) {
                        setData(list);
                        // circleIndicator is assigned later in this method, but before the slider
                        // can be attached, so it is set by the time this runs.
                        circleIndicator.setViewPager(slider);
                    }
                }
            }
        };
        slider.setBackgroundResource(R.color.colorPrimary);
        slider.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));
        slider.setExpendable(false);
        slider.setAuto(true);
        // Slide taps are handled by an empty listener, so they do nothing.
        slider.setListener(new AppSlider.Listener() {
            @Override
            public void onClick(int position) {

            }
        });

        circleIndicator = new CircleIndicator(context);
        if (isMaterial)
            circleIndicator.setElevation(tiny);
        circleIndicator.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{0, 0, 0, medium}, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // Selected and unselected dots use the same white circle; the selected dot differs only
        // through the scale_with_alpha animator.
        circleIndicator.initialize(new Config.Builder()
                .width(small)
                .height(small)
                .margin(tiny)
                .animator(R.animator.scale_with_alpha)
                .animatorReverse(0)
                .drawableUnselected(R.drawable.shape_circle_white)
                .drawable(R.drawable.shape_circle_white)
                .build());

        container.addView(slider);
        container.addView(circleIndicator);
        return container;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, toolbar_size);
        params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
        // Pushed down by the status bar height so the pinned toolbar sits below it. The back
        // button is placed on the right with a forward arrow and its rotation reset to 0.
        params.topMargin = context.getStatusBarSize();
        toolbar.setLayoutParams(params);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        AppButton button = toolbar.setBackButton(Gravity.RIGHT);
        button.setRotation(0f);
        button.setImageResource(R.drawable.ic_arrow_forward_white);

        return toolbar;
    }

    private View purchaseCard() {
        purchaseCard = new LinearLayout(context);
        purchaseCard.setOrientation(LinearLayout.VERTICAL);
        if (isMaterial)
            purchaseCard.setElevation(medium);
        purchaseCard.setBackgroundResource(R.color.white);
        // Pinned to the parent's bottom and elevated above the content. It starts GONE, and
        // refresh() decides whether it appears.
        purchaseCard.setLayoutParams(RelativeParams.get(MATCH_PARENT, WRAP_CONTENT, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        purchaseCard.addView(priceLayout());
        purchaseCard.addView(function());
        purchaseCard.setVisibility(GONE);
        return purchaseCard;
    }

    private View function() {
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.button_previous);
        container.setLayoutParams(LinearParams.get(MATCH_PARENT, toPx(50f), new int[]{margin, margin, margin, margin}));

        AppClickableText title = new AppClickableText(context);
        title.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        title.setMaxLine(1);
        title.bold();
        title.setTextColor(Color.WHITE);
        title.setText("انتخاب مربی");
        container.addView(title);

        // Without a stored user the sign-in sheet opens. Otherwise the app goes to CVActivity when
        // it is the trainer app, the user or profile is missing, the user is already coached, or
        // the user's gender matches the coach's. Only a mismatch, such as a non-male profile on a
        // male coach, shows the alert.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInstance.isEmpty(context)) {
                    context.showSliding(ViewManager.Type.SIGN);
                } else {
                    User user = UserInstance.getUser(context);

                    if (Application.isTrainer() || user == null || user.isCoached() || user.getProfile() == null || user.getProfile().isMale() == coach.isMale())
                        context.redirect(CVActivity.class);
                    else {
                        context.showAlertMessage("شما امکان انتخاب این مربی را ندارید. با توجه به اینکه جنسیت خود را در حین ثبت نام مشخص نموده اید، این مربی برای شما در دسترس نخواهد بود. در صورتی که در ثبت نام به اشتباه جنسیت صحیح خود را مشخص کرده اید، میتوانید با پشتیبانی دمبل تماس برقرار کنید.", "   تماس با پشتیبانی   ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The dialog button first closes the dialog, then passes the
                                // handshake's about text to intentCall; any failure along the way,
                                // such as a missing handshake, is only printed.
                                try {
                                    Handshake handshake = UserInstance.getHandshake(context);
                                    context.intentCall(handshake.getInformation().getAbout_text());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });

        return container;
    }

    private View priceLayout() {
        FrameLayout container = new FrameLayout(context);
        // Two texts share one FrameLayout row: price(true) sits on the left and the label from
        // price(false) on the right.
        container.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{margin, margin, margin, 0}));
        container.addView(price(true));
        container.addView(price(false));
        return container;
    }

    private View price(boolean coachPrice) {
        AppText price = new AppText(context);

        price.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, coachPrice ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        price.setEllipsize(TextUtils.TruncateAt.END);
        price.setGravity(Gravity.CENTER_VERTICAL);
        price.setMaxLines(1);
        price.bold();

        if (coachPrice) {
            price.setTextColor(context.parseColor(R.color.colorAccent));
            price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            // The formatted price is followed by the currency word. The span runs from that word's
            // index to the end, so the number stays at 17 dp while the unit is drawn at 14 dp.
            String text = context.formatPrice(coach.getCoach_price()) + " تومان";
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new AbsoluteSizeSpan(14, true), text.indexOf("تومان"), text.length(), 0);
            price.setText(spannable);
        } else {
            price.setTextColor(Color.DKGRAY);
            price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            price.setText("هزینه ماهیانه");
        }

        return price;
    }

    /**
     * Coach state is decided from the trainer flag and the stored user. The trainer app, or a user
     * who is already coached, gets the full bio and no purchase card; everyone else sees the card
     * and a five-line bio. The expand wiring in onAttachedToWindow is decided only when the view
     * attaches.
     */
    public void refresh() {
        User user = UserInstance.getUser(context);

        if (Application.isTrainer() || (user != null && user.isCoached())) {
            alreadyFull = true;
            purchaseCard.setVisibility(GONE);
            detail.setMaxLines(1000);
        } else {
            alreadyFull = false;
            purchaseCard.setVisibility(VISIBLE);
            detail.setMaxLines(5);
        }
    }
}
