/*
 * Builds a six-page questionnaire screen that collects a user's training profile into one
 * CoachInfo object and hands it to the hosting activity. The constructor stacks a full-size
 * background image, a locked pager, a top-right arrow button and a centred logo in a
 * RelativeLayout. Each pager page is built once by create(): pages 0 and 1 hold tap-to-choose
 * fields, pages 2 and 3 hold a horizontal slider with a percentage bubble, and pages 4 and 5 hold
 * text inputs. Every page writes straight into the shared coachInfo, and only the last page's
 * button validates it and calls sendRequest. While a request runs, setRefreshing disables every
 * registered button and onBackPressed absorbs the back key.
 */
package branovio.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.R;
import branovio.activity.CVActivity;
import branovio.adaptor.BodyAdaptor;
import branovio.lib.BaseApplication;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.date.DateCallBack;
import branovio.lib.ui.lock.AppLockPager;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.CoachInfo;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.jetbrains.annotations.NotNull;

public class CVView extends BaseView<CVActivity> {

    /**
     * Ids for the three experience-level fields on page 0. field() and its click handler switch on
     * them, so they only need to be distinct from each other and from the other id groups.
     */
    private static final int BEGINNER = 11513811;
    private static final int INTERMEDIATE = 11512812;
    private static final int ADVANCED = 11510813;

    /**
     * Ids for the three goal fields on page 1, matched in field() both for styling and for the
     * goal string stored on click.
     */
    private static final int MUSCLE = 15018118;
    private static final int FAT = 15018127;
    private static final int GENERAL = 15018139;

    /**
     * Ids for the inputs on pages 4 and 5; input() switches on them for filters, hints and the
     * CoachInfo setter each one feeds.
     */
    private static final int BIRTH = 51051813;
    private static final int SICKNESS = 41051814;
    private static final int WEIGHT = 71051812;
    private static final int HEIGHT = 61051811;

    /**
     * Percentage labels of the two slider pages, keyed by page position (2 or 3). cursor() fills
     * it before list() is built, so the scroll listener can look its label up by position.
     */
    private HashMap<Integer, AppText> cursorMap = new HashMap<>();
    /**
     * Buttons keyed by page position, filled by button(); setRefreshing walks it to enable or
     * disable them all together.
     */
    private HashMap<Integer, Button> buttonMap = new HashMap<>();

    /**
     * Single answer object shared by every page's listeners; isValid reads it and the last button
     * sends it to the activity.
     */
    private CoachInfo coachInfo = new CoachInfo();

    private AppLockPager pager;
    /**
     * Top margin for the logo and back button, so they sit below the status bar; zero when
     * isMaterial is false.
     */
    private int status_bar_size;
    /**
     * Mirrors the last setRefreshing value; onBackPressed checks it so a running request cannot be
     * left by going back.
     */
    private boolean isRequesting;

    public CVView(final CVActivity context) {
        super(context);
        this.status_bar_size = isMaterial ? context.getStatusBarSize() : 0;

        // ui
        setBackgroundResource(R.color.colorPrimary);
        // Children are added in drawing order: the background image first, then the pager, then
        // the back button and logo on top of it.
        addView(image());
        addView(pager());
        addView(back());
        addView(logo());
    }

    /**
     * Builds the logo centred at the top below the status-bar margin. Its fixed id 99666201 is the
     * anchor the pager uses with RelativeLayout.BELOW, so both values must change together.
     */
    @NotNull
    private View logo() {
        ImageView logo = new ImageView(context);

        if (isMaterial) logo.setElevation(medium);
        logo.setId(99666201);
        logo.setLayoutParams(RelativeParams.get(toPx(140), toolbar_size, new int[]{0, status_bar_size, 0, 0}, new long[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}));
        logo.setImageResource(R.mipmap.branovio_logo);
        return logo;
    }

    @NotNull
    private View pager() {
        pager = new AppLockPager(context);
        // Fills the parent below the logo view; this depends on the logo keeping the id set in
        // logo().
        pager.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, 99666201}));
        // The limit of 10 is above the six pages, so each page, once built, stays attached and its
        // entries in cursorMap and buttonMap stay current.
        pager.setOffscreenPageLimit(10);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Adapter with a fixed count of six; each page is a freshly built view that also serves as
        // the key object, which is why isViewFromObject compares by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 6;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return object == view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // create() also registers the page's cursor label and button in the maps as a side
                // effect, so these entries appear only when the pager instantiates that page.
                View v = create(position);
                v.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                container.addView(v, 0);
                return v;
            }
        });
        return pager;
    }

    /**
     * Top-right arrow button that forwards to the activity's back handling, which reaches this
     * view's onBackPressed and steps the pager back a page.
     */
    @NotNull
    private View back() {
        AppButton back = new AppButton(context);

        back.setLayoutParams(RelativeParams.get(toolbar_size, toolbar_size, new int[]{0, status_bar_size, 0, 0}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
        if (isMaterial) back.setElevation(medium);
        back.setImageResource(R.drawable.ic_arrow_forward_white);
        back.setScale(.5F);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onBackPressed();
            }
        });
        return back;
    }

    /**
     * Full-size background layer painted with the primary colour and centre-cropped, drawn beneath
     * the pager.
     */
    @NotNull
    private View image() {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(RelativeParams.get(-1, -1));
        image.setImageResource(R.color.colorPrimary);
        return image;
    }

    /**
     * Builds the vertical layout for one pager page. Pages 0 and 1 have no button because tapping
     * a field advances the pager itself. Pages 2 and 3 must call cursor() before list(), since the
     * list's scroll listener reads the label cursor() stores in cursorMap.
     */
    private View create(int position) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        switch (position) {
            case 0:
                layout.addView(title("سابقه ورزشی شما در چه سطحی است؟"));
                layout.addView(field(BEGINNER));
                layout.addView(spaceV());
                layout.addView(field(INTERMEDIATE));
                layout.addView(spaceV());
                layout.addView(field(ADVANCED));
                layout.addView(spaceV(7));

                break;
            case 1:
                layout.addView(title("هدف شما از ورزش چیست؟"));
                layout.addView(field(MUSCLE));
                layout.addView(spaceV());
                layout.addView(field(FAT));
                layout.addView(spaceV());
                layout.addView(field(GENERAL));
                layout.addView(spaceV(7));
                break;
            case 2:
                layout.addView(title("سطح چربی شکم خود را تخمین بزنید"));
                layout.addView(spaceV());
                // Slider page: percentage bubble, horizontal body list, then a button to continue.
                layout.addView(cursor(position));
                layout.addView(list(position));
                layout.addView(spaceV());
                layout.addView(button(position));
                break;
            case 3:
                layout.addView(title("هدف شما بعد از ورزش چیست؟"));
                layout.addView(spaceV());
                layout.addView(cursor(position));
                layout.addView(list(position));
                layout.addView(spaceV());
                layout.addView(button(position));
                break;
            case 4:
                // Input pages: each input has a help label above it, and the page ends with a
                // larger spacer and a button.
                layout.addView(spaceV());
                layout.addView(help("وزن (کیلوگرم)"));
                layout.addView(input(WEIGHT));
                layout.addView(spaceV());
                layout.addView(help("قد (سانتی متر)"));
                layout.addView(input(HEIGHT));
                layout.addView(spaceV());
                layout.addView(help("تاریخ تولد"));
                layout.addView(input(BIRTH));
                layout.addView(spaceV(6));
                layout.addView(button(position));
                break;
            case 5:
                layout.addView(spaceV());
                layout.addView(help("سابقه بیماری های خاص"));
                layout.addView(input(SICKNESS));
                layout.addView(spaceV(6));
                layout.addView(button(position));
                break;
        }

        return layout;
    }

    /**
     * Builds a horizontal slider whose scroll position sets a fat-level percentage for this page.
     * Page 2 writes fat_level and page 3 writes goal_fat_level, and each scroll refreshes the
     * bubble that cursor() made for the same position.
     */
    private View list(int position) {
        // Height is dimen[1] minus five toolbar heights, capped at toPx(250). For example, with
        // dimen[1]=1920 and toolbar_size=168 the difference is 1080, so the cap applies whenever
        // toPx(250) is smaller.
        final int height = (int) ((dimen[1] - (toolbar_size * 5)) > toPx(250) ? toPx(250) : (dimen[1] - (toolbar_size * 5)));
        // Items are 1.4 times as wide as they are tall. For example, a height of 500 px gives a
        // width of 700 px, and both are passed to BodyAdaptor.
        final int width = (int) (height * 1.4F);

        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(-1, height));

        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(FrameParams.get(-2, height, Gravity.CENTER));
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setHasFixedSize(true);
        // setHasFixedSize is set because the list's own size does not depend on its adapter's
        // contents.
        list.setAdapter(new BodyAdaptor(context, height, width));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // Offset is how far the list has scrolled. Extent minus range gives the
                    // largest possible offset, so offset/total runs from 0 to 1 across the list.
                    int scroll = recyclerView.computeHorizontalScrollOffset();
                    int scroll_size = recyclerView.computeHorizontalScrollExtent();

                    int total = recyclerView.computeHorizontalScrollRange() - scroll_size;

                    // The fraction is scaled to 100 and halved, so the value runs 0 to 50.
                    // Example: offset 300, extent 500, range 1100 gives total 600, then
                    // 300/600*100/2 = 25, shown as "25 %".
                    float percent = ((float) scroll / total * 100) / 2F;
                    cursorMap.get(position).setText(((int) percent) + " %");

                    // Position 2 is the current-fat page and any other position (here 3) is the
                    // goal page. The truncated integer is stored, so a slider at its start stores
                    // 0.
                    if (position == 2)
                        coachInfo.setFat_level((int) percent);
                    else
                        coachInfo.setGoal_fat_level((int) percent);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        OverScrollDecoratorHelper.setUpOverScroll(list, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        frame.addView(list);

        return frame;
    }

    /**
     * Builds the bubble showing the slider's percentage and registers its label in cursorMap under
     * this page position. The label starts at "0 %" to match a list that has not yet scrolled.
     */
    private View cursor(int position) {
        int size = toolbar_size + margin;

        FrameLayout frame = new FrameLayout(context);
        // Size is one toolbar plus a margin wide, with a height kept at the drawable's 435:392
        // ratio. Example: size 200 gives a height of (int)(200*392/435) = 180.
        frame.setLayoutParams(LinearParams.get(size, (int) (size * 392F / 435F), new int[]{small, small, small, small}, Gravity.CENTER_HORIZONTAL));
        frame.setBackgroundResource(R.drawable.ic_cursor);
        if (isMaterial) frame.setElevation(tiny);

        AppText percent = new AppText(context);
        // The extra bottom margin lifts the text off the bubble's lower edge so it stays centred
        // in the rounded part.
        percent.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, small + line}, Gravity.CENTER));
        percent.setTextColor(parseColor(R.color.colorPrimary));
        percent.setEllipsize(TextUtils.TruncateAt.END);
        percent.setGravity(Gravity.CENTER);
        percent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        percent.setMaxLines(1);
        percent.bold();
        percent.setText("0 %");

        frame.addView(percent);

        cursorMap.put(position, percent);

        return frame;
    }

    /**
     * Builds a white rounded box holding one input for weight, height, birth date or sickness
     * history, styled by id. A text watcher copies each edit into coachInfo, and the birth-date
     * box takes its value from a date picker instead of typing.
     */
    private View input(final int id) {
        FrameLayout holder = new FrameLayout(context);
        holder.setLayoutParams(LinearParams.get(-1, toolbar_size, new int[]{margin, small, margin, small}));

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(medium);
        drawable.setColor(Color.WHITE);

        holder.setBackgroundDrawable(drawable);

        final AppEditText text = new AppEditText(context);
        text.setLayoutParams(FrameParams.get(-1, -1, new int[]{0, 0, 0, 0}));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setMaxLines(1);
        text.setSingleLine();
        text.setHintTextColor(Color.GRAY);
        text.setTextColor(Color.BLACK);
        text.setBackgroundResource(R.color.transparent);
        // Numeric input is the default. The SICKNESS case below overrides it with multi-line text
        // and a box three toolbars tall.
        text.setInputType(InputType.TYPE_CLASS_NUMBER);

        switch (id) {
            case WEIGHT:
                // Three digits at most, so parsing cannot exceed 999 and the value stays within
                // int.
                text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                text.setHint("وزن خود را به کیلوگرم وارد کنید");
                break;
            case HEIGHT:
                text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                text.setHint("قد خود را به سانتی متر وارد کنید");
                break;
            case BIRTH:
                // The birth field is disabled for typing and filled only by the date picker
                // callback below, so its hint shows the expected pattern.
                text.disable();
                text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                text.setHint("13**/**/**");
                break;
            case SICKNESS:
                text.setSingleLine(false);
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                holder.setLayoutParams(LinearParams.get(-1, toolbar_size * 3, new int[]{margin, small, margin, small}));
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                text.setGravity(Gravity.TOP | Gravity.RIGHT);
                text.setHint("اگر به بیماری خاصی مبتلا شده اید، شرح دهید");
                text.setMaxLines(5);
                break;
        }

        // The multi-line sickness box gets vertical padding so its text does not touch the top
        // edge; single-line inputs centre vertically with none.
        if (id == SICKNESS)
            text.setPadding(margin, medium, margin, medium);
        else
            text.setPadding(margin, 0, margin, 0);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Switches the style between hint and content. When empty, the style reverts to 12dp
            // regular with each field's hint alignment. When filled, numbers turn bold 15dp
            // left-aligned and sickness text goes to 13dp, kept top-right.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    text.setTypeface(context.getTypeface());
                    if (id == SICKNESS) {
                        text.setGravity(Gravity.TOP | Gravity.RIGHT);
                    } else if (id == BIRTH) {
                        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }

                } else {
                    if (id == SICKNESS) {
                        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        text.setGravity(Gravity.TOP | Gravity.RIGHT);
                    } else {
                        text.setTypeface(context.getTypeface(), Typeface.BOLD);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }

                // Clearing a field resets its model value: 0 for weight and height, null for
                // sickness history. Both are the values isValid treats as unset. BIRTH is not
                // touched here because its date is written only by the picker.
                if (s.length() == 0) {
                    switch (id) {
                        case WEIGHT:
                            coachInfo.setWeight(0);
                            break;
                        case HEIGHT:
                            coachInfo.setHeight(0);
                            break;
                        case SICKNESS:
                            coachInfo.setSickness_history(null);
                            break;
                    }
                } else {
                    // Each edit is parsed in full. For example, "72" sets weight 72, and deleting
                    // back to "7" sets 7.
                    try {
                        switch (id) {
                            case WEIGHT:
                                coachInfo.setWeight(Integer.parseInt(s.toString()));
                                break;
                            case HEIGHT:
                                coachInfo.setHeight(Integer.parseInt(s.toString()));
                                break;
                            case SICKNESS:
                                coachInfo.setSickness_history(s.toString());
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // If parsing fails, weight or height falls back to 0 so isValid rejects it
                        // rather than keeping the previous number.
                        switch (id) {
                            case WEIGHT:
                                coachInfo.setWeight(0);
                                break;
                            case HEIGHT:
                                coachInfo.setHeight(0);
                                break;
                        }
                    }
                }
            }
        });
        holder.addView(text);

        // The birth box gets a calendar icon, and both the box and its text open the date picker,
        // because the text view itself is disabled.
        if (id == BIRTH) {
            ImageView date = new ImageView(context);
            if (isMaterial) date.setElevation(tiny);
            date.setLayoutParams(FrameParams.get(margin, margin, new int[]{margin, 0, margin, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            date.setImageResource(R.drawable.ic_date_range);

            holder.addView(date);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.showDatePicker(new DateCallBack() {
                        @Override
                        public void onResult(int[] title, int[] date, BaseApplication.Language lang) {
                            // Displayed text joins the title parts with "/" and the stored date
                            // joins the date parts with "-", each zero-padded. Example: date
                            // {2000, 5, 9} stores "2000-05-09".
                            text.setText(format(title[0]) + "/" + format(title[1]) + "/" + format(title[2]));
                            coachInfo.setBirth_date(format(date[0]) + "-" + format(date[1]) + "-" + format(date[2]));
                        }
                    }, "انتخاب تاریخ تولد");
                }
            };
            // The same listener is set on holder and text so a tap anywhere in the box opens the
            // picker.
            holder.setOnClickListener(click);
            text.setOnClickListener(click);
        }

        return holder;
    }

    /**
     * Zero-pads values below 10 to two digits. For example, 5 becomes "05" and 12 stays "12".
     */
    private String format(int value) {
        if (value < 10)
            return "0" + value;
        else
            return String.valueOf(value);
    }

    /**
     * Builds one tappable option card for pages 0 and 1, with its label and colours chosen by id.
     * Tapping it records the choice in coachInfo and moves the pager to the next page.
     */
    private View field(final int id) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(LinearParams.get(-1, (int) (toolbar_size * 1.7F), new int[]{margin, small, margin, small}));

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(medium);

        AppText text = new AppText(context);
        text.setLayoutParams(FrameParams.get(-1, -1, new int[]{0, 0, 0, 0}));
        text.setGravity(Gravity.CENTER);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setMaxLines(5);
        text.bold();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        // On material devices the ripple is drawn on the text view, which fills the card, so the
        // rounded coloured background stays on the frame behind it.
        if (isMaterial)
            text.setBackground(wideRipple(R.color.launch_color));
        else
            text.setBackgroundResource(context.selectableBackground());

        String info;

        switch (id) {
            case BEGINNER:
                info = "مبتدی";

                text.setTextColor(Color.BLACK);
                drawable.setColor(Color.WHITE);
                break;
            case INTERMEDIATE:
                info = "معمولی";

                drawable.setColor(parseColor(R.color.secondary_blue));
                break;
            case ADVANCED:
                info = "حرفه ای";

                drawable.setColor(parseColor(R.color.colorAccent));
                break;
            case MUSCLE:
                info = "عضله سازی";

                text.setTextColor(Color.BLACK);
                drawable.setColor(Color.WHITE);
                break;
            case FAT:
                info = "چربی سوزی";

                drawable.setColor(parseColor(R.color.secondary_blue));
                break;
            case GENERAL:
                info = "بدنسازی جنرال";

                drawable.setColor(parseColor(R.color.colorAccent));
                break;
            default:
                info = "چربی سوزی";
                drawable.setColor(parseColor(R.color.secondary_blue));
        }

        text.setPadding(margin, 0, margin, 0);

        SpannableString spannable = new SpannableString(info);
        // If a label contains a newline, the part from that newline to the end becomes a 12dp
        // subtitle. Its gray shade depends on the card: dark on white cards, medium or light on
        // the coloured ones.
        if (info.contains("\n")) {
            spannable.setSpan(new AbsoluteSizeSpan(12, true), info.indexOf("\n"), info.length(), 0);
            if (id == MUSCLE || id == BEGINNER) {
                spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), info.indexOf("\n"), info.length(), 0);
            } else if (id == ADVANCED || id == GENERAL) {
                spannable.setSpan(new ForegroundColorSpan(Color.GRAY), info.indexOf("\n"), info.length(), 0);
            } else {
                spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), info.indexOf("\n"), info.length(), 0);
            }
        }
        text.setText(spannable);

        frame.setBackgroundDrawable(drawable);

        frame.addView(text);

        // The branch is chosen by the pager's current page, not by the card's id group. Page 0
        // maps BEGINNER, INTERMEDIATE and ADVANCED to experience levels 0, 1 and 2, and page 1
        // stores the goal as the same label string shown on the card.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (pager.getCurrentItem()) {
                    case 0:
                        switch (id) {
                            case BEGINNER:
                                coachInfo.setExperience_level(0);
                                break;
                            case INTERMEDIATE:
                                coachInfo.setExperience_level(1);
                                break;
                            case ADVANCED:
                                coachInfo.setExperience_level(2);
                                break;
                        }
                        break;
                    case 1:
                        switch (id) {
                            case MUSCLE:
                                coachInfo.setGoal("عضله سازی");
                                break;
                            case FAT:
                                coachInfo.setGoal("چربی سوزی");
                                break;
                            case GENERAL:
                                coachInfo.setGoal("بدنسازی جنرال");
                                break;
                        }
                        break;
                }
                // Advances the pager after recording the choice, so pages 0 and 1 need no continue
                // button.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        return frame;
    }

    /**
     * Builds the full-width action button for pages 2 to 5 and registers it in buttonMap. Page 5
     * gets the submit label and the others get the continue label.
     */
    private View button(final int position) {
        Button button = new Button(context);

        button.setLayoutParams(LinearParams.get(-1, toPx(55), new int[]{margin, medium, margin, margin}));
        button.setTypeface(context.getTypeface(), Typeface.BOLD);
        button.setMaxLines(1);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setBackgroundResource(R.drawable.button_accent);
        switch (position) {
            case 2:
            case 3:
            case 4:
                button.setText("تایید و ادامه");
                break;
            case 5:
                button.setText("ثبت اطلاعات");
                break;
        }
        button.setPadding(0, 0, 0, 0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager's current page decides the action, not the position passed in. On page
                // 5 the data is validated and either sent or met with an alert; on any earlier
                // page it simply advances.
                if (pager.getCurrentItem() >= 5) {
                    if (isValid()) {
                        context.sendRequest(coachInfo);
                    } else {
                        context.showAlertMessage("لطفا تمامی اطلاعات را با دقت پر کنید.");
                    }
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        // Registration lets setRefreshing disable this button while a request is in flight.
        buttonMap.put(position, button);

        return button;
    }

    /**
     * Requires nonzero weight, height and both fat levels, plus a non-null birth date and goal. A
     * 0 here means unset, so a slider left at its start fails the check. Experience level and
     * sickness history are not checked.
     */
    private boolean isValid() {
        return coachInfo.getWeight() != 0 && coachInfo.getHeight() != 0 && coachInfo.getGoal_fat_level() != 0 &&
                coachInfo.getFat_level() != 0 && coachInfo.getBirth_date() != null && coachInfo.getGoal() != null;
    }

    /**
     * Builds a right-aligned bold label above an input. Text from the first "(" onward, such as a
     * unit, is drawn smaller, light gray and in the regular typeface through
     * CalligraphyTypefaceSpan.
     */
    private View help(String msg) {
        AppText help = new AppText(context);

        help.setMaxLines(1);
        help.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, 0, margin, small}));
        help.setEllipsize(TextUtils.TruncateAt.END);
        help.setGravity(Gravity.RIGHT);
        help.setTextColor(Color.WHITE);
        help.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        help.bold();

        SpannableString spannable = new SpannableString(msg);
        if (msg.contains("(")) {
            spannable.setSpan(new AbsoluteSizeSpan(12, true), msg.indexOf("("), msg.length(), 0);
            spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), msg.indexOf("("), msg.length(), 0);
            spannable.setSpan(new CalligraphyTypefaceSpan(context.getTypeface()), msg.indexOf("("), msg.length(), 0);
        }
        help.setText(spannable);

        return help;
    }

    /**
     * Builds a centred white question line one toolbar tall, allowing up to two lines before
     * ellipsizing.
     */
    @NotNull
    private View title(String s) {
        AppText title = new AppText(context);
        title.setMaxLines(2);
        title.setLayoutParams(LinearParams.get(-1, toolbar_size));
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        title.setText(s);
        return title;
    }

    /**
     * Back handling, returning true when consumed. It is consumed while a request runs, and on any
     * page after the first it steps back one page. Only on page 0 does it defer to the base
     * behaviour.
     */
    @Override
    public boolean onBackPressed() {
        if (isRequesting) {
            return true;
        }
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }
        // Reached only when no request is running and the pager is on page 0.
        return super.onBackPressed();
    }

    /**
     * Besides the base refresh indicator, this records the request state for onBackPressed. It
     * also enables or disables every button in buttonMap, so submit cannot be tapped twice.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        isRequesting = refreshing;
        try {
            // Covers only buttons whose pages the pager has built, since button() adds each entry
            // when its page is created.
            for (Button btn : buttonMap.values()) {
                if (btn != null) {
                    btn.setEnabled(!refreshing);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
