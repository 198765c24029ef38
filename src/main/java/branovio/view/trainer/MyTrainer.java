package branovio.view.trainer;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.activity.TrainerActivity;
import branovio.instance.AppInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppSlider;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Banner;
import branovio.model.Filter;
import branovio.view.main.TrainPage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Trainer tab page: a header band, a white card with the coach's name and four action boxes, a
 * round avatar overlapping the card's top edge, and a banner slider below the card. The four views
 * are added in this order, so later ones are drawn over earlier ones.
 */
public class MyTrainer extends BaseView<MainActivity> {

    private CircleImageView image;
    private AppText name;
    private int avatarSize;
    private TrainPage parent;
    private AppText label;
    private AppText counter;
    private AppSlider slider;
    private CircleIndicator circleIndicator;

    /**
     * Style keys for title(). Only NAME, 514514 and 6979995 pick a branch; any other value returns
     * a plain ellipsizing text. title() never assigns these numbers as view ids.
     */
    private static final int NAME = 6512928;

    public MyTrainer(MainActivity context, TrainPage parent) {
        super(context);
        this.parent = parent;

        // Must be set before card() and avatar() run, because both size their layout from it.
        avatarSize = toPx(120);

        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        addView(header());
        addView(card());
        addView(avatar());
        addView(slider());
    }

    private View slider() {
        FrameLayout layout = new FrameLayout(context);
        // The BELOW rule anchors to id 65402633, which card() assigns to the card. Both numbers
        // must stay equal or the slider loses its anchor.
        layout.setLayoutParams(RelativeParams.get(-1, -1, new long[]{
                RelativeLayout.BELOW,
                65402633L,
        }));

        slider = new AppSlider(context);
        slider.setLayoutParams(FrameParams.get(-1, -1));
        slider.setBackgroundResource(R.color.gray);
        slider.setExpendable(false);
        slider.setAuto(true);

        circleIndicator = new CircleIndicator(context);
        if (isMaterial)
            circleIndicator.setElevation(tiny);
        circleIndicator.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                0,
                0,
                0,
                medium
        }, Gravity.CENTER | Gravity.BOTTOM));
        circleIndicator.initialize(new Config.Builder()
                .width(small)
                .height(small)
                .margin(tiny)
                .animator(R.animator.scale_with_alpha)
                .animatorReverse(0)
                .drawableUnselected(R.drawable.shape_circle_white)
                .drawable(R.drawable.shape_circle_white)
                .build());

        layout.addView(slider);
        layout.addView(circleIndicator);
        return layout;
    }

    private View avatar() {
        FrameLayout layout = new FrameLayout(context);
        // Only a horizontal-centre rule is set, so the avatar sits at the top. The card's top
        // margin of avatarSize / 2 makes the avatar's lower half overlap the card.
        layout.setLayoutParams(RelativeParams.get(avatarSize, avatarSize,
                new int[]{0, 0, 0, 0},
                new long[]{RelativeLayout.CENTER_HORIZONTAL}));
        if (isMaterial) {
            layout.setElevation(medium);
            layout.setBackground(context.rippleBackground(R.color.colorAccent));
        }


        {
            image = new CircleImageView(context);
            // The image is medium smaller than its frame. The frame's accent ripple background
            // therefore shows as a ring around the white-bordered photo.
            image.setLayoutParams(FrameParams.get(avatarSize - medium
                    , avatarSize - medium, new int[]{
                            small,
                            small,
                            small,
                            small
                    }, Gravity.CENTER));
            if (isMaterial)
                image.setElevation(tiny);
            image.setBackgroundResource(R.drawable.shape_circle_white);
            image.setBorderWidth(tiny + line);
            image.setBorderColor(Color.WHITE);

        }

        {
            layout.addView(image);
        }

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a coached user can open the trainer screen; for anyone else a tap does
                // nothing.
                if (context.user != null && context.user.isCoached()) {
                    AppInstance.getInstance().setCoach(context.user.getCoach());
                    context.redirect(TrainerActivity.class);
                }
            }
        });
        return layout;
    }

    private View card() {
        CardView cardView = new CardView(context);
        cardView.setRadius(small);
        cardView.setCardElevation(tiny);
        cardView.setId(65402633);
        cardView.setCardBackgroundColor(Color.WHITE);
        // The top margin is half the avatar. For example, with avatarSize 120dp the card starts
        // 60dp down, level with the avatar's centre.
        cardView.setLayoutParams(RelativeParams.get(-1, -2, new int[]{
                margin,
                (int) (avatarSize * 1f / 2f),
                margin,
                medium
        }));

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(FrameParams.get(-1, -2, new int[]{
                0,
                0,
                0,
                small
        }));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(context.selectableBackground());

        {
            layout.addView(titleLayout());
            layout.addView(boxes(true));
            layout.addView(boxes(false));
        }

        cardView.addView(layout);
        // Added after the content layout, so the remaining-days label floats over its top-right
        // corner.
        cardView.addView(title(514514));
        return cardView;
    }

    private View titleLayout() {
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The top margin clears the half of the avatar that overlaps the card. With avatarSize
        // 120dp that is 60dp plus medium.
        titleLayout.setLayoutParams(LinearParams.get(-2, -2,
                new int[]{0, (int) (avatarSize * 1f / 2f + medium), 0, margin}
                , Gravity.CENTER_HORIZONTAL));
        {
            titleLayout.addView(title(NAME));
            titleLayout.addView(title(6979995));
        }
        return titleLayout;
    }

    private View boxes(boolean top) {

        LinearLayout boxes = new LinearLayout(context);
        boxes.setOrientation(LinearLayout.HORIZONTAL);
        boxes.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, 0, 0, 0}));
        {
            boxes.addView(box(
                    true, top));
            boxes.addView(box(
                    false, top));
        }
        return boxes;
    }

    private View box(boolean first, boolean top) {

        // Two boxes share a row. From the screen width, subtract the card's two side margins and
        // three medium gaps, then halve it. The height is 65% of the width. Example: 1080 wide,
        // margin 48, medium 24 gives (1080 - 168) / 2 = 456 wide and 296 high.
        final int width = (int) ((dimen[0] - (margin * 2 + medium * 3)) * 1f / 2f);
        int height = (int) (width * 1f * 0.65f);

        FrameLayout box = new FrameLayout(context);
        if (first)
            box.setLayoutParams(LinearParams.get(width, height, new int[]{
                    medium,
                    small,
                    small,
                    small
            }, Gravity.CENTER_VERTICAL));
        else
            box.setLayoutParams(LinearParams.get(width, height, new int[]{
                    small,
                    small,
                    medium,
                    small
            }, Gravity.CENTER_VERTICAL));
        if (isMaterial)
            box.setElevation(tiny);

        {
            final SpinKitView spinKitView = new SpinKitView(context);
            spinKitView.setColor(Color.WHITE);
            spinKitView.setIndeterminateDrawable(new ThreeBounce());
            spinKitView.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                    medium,
                    0,
                    0,
                    0
            }, Gravity.LEFT));
            // Hidden at first; the same instance is handed to parent.getCoach() when a box is
            // tapped.
            spinKitView.setVisibility(View.GONE);

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(FrameParams.get(big, big, new int[]{
                    medium,
                    medium,
                    medium,
                    medium
            }, Gravity.RIGHT));
            imageView.setBackgroundResource(R.drawable.shape_circle_white);
            if (isMaterial) {
                imageView.setElevation(small);
            }
            imageView.setPadding(small, small, small, small);

            AppText title = new AppText(context);
            title.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                    medium,
                    medium,
                    medium,
                    margin
            }, Gravity.RIGHT | Gravity.BOTTOM));
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            title.bold();
            title.setGravity(Gravity.RIGHT);
            title.setShadowLayer(line, line, line, Color.DKGRAY);
            title.setMaxLines(2);

            // Every box uses the same primary colour; only the icon and text differ.
            int color = parseColor(R.color.colorPrimary);
            if (top) {
                if (first) {
                    imageView.setImageResource(R.drawable.ic_sport);
                    title.setText("برنامه ورزشی");
                } else {
                    imageView.setImageResource(R.mipmap.iv_chat);
                    title.setText("ارتباط با مربی");
                }
            } else {
                if (first) {
                    imageView.setImageResource(R.mipmap.iv_food);
                    title.setText("برنامه غذایی");
                } else {
                    imageView.setImageResource(R.mipmap.iv_protein);
                    title.setText("مکمل های توصیه شده");
                }
            }

            GradientDrawable grad = new GradientDrawable();
            grad.setCornerRadius(medium);
            grad.setColor(color);
            box.setBackgroundDrawable(grad);

            {
                box.addView(imageView);
                box.addView(title);
                // Added last, so the spinner draws above the icon and title.
                box.addView(spinKitView);
            }

            box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Top row: the sport programme (getCoach(false)) and coach chat. Bottom row:
                    // the food programme (getCoach(true)) and suggested supplements.
                    if (top) {
                        if (first) {
                            parent.getCoach(false, spinKitView);
                        } else {
                            context.setService(false);
                            AppInstance.getInstance().setCoach(context.user.getCoach());
                            context.redirect(ChatActivity.class);
                        }
                    } else {
                        if (first) {
                            parent.getCoach(true, spinKitView);
                        } else {
                            AppInstance.getInstance().setListType(SelectActivity.Type.SUGGEST);
                            context.redirect(SelectActivity.class);
                        }
                    }
                }
            });
        }

        return box;
    }

    private View title(int id) {

        AppText title = new AppText(context);
        title.setEllipsize(TextUtils.TruncateAt.END);

        switch (id) {
            default:
                break;

            case NAME:
                title.setGravity(Gravity.CENTER);
                title.setMaxLines(3);
                title.setLayoutParams(LinearParams.get(-2, -2, new int[]{
                        small,
                        0,
                        small,
                        0
                }, Gravity.CENTER_VERTICAL));
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                title.bold();
                title.setMinimumHeight(big);
                // recheckUser() and setCounter() write to the name, label and counter fields. They
                // must not run before card() has built these views.
                this.name = title;
                break;


            case 514514:
                title.setGravity(Gravity.RIGHT);
                title.setMaxLines(1);
                title.setLayoutParams(FrameParams.get(-2, -2, new int[]{
                        medium,
                        medium,
                        medium,
                        0
                }, Gravity.RIGHT | Gravity.TOP));
                title.setTextColor(Color.GRAY);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                title.setCompoundDrawablePadding(small);
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_date), null);
                label = title;
                break;

            case 6979995:
                //COUNTER
                if (isMaterial)
                    title.setElevation(tiny);
                // The counter is a margin-by-margin square on a circular green background, so the
                // text is limited to one centred line.
                title.setLayoutParams(LinearParams.get(margin, margin, new int[]{
                        small,
                        small,
                        small,
                        small
                }, Gravity.CENTER_VERTICAL));
                title.setBackgroundResource(R.drawable.shape_circle_green);
                title.setMaxLines(1);
                title.setTextColor(Color.WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setGravity(Gravity.CENTER);
                title.bold();
                counter = title;
                break;
        }
        return title;
    }

    private View header() {
        AppToolbar layout = new AppToolbar(context);
        if (isMaterial) {
            layout.setElevation(line);
        }
        // The header is three toolbar heights tall; the card and avatar are laid over its lower
        // part.
        layout.setLayoutParams(RelativeParams.get(-1, (int) (toolbar_size * 3.0f)));
        layout.setBackgroundResource(R.color.colorPrimary);
        layout.addView(pattern());
        return layout;
    }

    private View pattern() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(ToolbarParams.get(-1, -1));
        {
            ImageView photo = new ImageView(context);
            photo.setLayoutParams(FrameParams.get(-1, -1));
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (isMaterial)
                photo.setElevation(tiny);
            photo.setBackgroundResource(R.drawable.tile_pattern_v1);


            ImageView logo = new ImageView(context);
            if (isMaterial)
                logo.setElevation(medium);
            logo.setLayoutParams(FrameParams.get(toPx(40), toolbar_size, new int[]{
                    margin, 0, 0, 0
            }));
            logo.setImageResource(R.mipmap.branovio_logo_small);


            AppButton btn = new AppButton(context);
            btn.setLayoutParams(FrameParams.get(toolbar_size, toolbar_size, Gravity.RIGHT));
            if (isMaterial)
                btn.setElevation(medium);
            btn.setImageResource(R.drawable.ic_list);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Page 1 of the parent's vertical pager is the list; back from there returns
                    // to page 0.
                    parent.verticalPager.setCurrentItem(1);
                }
            });

            frameLayout.addView(photo);
            frameLayout.addView(logo);
            frameLayout.addView(btn);
        }
        return frameLayout;
    }

    /**
     * Fetches banners into the slider. Each call posts a new request, and a retry calls this
     * method again.
     */
    public void getAds() {
        Filter filter = new Filter();
        context.oracle().getAds(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                final Banner banner = GSON.fromJson(result, Banner.class);
                // When any level of the response is missing, the slider keeps whatever it showed
                // before. The fetched flag and the refresh reset below still run.
                if (banner != null && banner.getData() != null && banner.getData().getBanners() != null) {
                    final ArrayList<Banner> list = new ArrayList<>();

                    Collections.addAll(list, banner.getData().getBanners());
                    slider.setData(list);
                    slider.setListener(new AppSlider.Listener() {
                        @Override
                        public void onClick(int index) {
                            Banner clicked = list.get(index);
                            // Only banners flagged as brands (is_brand == 1) navigate; taps on
                            // other banners do nothing.
                            if (clicked != null && clicked.getBanner_info() != null && clicked.getBanner_info().getIs_brand() == 1) {
                                AppInstance.getInstance().setListType(SelectActivity.Type.BRAND);
                                AppInstance.getInstance().setListObject(clicked.getBrand());
                                context.redirect(SelectActivity.class);
                            }
                        }
                    });
                    circleIndicator.setViewPager(slider);
                }
                // Set even when the response had no banners, so an empty result still counts as
                // fetched.
                parent.adFetched = true;
                // The refresh indicator is cleared one second after a result. On error or lost
                // connection it is cleared at once.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 1000);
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
                getAds();
            }
        }, filter);
    }

    @Override
    public void recheckUser() {
        super.recheckUser();
        // This reads context.user and its coach without checks, so it expects a user who has a
        // coach.
        name.setText(context.user.getCoach().getCoach_name());
        // The text is "<days> روز باقیمانده". The span covers everything before the first space,
        // i.e. the number. For example, 30 gives indexOf(" ") = 2, so characters 0 to 1 are drawn
        // at 13dp.
        String text = context.user.getCoach().getSubscription_remain() + " روز باقیمانده";
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new AbsoluteSizeSpan(13, true), 0, text.indexOf(" "), 0);
        label.setText(spannable);
        context.loadImage(context.user.getCoach().getImage(), image);
    }

    public void setCounter() {
        // The badge shows only for a coached user with at least one unread message. The footer
        // TRAIN alert is switched on or off in step with it.
        if (context.user != null && context.user.isCoached() && context.user.getUnread_messages() > 0) {
            counter.setVisibility(View.VISIBLE);
            counter.setText(context.formatPrice(context.user.getUnread_messages()));
            context.mainView.setAlert(AppFooter.FooterItem.TRAIN, true);
        } else {
            context.mainView.setAlert(AppFooter.FooterItem.TRAIN, false);
            counter.setVisibility(View.GONE);
        }
    }
}
