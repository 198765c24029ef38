/*
 * Builds the coach dashboard. It has a patterned header with a logo and a sign-out button, a white
 * card with the coach's name, bio and a profile link, a row of three shortcuts, and a round avatar
 * that overlaps the card's top edge. All texts and the avatar image come from context.user's
 * coach, so the user must carry a coach with a description when the page is built. The constructor
 * computes avatarSize before building the card and avatar, because their margins depend on it. It
 * calls recheckUser last, after section(0) has created the unread-messages dot that recheckUser
 * toggles. Tapping the card or the avatar opens the trainer screen; the shortcuts open messages or
 * switch the coach view to plan pages.
 */
package branovio.view.coach;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.activity.MessageActivity;
import branovio.activity.TrainerActivity;
import branovio.instance.AppInstance;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;

import de.hdodenhof.circleimageview.CircleImageView;

public class DashboardPage extends CoachPage {

    /**
     * Keys that title() switches on to pick the name, bio or profile-link styling; the values only
     * need to differ.
     */
    private final static int BIO = 6512938;
    private final static int NAME = 6512928;
    private final static int NEXT = 65129998;
    private final static int ID_CARD = 65402633;
    private final static int FP = -1;
    private final static int WC = -2;

    /**
     * Avatar diameter from toPx(120); it drives the avatar box and the card and name offsets.
     */
    private int avatarSize;

    private CircleImageView image;
    /**
     * Red dot on the messages shortcut; only section(0) creates it, and recheckUser shows it when
     * there are unread messages.
     */
    private View alert;
    /**
     * Loading indicator placed over the avatar; it starts hidden.
     */
    private SpinKitView spinKitView;

    public DashboardPage(CoachActivity context) {
        super(context);

        avatarSize = toPx(120);

        setBackgroundResource(R.color.lite);

        addView(header());
        addView(card());
        // Added after the card so the avatar, which is positioned to overlap the card, is drawn
        // above it.
        addView(avatar());

        recheckUser();
    }

    private View logo() {
        FrameLayout logo = new FrameLayout(context);
        logo.setLayoutParams(FrameParams.get(WC, toolbar_size, new int[]{medium, 0, 0, 0}, Gravity.TOP | Gravity.LEFT));

        if (isMaterial) logo.setElevation(tiny);

        int width = toPx(100);
        ImageView logoIcon = new ImageView(context);
        logoIcon.setLayoutParams(FrameParams.get(width, FP, new int[]{0, 0, 0, 0}, Gravity.CENTER));
        logoIcon.setImageResource(R.mipmap.branovio_logo);

        logo.addView(logoIcon);
        return logo;
    }

    private View btn() {
        AppButton signOutBtn = new AppButton(context);
        signOutBtn.setLayoutParams(FrameParams.get(toolbar_size, toolbar_size, Gravity.TOP | Gravity.RIGHT));
        signOutBtn.setImageResource(R.drawable.ic_arrow_back_white);

        if (isMaterial)
            signOutBtn.setElevation(medium);

        signOutBtn.setImageResource(R.drawable.ic_sign_out);

        signOutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks for confirmation first; only the dialog's confirm button dismisses the
                // dialog and then calls context.logout.
                context.showAlertMessage(
                        "از حساب کاربری خود خارج می\u200cشوید؟",
                        "   بله خارج می\u200cشوم   "
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                context.logout();
                            }
                        });
            }
        });

        return signOutBtn;
    }

    private View header() {
        AppToolbar toolbar = new AppToolbar(context);

        if (isMaterial) toolbar.setElevation(line);
        // The header is three toolbar heights tall; the avatar starts one toolbar down, within
        // this height.
        toolbar.setLayoutParams(RelativeParams.get(FP, toolbar_size * 3));
        toolbar.setBackgroundResource(R.color.colorPrimary);

        FrameLayout headerContainer = new FrameLayout(context);
        headerContainer.setLayoutParams(ToolbarParams.get(FP, FP));
        // The pattern goes first so the button and the logo draw over it.
        headerContainer.addView(pattern());

        headerContainer.addView(btn());
        headerContainer.addView(logo());

        toolbar.addView(headerContainer);

        return toolbar;
    }

    private View pattern() {
        ImageView pattern = new ImageView(context);
        pattern.setLayoutParams(FrameParams.get(FP, FP));
        pattern.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pattern.setBackgroundResource(R.drawable.tile_pattern_v1);

        return pattern;
    }

    private View card() {
        CardView view = new CardView(context);

        view.setRadius(small);
        view.setCardBackgroundColor(Color.WHITE);
        view.setCardElevation(tiny);

        view.setId(ID_CARD);
        // The top margin is half the avatar plus one toolbar. Because the avatar starts one
        // toolbar down, the card begins at the avatar's middle: with avatarSize 300 and
        // toolbar_size 150, the avatar spans 150 to 450 and the card starts at 300.
        view.setLayoutParams(RelativeParams.get(FP, WC
                , new int[]{
                        margin,
                        (int) ((avatarSize * (1f / 2))) + toolbar_size,
                        margin,
                        medium
                }));

        LinearLayout container = new LinearLayout(context);

        container.setLayoutParams(FrameParams.get(FP, WC));

        container.setOrientation(LinearLayout.VERTICAL);

        container.addView(title(NAME));
        container.addView(title(BIO));
        container.addView(title(NEXT));

        container.addView(sections());

        // The whole card body is a single tap target with selectable-background feedback.
        container.setBackgroundResource(context.selectableBackground());
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the coach on the shared AppInstance before redirecting, so it is already
                // set when TrainerActivity is started.
                AppInstance.getInstance().setCoach(context.user.getCoach());
                context.redirect(TrainerActivity.class);
            }
        });

        view.addView(container);

        return view;
    }

    /**
     * type is expected to be NAME, BIO or NEXT; any other value returns an empty text with only
     * end ellipsizing applied.
     */
    private View title(int type) {
        AppText text = new AppText(context);
        text.setEllipsize(TextUtils.TruncateAt.END);

        switch (type) {
            case NAME:
                text.setGravity(Gravity.CENTER);
                text.setMaxLines(3);
                // A top margin of half the avatar plus margin pushes the name below the part of
                // the avatar that hangs inside the card.
                text.setLayoutParams(LinearParams.get(WC, WC, new int[]{medium, (int) ((avatarSize * (1f / 2)) + margin), medium, 0}, Gravity.CENTER_HORIZONTAL));
                text.setTextColor(Color.BLACK);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                text.bold();
                text.setText(context.user.getCoach().getCoach_name());
                break;
            case BIO:
                text.setGravity(Gravity.RIGHT);
                text.setMaxLines(7);

                text.setLayoutParams(LinearParams.get(WC, WC, new int[]{medium, 0, medium, 0}, Gravity.CENTER_HORIZONTAL));
                text.setTextColor(Color.DKGRAY);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                // Reads the bio through the coach's description object, which must be present.
                text.setText(context.user.getCoach().getCoach_description().getBio());

                break;
            case NEXT:
                // Left gravity inside a full-width row puts the link at the card's left edge.
                text.setGravity(Gravity.LEFT);
                text.setTextColor(parseColor(R.color.secondary_blue));
                text.setMaxLines(1);
                text.setLayoutParams(LinearParams.get(FP, WC, new int[]{medium, small, medium, big}, Gravity.CENTER_HORIZONTAL));
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                text.setText("مشاهده پروفایل  ›");
                break;
        }

        return text;
    }

    private View avatar() {

        FrameLayout outer = new FrameLayout(context);
        // A square box one toolbar down from the top and centered horizontally, so it straddles
        // the header and the card.
        outer.setLayoutParams(RelativeParams.get(avatarSize, avatarSize, new int[]{
                0, toolbar_size, 0, 0
        }, new long[]{RelativeLayout.CENTER_HORIZONTAL}));

        if (isMaterial) {
            outer.setElevation(medium);
            outer.setBackground(context.rippleBackground(R.color.colorAccent));
        }


        // Loads the coach image on each attach, so the image is requested again whenever the view
        // is reattached.
        image = new CircleImageView(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                context.loadImage(context.user.getCoach().getImage(), this);
            }
        };

        // Slightly smaller than the outer box and centered in it.
        image.setLayoutParams(FrameParams.get(avatarSize - medium, avatarSize - medium, new int[]{small, small, small, small}, Gravity.CENTER));

        image.setBorderWidth(tiny + line);
        image.setBorderColor(Color.WHITE);

        image.setBackgroundResource(R.drawable.shape_circle_white);

        if (isMaterial)
            image.setElevation(tiny);


        ImageView icon = new ImageView(context);
        icon.setBackgroundResource(R.drawable.shape_circle_white);
        // Camera badge in the bottom-right corner; it starts hidden.
        icon.setLayoutParams(FrameParams.get(big, big, new int[]{small, small, small, small}, Gravity.BOTTOM | Gravity.RIGHT));
        icon.setPadding(tiny, tiny, tiny, tiny);
        icon.setImageResource(R.drawable.ic_camera);
        icon.setVisibility(GONE);

        if (isMaterial)
            icon.setElevation(small);


        spinKitView = new SpinKitView(context);
        spinKitView.setColor(Color.WHITE);
        spinKitView.setLayoutParams(FrameParams.get(WC, WC, Gravity.CENTER));
        spinKitView.setIndeterminateDrawable(new ThreeBounce());
        spinKitView.setVisibility(GONE);
        if (isMaterial)
            spinKitView.setElevation(medium);

        outer.addView(image);
        outer.addView(icon);
        outer.addView(spinKitView);

        // Same action as the card click, so tapping either one opens the trainer screen.
        outer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInstance.getInstance().setCoach(context.user.getCoach());
                context.redirect(TrainerActivity.class);
            }
        });

        return outer;
    }

    private View line() {
        View line = new View(context);
        // Vertical divider, line pixels wide and as tall as the row; the int field is reached as
        // this.line because the method shares its name.
        line.setLayoutParams(LinearParams.get(this.line, FP));
        line.setBackgroundColor(Color.LTGRAY);

        return line;
    }

    private View sections() {
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundResource(R.color.lite);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The row is 1.3 toolbar heights tall, truncated to an int.
        container.setLayoutParams(LinearParams.get(FP, (int) (toolbar_size * 1.3f)));

        // Three sections with dividers between them; each section has width 0 and weight 1, so
        // they split the row equally.
        container.addView(section(0));
        container.addView(line());
        container.addView(section(1));
        container.addView(line());
        container.addView(section(2));


        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return container;
    }

    /**
     * index is 0, 1 or 2 and selects the icon, label and click action together; it is final
     * because the click listener reads it.
     */
    private View section(final int index) {

        FrameLayout outer = new FrameLayout(context);
        outer.setLayoutParams(LinearParams.get(0, FP, 1.0f));

        LinearLayout container = new LinearLayout(context);

        container.setLayoutParams(FrameParams.get(FP, WC, Gravity.CENTER_VERTICAL));
        container.setOrientation(LinearLayout.VERTICAL);

        container.addView(sectionImage(index));
        container.addView(sectionText(index));

        if (isMaterial) {
            container.setBackground(wideRipple(parseColor(R.color.colorAccent)));
        } else {
            container.setBackgroundResource(context.selectableBackground());
        }

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 opens the message screen; 1 and 2 both switch the coach view to the plans
                // footer item, passing 1 and 0 respectively as the second argument.
                switch (index) {
                    case 0:
                        context.redirect(MessageActivity.class);
                        break;
                    case 1:
                        context.coachView.setPage(AppFooter.FooterItem.PLANS, 1);
                        break;
                    case 2:
                        context.coachView.setPage(AppFooter.FooterItem.PLANS, 0);
                        break;
                }
            }
        });


        outer.addView(container);

        // Only the messages section gets the unread dot, which is kept in the alert field for
        // recheckUser.
        if (index == 0) {
            alert = new View(context);
            // Sits in the section's top-right corner, over the shortcut.
            alert.setLayoutParams(FrameParams.get(medium, medium, new int[]{medium, medium, margin, medium}, Gravity.TOP | Gravity.RIGHT));
            if (isMaterial)
                alert.setElevation(tiny);

            alert.setBackgroundResource(R.drawable.shape_circle_red);
            alert.setVisibility(GONE);

            outer.addView(alert);
        }

        return outer;
    }

    private View sectionText(int index) {
        AppText text = new AppText(context);
        text.setLayoutParams(LinearParams.get(WC, WC, new int[]{small, tiny, small, 0}, Gravity.CENTER_HORIZONTAL));

        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setMaxLines(1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(parseColor(R.color.colorPrimary));

        // Any index outside 0 to 2 leaves the text empty.
        switch (index) {
            case 0:
                text.setText("پیام ها");
                break;
            case 1:
                text.setText("برنامه ورزشی");
                break;
            case 2:
                text.setText("برنامه غذایی");
                break;
        }

        return text;
    }

    private View sectionImage(int index) {
        // The icon is a square of toPx(30), centered above the label.
        int size = toPx(30);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(LinearParams.get(size, size, new int[]{
                0 , 0 , 0 , tiny
        }, Gravity.CENTER_HORIZONTAL));


        // Any index outside 0 to 2 leaves the icon without an image.
        switch (index) {
            case 0:
                icon.setImageResource(R.drawable.ic_messages_plan);
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_sport_plan);
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_food_plan);
                break;
        }

        return icon;
    }

    @Override
    public void recheckUser() {
        // Lets BaseView run its own recheck before the dot is updated.
        super.recheckUser();

        // Any failure, such as a missing coach, is printed and leaves the dot as it was.
        try {
            if (context.user.getCoach().getUnread_messages() > 0)
                alert.setVisibility(VISIBLE);
            else alert.setVisibility(GONE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
