/*
 * Builds the profile tab of the main screen entirely in code: a patterned header with a logo, a
 * white card holding either the user's name, bio, wallet and three shortcut sections or a sign-in
 * prompt, an avatar circle overlapping the card, a scrolling list of action rows, and basket and
 * sign-out corner buttons. The constructor calls the builder methods, which store the views they
 * create in fields, and then calls recheckUser. recheckUser fills those views from context.user or
 * switches them to the guest state, and refresh toggles the unread-message dot. Picking a new
 * avatar starts a chain: uploadFile posts the image, then setAvatar saves the returned address,
 * and both steps drive the avatar spinner through setRefreshing.
 */
package branovio.view.main;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import branovio.R;
import branovio.activity.AboutActivity;
import branovio.activity.BasketActivity;
import branovio.activity.EditProfileActivity;
import branovio.activity.MainActivity;
import branovio.activity.MessageActivity;
import branovio.activity.OrderListActivity;
import branovio.activity.ShareActivity;
import branovio.activity.SignActivity;
import branovio.activity.TransactionActivity;
import branovio.instance.BasketInstance;
import branovio.instance.TrackerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.lib.util.ImageTool;
import branovio.model.Handshake;
import branovio.model.Media;
import branovio.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;

public class ProfilePage extends MainPage {

    /**
     * Selectors for title, field, icon and tv and keys for textHashMap. Only their identity
     * matters, so they must stay distinct or the switch labels and map keys would collide.
     */
    private static final int NAME = 6512928;
    private static final int BIO = 6512938;
    private static final int PRICE = 6512198;
    private static final int PLAN = 65298;
    private static final int ORDER = 6529;
    private static final int SUPPORT = 652966;
    private static final int SHARE = 652498;
    private static final int ABOUT = 65248;

    /**
     * Maps NAME, BIO and PRICE to the labels title() builds while card() runs, so recheckUser can
     * later set their text without holding a separate field for each.
     */
    private HashMap<Integer, AppText> textHashMap = new HashMap<>();

    /**
     * Side length of the square avatar frame in pixels. card() and the NAME label also use it, so
     * if it changes, the card and the name move with the avatar. For example, at 360px the card
     * starts 180px below the avatar's top edge.
     */
    private int avatarSize = toPx(120);
    private CircleImageView image;
    private ImageView add;
    private LinearLayout layout;
    /**
     * Red dot on the messages section. It is created only by section(0), and refresh shows it when
     * there are unread admin messages.
     */
    private View alert;
    private LinearLayout loginBox;
    /**
     * Corner label on the card that shows the remaining subscription days. recheckUser sets its
     * text and shows or hides it.
     */
    private AppText label;
    private AppButton exitBtn;
    private AppButton basketBtn;
    private SpinKitView spinKitView;

    public ProfilePage(final MainActivity context) {
        super(context);

        // Children are added in this order so that later ones, such as the avatar added after the
        // card, sit over what comes before them.
        setBackgroundResource(R.color.lite);

        addView(header());
        addView(logo());
        addView(card());
        addView(avatar());
        addView(list());

        addView(btn(true));
        addView(btn(false));

        // This must come last, because it uses add, exitBtn, layout, loginBox, image, label and
        // the textHashMap entries, and the builders above only assign those.
        recheckUser();
    }

    /**
     * Builds one toolbar-sized corner button. With isExit true it is the right-hand sign-out
     * button, stored in exitBtn and hidden until recheckUser finds a user. With isExit false it is
     * the left-hand basket button, stored in basketBtn, whose counter updateBasket keeps current.
     */
    private View btn(final boolean isExit) {

        final AppButton button = new AppButton(context);
        button.setLayoutParams(RelativeParams.get(toolbar_size, toolbar_size, new long[]{isExit ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT}));
        button.setImageResource(R.drawable.ic_arrow_back_white);

        if (isMaterial) button.setElevation(medium);

        button.setImageResource(isExit ? R.drawable.ic_sign_out : R.mipmap.ic_basket);

        if (isExit) {

            // Guests start with no sign-out button. recheckUser shows it once context.user is set.
            button.setVisibility(View.GONE);
            exitBtn = button;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Logout runs only from the dialog's confirm action, and the dialog is
                    // dismissed before context.logout is called.
                    context.showAlertMessage("از حساب کاربری خود خارج می‌شوید؟", "   بله خارج می‌شوم   ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            context.logout();
                        }
                    });

                }
            });

        } else {

            basketBtn = button;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.redirect(BasketActivity.class);
                }
            });

        }

        return button;

    }

    /**
     * Builds the avatar frame. Its top margin of toolbar_size minus medium matches the offset
     * card() uses, which places the card's top edge at the avatar's vertical center. The circle
     * image, the camera badge and the spinner are stacked inside it.
     */
    private View avatar() {

        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(RelativeParams.get(avatarSize, avatarSize, new int[]{0, toolbar_size - medium, 0, 0}, new long[]{RelativeLayout.CENTER_HORIZONTAL}));

        if (isMaterial) {
            frame.setElevation(medium);
            frame.setBackground(context.rippleBackground(R.color.colorAccent));
        }

        image = new CircleImageView(context);
        // The image is medium smaller than the frame, so on material devices the frame's ripple
        // background shows as a ring around the circle.
        image.setLayoutParams(FrameParams.get(avatarSize - medium, avatarSize - medium, new int[]{small, small, small, small}, Gravity.CENTER));
        if (isMaterial) image.setElevation(tiny);
        image.setBackgroundResource(R.drawable.shape_circle_white);
        image.setBorderWidth(tiny + line);
        image.setBorderColor(Color.WHITE);

        // Camera badge in the bottom-right corner of the avatar, marking it as editable.
        // recheckUser shows it only for signed-in users.
        add = new ImageView(context);
        add.setBackgroundResource(R.drawable.shape_circle_white);
        add.setLayoutParams(FrameParams.get(big, big, new int[]{small, small, small, small}, Gravity.BOTTOM | Gravity.RIGHT));
        add.setPadding(tiny, tiny, tiny, tiny);
        add.setImageResource(R.drawable.ic_camera);
        if (isMaterial) add.setElevation(small);
        add.setVisibility(View.GONE);

        // Spinner centered over the avatar. It starts hidden and only setRefreshing changes its
        // visibility during upload and save.
        spinKitView = new SpinKitView(context);
        spinKitView.setColor(Color.WHITE);
        spinKitView.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        spinKitView.setIndeterminateDrawable(new ThreeBounce());
        spinKitView.setVisibility(View.GONE);

        if (isMaterial) spinKitView.setElevation(medium);

        frame.addView(image);
        frame.addView(add);
        frame.addView(spinKitView);

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guests cannot change the avatar, so the image picker never opens without a user.
                if (context.user == null) return;

                ImageTool.pickImage(context, new ImageTool.ImageCallBack() {
                    @Override
                    public void onResult(String file) {
                        // The picked local file is shown at once, while the upload runs in the
                        // background. context.user only gets the new address after setAvatar
                        // succeeds.
                        context.loadImageFile(file, image);
                        uploadFile(file);
                    }
                });

            }
        });

        return frame;

    }

    /**
     * Builds the white card. It holds two alternative contents, the profile layout and the guest
     * loginBox, which recheckUser swaps, plus the subscription label pinned to its top-right
     * corner.
     */
    private View card() {

        CardView card = new CardView(context);
        card.setRadius(small);
        card.setCardElevation(tiny);
        // list() is placed below this id
        card.setId(65402633);
        card.setCardBackgroundColor(Color.WHITE);

        // The top margin is toolbar_size minus medium plus half the avatar. With an avatar of
        // 360px, the card starts 180px below the avatar frame's top, so the circle hangs halfway
        // over it.
        card.setLayoutParams(RelativeParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{margin, toolbar_size - medium + (int) (avatarSize * 1f / 2), margin, medium}));

        layout = new LinearLayout(context);
        layout.setLayoutParams(FrameParams.get(MATCH_PARENT, WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(title(NAME));
        layout.addView(title(BIO));
        layout.addView(title(PRICE));
        layout.addView(sections());

        layout.setBackgroundResource(context.selectableBackground());
        // Tapping the profile area opens the profile editor, but only when a user is signed in.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (context.user == null) return;

                context.redirect(EditProfileActivity.class);
            }
        });
        // INVISIBLE instead of GONE keeps the profile layout measured, so the card keeps the same
        // height while the centered guest prompt replaces it. recheckUser uses INVISIBLE for the
        // same reason.
        layout.setVisibility(View.INVISIBLE);

        // Guest content: a two-line prompt and a button that opens the sign-in screen. It is
        // centered over the invisible profile layout.
        loginBox = new LinearLayout(context);
        loginBox.setLayoutParams(FrameParams.get(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        loginBox.setOrientation(LinearLayout.VERTICAL);

        AppText text = new AppText(context);
        text.setTextColor(Color.DKGRAY);
        text.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{0, margin + medium, 0, medium}, Gravity.CENTER));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setMaxLines(2);
        text.bold();
        text.setShadowLayer(line, line, line, Color.LTGRAY);
        text.setGravity(Gravity.CENTER);
        text.setText("برای استفاده از امکانات دمبل وارد\nحساب کاربری خود شوید.");

        Button btn = new Button(context);
        btn.setGravity(Gravity.CENTER);
        btn.setAllCaps(false);
        btn.setLayoutParams(LinearParams.get(toPx(180), toPx(40), new int[]{margin, medium, margin, medium}, Gravity.CENTER_HORIZONTAL));
        btn.setTypeface(context.getTypeface(), Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btn.setTextColor(Color.BLACK);
        btn.setBackgroundResource(R.drawable.button_accent);
        btn.setText("ورود / ثبت نام");
        btn.setPadding(0, 0, 0, 0);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                context.redirect(SignActivity.class);

            }
        });

        // Single-line label in the top-right corner, ellipsized at the end, with a date icon. Its
        // text is set only in recheckUser.
        label = new AppText(context);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.RIGHT);
        label.setMaxLines(1);
        label.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{medium, medium, medium, 0}, Gravity.RIGHT | Gravity.TOP));
        label.setTextColor(Color.GRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        label.setCompoundDrawablePadding(small);

        Drawable icon = context.getResources().getDrawable(R.drawable.ic_date);
        label.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

        loginBox.addView(text);
        loginBox.addView(btn);

        card.addView(layout);
        card.addView(loginBox);
        card.addView(this.label);

        return card;
    }

    /**
     * Builds one of the card's header labels, styled by type: NAME is large and bold with an edit
     * icon, BIO is mid-sized with default text, and PRICE is small. Any other type keeps only the
     * shared defaults. Each label is stored in textHashMap under its type, so building the same
     * type twice replaces the earlier entry.
     */
    private View title(int type) {

        AppText label = new AppText(context);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(parseColor(R.color.colorPrimary));
        label.setMaxLines(3);

        switch (type) {
            case NAME:
                // The top margin of medium plus half the avatar pushes the name below the part of
                // the avatar that overlaps the card.
                label.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{medium, (int) (medium + avatarSize * 1f / 2), medium, 0}, Gravity.CENTER_HORIZONTAL));
                label.setTextColor(Color.BLACK);
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                label.bold();
                label.setCompoundDrawablePadding(small);

                Drawable icon = getResources().getDrawable(R.drawable.ic_edit_profile);
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                break;
            case BIO:
                label.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{medium, 0, medium, medium}, Gravity.CENTER_HORIZONTAL));
                label.setTextColor(Color.DKGRAY);
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                // Default bio text. recheckUser replaces it with the user's bio or hides the label
                // when the bio is null or empty.
                label.setText("بیوگرافی مختصری درباره من");
                break;
            case PRICE:
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                label.setTextColor(Color.GRAY);
                label.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{medium, 0, medium, margin}, Gravity.CENTER_HORIZONTAL));
                break;
        }


        textHashMap.put(type, label);

        return label;

    }

    /**
     * Builds a horizontal strip 1.3 times the toolbar height, holding three equally weighted
     * sections with thin dividers between them.
     */
    private View sections() {

        LinearLayout linear = new LinearLayout(context);
        linear.setBackgroundResource(R.color.lite);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setLayoutParams(LinearParams.get(MATCH_PARENT, (int) (toolbar_size * 1.3f)));

        linear.addView(section(0));
        linear.addView(line());
        linear.addView(section(1));
        linear.addView(line());
        linear.addView(section(2));

        // The empty listener makes the strip clickable, so taps on its dividers or gaps are
        // consumed here and do not reach the card layout's edit-profile handler.
        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return linear;
    }

    /**
     * Builds section i. Index 0 opens messages, 1 opens transactions and 2 opens the charge panel.
     * The zero width with weight 1 splits the strip into equal thirds. An index outside 0..2 gives
     * an empty section with no action.
     */
    private View section(final int i) {

        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(0, MATCH_PARENT, 1f));

        LinearLayout linear = new LinearLayout(context);
        linear.setLayoutParams(FrameParams.get(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(sectionImage(i));
        linear.addView(sectionText(i));

        // Material devices get a wide accent ripple. Older ones get the theme's selectable
        // background.
        if (isMaterial)
            linear.setBackground(wideRipple(parseColor(R.color.colorAccent)));
        else
            linear.setBackgroundResource(context.selectableBackground());

        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guests get no response from these sections, since every target needs a signed-in
                // user.
                if (context.user == null) return;

                switch (i) {
                    case 0:
                        context.redirect(MessageActivity.class);
                        break;
                    case 1:
                        context.redirect(TransactionActivity.class);
                        break;
                    case 2:
                        context.showSliding(ViewManager.Type.CHARGE);
                        break;
                }

            }
        });

        frame.addView(linear);

        // Only the messages section carries the unread dot. It stays GONE until refresh finds
        // unread admin messages.
        if (i == 0) {
            alert = new View(context);
            alert.setLayoutParams(FrameParams.get(medium, medium, new int[]{medium, medium, margin, medium}, Gravity.RIGHT | Gravity.TOP));
            if (isMaterial) alert.setElevation(tiny);
            alert.setBackgroundResource(R.drawable.shape_circle_red);
            alert.setVisibility(View.GONE);
            frame.addView(alert);
        }

        return frame;
    }

    /**
     * Builds the one-line caption under a section icon. The caption is chosen by the same index as
     * sectionImage and the click switch in section.
     */
    private View sectionText(int i) {

        AppText title = new AppText(context);
        title.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, new int[]{small, tiny, small, 0}, Gravity.CENTER_HORIZONTAL));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(1);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(parseColor(R.color.colorPrimary));

        switch (i) {
            case 0:
                title.setText("پیام ها");
                break;
            case 1:
                title.setText("تراکنش ها");
                break;
            case 2:
                title.setText("افزایش اعتبار");
                break;
        }

        return title;
    }

    /**
     * Builds the section icon as a 30dp square. The image is chosen by index, and an unknown index
     * leaves it empty.
     */
    private View sectionImage(int i) {

        int width = toPx(30);

        ImageView image = new ImageView(context);
        image.setLayoutParams(LinearParams.get(width, width, new int[]{0, 0, 0, tiny}, Gravity.CENTER_HORIZONTAL));

        switch (i) {
            case 0:
                image.setImageResource(R.drawable.ic_message);
                break;
            case 1:
                image.setImageResource(R.drawable.ic_transaction);
                break;
            case 2:
                image.setImageResource(R.drawable.ic_purse);
                break;
        }

        return image;

    }

    /**
     * Builds a vertical divider. this.line is the inherited thickness field, not this method, and
     * sets its width.
     */
    private View line() {
        View line = new View(context);
        line.setLayoutParams(LinearParams.get(this.line, MATCH_PARENT));
        line.setBackgroundColor(Color.LTGRAY);
        return line;
    }

    /**
     * Builds the action list. It is placed below the card through the card's id, and its rows
     * appear in the order share, order tracking, about and support.
     */
    private View list() {

        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setLayoutParams(RelativeParams.get(MATCH_PARENT, WRAP_CONTENT, new long[]{RelativeLayout.BELOW, 65402633}));
        scroll.setSmoothScrollingEnabled(true);

        LinearLayout linear = new LinearLayout(context);
        linear.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        linear.setOrientation(LinearLayout.VERTICAL);

        linear.addView(field(SHARE));
        linear.addView(field(ORDER));
        linear.addView(field(ABOUT));
        linear.addView(field(SUPPORT));

        scroll.addView(linear);

        return scroll;
    }

    /**
     * Builds one list row. The label takes the remaining width through weight 1, and the icon sits
     * at the end. Tapping the row runs the action chosen by type.
     */
    private View field(final int type) {

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setLayoutParams(LinearParams.get(MATCH_PARENT, toPx(50)));
        linear.setBackgroundResource(context.selectableBackground());
        linear.addView(tv(type));
        linear.addView(icon(type));

        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The outer catch absorbs any failure, for example a missing handshake or
                // handshake information. Such a failure is printed and the tap does nothing, with
                // no crash.
                try {

                    Handshake handshake = UserInstance.getHandshake(context);

                    switch (type) {
                        case SHARE:

                            // The share event is tracked before the guest check, so every tap is
                            // counted whether or not a user is signed in.
                            TrackerInstance.track(TrackerInstance.TrackType.SHARE);

                            // Guests share the handshake's share text through a plain share
                            // intent, while signed-in users get the ShareActivity screen.
                            if (context.user == null)
                                context.intentShare(handshake.getInformation().getShare_text());
                            else
                                context.redirect(ShareActivity.class);

                            break;
                        case ABOUT:

                            context.redirect(AboutActivity.class);

                            break;
                        case ORDER:

                            TrackerInstance.track(TrackerInstance.TrackType.ORDERS);

                            // Guests are shown the sign-in panel instead of the order list.
                            if (context.user == null)
                                context.showSliding(ViewManager.Type.SIGN);
                            else
                                context.redirect(OrderListActivity.class);

                            break;
                        case SUPPORT:

                            // The inner catch limits a failure here to the support case alone, and
                            // it only prints the error.
                            try {
                                context.intentCall(handshake.getInformation().getAbout_text());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            break;
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });

        return linear;
    }

    /**
     * Builds the row's end icon, a square margin wide and high. Unknown types leave it empty.
     */
    private View icon(int type) {

        ImageView image = new ImageView(context);
        image.setLayoutParams(LinearParams.get(margin, margin, new int[]{medium, 0, margin, 0}, Gravity.CENTER_VERTICAL));

        switch (type) {
            case ORDER:
                image.setImageResource(R.drawable.ic_date_primary);
                break;
            case PLAN:
                image.setImageResource(R.drawable.ic_branovio_primary);
                image.setImageResource(R.drawable.ic_event_note);
                break;
            case SUPPORT:
                image.setImageResource(R.drawable.ic_support);
                break;
            case ABOUT:
                image.setImageResource(R.drawable.ic_question);
                break;
            case SHARE:
                image.setImageResource(R.drawable.ic_share_primary);
                break;
        }


        return image;
    }

    /**
     * Builds the row's title. It fills the row through weight 1, is right-aligned and vertically
     * centered, and is ellipsized to one line.
     */
    private View tv(int type) {

        AppText label = new AppText(context);
        label.setLayoutParams(LinearParams.get(0, MATCH_PARENT, 1f));
        label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        label.setMaxLines(1);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(parseColor(R.color.colorPrimary));

        switch (type) {
            case ORDER:
                label.setText("پیگیری سفارش");
                break;
            case PLAN:
                label.setText("برنامه های من");
                break;
            case SUPPORT:
                label.setText("تماس با پشتیبانی");
                break;
            case ABOUT:
                label.setText("درباره ما");
                break;
            case SHARE:
                label.setText("اشتراک گذاری");
                break;
        }

        return label;
    }

    /**
     * Builds a toolbar three times the toolbar height in the primary color, with a tiled pattern
     * image filling it. The logo and avatar are drawn over it.
     */
    private View header() {

        AppToolbar toolbar = new AppToolbar(context);
        if (isMaterial) toolbar.setElevation(line);
        toolbar.setLayoutParams(RelativeParams.get(MATCH_PARENT, toolbar_size * 3));
        toolbar.setBackgroundResource(R.color.colorPrimary);

        toolbar.addView(pattern());

        return toolbar;
    }

    /**
     * Builds the logo: 100dp wide and one toolbar tall, centered at the top of the page.
     */
    private View logo() {

        int width = toPx(100);

        ImageView image = new ImageView(context);
        if (isMaterial) image.setElevation(tiny);
        image.setLayoutParams(RelativeParams.get(width, toolbar_size, new int[]{0, 0, 0, 0}, new long[]{RelativeLayout.CENTER_HORIZONTAL}));
        image.setImageResource(R.mipmap.branovio_logo);

        return image;

    }

    private View pattern() {

        ImageView image = new ImageView(context);
        image.setLayoutParams(ToolbarParams.get(MATCH_PARENT, MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.tile_pattern_v1);

        return image;
    }

    /**
     * After the base update, this copies the basket's item count onto the basket button. The null
     * check covers a call that arrives before btn(false) has assigned the field.
     */
    @Override
    public void updateBasket() {
        super.updateBasket();
        if (basketBtn != null) basketBtn.setCounter(BasketInstance.getInstance().getAll());
    }

    /**
     * Switches every user-dependent view between the two states. Guests get the prompt and the
     * default avatar, and the badge, sign-out button and subscription label are hidden. Signed-in
     * users get the profile layout filled from context.user.
     */
    @Override
    public void recheckUser() {
        super.recheckUser();

        if (context.user == null) {

            this.add.setVisibility(View.GONE);
            this.exitBtn.setVisibility(View.GONE);
            layout.setVisibility(View.INVISIBLE);
            loginBox.setVisibility(View.VISIBLE);
            image.setImageResource(R.mipmap.avatar_male);
            label.setVisibility(View.GONE);

        } else {

            this.add.setVisibility(View.VISIBLE);
            this.exitBtn.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            loginBox.setVisibility(View.GONE);

            // The subscription label appears only for a positive day count. The span enlarges the
            // digits up to the first space, so a count of 12 shows "12" at 13dp against the
            // label's 9dp.
            if (context.user.getVideo_subscription_remain() > 0) {
                String remainText = context.user.getVideo_subscription_remain() + " روز باقیمانده";
                SpannableString spannableString = new SpannableString(remainText);
                spannableString.setSpan(new AbsoluteSizeSpan(13, true), 0, remainText.indexOf(" "), 0);
                label.setText(spannableString);
                label.setVisibility(View.VISIBLE);
            } else label.setVisibility(View.GONE);

            // Two spaces separate the formatted price from the text on each side. The spans run
            // from the first double space to the double space before the currency word, so for a
            // price formatted as 5,000 the range is "  5,000", drawn at 17dp in the accent color.
            String walletText = "میزان اعتبار  " + context.formatPrice(context.user.getWallet()) + "  تومان";
            SpannableString spannableString = new SpannableString(walletText);
            spannableString.setSpan(new AbsoluteSizeSpan(17, true), walletText.indexOf("  "), walletText.indexOf("  تومان"), 0);
            spannableString.setSpan(new ForegroundColorSpan(parseColor(R.color.colorAccent)), walletText.indexOf("  "), walletText.indexOf("  تومان"), 0);
            textHashMap.get(PRICE).setText(spannableString);
            textHashMap.get(NAME).setText(context.user.getUsername());
            // A null or empty bio hides the BIO label instead of leaving the default text.
            if (context.user.getProfile().getBio() != null && context.user.getProfile().getBio().length() > 0) {
                textHashMap.get(BIO).setText(context.user.getProfile().getBio());
                textHashMap.get(BIO).setVisibility(View.VISIBLE);
            } else textHashMap.get(BIO).setVisibility(View.GONE);

            // Loads the avatar address into the circle, falling back to the default avatar.
            context.loadImage(context.user.getAvatar(), image, context.getDefaultAvatar());
        }

    }

    /**
     * Uploads the picked image as a multipart-style map under the key "file". If the response has
     * no media, data or image address, the spinner stops and nothing more happens. Otherwise the
     * address goes to setAvatar, and the spinner stays on because setAvatar's callbacks turn it
     * off. A retry uploads the same path again.
     */
    private void uploadFile(final String path) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("file", new File(path));

        context.oracle().uploadFile(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String json) {

                // The raw JSON is parsed into Media, and the null checks that follow cover both an
                // empty body and missing nested fields.
                Media media = BaseView.GSON.fromJson(json, Media.class);

                if (media == null || media.getData() == null || media.getData().getImage_address() == null) {
                    setRefreshing(false);
                    return;
                }

                setAvatar(media.getData().getImage_address());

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
                uploadFile(path);
            }
        }, map);

    }

    /**
     * Saves an uploaded image address as the profile avatar by sending a User that carries only
     * that address. On success it updates context.user in memory and persists it with
     * UserInstance.setUser, so later recheckUser calls and app restarts see the new avatar. The
     * picked file is already on screen, so nothing is reloaded.
     */
    private void setAvatar(final String path) {

        User user = new User();
        user.setAvatar(path);

        context.oracle().setAvatar(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String json) {
                setRefreshing(false);

                // Updated only after the server accepts the change, so a failed save leaves the
                // old address in the stored user.
                context.user.setAvatar(path);
                UserInstance.setUser(context.user, context);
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
                setAvatar(path);
            }
        }, user);

    }

    /**
     * Mirrors the base refreshing state onto the avatar spinner, so both upload steps show
     * progress over the avatar.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        spinKitView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * After the base refresh, this shows or hides the unread-message dot from the user's admin
     * unread count. For guests the dot is left unchanged, and any failure is only printed.
     */
    @Override
    public void refresh() {
        super.refresh();

        try {
            if (context.user != null) {
                if (context.user.getAdmin_unread_messages() > 0) alert.setVisibility(View.VISIBLE);
                else alert.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
