/*
 * Builds a four-page sign-in screen over a toolbar, a tiled pattern and a logo: page 0 takes a
 * phone number to log in, page 1 registers a name, phone and sex, page 2 takes the SMS code, and
 * page 3 takes a username and password. Each input's TextWatcher copies its text into a field, and
 * the button handlers check those fields with isValid() for the current page before calling the
 * activity's login, register, verify or loginCoach. changePage() clears every input, which also
 * empties those fields through the watchers, and entering page 2 starts a once-per-second
 * countdown that run() drives through the shared Handler. setRefreshing() records when a request
 * is in flight; onBackPressed() then swallows back presses and otherwise steps back between pages.
 */
package branovio.view;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.Application;
import branovio.R;
import branovio.activity.SignActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.lock.AppLockPager;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;

import java.util.HashMap;

/**
 * Also serves as the Runnable for the resend countdown, so changePage() can both post it and
 * cancel it with removeCallbacks(this).
 */
public class SignView extends BaseView<SignActivity> implements Runnable
{

    /**
     * Distinct ints used both as view ids for the inputs and as the inner keys of mapHashMap;
     * input() and the TextWatcher switch on them to choose hints, filters and which String field
     * to fill.
     */
    private static final int 
    PHONE    = 531468,
    NAME     = 534068,
    VERIFY   = 539468,
    USER     = 53406689,
    PASS     = 5340678;

    /**
     * The back arrow, kept so its visibility can be changed after construction.
     */
    private AppButton button;
    /**
     * Holds the four pages built by create(); getCurrentItem() decides which rules isValid()
     * applies and which button setRefreshing() dims.
     */
    private AppLockPager pager;

    /**
     * Runs the countdown on the thread that created this view; run() and changePage() both go
     * through this one instance.
     */
    private Handler handler = new Handler();
    /**
     * The lower button of page 2, assigned in button(); run() rewrites its text, alpha and click
     * listener each tick, so page 2 must be built before the countdown is posted.
     */
    private Button resendButton;
    /**
     * The toolbar title returned by AppToolbar.setText(); it starts hidden but the page listener
     * still updates its text.
     */
    private AppText title;

    /**
     * Set from outside; chooses whether page 2 goes back to the register page (1) or the phone
     * login page (0).
     */
    public boolean isRegister;

    /**
     * Seconds left before a resend is allowed; set to 60 by changePage(2) and decremented by
     * run().
     */
    private int counter;

    /**
     * Latest text of each input, written only by the TextWatchers, so they become empty strings
     * when changePage() clears the fields; sex starts as "male" and toggle() only swaps it between
     * "male" and "female".
     */
    private String name, phoneNumber, password, smsCode, sex="male", username;

    /**
     * True between setRefreshing(true) and setRefreshing(false); while set, onBackPressed()
     * consumes every back press.
     */
    private boolean isRequesting;
    
    /**
     * Page position mapped to that page's inputs keyed by their id constant; PHONE appears under
     * both 0 and 1, as two separate fields.
     */
    private HashMap<Integer, HashMap<Integer, AppEditText>> mapHashMap = new HashMap<>();
    /**
     * Page position mapped to that page's primary (top) button, so setRefreshing() can dim and
     * disable the current page's one.
     */
    private HashMap<Integer, Button>  buttonHashMap  = new HashMap<>();
    /**
     * The three maps below are keyed true for the male toggle and false for the female one,
     * letting either toggle's click repaint both halves.
     */
    private HashMap<Boolean, View>    sexLayoutMap   = new HashMap<>();
    private HashMap<Boolean, ImageView> sexMap = new HashMap<>();
    private HashMap<Boolean, TextView> tvMap = new HashMap<>();

    public SignView(SignActivity context)
    {

        super(context);

        setBackgroundResource(R.color.lite);

        // Children are added in this order (toolbar, pattern, logo, pager, back button); with
        // Material elevation the elevation values also affect which view draws above which.
        addView(background());
        addView(pattern());
        addView(logo());
        addView(pager());
        addView(backButton());

    }

    /**
     * The logo sits in the top-left corner, 120dp wide and as tall as the toolbar, with a left
     * margin only.
     */
    private View logo()
    {

        ImageView view = new ImageView(context);
        if(isMaterial)
            view.setElevation(small);
        view.setLayoutParams(RelativeParams.get(toPx(120), toolbar_size, new int[]{margin, 0,0,0}, new long[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}));
        view.setImageResource(R.mipmap.branovio_logo);

        return view;

    }

    /**
     * Fills the whole parent and center-crops, so the tile image covers any screen shape.
     */
    private View pattern()
    {

        ImageView view = new ImageView(context);
        if(isMaterial)
            view.setElevation(tiny);
        view.setLayoutParams(RelativeParams.get(-1, -1));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundResource(R.drawable.tile_pattern_v1);

        return view;

    }

    /**
     * The arrow image is rotated 180 degrees and placed top-right; clicking it goes through the
     * activity's back handling, which reaches onBackPressed() of this view only if the activity
     * forwards it there.
     */
    private View backButton()
    {

        button = new AppButton(context);
        if(isMaterial)
            button.setElevation(margin);
        button.setLayoutParams(RelativeParams.get(toolbar_size, toolbar_size, new int[]{0,0,0,0}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
        button.setImageResource(R.drawable.ic_arrow_back_white);
        button.setScale(.5f);
        button.setRotation(180f);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                context.onBackPressed();

            }
        });

        // For a trainer only page 3 is shown, so the arrow is hidden.
        if(Application.isTrainer())
            button.setVisibility(View.GONE);

        return button;


    }

    /**
     * Builds the ViewPager that holds the four pages and keeps the title in step with the selected
     * page.
     */
    private View pager()
    {

        pager = new AppLockPager(context);
        pager.setLayoutParams(RelativeParams.get(-1,-1, new int[]{0,0,0,0}));
        // With only four pages, a limit of 5 keeps every page inside the offscreen range of any
        // current page, so all four get instantiated and stay alive; mapHashMap, buttonHashMap and
        // resendButton rely on that to be filled.
        pager.setOffscreenPageLimit(5);

        if(isMaterial)
            pager.setElevation(medium);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 1 clears the title; pages 0 and 3 share the login title, page 2 gets the
                // code-check title.
                switch (i) {
                    case 0:
                        title.setText("ورود");
                        break;
                    case 1:
                        title.setText("");
                        break;
                    case 2:
                        title.setText("تایید کد");
                        break;
                    case 3:
                        title.setText("ورود");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {

                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object o)
            {

                // Pages are their own keys, because instantiateItem() returns the view it added.
                return o == view;

            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {

                container.removeView((View) object);

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {

                View view = create(position);

                // The page is inserted at index 0 of the container; the ViewPager positions it
                // from its adapter position, not from this index.
                container.addView(view, 0);

                return view;

            }
        });

        // Trainers jump straight to page 3; changePage() also clears every input and cancels any
        // pending countdown.
        if(Application.isTrainer())
            changePage(3);

        return pager;

    }

    /**
     * Wraps one page in a scroll view anchored to the parent bottom with wrap-content height, so a
     * short card rests at the bottom and a tall one can scroll.
     */
    private View create(int position)
    {

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        ScrollView scrollView = new ScrollView(context);
        if(isMaterial)
            scrollView.setElevation(margin);
        scrollView.setLayoutParams(RelativeParams.get(-1,-2, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1,-2));
        // The card is added before the avatar, so the avatar draws over the card's top edge.
        frameLayout.addView(layout(position));
        frameLayout.addView(avatar(position));

        scrollView.addView(frameLayout);
        relativeLayout.addView(scrollView);

        return relativeLayout;

    }

    /**
     * Builds the round picture for a page; pages 1 and 3 use the same image.
     */
    private View avatar(int position)
    {

        int size = toPx(100);

        ImageView view = new ImageView(context);
        // 100dp square with a top margin of margin; the card below starts at margin+50dp, so the
        // avatar's lower half (50dp) overlaps the card.
        view.setLayoutParams(FrameParams.get(size, size, new int[]{margin,margin,margin,margin}, Gravity.CENTER_HORIZONTAL));
        if(isMaterial)
            view.setElevation(small);
        switch (position)
        {
            case 0:
                view.setImageResource(R.mipmap.sign_enter);
                break;
            case 1:
                view.setImageResource(R.mipmap.sign_pass);
                break;
            case 2:
                view.setImageResource(R.mipmap.sign_verify);
                break;
            case 3:
                view.setImageResource(R.mipmap.sign_pass);
                break;
        }
        view.setPadding(big,big,big,big);

        view.setBackgroundResource(R.drawable.shape_oval_white_outline_gray);

        return view;

    }

    /**
     * Builds the white rounded card for a page: a hint, that page's inputs, its buttons, then a
     * bottom spacer; each input() and button() call also registers its view in the maps.
     */
    private View layout(int position)
    {

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The extra 50dp of top margin is half the avatar height, which is what makes the avatar
        // straddle the card's edge.
        linearLayout.setLayoutParams(FrameParams.get(-1, -2, new int[]{margin, margin+toPx(50), margin, big}));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(medium);
        linearLayout.setBackgroundDrawable(gradientDrawable);
        if(isMaterial)
            linearLayout.setElevation(tiny);


        switch(position)
        {

            case 0:
                linearLayout.addView(hint("شماره موبایل خود را وارد کنید"));
                linearLayout.addView(input(PHONE, position));
                // Page 0's top button logs in with the phone number; the lower one goes to the
                // register page.
                linearLayout.addView(button(true, position));
                linearLayout.addView(button(false, position));
                break;

            case 1:
                linearLayout.addView(hint("جهت ثبت نام، اطلاعات خود را کامل کنید"));
                linearLayout.addView(input(NAME, position));
                linearLayout.addView(input(PHONE, position));
                linearLayout.addView(hint("جنسیت"));
                // The gender toggle appears only on the register page, so it reads and writes the
                // same sex field used by register().
                linearLayout.addView(selector());
                linearLayout.addView(button(true, position));
                break;

            case 2:
                linearLayout.addView(hint("کد ارسالی به شماره همراه خود را وارد کنید"));
                linearLayout.addView(input(VERIFY, position));
                linearLayout.addView(button(true, position));
                linearLayout.addView(button(false, position));
                break;
            case 3:
                linearLayout.addView(hint("برای ورود، نام کاربری و رمز خود را وارد کنید"));
                linearLayout.addView(input(USER, position));
                linearLayout.addView(input(PASS, position));
                linearLayout.addView(button(true, position));
                break;
        }

        linearLayout.addView(space());

        return linearLayout;

    }

    /**
     * A rounded, primary-outlined frame holding two equal-width toggles, male first.
     */
    private View selector()
    {

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin,medium,margin,medium}, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(small);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setStroke(line, parseColor(R.color.colorPrimary));
        frameLayout.setBackground(gradientDrawable);
        if(isMaterial)
            frameLayout.setElevation(tiny);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(FrameParams.get(-1, toPx(40)));
        linearLayout.addView(toggle(true));
        linearLayout.addView(toggle(false));

        frameLayout.addView(linearLayout);

        return frameLayout;

    }

    /**
     * One half of the gender selector; both halves register themselves in the three sex maps so
     * either click can repaint both.
     */
    private View toggle(final boolean male)
    {

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(LinearParams.get(0, -1, 1.0f));
        // The male half starts filled, matching the initial sex value "male".
        relativeLayout.setBackgroundResource(male ? R.color.colorPrimary : R.color.transparent);

        AppText textView = new AppText(context);
        textView.setTextColor(Color.WHITE);
        // The label sits to the left of the centered icon by referencing the icon's id; both
        // halves reuse that id, which works because each rule resolves inside its own
        // RelativeLayout.
        textView.setLayoutParams(RelativeParams.get(-2,-2, new int[]{0,0,medium,0}, new long[]{RelativeLayout.LEFT_OF, 200000882, RelativeLayout.CENTER_VERTICAL}));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.bold();
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setText(male ? "مرد" : "زن");

        ImageView imageView = new ImageView(context);
        imageView.setId(200000882);
        imageView.setLayoutParams(RelativeParams.get(margin, margin, new long[]{RelativeLayout.CENTER_IN_PARENT}));
        imageView.setImageResource(male ? R.drawable.sex_male_white : R.drawable.sex_female);

        relativeLayout.addView(imageView);
        relativeLayout.addView(textView);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A click on the already selected half does nothing; only a switch swaps icons,
                // backgrounds, label visibility and the sex value.
                if(male && !sex.equals("male"))
                {

                    sexMap.get(true).setImageResource(R.drawable.sex_male_white);
                    sexMap.get(false).setImageResource(R.drawable.sex_female);

                    sexLayoutMap.get(true).setBackgroundResource(R.color.colorPrimary);
                    sexLayoutMap.get(false).setBackgroundResource(R.color.transparent);

                    tvMap.get(true).setVisibility(View.VISIBLE);
                    tvMap.get(false).setVisibility(View.INVISIBLE);

                    sex = "male";
                }
                else if(!male && sex.equals("male"))
                {

                    sexMap.get(true).setImageResource(R.drawable.sex_male);
                    sexMap.get(false).setImageResource(R.drawable.sex_female_white);

                    sexLayoutMap.get(false).setBackgroundResource(R.color.colorPrimary);
                    sexLayoutMap.get(true).setBackgroundResource(R.color.transparent);

                    tvMap.get(true).setVisibility(View.INVISIBLE);
                    tvMap.get(false).setVisibility(View.VISIBLE);

                    sex = "female";
                }
            }
        });

        // These maps must be filled before either half can be clicked, since the listener reads
        // both entries.
        sexLayoutMap.put(male, relativeLayout);
        sexMap.put(male, imageView);
        tvMap.put(male,textView);

        return relativeLayout;
    }

    private View space()
    {

        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(-1, big));

        return space;

    }

    /**
     * Builds a page button; top=true gives the bold accent primary button, top=false the outlined
     * secondary one.
     */
    @SuppressLint("SetTextI18n")
    private View button(final boolean top, final int position)
    {

        final Button button = new Button(context);

        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);

        if(top)
        {
            button.setLayoutParams(LinearParams.get(toPx(180), toPx(40), new int[]{margin,margin,margin,medium}, Gravity.CENTER_HORIZONTAL));
            button.setTypeface(context.getTypeface(), Typeface.BOLD);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTextColor(Color.BLACK);
            button.setBackgroundResource(R.drawable.button_accent);
            // Only primary buttons are recorded, one per page, for setRefreshing().
            buttonHashMap.put(position, button);
        }
        else
        {
            button.setLayoutParams(LinearParams.get(toPx(180), toPx(40),  new int[]{margin,medium,margin,margin}, Gravity.CENTER_HORIZONTAL));
            button.setTypeface(context.getTypeface());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            button.setTextColor(Color.DKGRAY);
            button.setBackgroundResource(R.drawable.button_white_outline_accent);
        }

        switch (position)
        {
            case 0:
                if(top)
                    button.setText("ورود به حساب کاربری");
                else
                    button.setText("حساب کاربری ندارم");
                break;
            case 1:
                button.setText("ثبت نام");
                break;
            case 2:
                if(top)
                    button.setText("نهایی سازی");
                else
                {
                    // The page-2 secondary button starts empty; run() supplies its text and, each
                    // tick, a new click listener that replaces the one set below.
                    button.setText("");
                    resendButton = button;
                }
                break;
            case 3:
                button.setText("ورود به حساب کاربری");
                break;
        }


        button.setPadding(0,0,0,0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {


                try {
                    // Hides the soft keyboard for every input on every page before acting; any
                    // exception here is caught so the click still proceeds.
                    for(int mapKey : mapHashMap.keySet())
                    {
                        for(int index : mapHashMap.get(mapKey).keySet())
                        {
                            AppEditText appEditText = mapHashMap.get(mapKey).get(index);

                            if(appEditText != null)
                                context.closeSoftKey(appEditText);
                        }
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                // Every action except the page-2 secondary and page-0 secondary buttons calls the
                // activity only after isValid() passes for the page currently shown.
                switch(position)
                {
                    case 0:
                        if(top)
                        {
                            if (isValid())
                                context.login(phoneNumber);
                        }
                        else
                            changePage(1);
                        break;
                    case 1:
                        if (isValid())
                            context.register(phoneNumber, name, sex);
                        break;
                    case 2:
                        if(top)
                        {
                            if (isValid())
                                context.verify(smsCode);
                        }
                        else if(isRegister)
                            changePage(1);
                        else
                            changePage(0);
                        break;
                    case 3:
                        if (isValid())
                            context.loginCoach(username, password);
                }

            }
        });

        return button;

    }

    /**
     * The gender label gets right alignment with small margins; every other hint is centered with
     * an 80dp top margin.
     */
    private View hint(String text)
    {

        AppText hint = new AppText(context);
        if(text.equals("جنسیت"))
        {
            hint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            hint.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin,medium,margin,small}));
        }
        else
        {
            hint.setGravity(Gravity.CENTER);
            hint.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin,toPx(80),margin,big}));
        }
        hint.setTextColor(Color.GRAY);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setMaxLines(10);
        hint.setText(text);
        hint.bold();

        return hint;

    }

    /**
     * Builds the colored header behind the pages; its height is two thirds of dimen[1], e.g. 1920
     * gives 1280.
     */
    private View background()
    {

        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(99666201);
        if(isMaterial)
            toolbar.setElevation(line);
        toolbar.setLayoutParams(RelativeParams.get(-1, (int) (dimen[1] * 2f / 3f)));

        // The returned title is kept for the page listener but hidden here, so its text changes do
        // not show unless something makes it visible.
        title = toolbar.setText("ورود", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        title.setVisibility(View.GONE);

        return toolbar;

    }

    /**
     * Creates one input, styles it by id, wires a watcher that copies its text into the matching
     * field, and registers it under mapHashMap[position][inputId].
     */
    private View input(final int inputId, final int position)
    {

        final AppEditText editText = new AppEditText(context);
        editText.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorPrimary)));
        editText.setId(inputId);
        editText.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin,0,margin,margin}));
        editText.setMaxLines(1);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editText.setHintTextColor(Color.GRAY);
        editText.setTextColor(Color.BLACK);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setSingleLine();

        switch (inputId)
        {

            case NAME:
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                editText.setHint("نام و نام خانوادگی");
                break;

            case PHONE:
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint("شماره موبایل");
                // Eleven digits at most, which matches the exact length isValid() demands for a
                // phone number.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                break;

            case VERIFY:
                editText.setGravity(Gravity.CENTER);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint("__   __   __   __");
                // Four digits at most; isValid() rejects fewer than four, so only exactly four can
                // pass.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                break;
            case USER:
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                editText.setHint("نام کاربری");
                break;
            case PASS:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTypeface(context.getTypeface());
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                editText.setHint("رمز عبور");
                break;

        }


        editText.setPadding(medium,0, medium,0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {

                // Typed text switches to bold 16dp; an emptied field returns to the activity's
                // regular typeface at 13dp so the hint looks as it did at creation.
                if(editable.length() > 0)
                {

                    editText.setTypeface(editText.getTypeface(), Typeface.BOLD);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);


                    // With text, username and password align left while name stays right and the
                    // numeric fields center; when empty, everything but the code field goes back
                    // to right alignment under the hint.
                    if(inputId == USER || inputId == PASS)
                        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    else if(inputId == NAME)
                        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    else
                        editText.setGravity(Gravity.CENTER);
                }
                else
                {
                    editText.setTypeface(context.getTypeface());
                    if(inputId == VERIFY)
                        editText.setGravity(Gravity.CENTER);
                    else
                        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                }

                // The only place the String fields are set; the phone fields on pages 0 and 1 both
                // write phoneNumber, so whichever changed last wins.
                switch (inputId) {
                    case PHONE:
                        phoneNumber = editable.toString();
                        break;

                    case NAME:
                        name = editable.toString();
                        break;

                    case VERIFY:
                        smsCode = editable.toString();
                        break;
                    case USER:
                        username = editable.toString();
                        break;
                    case PASS:
                        password = editable.toString();
                        break;
                }


            }

        });

        // Reuses the page's existing inner map if present so several inputs on one page accumulate
        // instead of replacing each other.
        HashMap<Integer, AppEditText> appEditTextHashMap = mapHashMap.get(position);

        if(appEditTextHashMap == null)
            appEditTextHashMap = new HashMap<>();


        appEditTextHashMap.put(inputId, editText);

        mapHashMap.put(position, appEditTextHashMap);

        return editText;

    }

    /**
     * Checks the String fields for the page currently shown, and on failure puts an error on the
     * offending input and focuses it.
     */
    private boolean isValid()
    {

        switch(pager.getCurrentItem())
        {
            case 0:
                // Needs exactly 11 characters starting with "09": "09123456789" passes,
                // "9123456789" (10 characters) and "19123456789" fail.
                if(phoneNumber == null || phoneNumber.length() != 11 || !phoneNumber.startsWith("09")) {
                    mapHashMap.get(pager.getCurrentItem()).get(PHONE).setError("شماره موبایل خود را به صورت 11 رقمی وارد نمایید.");
                    mapHashMap.get(pager.getCurrentItem()).get(PHONE).requestFocus();
                    return false;
                }
                else
                    return true;


            case 1:
                // Success needs the phone rule above, a name of at least 4 characters and a sex
                // value; if the name is fine the phone field gets the error, otherwise the name
                // field does.
                if(phoneNumber != null && phoneNumber.length() == 11 && phoneNumber.startsWith("09")
                        && name != null && name.length() >= 4 && sex != null)
                    return true;
                else if(name != null && name.length() >= 4)
                {
                    mapHashMap.get(pager.getCurrentItem()).get(PHONE).setError("شماره موبایل خود را به صورت 11 رقمی وارد نمایید.");
                    mapHashMap.get(pager.getCurrentItem()).get(PHONE).requestFocus();
                    return false;
                }
                else
                {
                    mapHashMap.get(pager.getCurrentItem()).get(NAME).setError("حداقل نام و نام خانوادگی 4 حرف میباشد.");
                    mapHashMap.get(pager.getCurrentItem()).get(NAME).requestFocus();
                    return false;
                }
            case 2:
                // Anything under 4 characters fails; null means the field was never typed into.
                if(smsCode == null || smsCode.length() < 4)
                {
                    mapHashMap.get(pager.getCurrentItem()).get(VERIFY).setError("کد تایید صحیح نیست");
                    mapHashMap.get(pager.getCurrentItem()).get(VERIFY).requestFocus();
                    return false;
                }
                else
                    return true;


            case 3:
                // Any non-empty username and password pass. When they fail, the error lands on the
                // username field if it is missing, and on the password field otherwise.
                if(username == null || username.length() < 1 || password == null || password.length() < 1)
                {
                    if(username == null || username.length() < 1)
                    {
                        mapHashMap.get(pager.getCurrentItem()).get(USER).setError("نام کاربری صحیح نیست");
                        mapHashMap.get(pager.getCurrentItem()).get(USER).requestFocus();
                    }
                    else
                    {
                        mapHashMap.get(pager.getCurrentItem()).get(PASS).setError("رمز ورود صحیح نیست");
                        mapHashMap.get(pager.getCurrentItem()).get(PASS).requestFocus();
                    }
                    return false;
                }
                else
                    return true;

        }

        // Reached only for a page outside 0 to 3.
        return false;

    }

    /**
     * The order matters: a request in flight blocks everything, then page 2 and page 1 step back;
     * only pages 0 and 3 fall through to the base handling.
     */
    @Override
    public boolean onBackPressed()
    {

        if(isRequesting)
            return true;
        else if(pager.getCurrentItem() == 2)
        {
            changePage(isRegister ? 1 : 0);
            return true;
        }
        else if(pager.getCurrentItem() == 1)
        {
            changePage(0);
            return true;
        }
        else
            return super.onBackPressed();

    }

    /**
     * Puts the given code into the code inputs of page 2; setText() fires the watcher, so smsCode
     * is updated as if it were typed.
     */
    public void fillCode(String code)
    {

        try {
            // If page 2's inner map is absent, get(2) is null and the resulting exception is
            // caught and logged.
            for(int id : mapHashMap.get(2).keySet())
            {
                AppEditText appEditText = mapHashMap.get(2).get(id);

                if(appEditText != null)
                {
                    context.closeSoftKey(appEditText);

                    appEditText.setText(code);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Switches page after cancelling any countdown and clearing every input; clearing runs each
     * watcher, so all String fields become "" and stale values from another page cannot pass
     * isValid().
     */
    public void changePage(int position)
    {

        try
        {
            handler.removeCallbacks(this);
            for(int mapKey : mapHashMap.keySet())
            {
                for(int index : mapHashMap.get(mapKey).keySet())
                {
                    AppEditText appEditText = mapHashMap.get(mapKey).get(index);

                    if(appEditText != null)
                    {
                        context.closeSoftKey(appEditText);
                        appEditText.setText("");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // The page change fires onPageSelected(), which updates the title.
        pager.setCurrentItem(position);

        // Entering the code page restarts the countdown at 60 seconds and runs the first tick at
        // once.
        if(position == 2)
        {
            counter = 60;
            handler.post(this);
        }

    }

    /**
     * Passes the flag to the base class and also stores it in isRequesting, then dims to half
     * alpha and disables the current page's primary button, or restores it.
     */
    @Override
    public void setRefreshing(boolean refreshing)
    {

        super.setRefreshing(isRequesting = refreshing);

        try {
            // Pages without a primary button in the map make get() return null; that exception is
            // caught and logged.
            buttonHashMap.get(pager.getCurrentItem()).setAlpha(refreshing ? 0.5f : 1);
            buttonHashMap.get(pager.getCurrentItem()).setEnabled(!refreshing);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    // Counts down once per second before the verification code may be resent.
    @Override
    public void run()
    {

        // Stops ticking once the activity reports it is closed, so no further tick is posted.
        if(context.isClosed)
            return;
        // At zero the button becomes fully opaque and resends the SMS on click, with isRegister
        // telling the activity which flow it belongs to; no further tick is posted.
        if(counter <= 0)
        {
            resendButton.setAlpha(1f);
            resendButton.setText("ارسال مجدد کد تایید");
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    context.resendSms(isRegister);
                }
            });
            return;
        }
        // Trace from 60: the first tick shows 59 and schedules the next; the 60th tick shows 0;
        // the 61st sees 0 and enables resend, about 60 seconds after changePage(2).
        counter--;
        handler.postDelayed(this, 1000);

        resendButton.setAlpha(.5f);
        resendButton.setText(counter + " ثانیه تا ارسال مجدد");
        // While counting, clicks on the button are replaced with a listener that does nothing.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

            }
        });

    }
}
