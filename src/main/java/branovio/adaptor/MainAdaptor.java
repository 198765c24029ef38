/*
 * Builds and fills the rows of a RecyclerView whose look depends on one Type chosen at
 * construction. createView assembles each row in code from layouts, cards and text views, and tags
 * the parts that change per item with the integer id constants. Holder then looks those parts up
 * by id, so a field stays null when its row type does not build that id. onBindViewHolder first
 * shows or hides spacer views through setMargins, then casts the list element for the current Type
 * and sets text, images and click listeners. Taps store the chosen item in AppInstance and call
 * context.redirect, or, in compare flows, hand a product back as JSON through setResult and finish
 * the activity.
 */
package branovio.adaptor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import branovio.Application;
import branovio.R;
import branovio.activity.ChatActivity;
import branovio.activity.FeedActivity;
import branovio.activity.PlayerActivity;
import branovio.activity.ProductActivity;
import branovio.activity.SelectActivity;
import branovio.activity.StoryActivity;
import branovio.activity.TrainerActivity;
import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.TrackerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Banner;
import branovio.model.Category;
import branovio.model.Coach;
import branovio.model.CoachCategory;
import branovio.model.Feed;
import branovio.model.FeedCategory;
import branovio.model.Message;
import branovio.model.Payment;
import branovio.model.Product;
import branovio.model.Receipt;
import branovio.model.User;
import branovio.model.Video;
import branovio.view.SelectView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static android.widget.RelativeLayout.CENTER_IN_PARENT;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;

/**
 * The list is untyped, and each binder casts its elements to the model class it expects for the
 * current Type. A list holding the wrong class therefore throws ClassCastException on bind, not
 * when the adapter is built.
 */
public class MainAdaptor extends RecyclerView.Adapter<MainAdaptor.Holder> {

    /**
     * Passed as itself and as its negation to transactionItemBox, where true picks the upper box
     * (title and price) and false the lower one (detail and date).
     */
    private static final boolean IS_BIG = true;
    /**
     * Ids for the spacer views made by space(). Holder finds them with findViewById and setMargins
     * switches their visibility per position.
     */
    private static final int LEFT = 50447183;
    private static final int RIGHT = 50447184;
    private static final int BOTTOM = 50447182;
    private static final int TOP = 50447181;
    /**
     * Ids of the two counters in the video detail block. Like every id here, each must be unique
     * within one row, because Holder keeps only the first view findViewById returns for it.
     */
    private static final int LIKES = 8818714;
    private static final int VIEWS = 65841;
    /**
     * Several of these ids also serve as RelativeLayout anchors, as in the rule arrays {BELOW,
     * TITLE} and {LEFT_OF, IMAGE}, so renaming or renumbering one changes both the Holder lookup
     * and the layout rules.
     */
    public static final int HEADER = 99666201;
    public static final int FOOTER = 99666202;
    public static final int FUNCTION = 99666203;
    public static final int DETAIL = 99666204;
    private static final int ADVERTISE = 8487247;
    public static final int LABEL = 514514;
    public static final int FAVORITE = 651116;
    public static final int AVATAR = 65408636;
    public static final int DISCOUNT = 659916;
    public static final int TABS = 5146514;
    public static final int LAYOUT = 51484514;
    public static final int DESCRIPTION = 65198333;
    public static final int TIME = 32406666;
    public static final int PRICE = 651114;
    public static final int DATE = 3240008;
    public static final int CHECK_BOX = 65413633;
    public static final int RADIO = 6669998;
    public static final int PLUS = 65991063;
    public static final int MINUS = 35991063;
    public static final int SEARCH = 6481888;
    public static final int DELETE = 6599163;
    public static final int IMAGE = 65402636;
    public static final int CLICK = 2000882;
    public static final int CARD = 65402633;
    public static final int TV = 654086;
    public static final int TEXT = 408636;
    public static final int TITLE = 65403686;
    public static final int EDIT = 6599993;
    public static final int ICON = 200000882;
    /**
     * Fixed for the adapter's lifetime. Both createView and onBindViewHolder switch on it, so
     * every row in one adapter uses the same builder and binder.
     */
    private Type type;
    private BaseActivity context;
    /**
     * Holds the caller's list by reference, not a copy. getItemCount and every binder read it
     * live, so callers that change it must notify the adapter themselves.
     */
    private ArrayList list;
    /**
     * Set through setMode and compared with SelectView.MODE_COMPARE when deciding visibility and
     * tap behaviour. setMargins also checks it against the literal 1 for PRODUCTS.
     */
    private int mode;
    /**
     * dimen[0] is used as a width in the size calculations for 16:9 feed and video frames and for
     * trainer images.
     */
    public float[] dimen;
    /**
     * Pixel sizes copied from the activity in the constructor. Later changes on the activity do
     * not reach this adapter.
     */
    public int toolbar_size, margin, medium, small, tiny, line, big;
    /**
     * Every setElevation call in this class runs only when this is true. CardView elevation is set
     * through setCardElevation regardless of it.
     */
    public boolean isMaterial;

    /**
     * Returns the same instance the adapter reads, so edits through it change what the next bind
     * shows.
     */
    public ArrayList getList() {
        return list;
    }

    /**
     * Each constant picks one builder in createView and one binder in onBindViewHolder. Several
     * share a builder and differ only through checks on type inside it: the three video types in
     * videoItem, the four feed types in feedItem, and the two product types in productItem.
     */
    public enum Type {
        PRODUCT_HORIZONTAL, ORDER, PRODUCTS, PACKAGE, VITRINE, BASKET, COACH_VITRINE,
        TRAINER, FEED, FEED_CATEGORY, FEED_BANNER, VIDEO_STORY, VIDEO_FAVORITE, VIDEO,
        MESSAGE, TRANSACTION, SEARCH, FEED_LINEAR, VIDEO_LINEAR
    }

    /**
     * Used in compare flows to turn a product, or a one-element product array, into the JSON
     * string put into the result Intent.
     */
    public static final Gson GSON = Application.GSON;

    /**
     * Copies the activity's pixel sizes, width array and material flag once, so the builders can
     * read them from fields.
     */
    public MainAdaptor(BaseActivity context,
                       ArrayList list, Type type, int span) {
        this.context = context;
        this.list = list;
        this.type = type;
        toolbar_size = context.toolbar_size;
        isMaterial = context.isMaterial;
        margin = context.margin;
        medium = context.medium;
        dimen = context.dimen;
        small = context.small;
        tiny = context.tiny;
        line = context.line;
        big = context.big;
    }

    /**
     * Converts dp to pixels through the activity. Some builders call context.toPx with float
     * arguments directly instead.
     */
    private int toPx(int dp) {
        return context.toPx(dp);
    }

    /**
     * Visibility choices in setProduct read mode at bind time, while the click lambdas read the
     * field when tapped. A change without notifying the adapter leaves bound rows showing one mode
     * and acting on the new one.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * viewType is forwarded, but every builder chooses its layout from type alone.
     */
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(createView(viewType));
    }

    /**
     * Defers to the base class, so all rows share one view type and any holder can be reused for
     * any position. Binders therefore reset each visibility they depend on, as setProduct does for
     * the advertise and click views.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Counts every element, including advertisement products that setProduct draws as banners
     * instead of product cards.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Every current Type constant has a case, so the default empty Space is reached only by a
     * constant added later without a builder. That Space carries none of the ids, and each Holder
     * field would then be null.
     */
    private View createView(int viewType) {
        switch (type) {
            case ORDER:
                return orderItem(viewType);
            case SEARCH:
                return searchItem(viewType);
            case MESSAGE:
                return messageItem(viewType);
            case TRANSACTION:
                return transactionItem(viewType);
            case VIDEO:
            case VIDEO_LINEAR:
            case VIDEO_FAVORITE:
                return videoItem(viewType);
            case VIDEO_STORY:
                return videoStoryItem(viewType);
            case FEED:
            case FEED_BANNER:
            case FEED_CATEGORY:
            case FEED_LINEAR:
                return feedItem(viewType);
            case TRAINER:
                return trainerItem(viewType);
            case BASKET:
                return basketItem(viewType);
            case PRODUCTS:
            case PRODUCT_HORIZONTAL:
                return productItem(viewType);
            case COACH_VITRINE:
            case VITRINE:
                return vitrineItem(viewType);
            case PACKAGE:
                return packageItem(viewType);
            default:
                return new Space(context);
        }
    }

    /**
     * Card holding a white frame in which the status label and a right-aligned text column
     * overlap. setOrders puts the receipt code in TITLE, the address and postcode in DETAIL, the
     * item lines and total in DESCRIPTION, and the status text in LABEL.
     */
    private View orderItem(int viewType) {
        CardView card = new CardView(context);
        card.setLayoutParams(
                LinearParams.get(-1, -2,
                        new int[]{medium, medium, medium, small}));
        card.setCardElevation(tiny);
        card.setRadius(medium);
        card.setCardBackgroundColor(Color.WHITE);

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(FrameParams.get(-1, -2));

        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(-1, -2));
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(orderTv(LABEL));
        frame.addView(orderBox());
        linear.addView(frame);
        card.addView(linear);
        return card;
    }

    private View orderBox() {
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        // The column is centred vertically in the same FrameLayout as the label, so its margins
        // are what keep the text from running under the label at the top.
        linear.setLayoutParams(FrameParams.get(-1, -2,
                new int[]{margin, margin, medium, margin}, Gravity.CENTER_VERTICAL));
        linear.addView(orderTv(TITLE));
        linear.addView(orderTv(DETAIL));
        linear.addView(orderTv(DESCRIPTION));
        return linear;
    }

    /**
     * Styles one text view by its id. An id outside the switch keeps only the id and end ellipsis
     * and gets no layout params.
     */
    private View orderTv(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        switch (id) {
            case LABEL:
                tv.setGravity(Gravity.CENTER);
                if (isMaterial) tv.setElevation(tiny);
                tv.setMaxLines(1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                tv.setTextColor(Color.WHITE);
                // Fixed 25dp height with wrap-content width. setOrders pads the status with spaces
                // so the rounded accent background extends past the text on both sides.
                int height = context.toPx(25f);
                tv.setLayoutParams(FrameParams.get(-2, height,
                        new int[]{medium, medium, medium, medium}, Gravity.TOP | Gravity.LEFT));
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(context.parseColor(R.color.colorAccent));
                drawable.setCornerRadius(margin);
                tv.setBackgroundDrawable(drawable);
                break;
            case TITLE:
                tv.bold();
                tv.setMaxLines(2);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setGravity(Gravity.RIGHT);
                tv.setTextColor(Color.DKGRAY);
                tv.setLayoutParams(LinearParams.get(-2, -2,
                        new int[]{0, 0, 0, small}, Gravity.RIGHT));
                break;
            case DETAIL:
                tv.setGravity(Gravity.RIGHT);
                // Up to 10 lines, enough for the address line plus the postcode line that
                // setOrders writes here.
                tv.setMaxLines(10);
                tv.bold();
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setTextColor(Color.GRAY);
                tv.setLayoutParams(LinearParams.get(-2, -2,
                        new int[]{0, 0, 0, small}, Gravity.RIGHT));
                break;
            case DESCRIPTION:
                tv.setGravity(Gravity.RIGHT);
                // Up to 100 lines because setOrders writes one line per basket entry, then a blank
                // line and the total, into this view.
                tv.setMaxLines(100);
                tv.bold();
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tv.setTextColor(context.parseColor(R.color.colorAccent));
                tv.setLayoutParams(LinearParams.get(-1, -2,
                        new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL));
                break;
        }
        return tv;
    }

    /**
     * The frame stacks three children in order: a circular image on the right, the text column,
     * and last a full-size CLICK view. Being added last puts the CLICK view on top, so it receives
     * taps for the whole row.
     */
    private View searchItem(int viewType) {
        FrameLayout frame = new FrameLayout(context);
        // Row height is the toolbar height plus medium, e.g. 168 + 24 = 192px, and the 50dp image
        // is centred vertically within it.
        int height = toolbar_size + medium;
        frame.setLayoutParams(LinearParams.get(-1, height,
                new int[]{medium, tiny, medium, tiny}));
        if (isMaterial) frame.setElevation(1);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(searchIcon());
        frame.addView(searchBox());
        frame.addView(searchClickable());
        return frame;
    }

    /**
     * TITLE gets one bold black line at 13dp. Any other id, here only DETAIL, gets two grey lines
     * at 12dp.
     */
    private View searchTv(int id) {
        AppText tv = new AppText(context);
        tv.setLayoutParams(LinearParams.get(-1, -2));
        tv.setGravity(Gravity.RIGHT);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        if (id == TITLE) {
            tv.setMaxLines(1);
            tv.bold();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv.setTextColor(Color.BLACK);
        } else {
            tv.setMaxLines(2);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tv.setTextColor(Color.GRAY);
        }
        return tv;
    }

    /**
     * Covers the whole frame and carries the selectable background, so the touch feedback draws
     * over the image and text. setSearch attaches the row's listener to this view.
     */
    private View searchClickable() {
        View view = new View(context);
        view.setId(CLICK);
        if (isMaterial) view.setElevation(medium);
        view.setBackgroundResource(context.selectableBackground());
        view.setLayoutParams(FrameParams.get(-1, -1));
        return view;
    }

    private View searchBox() {
        // The box's third margin reserves the icon's 50dp width plus the margin on both sides of
        // it, so the right-aligned text ends before the image. E.g. margin 16px and 50dp at 3x
        // density give 16 + 150 + 16 = 182px.
        int iconSpace = margin + context.toPx(50f) + margin;
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(FrameParams.get(-1, -2,
                new int[]{margin, 0, iconSpace, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        linear.addView(searchTv(TITLE));
        linear.addView(searchTv(DETAIL));
        return linear;
    }

    private View searchIcon() {
        int size = context.toPx(50f);
        CircleImageView image = new CircleImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setId(IMAGE);
        image.setLayoutParams(FrameParams.get(size, size,
                new int[]{margin, 0, margin, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        return image;
    }

    /**
     * Card with two stacked FrameLayouts. In each, one text view has RIGHT gravity and the other
     * LEFT, so title and price, then detail and date, sit at opposite ends of the same line.
     */
    private View transactionItem(int viewType) {
        CardView card = new CardView(context);
        card.setLayoutParams(LinearParams.get(-1, -2,
                new int[]{margin, medium, margin, small}));
        card.setRadius(small);
        card.setCardBackgroundColor(Color.WHITE);
        card.setCardElevation(tiny);

        LinearLayout linear = new LinearLayout(context);
        linear.setLayoutParams(FrameParams.get(-1, -2,
                new int[]{margin, 0, margin, 0}));
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(transactionItemBox(IS_BIG));
        linear.addView(transactionItemBox(!IS_BIG));
        card.addView(linear);
        return card;
    }

    /**
     * isTop swaps the vertical margins: the upper box gets margin above and medium below, and the
     * lower box medium above and margin below. This keeps the outer gaps of the card equal to
     * margin.
     */
    private View transactionItemBox(boolean isTop) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(-1, -2,
                new int[]{0, isTop ? margin : medium, 0, isTop ? medium : margin}));
        if (isTop) {
            frame.addView(transactionTv(TITLE));
            frame.addView(transactionTv(PRICE));
        } else {
            frame.addView(transactionTv(DETAIL));
            frame.addView(transactionTv(DATE));
        }
        return frame;
    }

    private View transactionTv(int id) {
        AppText tv = new AppText(context);
        tv.setTextColor(Color.DKGRAY);
        tv.setMaxLines(1);
        tv.setId(id);
        // Centre gravity applies inside each wrap-content view. Horizontal placement comes from
        // the layout gravity set per id below.
        tv.setGravity(Gravity.CENTER);
        switch (id) {
            case TITLE:
                tv.setLayoutParams(FrameParams
                        .get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tv.bold();
                break;
            case PRICE:
                tv.setLayoutParams(FrameParams
                        .get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                break;
            case DETAIL:
                tv.setLayoutParams(FrameParams
                        .get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                break;
            case DATE:
                tv.setLayoutParams(FrameParams
                        .get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
                tv.setTextColor(Color.GRAY);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                break;
        }
        return tv;
    }

    /**
     * A RelativeLayout holds an unread marker at the top right, the title, the date aligned to the
     * parent's left, and the body placed BELOW the title. The marker is added first, so the later
     * text views draw over it where they overlap.
     */
    private View messageItem(int viewType) {
        CardView card = new CardView(context);
        card.setLayoutParams(LinearParams.get(-1, -2,
                new int[]{margin, medium, margin, small}));
        card.setRadius(small);
        card.setCardBackgroundColor(Color.WHITE);
        card.setCardElevation(tiny);

        RelativeLayout rela = new RelativeLayout(context);
        rela.setLayoutParams(FrameParams.get(-1, -2));
        rela.addView(messageAlert());
        rela.addView(messageTitle(TITLE));
        rela.addView(messageTitle(DATE));
        rela.addView(messageTitle(DESCRIPTION));
        card.addView(rela);
        return card;
    }

    private View messageAlert() {
        // The negative margins of medium + small pull the marker past the layout's top and right
        // edges.
        int size = big;
        View view = new ImageView(context);
        view.setId(IMAGE);
        view.setLayoutParams(RelativeParams.get(size, size,
                new int[]{0, -medium - small, -medium - small, 0},
                new long[]{ALIGN_PARENT_RIGHT, ALIGN_PARENT_TOP}));
        view.setBackgroundResource(R.drawable.shape_circle_accent);
        return view;
    }

    private View messageTitle(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.RIGHT);
        switch (id) {
            case TITLE:
                tv.bold();
                tv.setMaxLines(3);
                // 80dp on the first margin keeps the wrapped title clear of the date, which sits
                // at the parent's left edge on the same band.
                tv.setLayoutParams(RelativeParams.get(-1, -2,
                        new int[]{context.toPx(80f), medium, margin, 0}));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setTextColor(Color.BLACK);
                break;
            case DATE:
                tv.setLayoutParams(RelativeParams.get(-2, -2,
                        new int[]{margin, medium + tiny, 0, 0},
                        new long[]{ALIGN_PARENT_LEFT}));
                tv.setMaxLines(1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setTextColor(Color.GRAY);
                // The date text sits beside the ic_date drawable with a gap of small between them.
                tv.setCompoundDrawablePadding(small);
                tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_date), null, null, null);
                break;
            case DESCRIPTION:
                tv.setLayoutParams(RelativeParams.get(-1, -2,
                        new int[]{margin, medium, margin, margin},
                        new long[]{BELOW, TITLE}));
                // Up to 300 lines so long bodies show in full. setMessage runs Linkify on this
                // view, and found links take the accent colour set below.
                tv.setMaxLines(300);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                tv.setTextColor(Color.DKGRAY);
                tv.setLinkTextColor(context.parseColor(R.color.colorAccent));
                break;
        }
        return tv;
    }

    /**
     * One builder for VIDEO, VIDEO_LINEAR and VIDEO_FAVORITE. VIDEO_LINEAR gives a full-width
     * vertical card with a 16:9 thumbnail; the other two give a 300dp-wide horizontal item behind
     * a leading spacer.
     */
    private View videoItem(int viewType) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(-2, -2));

        LinearLayout linear = new LinearLayout(context);
        int imageWidth = toPx(135);
        int imageHeight = toPx(190);
        if (type == Type.VIDEO) {
            linear.setOrientation(LinearLayout.HORIZONTAL);
            linear.setLayoutParams(FrameParams.get(-2, -2));
            imageWidth = toPx(240);
            imageHeight = toPx(160);
        } else if (type == Type.VIDEO_LINEAR) {
            // VIDEO_LINEAR replaces the outer wrap-content params with match-parent width so its
            // card can stretch across the list.
            frame.setLayoutParams(LinearParams.get(-1, -2));
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setLayoutParams(FrameParams.get(-1, -2,
                    new int[]{0, 0, 0, medium}));
        } else {
            linear.setOrientation(LinearLayout.HORIZONTAL);
            linear.setLayoutParams(FrameParams.get(-2, -2));
        }
        int frameWidth = toPx(300);
        int frameHeight;
        if (type == Type.VIDEO_LINEAR) {
            // 16:9 height from the width less two medium insets. E.g. dimen[0] 1080 and medium 24
            // give (1080 - 48) × 9 / 16 = 580.5, truncated to 580.
            frameHeight = (int) ((dimen[0] - medium - medium) * 9.0f / 16.0f);
        } else {
            // 169dp is about 300dp × 9 / 16 = 168.75, so the fixed 300dp frame is also close to
            // 16:9.
            frameHeight = toPx(169);
        }
        CardView card = new CardView(context);
        if (type == Type.VIDEO_LINEAR) {
            card.setLayoutParams(LinearParams.get(-1, -2,
                    new int[]{medium, 0, medium, 0}, Gravity.TOP));
        } else {
            card.setLayoutParams(LinearParams.get(-2, -2,
                    new int[]{0, 0, medium, 0}, Gravity.TOP));
        }
        card.setCardBackgroundColor(Color.DKGRAY);
        card.setRadius(tiny);
        card.setCardElevation(0);
        // Holds the cropped thumbnail, the duration badge in the bottom-left corner and a
        // full-size CLICK overlay. The overlay is added last, so it is topmost and catches taps.
        FrameLayout frame2 = new FrameLayout(context);
        if (type == Type.VIDEO_LINEAR) {
            frame2.setLayoutParams(FrameParams.get(-1, frameHeight,
                    new int[]{medium, 0, medium, 0}));
        } else {
            frame2.setLayoutParams(FrameParams.get(frameWidth, frameHeight));
        }
        frame2.addView(videoImage());
        frame2.addView(videoTv(LABEL));
        frame2.addView(videoClick());

        // VIDEO_LINEAR puts a TOP spacer above the card, and the other types a LEFT spacer before
        // it. Both start GONE, and setMargins shows them only for position 0.
        if (type == Type.VIDEO_LINEAR) {
            linear.addView(space(TOP));
            card.addView(frame2);
        } else {
            card.addView(frame2);
            linear.addView(space(LEFT));
        }
        linear.addView(card);
        frame.addView(linear);
        // The detail block fills the outer frame with a top margin of the thumbnail height plus
        // medium, which places it under the thumbnail. It is built GONE.
        frame.addView(videoDetail(frameHeight));
        return frame;
    }

    private View videoClick() {
        View view = new View(context);
        view.setId(CLICK);
        view.setBackgroundResource(context.selectableBackground());
        view.setLayoutParams(FrameParams.get(-1, -1));
        // On material devices the raised elevation keeps the overlay above the badge, which has
        // elevation tiny.
        if (isMaterial) view.setElevation(margin);
        return view;
    }

    /**
     * Puts the name view (id TV) at the right and a row with the like and view counters at the top
     * left. setVideo writes all three.
     */
    private View videoDetail(int height) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(FrameParams.get(-1, -2,
                new int[]{0, medium + height, 0, 0}, Gravity.BOTTOM | Gravity.RIGHT));
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setLayoutParams(FrameParams.get(
                -2, -2, Gravity.TOP | Gravity.LEFT));
        linear.addView(subVideoDetail(LIKES));
        linear.addView(subVideoDetail(VIEWS));
        frame.addView(videoTv(TV));
        frame.addView(linear);
        frame.setVisibility(View.GONE);
        return frame;
    }

    /**
     * LIKES and VIEWS share this builder. The gap between them is a right margin on LIKES for
     * VIDEO_LINEAR and a left margin on VIEWS otherwise, and VIDEO_LINEAR also gets bold 15dp text
     * and margin + small passed to setIcon.
     */
    private View subVideoDetail(int id) {
        AppClickableText text = new AppClickableText(context);
        text.setId(id);
        int left;
        if (id == LIKES) {
            text.setLayoutParams(LinearParams.get(-2, -2,
                    new int[]{
                            0, 0, type == Type.VIDEO_LINEAR ? medium : 0, 0}));
            left = R.drawable.ic_favorite_red;
        } else {
            text.setLayoutParams(LinearParams.get(-2, -2,
                    new int[]{type == Type.VIDEO_LINEAR ? 0 : medium, 0, 0, 0}));
            left = R.drawable.ic_eye;
        }
        text.setTextColor(Color.WHITE);
        if (type == Type.VIDEO_LINEAR) {
            text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } else {
            text.setTypeface(Typeface.SANS_SERIF);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        text.setMaxLine(1);
        // Radius and both offsets of the dark grey shadow behind the white text all equal line.
        text.setShadowLayer(line, line, line, Color.DKGRAY);
        text.setIcon(margin + (type == Type.VIDEO_LINEAR ? small : 0), left);
        text.removeMargin();
        return text;
    }

    private View videoImage() {
        ImageView view = new ImageView(context);
        view.setId(IMAGE);
        view.setLayoutParams(FrameParams.get(-1, -1));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    /**
     * Story bubble: an 80dp column that carries the CLICK id itself and holds the ringed avatar
     * with a two-line name under it. A LEFT spacer before it is shown only for the first row.
     */
    private View videoStoryItem(int viewType) {
        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setLayoutParams(LinearParams.get(-2, -2));
        horizontal.setOrientation(LinearLayout.HORIZONTAL);

        int size = toPx(80);
        LinearLayout linear = new LinearLayout(context);
        linear.setId(CLICK);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(LinearParams.get(size, -2,
                new int[]{small, 0, medium, 0}, Gravity.TOP));
        // storyImage draws the ring as an accent oval stroke on the frame and insets the circular
        // avatar by tiny on every side, so the ring stays visible around the picture.
        linear.addView(storyImage(size));
        linear.addView(videoTv(TITLE));
        horizontal.addView(space(LEFT));
        horizontal.addView(linear);
        return horizontal;
    }

    /**
     * TITLE is used by story bubbles, LABEL by the duration badge on thumbnails, and TV by the
     * name in the video detail block. Any other id gets only the shared settings above the
     * branches.
     */
    private View videoTv(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);
        if (id == TITLE) {
            tv.setTextColor(Color.DKGRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            tv.setLayoutParams(LinearParams.get(-2, -2,
                    new int[]{0, medium, 0, 0}, Gravity.CENTER_HORIZONTAL));
            tv.setMaxLines(2);
        } else if (id == LABEL) {
            // The badge is a white rounded pill whose corner radius is margin, raised by tiny on
            // material devices.
            if (isMaterial) tv.setElevation(tiny);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            drawable.setCornerRadius(margin);
            tv.setBackgroundDrawable(drawable);
            tv.setTextColor(Color.DKGRAY);
            tv.setLayoutParams(FrameParams.get(-2, -2,
                    new int[]{medium, medium, medium, medium},
                    Gravity.BOTTOM | Gravity.LEFT));
            tv.setMaxLines(1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            tv.setGravity(Gravity.CENTER);
        } else if (id == TV) {
            // VIDEO_LINEAR uses 15dp text for the name and the other video types 13dp, to match
            // the counters built by subVideoDetail.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, type == Type.VIDEO_LINEAR ? 15 : 13);
            tv.bold();
            tv.setMaxLines(4);
            tv.setLayoutParams(FrameParams
                    .get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.RIGHT));
            tv.setTextColor(Color.DKGRAY);
        }
        return tv;
    }

    private View storyImage(int size) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(size, size));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(tiny, context.parseColor(R.color.colorAccent));
        drawable.setShape(GradientDrawable.OVAL);
        frame.setBackgroundDrawable(drawable);
        CircleImageView avatar = new CircleImageView(context);
        avatar.setId(IMAGE);
        avatar.setLayoutParams(FrameParams.get(-1, -1,
                new int[]{tiny, tiny, tiny, tiny}));
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(avatar);
        return frame;
    }

    /**
     * Shared by four feed types. FEED_CATEGORY builds a small white tile with an icon and a name;
     * the others build an image frame with a detail block and a CLICK view on top, sized per type.
     */
    private View feedItem(int viewType) {
        int frameWidth = toPx(290);
        int frameHeight = toPx(163);

        LinearLayout linear = new LinearLayout(context);
        if (type == Type.FEED_LINEAR) {
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setLayoutParams(LinearParams.get(-1, -2,
                    new int[]{medium, 0, medium, medium}));
        } else {
            linear.setOrientation(LinearLayout.HORIZONTAL);
            linear.setLayoutParams(LinearParams.get(-2, -2));
        }
        if (type == Type.FEED_CATEGORY) {
            int size = toPx(90);
            int height = toPx(100);
            FrameLayout frame = new FrameLayout(context);
            // The category tile is a fixed 90 × 100dp box with a rounded white background.
            frame.setLayoutParams(LinearParams.get(size, height,
                    new int[]{0, medium + margin, medium, medium + small}));
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            drawable.setCornerRadius(tiny);
            frame.setBackgroundDrawable(drawable);
            if (isMaterial) frame.setElevation(tiny);

            LinearLayout linear2 = new LinearLayout(context);
            linear2.setLayoutParams(FrameParams.get(-2, -2, Gravity.CENTER));
            linear2.setOrientation(LinearLayout.VERTICAL);
            linear2.addView(feedImage(height));
            linear2.addView(feedText(TITLE));
            frame.addView(linear2);
            // The CLICK view is added after the content, so it covers the tile and receives the
            // tap that setFeed handles.
            frame.addView(feedClick());
            linear.addView(space(LEFT));
            linear.addView(frame);
        } else {
            FrameLayout frame = new FrameLayout(context);
            // FEED_BANNER takes dimen[0] as width and a 16:9 height, e.g. 1080 gives 607.
            // FEED_LINEAR fills the width and takes its height from dimen[0] less two medium
            // insets. Plain FEED keeps 290 × 163dp, also about 16:9.
            if (type == Type.FEED_BANNER) {
                frameWidth = (int) dimen[0];
                frameHeight = (int) (frameWidth * 9.0f / 16.0f);
            } else if (type == Type.FEED_LINEAR) {
                frameWidth = -1;
                frameHeight = (int) ((dimen[0] - medium - medium) * 9.0f / 16.0f);
            }
            if (type == Type.FEED_LINEAR) {
                frame.setLayoutParams(LinearParams.get(frameWidth, frameHeight,
                        new int[]{0, 0, 0, 0}));
            } else if (type == Type.FEED_BANNER) {
                // FEED_BANNER wraps its height because the frame holds the image at frameHeight
                // plus the detail block pushed below it by a top margin of frameHeight, so the row
                // grows to fit both.
                frame.setLayoutParams(LinearParams.get(frameWidth, -2,
                        new int[]{0, 0, 0, 0}));
            } else
                frame.setLayoutParams(LinearParams.get(frameWidth, frameHeight,
                        new int[]{0, 0, medium, 0}));
            // frameHeight is passed down so the banner image height and the detail block's top
            // offset use the same number.
            frame.addView(feedImage(frameHeight));
            frame.addView(feedDetail(frameHeight));
            frame.addView(feedClick());
            // FEED_LINEAR rows stack vertically and get a TOP spacer; the horizontal types get a
            // LEFT spacer before the frame.
            if (type == Type.FEED_LINEAR) linear.addView(space(TOP));
            else linear.addView(space(LEFT));
            linear.addView(frame);
        }
        return linear;
    }

    private View feedClick() {
        View view = new View(context);
        view.setLayoutParams(FrameParams.get(-1, -1));
        if (isMaterial) view.setElevation(margin);
        view.setId(CLICK);
        view.setBackgroundResource(context.selectableBackground());
        return view;
    }

    /**
     * For FEED_BANNER the block sits below the image on the row background with dark text. For the
     * other types it sits at the bottom of the frame over the image, on the fade colour, with
     * white text.
     */
    private View feedDetail(int height) {
        RelativeLayout rel = new RelativeLayout(context);
        // Elevation line lifts the block above the image on material devices; the CLICK view added
        // after it has more elevation and stays on top.
        if (isMaterial) rel.setElevation(line);
        if (type == Type.FEED_BANNER) {
            rel.setLayoutParams(FrameParams.get(-1, -2,
                    new int[]{0, height, 0, 0}));
        } else {
            rel.setBackgroundResource(R.color.fade);
            rel.setLayoutParams(FrameParams.get(-1, -2,
                    Gravity.BOTTOM));
        }
        rel.addView(feedText(TITLE));
        rel.addView(feedText(DESCRIPTION));
        rel.addView(feedDate());
        return rel;
    }

    /**
     * The time sits at the top left, with a grey clock icon for banners and a white-text icon
     * otherwise to suit the background behind it. setFeed fills it from the feed's create date.
     */
    private View feedDate() {
        AppClickableText text = new AppClickableText(context, true);
        text.setId(TIME);
        text.setLayoutParams(RelativeParams.get(-2, -2,
                new int[]{small, medium, 0, 0}, new long[]{ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP}));
        if (type == Type.FEED_BANNER) {
            text.setIcon(medium, R.drawable.ic_time_gray);
            text.setTextColor(Color.GRAY);
        } else {
            text.setIcon(medium, R.drawable.ic_time);
            text.setTextColor(Color.WHITE);
        }
        text.removeMargin();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        return text;
    }

    /**
     * A non-category TITLE reserves 85dp on its first margin so it does not collide with the time
     * at the top left, and DESCRIPTION is placed BELOW TITLE. In FEED_CATEGORY the title lives in
     * a LinearLayout, which is why that branch uses LinearParams.
     */
    private View feedText(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setGravity(Gravity.RIGHT);
        tv.setMaxLines(2);
        tv.setTextColor(Color.WHITE);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        if (id == TITLE) {
            if (type == Type.FEED_CATEGORY) {
                tv.setTextColor(Color.BLACK);
                tv.setLayoutParams(LinearParams.get(-2, -2,
                        new int[]{0, medium, 0, 0}, Gravity.CENTER_HORIZONTAL));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            } else {
                tv.bold();
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setLayoutParams(RelativeParams.get(-1, -2,
                        new int[]{toPx(85), small, medium, 0}));
                if (type == Type.FEED_BANNER) tv.setTextColor(Color.BLACK);
            }
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tv.setLayoutParams(RelativeParams.get(-1, -2,
                    new int[]{medium, 0, medium, small}, new long[]{BELOW, TITLE}));
            if (type == Type.FEED_BANNER) tv.setTextColor(Color.DKGRAY);
        }
        return tv;
    }

    /**
     * Category icons are a fixed square of big + medium without cropping. Banner images take the
     * full width at the given height, aligned to the top. Other feed images fill the frame,
     * cropped, with a dark grey background behind them.
     */
    private View feedImage(int height) {
        ImageView view = new ImageView(context);
        view.setId(IMAGE);
        if (type == Type.FEED_CATEGORY) {
            view.setLayoutParams(FrameParams.get(big + medium, big + medium, Gravity.CENTER_HORIZONTAL));
        } else {
            if (type == Type.FEED_BANNER) {
                view.setLayoutParams(FrameParams.get(-1, height, Gravity.TOP));
            } else {
                view.setLayoutParams(FrameParams.get(-1, -1, Gravity.CENTER));
            }
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundColor(Color.DKGRAY);
        }
        return view;
    }

    /**
     * Grid cell: a card between LEFT and RIGHT spacers, of which setMargins shows one depending on
     * the position's column.
     */
    private View trainerItem(int viewType) {
        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setLayoutParams(LinearParams.get(-1, -2));

        CardView card = new CardView(context);
        // Zero width with a 1f factor, the LinearLayout weight idiom, lets the card take whatever
        // width the visible spacer leaves.
        card.setLayoutParams(LinearParams.get(0, -2, 1f,
                new int[]{small, medium, small, small}));
        card.setCardElevation(tiny);
        card.setRadius(small);
        card.setCardBackgroundColor(Color.WHITE);

        LinearLayout linear = new LinearLayout(context);
        linear.setId(CLICK);
        linear.setLayoutParams(FrameParams.get(-1, -2));
        // The clickable column carries the selectable background itself, so touch feedback covers
        // the image and both texts.
        linear.setBackgroundResource(context.selectableBackground());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(trainerImage());
        linear.addView(trainerTV(TITLE));
        linear.addView(trainerTV(DETAIL));
        card.addView(linear);

        horizontal.addView(space(LEFT));
        horizontal.addView(card);
        horizontal.addView(space(RIGHT));
        return horizontal;
    }

    private View trainerTV(int id) {
        AppText text = new AppText(context);
        text.setId(id);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.RIGHT);
        if (id == TITLE) {
            text.setLayoutParams(LinearParams.get(-1, -2,
                    new int[]{medium, medium, medium, line}));
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            text.bold();
        } else {
            text.setLayoutParams(LinearParams.get(-1, -2,
                    new int[]{medium, line, medium, medium}));
            text.setTextColor(Color.GRAY);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        return text;
    }

    private View trainerImage() {
        // One of two columns across the width with three medium gaps, and height at 1700 / 960 of
        // that width. E.g. dimen[0] 1080 and medium 24 give width (1080 - 72) / 2 = 504 and height
        // 504 × 1700 / 960 = 892.5, truncated to 892.
        int width = (int) ((dimen[0] - (medium * 3)) / 2f);
        int height = (int) (width * 1700f / 960f);
        ImageView image = new ImageView(context);
        image.setId(IMAGE);
        image.setLayoutParams(LinearParams.get(-1, height));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    /**
     * Fixed 150dp row whose children are, in order: minus button, count (id TV), plus button,
     * weighted detail text, product image and delete button. setBasket wires the three buttons to
     * BasketInstance.
     */
    private View basketItem(int viewType) {
        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setLayoutParams(LinearParams.get(-1, toPx(150)));
        horizontal.addView(basketFunction(MINUS));
        horizontal.addView(basketTv(TV));
        horizontal.addView(basketFunction(PLUS));
        horizontal.addView(basketTv(DETAIL));
        horizontal.addView(basketImage(IMAGE));
        horizontal.addView(basketFunction(DELETE));
        return horizontal;
    }

    private View basketTv(int id) {
        AppText tv = new AppText(context);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setId(id);
        switch (id) {
            case TV:
                tv.setGravity(Gravity.CENTER);
                tv.setMaxLines(1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setTextColor(Color.BLACK);
                // The count view has a fixed width of big, so the minus and plus buttons stay in
                // place as the number changes.
                tv.setLayoutParams(LinearParams.get(big, -2,
                        new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL));
                tv.bold();
                break;
            case DETAIL:
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setLineSpacing(0, 1.1f);
                tv.setGravity(Gravity.RIGHT);
                tv.setTextColor(Color.DKGRAY);
                tv.setMaxLines(5);
                // Zero width with weight 1f makes the detail text take all the width left by the
                // buttons and the image.
                tv.setLayoutParams(LinearParams.get(0, -2, 1f,
                        new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL));
                break;
        }
        return tv;
    }

    private View basketImage(int id) {
        int size = toPx(70);
        ImageView view = new ImageView(context);
        view.setLayoutParams(LinearParams.get(size, size,
                new int[]{small, 0, 0, 0}, Gravity.CENTER_VERTICAL));
        view.setId(id);
        return view;
    }

    private View basketFunction(int id) {
        // EDIT and DELETE get size big, and MINUS and PLUS get the larger big + small.
        int size = id == EDIT || id == DELETE ? big : big + small;
        AppButton btn = new AppButton(context);
        btn.setId(id);
        switch (id) {
            case EDIT:
                btn.setLayoutParams(LinearParams.get(size, size,
                        new int[]{0, 0, medium, 0}, Gravity.CENTER_VERTICAL));
                btn.setImageResource(R.mipmap.ic_basket_edit);
                break;
            case DELETE:
                btn.setLayoutParams(LinearParams.get(size, size,
                        new int[]{0, margin, medium, 0}, Gravity.TOP));
                btn.setImageResource(R.mipmap.ic_basket_close);
                break;
            case MINUS:
                btn.setLayoutParams(LinearParams.get(size, size,
                        new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL));
                btn.setImageResource(R.mipmap.ic_basket_minus);
                break;
            case PLUS:
                btn.setLayoutParams(LinearParams.get(size, size,
                        new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL));
                btn.setImageResource(R.mipmap.ic_basket_add);
                break;
        }
        btn.setScale(0.7f);
        return btn;
    }

    /**
     * PRODUCTS rows get a weighted card between column spacers, plus a hidden full-width 170dp
     * advertise image. PRODUCT_HORIZONTAL rows get a fixed 150 × 180dp card with no advertise view
     * and no check mark, so Holder leaves those fields null and setProduct checks them for null.
     */
    private View productItem(int viewType) {
        FrameLayout frame = new FrameLayout(context);
        if (type == Type.PRODUCT_HORIZONTAL)
            frame.setLayoutParams(LinearParams.get(-2, -2));
        else frame.setLayoutParams(LinearParams.get(-1, -2));

        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setLayoutParams(FrameParams.get(-1, -2));

        CardView card = new CardView(context);
        if (type == Type.PRODUCT_HORIZONTAL)
            card.setLayoutParams(LinearParams.get(-2, -2,
                    new int[]{small, medium, small, small}));
        else
            card.setLayoutParams(LinearParams.get(0, -2, 1f,
                    new int[]{small, medium, small, small}));
        card.setCardElevation(tiny);
        card.setRadius(small);
        card.setCardBackgroundColor(Color.WHITE);

        RelativeLayout rela = new RelativeLayout(context);
        rela.setId(CLICK);
        rela.setBackgroundResource(context.selectableBackground());
        if (type == Type.PRODUCT_HORIZONTAL)
            rela.setLayoutParams(FrameParams.get(toPx(150), toPx(180)));
        else
            rela.setLayoutParams(FrameParams.get(-1, toPx(240)));

        // packageImage, packageDetail and packageTV branch on type. For the two product types they
        // centre the image and text and put the price inside the detail column, unlike PACKAGE.
        rela.addView(packageImage());
        rela.addView(packageDetail());
        rela.addView(packageTV(DISCOUNT));
        rela.addView(appButton(FAVORITE));
        // The check mark is used only by the trainer compare flow in setProduct, which horizontal
        // rows do not take part in.
        if (type != Type.PRODUCT_HORIZONTAL) rela.addView(checker(CHECK_BOX));
        rela.setClickable(true);
        card.addView(rela);

        horizontal.addView(space(LEFT));
        horizontal.addView(card);
        horizontal.addView(space(RIGHT));
        if (type != Type.PRODUCT_HORIZONTAL) {
            // The advertise image is added to the frame before the card row. setProduct shows it
            // for advertisement products and hides the CLICK content in the same step.
            AppCompatImageView advertise = new AppCompatImageView(context);
            advertise.setId(ADVERTISE);
            advertise.setScaleType(ImageView.ScaleType.CENTER_CROP);
            advertise.setLayoutParams(FrameParams.get(-1, toPx(170),
                    new int[]{0, 0, 0, 0}));
            advertise.setVisibility(View.GONE);
            frame.addView(advertise);
        }
        frame.addView(horizontal);
        return frame;
    }

    /**
     * Centred check image, built GONE and shown by setProduct only for selected products in the
     * trainer compare flow.
     */
    private View checker(int id) {
        ImageView img = new ImageView(context);
        if (isMaterial) img.setElevation(margin);
        // Elevation margin keeps the check above the card content on material devices.
        img.setLayoutParams(RelativeParams.get(big, big, new long[]{CENTER_IN_PARENT}));
        img.setId(id);
        img.setImageResource(R.drawable.ic_check);
        img.setVisibility(View.GONE);
        return img;
    }

    /**
     * Grid cell for VITRINE and COACH_VITRINE: a full-size cropped image with title and
     * description stacked at the bottom, inside a clickable RelativeLayout that carries the CLICK
     * id.
     */
    private View vitrineItem(int viewType) {
        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setLayoutParams(LinearParams.get(-1, -2));

        CardView card = new CardView(context);
        card.setLayoutParams(LinearParams.get(0, -2, 1f,
                new int[]{small, medium, small, small}));
        card.setCardElevation(tiny);
        card.setRadius(small);
        card.setCardBackgroundColor(Color.WHITE);

        RelativeLayout rel = new RelativeLayout(context);
        rel.setId(CLICK);
        rel.setBackgroundResource(context.selectableBackground());
        rel.setLayoutParams(FrameParams.get(-1, toPx(230)));
        rel.addView(vitrineImage());
        rel.addView(vitrineDetail());
        rel.setClickable(true);
        card.addView(rel);
        horizontal.addView(space(LEFT));
        horizontal.addView(card);
        horizontal.addView(space(RIGHT));
        return horizontal;
    }

    private View vitrineFade() {
        View view = new View(context);
        view.setLayoutParams(RelativeParams.get(-1, -1, new long[]{ALIGN_PARENT_BOTTOM}));
        if (isMaterial) view.setElevation(tiny);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x75011D35, context.parseColor(R.color.colorPrimary)});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackgroundDrawable(drawable);
        return view;
    }

    private View vitrineDetail() {
        LinearLayout vert = new LinearLayout(context);
        vert.setId(LAYOUT);
        if (isMaterial) vert.setElevation(tiny);
        vert.setOrientation(LinearLayout.VERTICAL);
        vert.setLayoutParams(RelativeParams.get(-1, -2,
                new int[]{medium, 0, medium, medium},
                new long[]{CENTER_VERTICAL, ALIGN_PARENT_BOTTOM}));
        vert.addView(vitrineTv(TITLE));
        vert.addView(vitrineTv(DESCRIPTION));
        return vert;
    }

    private View vitrineTv(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);
        switch (id) {
            case TITLE:
                tv.setLayoutParams(LinearParams.get(-1, -2));
                tv.setMaxLines(2);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tv.setTextColor(Color.WHITE);
                tv.bold();
                break;
            case DESCRIPTION:
                tv.setLayoutParams(LinearParams.get(-1, -2));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setMaxLines(2);
                // COACH_VITRINE uses black description text; the other vitrine type uses light
                // grey.
                tv.setTextColor(type == Type.COACH_VITRINE ? Color.BLACK : Color.LTGRAY);
                break;
        }
        return tv;
    }

    private View vitrineImage() {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setId(IMAGE);
        image.setLayoutParams(RelativeParams.get(-1, -1));
        return image;
    }

    /**
     * Full-width card with the image at the right, a text column LEFT_OF it, the price at the
     * bottom left, a discount badge at the top left and the favorite button at the top right. A
     * TOP spacer above the card is shown only for the first row.
     */
    private View packageItem(int viewType) {
        LinearLayout vert = new LinearLayout(context);
        vert.setLayoutParams(LinearParams.get(-1, -2));
        vert.setOrientation(LinearLayout.VERTICAL);

        CardView card = new CardView(context);
        card.setLayoutParams(LinearParams.get(-1, -2,
                new int[]{margin, medium, margin, small}));
        card.setCardElevation(tiny);
        card.setRadius(medium);
        card.setCardBackgroundColor(Color.WHITE);

        RelativeLayout rela = new RelativeLayout(context);
        rela.setId(CLICK);
        rela.setBackgroundResource(context.selectableBackground());
        // The fixed 150dp height leaves room for the 90dp image centred vertically, with the badge
        // and button in the top corners.
        rela.setLayoutParams(FrameParams.get(-1, toPx(150)));
        rela.addView(packageImage());
        rela.addView(packageDetail());
        rela.addView(packageTV(PRICE));
        rela.addView(packageTV(DISCOUNT));
        rela.addView(appButton(FAVORITE));
        rela.setClickable(true);
        vert.addView(space(TOP));
        card.addView(rela);
        vert.addView(card);
        return vert;
    }

    /**
     * Feed types other than FEED_LINEAR get margin-wide spacers whatever the id. Otherwise TOP and
     * BOTTOM give full-width spacers medium tall, and LEFT or RIGHT give spacers small wide.
     */
    private View space(int id) {
        Space space = new Space(context);
        space.setId(id);
        if (type == Type.FEED_BANNER || type == Type.FEED || type == Type.FEED_CATEGORY)
            space.setLayoutParams(LinearParams.get(margin, -2));
        else if (id == BOTTOM || id == TOP) {
            space.setLayoutParams(LinearParams.get(-1, medium));
        } else
            space.setLayoutParams(LinearParams.get(small, -2));
        // Every spacer starts GONE, so setMargins alone decides which ones show for a position.
        space.setVisibility(View.GONE);
        return space;
    }

    /**
     * The parent layout differs per id and type: PRICE is a LinearLayout child for product types
     * and a RelativeLayout child for PACKAGE, which is why its layout params class changes.
     */
    private View packageTV(int id) {
        AppText tv = new AppText(context);
        tv.setId(id);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        switch (id) {
            case PRICE:
                tv.setMaxLines(1);
                tv.setTextColor(context.parseColor(R.color.colorAccent));
                if (type == Type.PRODUCTS || type == Type.PRODUCT_HORIZONTAL) {
                    tv.setLayoutParams(LinearParams.get(-1, -2,
                            new int[]{medium, tiny, medium, medium}));
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                } else {
                    tv.setLayoutParams(RelativeParams.get(-2, -2,
                            new int[]{medium, 0, medium, medium},
                            new long[]{ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM}));
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                }
                break;
            case DISCOUNT:
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(context.parseColor(R.color.colorAccent));
                drawable.setCornerRadius(margin);
                tv.setBackgroundDrawable(drawable);
                if (isMaterial) tv.setElevation(line);
                // The badge measures big + medium by big - medium. This needs big greater than
                // medium, since zero or a negative height is not an ordinary pixel size.
                tv.setLayoutParams(RelativeParams.get(big + medium, big - medium,
                        new int[]{medium, medium, medium, medium},
                        new long[]{ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP}));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                tv.setMaxLines(1);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                break;
            case TITLE:
                tv.setLayoutParams(LinearParams.get(-1, -2));
                tv.setMaxLines(2);
                tv.setTextColor(Color.BLACK);
                if (type == Type.PRODUCTS || type == Type.PRODUCT_HORIZONTAL) {
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                } else
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                break;
            case DESCRIPTION:
                tv.setLayoutParams(LinearParams.get(-1, -2));
                tv.setMaxLines(2);
                tv.setTextColor(Color.DKGRAY);
                if (type == Type.PRODUCTS || type == Type.PRODUCT_HORIZONTAL) {
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                } else tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                break;
        }
        return tv;
    }

    /**
     * Only FAVORITE uses this builder. The grey outline heart is the starting image, and
     * setProduct replaces the image and listener according to role and mode.
     */
    private View appButton(int id) {
        int size = big + medium;
        AppButton button = new AppButton(context);
        button.setLayoutParams(RelativeParams.get(size, size,
                new long[]{ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT}));
        button.setId(id);
        button.setScale(0.65f);
        button.setImageResource(R.drawable.ic_favorite_border_gray);
        return button;
    }

    /**
     * For product types the column holds title, description and price, placed at the bottom with a
     * medium gap. For PACKAGE it holds only title and description, LEFT_OF the image, while
     * packageItem adds the price separately.
     */
    private View packageDetail() {
        LinearLayout vert = new LinearLayout(context);
        vert.setId(LAYOUT);
        vert.setOrientation(LinearLayout.VERTICAL);
        if (type == Type.PRODUCTS ||
                type == Type.PRODUCT_HORIZONTAL)
            vert.setLayoutParams(RelativeParams.get(-1, -2,
                    new int[]{0, medium, 0, 0},
                    new long[]{CENTER_VERTICAL, ALIGN_PARENT_BOTTOM}));
        else
            vert.setLayoutParams(RelativeParams.get(-1, -2,
                    new int[]{margin, 0, 0, 0},
                    new long[]{CENTER_VERTICAL, LEFT_OF, IMAGE}));
        vert.addView(packageTV(TITLE));
        vert.addView(packageTV(DESCRIPTION));
        if (type == Type.PRODUCTS ||
                type == Type.PRODUCT_HORIZONTAL) vert.addView(packageTV(PRICE));
        return vert;
    }

    private View packageImage() {
        ImageView image = new ImageView(context);
        image.setId(IMAGE);
        image.setImageResource(R.color.transparent);
        // Horizontal products get a 75dp image at the top, PRODUCTS a 100dp image with big +
        // medium above it to clear the badge and favorite button, and PACKAGE a 90dp image at the
        // right, centred vertically.
        if (type == Type.PRODUCT_HORIZONTAL) {
            int size = toPx(75);
            image.setLayoutParams(RelativeParams.get(size, size,
                    new int[]{margin, margin, margin, 0},
                    new long[]{ALIGN_PARENT_TOP, CENTER_HORIZONTAL}));
        } else if (type == Type.PRODUCTS) {
            int size = toPx(100);
            image.setLayoutParams(RelativeParams.get(size, size,
                    new int[]{margin, big + medium, margin, 0},
                    new long[]{ALIGN_PARENT_TOP, CENTER_HORIZONTAL}));
        } else {
            int size = toPx(90);
            image.setLayoutParams(RelativeParams.get(size, size,
                    new int[]{margin, 0, margin, 0},
                    new long[]{ALIGN_PARENT_RIGHT, CENTER_VERTICAL}));
        }
        return image;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // setMargins runs first for every type. The binder below matches the builder createView
        // chose, since both switch on the same type.
        setMargins(position, holder);
        switch (type) {
            case PRODUCT_HORIZONTAL:
            case PRODUCTS:
            case PACKAGE:
                setProduct(holder, position);
                break;
            case COACH_VITRINE:
            case VITRINE:
                setCategories(holder, position);
                break;
            case BASKET:
                setBasket(holder, position);
                break;
            case TRAINER:
                setCoach(holder, position);
                break;
            case FEED:
            case FEED_BANNER:
            case FEED_CATEGORY:
            case FEED_LINEAR:
                setFeed(holder, position);
                break;
            case VIDEO_STORY:
            case VIDEO_FAVORITE:
            case VIDEO_LINEAR:
            case VIDEO:
                setVideo(holder, position);
                break;
            case TRANSACTION:
                setTransaction(holder, position);
                break;
            case MESSAGE:
                setMessage(holder, position);
                break;
            case SEARCH:
                setSearch(holder, position);
                break;
            case ORDER:
                setOrders(holder, position);
                break;
        }
    }

    /**
     * Items are listed one per line as a formatted quantity, a fixed word and the name. Null
     * basket entries are skipped, and a newline goes only between lines. The total follows after a
     * blank line, and the spans resize and grey everything before that first blank line.
     */
    private void setOrders(Holder holder, int position) {
        Receipt receipt = (Receipt) list.get(position);
        holder.title.setText("شماره سفارش:  " + receipt.getCode());

        StringBuilder details = new StringBuilder();
        if (receipt.getBasket() != null && receipt.getBasket().length > 0) {
            for (int i = 0; i < receipt.getBasket().length; i++) {
                Receipt basket = receipt.getBasket()[i];
                if (basket == null) continue;
                if (details.length() != 0) details.append("\n");
                details.append(context.formatPrice(basket.getQuantity().intValue()));
                details.append(" عدد ").append(basket.getName());
            }
        }
        // The blank line is appended even when there are no items, so indexOf finds it at 0 and
        // the size and colour spans cover an empty range.
        details.append("\n\n").append(context.formatPrice(receipt.getPrice().intValue())).append(" تومان");
        String detail = details.toString();
        SpannableString spannable = new SpannableString(detail);
        // The items part gets a fixed 13dp and dark grey, while the total after the blank line
        // keeps the view's 16dp accent style.
        spannable.setSpan(new AbsoluteSizeSpan(13, true),
                0, detail.indexOf("\n\n"), 0);
        spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY),
                0, detail.indexOf("\n\n"), 0);
        holder.description.setText(spannable);

        // Needs a receipt whose getAddress() returns an object. The address and postcode go on two
        // labelled lines.
        holder.detail.setText("آدرس گیرنده: " +
                receipt.getAddress().getAddress() +
                "\nکد پستی: " +
                receipt.getAddress().getPostcode());
        // Spaces on both sides widen the rounded label background around the status text.
        holder.label.setText("   " + receipt.getStatus_text() + "   ");
    }

    private void setMessage(Holder holder, int position) {
        Message message = (Message) list.get(position);
        holder.title.setText(message.getMessage_title());
        holder.description.setText(message.getMessage_body());
        // A missing date makes the view INVISIBLE rather than GONE, so it keeps its space. A
        // present date makes it visible again, which matters on reused holders.
        if (message.getMessage_date() == null) {
            holder.date.setVisibility(View.INVISIBLE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(context.formatDate(message.getMessage_date()));
        }
        // The accent marker shows unless getIs_read() equals 1.
        holder.image.setVisibility(message.getIs_read() == 1 ? View.GONE : View.VISIBLE);
        // Linkify runs twice: first for web URLs and phone numbers, then for all patterns. Any
        // Throwable from either call is caught and printed, so binding continues with plain text.
        try {
            Linkify.addLinks(holder.description, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            Linkify.addLinks(holder.description, Linkify.ALL);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * The amount is shown without its sign, and the sign picks the colour: above zero uses
     * secondary_green, zero or below uses the accent. Both size and colour spans cover the number
     * up to the first space before the suffix word. E.g. -25000 shows the formatted 25000 in the
     * accent colour at 17dp.
     */
    private void setTransaction(Holder holder, int position) {
        Payment payment = (Payment) list.get(position);
        holder.title.setText(payment.getPayment_title());
        holder.detail.setText(payment.getPayment_message());
        holder.date.setText(context.formatDate(payment.getPayment_date()));
        double amount = payment.getAmount();
        if (amount < 0) amount *= -1;
        String price = context.formatPrice(amount) + " تومان";
        SpannableString spannable = new SpannableString(price);
        spannable.setSpan(new AbsoluteSizeSpan(17, true),
                0, price.indexOf(" "), 0);
        if (payment.getAmount() > 0)
            spannable.setSpan(new ForegroundColorSpan(context.parseColor(R.color.secondary_green)),
                    0, price.indexOf(" "), 0);
        else
            spannable.setSpan(new ForegroundColorSpan(context.parseColor(R.color.colorAccent)),
                    0, price.indexOf(" "), 0);
        holder.price.setText(spannable);
    }

    /**
     * Only the text from the first space to the end, the suffix word, shrinks to 11dp; the
     * formatted visit count keeps the view's size. A tap stores the coach in AppInstance, then
     * redirects to TrainerActivity.
     */
    private void setCoach(Holder holder, int position) {
        Coach coach = (Coach) list.get(position);
        holder.title.setText(coach.getCoach_name());
        String detail = context.formatPrice(coach.getVisit_counter()) + " بازدید";
        SpannableString span = new SpannableString(detail);
        span.setSpan(new AbsoluteSizeSpan(11, true),
                detail.indexOf(" "), detail.length(), 0);
        holder.detail.setText(span);
        context.loadImage(coach.getImage(), holder.image);
        holder.click.setOnClickListener(v -> {
            AppInstance.getInstance().setCoach(coach);
            context.redirect(TrainerActivity.class);
        });
    }

    /**
     * VIDEO_STORY rows have only TITLE, IMAGE and CLICK, so only the name is set there. The other
     * video rows fill the duration badge, the two counters and the name view built by videoItem.
     * getVideo_description() must be non-null for every row, because the banner image is read from
     * it.
     */
    private void setVideo(Holder holder, int position) {
        Video video = (Video) list.get(position);
        if (type != Type.VIDEO_STORY) {
            holder.label.setText("   " + video.getVideo_description().getVideo_duration() + "   ");
            holder.likes.setText(context.formatNumbers(video.getFavorite_counter()));
            holder.views.setText(context.formatNumbers(video.getVisit_counter()));
            holder.tv.setText(video.getVideo_name());
        } else {
            holder.title.setText(video.getVideo_name());
        }
        context.loadImage(video.getVideo_description().getVideo_banner(), holder.image);
        // A tap stores the video in AppInstance, then opens StoryActivity with the VIDEO story
        // type when the video is a story or the list is VIDEO_STORY, and PlayerActivity otherwise.
        holder.click.setOnClickListener(v -> {
            AppInstance.getInstance().setVideo(video);
            if (video.isStory() || type == Type.VIDEO_STORY) {
                AppInstance.getInstance().setStoryType(StoryActivity.StoryType.VIDEO);
                context.redirect(StoryActivity.class);
            } else context.redirect(PlayerActivity.class);
        });
    }

    /**
     * Elements may be FeedCategory or Feed. An element of any other class leaves the holder's
     * views as they were. The category branch sets only title, image and tap, since the category
     * tile has no time or description views.
     */
    private void setFeed(Holder holder, int position) {
        Object object = list.get(position);
        if (object instanceof FeedCategory) {
            FeedCategory category = (FeedCategory) object;
            holder.title.setText(category.getCategory_name());
            context.loadImage(category.getCategory_icon(), holder.image);
            // A tap stores the category and the FEED list type in AppInstance, records a
            // CATEGORY_NEWS tracking event with the category name, then opens SelectActivity.
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setListObject(object);
                AppInstance.getInstance().setListType(SelectActivity.Type.FEED);
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_NEWS, category.getCategory_name());
                context.redirect(SelectActivity.class);
            });
        } else if (object instanceof Feed) {
            Feed feed = (Feed) object;
            holder.time.setText(context.formatDate(feed.getCreate_date()));
            context.loadImage(feed.getPost_image(), holder.image);
            holder.title.setText(feed.getPost_title());
            holder.description.setText(feed.getPost_brief());
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setFeed(feed);
                context.redirect(FeedActivity.class);
            });
        }
    }

    /**
     * Dispatches on each element's runtime class, so one search list can mix products, feeds,
     * videos, coaches and users. Each branch sets title, detail, image and the CLICK listener.
     */
    private void setSearch(Holder holder, int position) {
        Object object = list.get(position);
        if (object instanceof Product) {
            Product pro = (Product) object;
            holder.title.setText(pro.getProduct_name());
            // The price is shown when the user is a trainer or the quantity passes either stock
            // test. Otherwise the red fallback text replaces it. The accent span runs from just
            // after the colon up to the suffix word.
            if (Application.isTrainer() || pro.getQuantity() > 0 ||
                    pro.getQuantity() > BasketInstance.getInstance().getCounter(pro)) {
                String detail = "قیمت: " + context.formatPrice(pro.getPrice_after_discount()) + " تومان";
                SpannableString span = new SpannableString(detail);
                span.setSpan(new ForegroundColorSpan(context.parseColor(R.color.colorAccent)),
                        detail.indexOf(":") + 1, detail.indexOf("تومان"), 0);
                holder.detail.setText(span);
            } else {
                SpannableString span = new SpannableString("ناموجود");
                span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                holder.detail.setText(span);
            }
            context.loadImage(pro.getImage(), holder.image);
            holder.click.setOnClickListener(v -> {
                // Non-trainers outside compare mode open the product screen. Trainers, and compare
                // mode, return the product to the calling activity as a one-element JSON array
                // placed in the result Intent's action string, then finish.
                if (mode != SelectView.MODE_COMPARE && !Application.isTrainer()) {
                    AppInstance.getInstance().setProduct(pro);
                    context.redirect(ProductActivity.class);
                } else {
                    context.setResult(Activity.RESULT_OK, new Intent(GSON.toJson(new Product[]{pro})));
                    context.finish();
                }
            });
        } else if (object instanceof Feed) {
            Feed feed = (Feed) object;
            holder.title.setText(feed.getPost_title());
            holder.detail.setText(feed.getPost_brief());
            context.loadImage(feed.getPost_image(), holder.image);
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setFeed(feed);
                context.redirect(FeedActivity.class);
            });
        } else if (object instanceof Video) {
            Video video = (Video) object;
            holder.title.setText(video.getVideo_name());
            // Only the duration after the colon is coloured accent, from one past the colon to the
            // end of the text.
            String detail = "مدت زمان: " + video.getVideo_description().getVideo_duration();
            SpannableString span = new SpannableString(detail);
            span.setSpan(new ForegroundColorSpan(context.parseColor(R.color.colorAccent)),
                    detail.indexOf(":") + 1, detail.length(), 0);
            holder.detail.setText(span);
            context.loadImage(video.getVideo_description().getVideo_icon(), holder.image);
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setVideo(video);
                // Unlike setVideo, only the video's own story flag chooses StoryActivity here,
                // since a search list has no story type.
                if (video.isStory()) {
                    AppInstance.getInstance().setStoryType(StoryActivity.StoryType.VIDEO);
                    context.redirect(StoryActivity.class);
                } else context.redirect(PlayerActivity.class);
            });
        } else if (object instanceof Coach) {
            Coach coach = (Coach) object;
            holder.title.setText(coach.getCoach_name());
            holder.detail.setText(coach.getCats());
            context.loadImage(coach.getImage(), holder.image);
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setCoach(coach);
                context.redirect(TrainerActivity.class);
            });
        } else if (object instanceof User) {
            User customer = (User) object;
            holder.title.setText(customer.getUsername());
            // The detail shows the remaining subscription count followed by a fixed suffix, and
            // the avatar falls back to avatar_male.
            holder.detail.setText(customer.getSubscription_remain() + " روز باقیمانده");
            context.loadImage(customer.getUser_avatar(), holder.image, R.mipmap.avatar_male);
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setCustomer(customer);
                context.redirect(ChatActivity.class);
            });
        }
    }

    /**
     * Builds the name, a newline, the discounted price and, when the prices differ, a further line
     * with the original price. Spans: 14dp on the name and its newline, 14dp on the first price
     * number, accent from the first newline to the end, and, when discounted, dark grey plus
     * strikethrough over the original-price line.
     */
    private void setBasket(Holder holder, int position) {
        Product product = (Product) list.get(position);
        String head = product.getProduct_name();
        String detail;
        if (product.getPrice() == product.getPrice_after_discount()) {
            detail = context.formatPrice(product.getPrice_after_discount()) + " تومان";
        } else {
            detail = context.formatPrice(product.getPrice_after_discount()) + " تومان";
            detail += "\n" + context.formatPrice(product.getPrice()) + " تومان";
        }
        String finale = head + "\n" + detail;
        SpannableString spannable = new SpannableString(finale);
        spannable.setSpan(new AbsoluteSizeSpan(14, true), 0, head.length() + 1, 0);
        spannable.setSpan(new AbsoluteSizeSpan(14, true), head.length() + 1,
                head.length() + 1 + detail.indexOf(" تومان"), 0);
        spannable.setSpan(new ForegroundColorSpan(context.parseColor(R.color.colorAccent)),
                finale.indexOf("\n"), finale.length(), 0);
        // The strike starts at the newline before the original price. E.g. a 4-character name and
        // a first price line of 8 characters give 4 + 1 + 8 = 13.
        if (product.getPrice() != product.getPrice_after_discount()) {
            spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY),
                    head.length() + 1 + detail.indexOf("\n"), finale.length(), 0);
            spannable.setSpan(new StrikethroughSpan(),
                    head.length() + 1 + detail.indexOf("\n"), finale.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.detail.setText(spannable);
        // The count shown comes from BasketInstance, not the product. The button handlers below
        // change the basket but do not update this text themselves.
        holder.tv.setText(context.formatPrice(BasketInstance.getInstance().getCounter(product)));
        // Minus removes one, plus adds one, and delete removes every unit of this product, each
        // through BasketInstance with the activity as context.
        holder.minus.setOnClickListener(v -> BasketInstance.getInstance().removeFromBasket(product, context));
        holder.plus.setOnClickListener(v -> BasketInstance.getInstance().addToBasket(product, context));
        holder.delete.setOnClickListener(v -> BasketInstance.getInstance().removeAllFromBasket(product, context));
        context.loadImage(product.getImage(), holder.image);
    }

    /**
     * Fills a product card, or turns the row into a banner for advertisement products. Title,
     * description, discount, check mark, tap, price and favorite button are then set by role and
     * mode, and the image is loaded last.
     */
    private void setProduct(Holder holder, int position) {
        Product product = (Product) list.get(position);
        // Only PRODUCTS rows have the advertise view. For an advertisement product the card
        // content is hidden, the banner loaded, and the method returns before any product field is
        // set. Other rows hide the banner again, because holders are reused.
        if (holder.advertise != null) {
            if (product.isAdvertise()) {
                holder.advertise.setOnClickListener(v -> {
                    Banner advertise = product.getAdvertisement();
                    if (advertise != null && advertise.getBanner_info() != null) {
                        // Only brand banners, where is_brand equals 1, act on taps: they store the
                        // BRAND list type and the brand, record a SHOP_BRAND event with the brand
                        // name, and open SelectActivity. The listener is attached even without an
                        // advertisement object and does nothing then.
                        if (advertise.getBanner_info().getIs_brand() == 1) {
                            AppInstance.getInstance().setListType(SelectActivity.Type.BRAND);
                            AppInstance.getInstance().setListObject(advertise.getBrand());
                            TrackerInstance.track(TrackerInstance.TrackType.SHOP_BRAND,
                                    advertise.getBrand().getBrand_name());
                            context.redirect(SelectActivity.class);
                        }
                    }
                });
                holder.advertise.setVisibility(View.VISIBLE);
                holder.click.setVisibility(View.GONE);
                if (product.getAdvertisement() != null && product.getAdvertisement().getBanner_info() != null)
                    context.loadImage(product.getAdvertisement().getBanner_info().getBanner_image(),
                            holder.advertise);
                return;
            } else holder.advertise.setVisibility(View.GONE);
        }
        holder.title.setText(product.getProduct_name());
        // Horizontal cards hide the description. Other types show the product's English name and
        // make the view visible again for reused holders.
        if (type == Type.PRODUCT_HORIZONTAL)
            holder.description.setVisibility(View.GONE);
        else {
            holder.description.setText(product.getEnglish_name());
            holder.description.setVisibility(View.VISIBLE);
        }
        if (product.getDiscount() == 0) holder.discount.setVisibility(View.INVISIBLE);
        else {
            holder.discount.setVisibility(View.VISIBLE);
            // The discount is truncated to an int before the percent sign, e.g. 12.5 shows as 12%.
            // A zero discount hides the badge with INVISIBLE instead.
            holder.discount.setText((int) product.getDiscount() + "%");
        }
        // checker exists only in PRODUCTS rows. It shows only for selected products when a trainer
        // is in compare mode inside SelectActivity, and is hidden in every other case.
        if (holder.checker != null) {
            if (context instanceof SelectActivity && mode == SelectView.MODE_COMPARE && Application.isTrainer()) {
                if (product.isSelected()) holder.checker.setVisibility(View.VISIBLE);
                else holder.checker.setVisibility(View.GONE);
            } else holder.checker.setVisibility(View.GONE);
        }
        // Set back to VISIBLE because an advertisement product bound earlier to this holder may
        // have hidden it.
        holder.click.setVisibility(View.VISIBLE);
        // Tap routing: a trainer in SelectActivity outside compare mode opens the product. A
        // trainer in SelectActivity in compare mode toggles selection, redraws the row and asks
        // SelectActivity to recount. Any other compare-mode tap returns the product as JSON and
        // finishes. Everything else opens the product.
        holder.click.setOnClickListener(v -> {
            if (Application.isTrainer() && context instanceof SelectActivity
                    && mode != SelectView.MODE_COMPARE) {
                AppInstance.getInstance().setProduct(product);
                context.redirect(ProductActivity.class);
            } else if (context instanceof SelectActivity
                    && mode == SelectView.MODE_COMPARE && Application.isTrainer()) {
                // The selection flag lives on the product object itself, so it survives rebinding
                // and is what the checker visibility above reads.
                product.setSelected(!product.isSelected());
                notifyItemChanged(list.indexOf(product));
                ((SelectActivity) context).calculateItems();
            } else if (mode == SelectView.MODE_COMPARE) {
                // Here the JSON is a single product object, whereas setSearch returns a
                // one-element array.
                context.setResult(Activity.RESULT_OK, new Intent(GSON.toJson(product)));
                context.finish();
            } else {
                AppInstance.getInstance().setProduct(product);
                context.redirect(ProductActivity.class);
            }
        });
        String price;
        // Equal prices give the discounted price plus the suffix word. Otherwise the text is the
        // original price, two spaces, the discounted price and the suffix word, so the first space
        // marks the end of the original price for the strike and size spans.
        if (product.getPrice() == product.getPrice_after_discount()) {
            price = context.formatPrice(product.getPrice_after_discount()) + " تومان";
        } else {
            price = context.formatPrice(product.getPrice()) + "  " + context.formatPrice(product.getPrice_after_discount()) + " تومان";
        }
        SpannableString span;
        // The same stock test as in setSearch. A failing product shows the red fallback text
        // instead of any price.
        if (Application.isTrainer() || product.getQuantity() > 0 ||
                product.getQuantity() > BasketInstance.getInstance().getCounter(product)) {
            span = new SpannableString(price);
            if (type == Type.PRODUCTS || type == Type.PRODUCT_HORIZONTAL) {
                // Product types use 12dp for the suffix word and 10dp for the struck original
                // price. PACKAGE uses 13dp and 11dp.
                span.setSpan(new AbsoluteSizeSpan(12, true),
                        price.indexOf("تومان"), price.length(), 0);
                if (product.getPrice() != product.getPrice_after_discount())
                    span.setSpan(new AbsoluteSizeSpan(10, true),
                            0, price.indexOf(" "), 0);
            } else {
                span.setSpan(new AbsoluteSizeSpan(13, true),
                        price.indexOf("تومان"), price.length(), 0);
                if (product.getPrice() != product.getPrice_after_discount())
                    span.setSpan(new AbsoluteSizeSpan(11, true),
                            0, price.indexOf(" "), 0);
            }
            if (product.getPrice() != product.getPrice_after_discount()) {
                span.setSpan(new ForegroundColorSpan(Color.DKGRAY),
                        0, price.indexOf(" "), 0);
                span.setSpan(new StrikethroughSpan(),
                        0, price.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            span = new SpannableString("ناموجود");
            span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
        }
        holder.price.setText(span);
        // The favorite button has three roles. For trainers it is always visible: in compare mode
        // it opens the product, and otherwise it shows a red close icon and passes the product to
        // context.listFunction. For other users it is hidden in compare mode and toggles the
        // favorite otherwise.
        if (Application.isTrainer()) {
            holder.favorite.setVisibility(View.VISIBLE);
            if (mode == SelectView.MODE_COMPARE) {
                ((AppButton) holder.favorite).setImageResource(R.drawable.ic_open);
                holder.favorite.setOnClickListener(v -> {
                    AppInstance.getInstance().setProduct(product);
                    context.redirect(ProductActivity.class);
                });
            } else {
                ((AppButton) holder.favorite).setImageResource(R.drawable.ic_close_red);
                holder.favorite.setOnClickListener(v -> context.listFunction(product));
            }
        } else {
            if (mode == SelectView.MODE_COMPARE) holder.favorite.setVisibility(View.GONE);
            else {
                holder.favorite.setVisibility(View.VISIBLE);
                // The icon follows getIs_favorite(): 0 shows the grey outline, any other value the
                // filled heart.
                if (product.getIs_favorite() == 0)
                    ((AppButton) holder.favorite).setImageResource(R.drawable.ic_favorite_border_gray);
                else
                    ((AppButton) holder.favorite).setImageResource(R.drawable.ic_favorite);
                holder.favorite.setOnClickListener(v -> {
                    // When UserInstance.isEmpty(context) is true, the SIGN sliding view opens
                    // instead. Otherwise the icon flips right away, and the product's is_favorite
                    // changes only in setFavorite's success callback.
                    if (UserInstance.isEmpty(context)) context.showSliding(ViewManager.Type.SIGN);
                    else {
                        ((AppButton) v).setImageResource(product.getIs_favorite() == 1 ? R.drawable.ic_favorite_border_gray : R.drawable.ic_favorite);
                        setFavorite(product);
                    }
                });
            }
        }
        context.loadImage(product.getImage(), holder.image);
    }

    /**
     * Coach categories use their banner image and a coach count. Shop categories use their icon
     * and a product count. A tap stores the list type and category in AppInstance, records a
     * tracking event with the category name, then opens SelectActivity.
     */
    private void setCategories(Holder holder, int position) {
        Object object = list.get(position);
        if (object instanceof CoachCategory) {
            CoachCategory category = (CoachCategory) object;
            context.loadImage(category.getCategory_banner(), holder.image);
            holder.title.setText(category.getCategory_name());
            holder.description.setText(category.getAll_coaches() + " مربی");
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setListType(SelectActivity.Type.TRAINER);
                AppInstance.getInstance().setListObject(category);
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_COACH, category.getCategory_name());
                context.redirect(SelectActivity.class);
            });
        } else if (object instanceof Category) {
            Category category = (Category) object;
            context.loadImage(category.getCategory_icon(), holder.image);
            holder.title.setText(category.getCategory_name());
            holder.description.setText(category.getAll_products() + " محصول");
            holder.click.setOnClickListener(v -> {
                AppInstance.getInstance().setListType(SelectActivity.Type.CATEGORY);
                AppInstance.getInstance().setListObject(category);
                TrackerInstance.track(TrackerInstance.TrackType.CATEGORY_SHOP, category.getCategory_name());
                context.redirect(SelectActivity.class);
            });
        }
    }

    /**
     * All spacers start GONE and holders are reused, so each branch sets, for every position, the
     * visibility of the spacer it uses. Types not listed build no spacers.
     */
    private void setMargins(int position, Holder holder) {
        switch (type) {
            case PACKAGE:
            case VIDEO_LINEAR:
            case FEED_LINEAR:
                // Only the first row of these vertical lists shows its TOP spacer, giving the list
                // a top gap once.
                holder.space_top.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                break;
            case COACH_VITRINE:
            case VITRINE:
            case PRODUCTS:
            case TRAINER:
                // When mode equals 1 for PRODUCTS, positions holding an ad hide both spacers and
                // return early. Other positions shift by the number of ads before them before the
                // parity test. E.g. ads at 2 and 3: position 5 counts two, becomes 7, and shows
                // space_right.
                if (type == Type.PRODUCTS && mode == 1) {
                    // Advertisement rows span the full width, so later items shift their column
                    int indicator = 0;
                    for (int i : getAds()) {
                        if (position == i) {
                            holder.space_left.setVisibility(View.GONE);
                            holder.space_right.setVisibility(View.GONE);
                            return;
                        } else if (position > i) indicator++;
                    }
                    if (indicator > 0) position = position + indicator;
                }
                // Even positions show space_left and odd ones space_right, so paired cells get
                // their outer gap on opposite sides.
                if (position == 0 || position % 2 == 0) {
                    holder.space_left.setVisibility(View.VISIBLE);
                    holder.space_right.setVisibility(View.GONE);
                } else {
                    holder.space_left.setVisibility(View.GONE);
                    holder.space_right.setVisibility(View.VISIBLE);
                }
                break;

            case PRODUCT_HORIZONTAL:
                // Only the first horizontal product shows its RIGHT spacer; the LEFT spacer stays
                // GONE for this type.
                holder.space_right.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                break;
            case FEED_CATEGORY:
            case FEED:
            case VIDEO_STORY:
            case VIDEO_FAVORITE:
            case VIDEO:
                // Only the first item of these horizontal lists shows its LEFT spacer.
                holder.space_left.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                break;
            case FEED_BANNER:
                holder.space_left.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Collects the list positions of products that are flagged as advertisements and also carry an
     * advertisement object. Each position comes from indexOf, which returns the first element
     * equal to the product. The list is rescanned on every call, that is on each PRODUCTS bind
     * when mode equals 1.
     */
    private ArrayList<Integer> getAds() {
        ArrayList<Integer> ads = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof Product) {
                Product product = (Product) object;
                if (product.isAdvertise()) {
                    if (product.getAdvertisement() != null)
                        ads.add(list.indexOf(object));
                }
            }
        }
        return ads;
    }

    private void setFavorite(Product product) {
        // The request carries a fresh Product with only the id copied, not the full product.
        Product temp = new Product();
        temp.setProduct_id(product.getProduct_id());
        context.oracle().setFavoriteProduct(new ResultInterface() {
            @Override
            public void onResult(String result) {
                // Success flips is_favorite between 0 and 1, passes the product to
                // context.listFunction, and broadcasts the BaseActivity.BASKET action through
                // LocalBroadcastManager.
                product.setIs_favorite(product.getIs_favorite() == 0 ? 1 : 0);
                context.listFunction(product);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
            }

            @Override
            public void onError(String error) {
                // Error and connection cases pass this callback to the activity along with the
                // error.
                context.showError(this, error);
            }

            @Override
            public void onConnection() {
                context.showConnection(this);
            }

            @Override
            public void onRetry() {
                // A retry calls setFavorite again with the same product, which builds a new
                // request object.
                setFavorite(product);
            }

            @Override
            public void onBefore() {
            }
        }, temp);
    }

    /**
     * Looks up every known id once, when the holder is created. findViewById returns null when the
     * row lacks an id, so each field is set only for the row types that build it, and binders
     * touch only the fields their Type creates.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        TextView date;
        Space space_bottom, space_right, space_left, space_top;
        ImageView image;
        ImageView advertise;
        ImageView checker;
        View click, favorite;
        TextView title, description, price, discount, detail, tv, label;
        AppButton minus, plus, delete, edit;
        AppClickableText time, views, likes;

        public Holder(View itemView) {
            super(itemView);
            // Each assignment casts the found view to the field's type, so giving an id to a
            // different widget class in a builder would throw ClassCastException here.
            space_bottom = itemView.findViewById(BOTTOM);
            space_right = itemView.findViewById(RIGHT);
            space_left = itemView.findViewById(LEFT);
            space_top = itemView.findViewById(TOP);

            click = itemView.findViewById(CLICK);
            favorite = itemView.findViewById(FAVORITE);
            advertise = itemView.findViewById(ADVERTISE);

            image = itemView.findViewById(IMAGE);
            checker = itemView.findViewById(CHECK_BOX);
            title = itemView.findViewById(TITLE);
            description = itemView.findViewById(DESCRIPTION);
            price = itemView.findViewById(PRICE);
            discount = itemView.findViewById(DISCOUNT);
            tv = itemView.findViewById(TV);
            detail = itemView.findViewById(DETAIL);
            label = itemView.findViewById(LABEL);

            minus = itemView.findViewById(MINUS);
            plus = itemView.findViewById(PLUS);
            delete = itemView.findViewById(DELETE);
            edit = itemView.findViewById(EDIT);
            time = itemView.findViewById(TIME);
            views = itemView.findViewById(VIEWS);
            likes = itemView.findViewById(LIKES);
            date = itemView.findViewById(DATE);

        }
    }
}
