/*
 * Builds the profile-editing screen in code: a patterned header, a scrolling white card of
 * labelled input fields overlapped by a round avatar, and a back button. The constructor reads the
 * current User and its Profile once. Every field made by inputText fills itself from them when
 * attached to a window, and the name, bio and birthday fields write each change straight back into
 * that same Profile object. The submit strip at the bottom of the card then hands this edited
 * Profile to the activity's updateProfile. Phone and sex are shown read-only, and the birthday is
 * set only through the activity's date picker.
 */
package branovio.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import branovio.R;
import branovio.activity.EditProfileActivity;
import branovio.instance.UserInstance;
import branovio.lib.BaseApplication;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.date.DateCallBack;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.Profile;
import branovio.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class EditProfileView extends BaseView<EditProfileActivity> {

    /**
     * Both are read once in the constructor. profile is the object the text watchers edit and the
     * submit button sends, so replacing it after construction would detach the fields from what
     * gets saved.
     */
    private User user;
    private Profile profile;

    /**
     * Field type keys. Each is passed to field and inputText to choose layout and behaviour, is
     * used as the edit text's view id and is the key in editTextMap, so the values must stay
     * distinct.
     */
    private static final int
            NAME = 1798180,
            BIO = 1798184,
            SEX = 1798185,
            BIRTH = 1798183,
            PHONE = 1798182;

    /**
     * Filled by inputText with one entry per field type; the date picker callback looks up the
     * birthday field here.
     */
    private HashMap<Integer,AppEditText> editTextMap = new HashMap<>();
    /**
     * Character counter under the bio field; it is created by remain() and updated by the bio
     * watcher.
     */
    private AppText remain;

    public EditProfileView(EditProfileActivity context) {
        super(context);
        // profile is taken from the user here, before any view is built, because the field
        // builders and their attach hooks dereference both fields.
        user = UserInstance.getUser(context);
        profile = user.getProfile();
        setBackgroundResource(R.color.lite);
        addView(header());
        addView(list());
        // The back button is added after the header and list, so it comes last in drawing order
        // among these siblings.
        addView(backButton());
    }

    /**
     * Builds the submit strip that sits last in the card: a 50dp primary-coloured bar whose whole
     * area is a clickable label.
     */
    private View function(){

        FrameLayout frame = new FrameLayout(context);
        if(isMaterial) {
            frame.setElevation(big);
        }
        frame.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,toPx(50),12));
        frame.setBackgroundResource(R.color.colorPrimary);
        AppText appText = new AppText(context);
        appText.setTextColor(Color.WHITE);
        appText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        appText.setGravity(Gravity.CENTER);
        appText.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Material builds get a wide ripple in the accent colour; other builds fall back to the
        // activity's selectable background.
        if(isMaterial) {
            appText.setBackground(wideRipple(parseColor(R.color.colorAccent)));
        } else {
            appText.setBackgroundResource(context.selectableBackground());
        }
        appText.bold();
        appText.setText("ثبت ویرایش");
        appText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same Profile instance the field watchers have been updating, so it
                // carries whatever name, bio and birthday are on screen when tapped.
                context.updateProfile(profile);
            }
        });
        frame.addView(appText);
        return frame;
    }

    /**
     * Stacks the card and the avatar in one FrameLayout inside the scroll view, so both scroll
     * together and the avatar can overlap the card's top edge.
     */
    private View list(){
        ScrollView scrollView = new ScrollView(context);
        if(isMaterial) {
            scrollView.setElevation(margin);
        }
        scrollView.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(layout());
        // Added after the card so it is drawn above it.
        frameLayout.addView(avatar());
        scrollView.addView(frameLayout);
        return scrollView;
    }

    private View layout(){
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The card's top margin of 50dp plus margin pushes it down, while the 110dp avatar starts
        // at margin, so the avatar's lower 60dp overlaps the card. The heading's 70dp top margin
        // then starts its text at margin + 120dp, just below the avatar's bottom at margin +
        // 110dp.
        linearLayout.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,
                new int[]{margin,toPx(50)+margin,margin,big}));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(medium);
        linearLayout.setBackgroundDrawable(drawable);
        if(isMaterial) {
            linearLayout.setElevation(tiny);
        }
        // The add order sets the vertical order on screen: heading, name, birthday, bio, the
        // sex/phone row, then the submit strip.
        linearLayout.addView(hint("ویرایش پروفایل"));
        linearLayout.addView(field(NAME));
        linearLayout.addView(field(BIRTH));
        linearLayout.addView(field(BIO));
        linearLayout.addView(fieldLayout());
        linearLayout.addView(function());
        return linearLayout;
    }

    /**
     * Puts the sex and phone fields side by side in one row; their widths are computed in field so
     * that together they split the card's inner width.
     */
    private View fieldLayout() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,
                new int[]{0,0,0,margin}));

        linearLayout.addView(field(SEX));
        linearLayout.addView(field(PHONE));
        return linearLayout;
    }

    /**
     * Builds one labelled field. It is a vertical box holding a label from hint(String, int) above
     * a rounded, grey-outlined frame that wraps the edit text and, for birthday and bio, an
     * overlay.
     */
    private View field(int type) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout frame = new FrameLayout(context);

        if(type == PHONE){
            // Phone and sex share the width left after subtracting margin*3 + medium from
            // dimen[0], split 18:12. With 1000 px remaining, phone gets 600 and sex 400. Each
            // (int) cast truncates, so the two together may come to a pixel less than the
            // remainder.
            int width = (int) ((((dimen[0] - ((margin*3) + medium)) * 18f)/30f));
            linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.setLayoutParams(LinearParams.get(width, toPx(45), new int[]{small,small,medium,small}));
        }
        else if(type == SEX){
            int width = (int) ((((dimen[0] - ((margin*3) + medium)) * 12f)/30f));
            linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.setLayoutParams(LinearParams.get(width, toPx(45), new int[]{medium,small,small,small}));
        }
        else if(type == BIO){
            // Bio gets a taller 85dp frame to fit its three lines plus the counter.
            linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toPx(85),
                    new int[]{medium,small,medium,small}));
        }
        else {
            linearLayout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toPx(45), new int[]{medium,small,medium,small}));
        }
        if(isMaterial) {
            frame.setElevation(line);
        }
        // A transparent fill with a thin grey stroke draws only the outline.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(line,Color.GRAY);
        drawable.setCornerRadius(small);
        frame.setBackgroundDrawable(drawable);
        frame.addView(inputText(type));
        // Overlays are added after the edit text so they sit on top of it. For birthday, the
        // clickable layer catches taps over the disabled field; for bio, the counter sits in the
        // bottom-left corner.
        if(type == BIRTH) {
            frame.addView(click());
        } else if(type == BIO){
            frame.addView(remain());
        }

        // A type with no case here gets no label; all five keys are covered.
        switch (type) {
            case BIRTH:
                linearLayout.addView(hint("تاریخ تولد", type));
                break;
            case PHONE:
                linearLayout.addView(hint("شماره همراه", type));
                break;
            case SEX:
                linearLayout.addView(hint("جنسیت", type));
                break;
            case NAME:
                linearLayout.addView(hint("نام و نام خانوادگی", type));
                break;
            case BIO:
                linearLayout.addView(hint("بیو", type));
                break;
        }
        linearLayout.addView(frame);
        return linearLayout;
    }

    /**
     * Creates the bio counter and stores it in the field so the bio watcher can update it. The
     * starting 0/120 is replaced as soon as the bio text is set on attach.
     */
    private View remain() {
        remain = new AppText(context);
        remain.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,
                new int[]{medium,0,0,medium}, Gravity.BOTTOM | Gravity.LEFT));
        remain.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        remain.setTextColor(Color.LTGRAY);
        remain.setMaxLines(1);
        remain.setText("0/120");
        return remain;
    }

    /**
     * Transparent click layer over the birthday field that opens the activity's date picker, with
     * a birthdate icon at its left edge.
     */
    private View click(){
        FrameLayout frameLayout = new FrameLayout(context);
        if(isMaterial) {
            frameLayout.setElevation(tiny);
        }
        frameLayout.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundResource(context.selectableBackground());
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.showDatePicker(new DateCallBack() {
                    @Override
                    public void onResult(int[] date, int[] time, BaseApplication.Language language) {
                        // Joins the three date parts with slashes, so {1, 2, 3} becomes 1/2/3.
                        // Setting the text fires the birthday watcher, which copies it into the
                        // profile. The map lookup relies on inputText(BIRTH) having already run,
                        // which field does before adding this layer.
                        editTextMap.get(BIRTH).setText(date[0] + "/" + date[1] + "/" + date[2]);
                    }
                },"انتخاب تاریخ تولد");
            }
        });

        ImageView view = new ImageView(context);
        view.setLayoutParams(FrameParams.get(margin, margin,
                new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        view.setImageResource(R.drawable.ic_birthdate);
        frameLayout.addView(view);
        return frameLayout;
    }

    /**
     * Creates one edit text for the given key. It fills itself from the model on attach, is styled
     * by type, and gets a watcher that feeds edits back into profile before being recorded in
     * editTextMap.
     */
    private View inputText(final int id) {

        AppEditText appEditText = new AppEditText(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Runs on every attach, so reattaching reloads the value from the model. Name, bio
                // and birthday edits have already been copied into profile, so this brings back
                // the latest edit. Any Throwable is printed and swallowed, which leaves the
                // field's current text in place.
                try {
                    switch (id){
                        case NAME:
                            setText(profile.getName());
                            break;
                        case PHONE:
                            setText(user.getPhone_number());
                            break;
                        case SEX:
                            // Sex is shown as one of two fixed labels chosen by isMale().
                            setText(profile.isMale()?"مرد":"زن");
                            break;
                        case BIO:
                            setText(profile.getBio());
                            break;
                        case BIRTH:
                            setText(profile.getBirthday());
                            break;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        appEditText.setId(id);
        appEditText.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        appEditText.setTextColor(Color.BLACK);
        appEditText.setBackgroundResource(R.color.transparent);
        appEditText.setEllipsize(TextUtils.TruncateAt.END);
        appEditText.setHint(" ");

        if(id != BIO) {
            appEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            appEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            appEditText.setMaxLines(1);
            appEditText.setSingleLine();
            appEditText.setPadding(medium, 0, medium, 0);
        } else {
            appEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            appEditText.setGravity(Gravity.TOP | Gravity.RIGHT);
            appEditText.setMaxLines(3);
            appEditText.setPadding(medium, medium, medium, medium);
            // Caps bio input at 120 characters, the same limit the counter shows, so typing tops
            // the counter out at 120/120.
            appEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(120)
            });
        }

        // Birthday, phone and sex are disabled for typing. Birthday changes only through the date
        // picker overlay. Phone and sex, drawn dark grey, are display-only.
        if (id == BIRTH) {
            appEditText.setGravity(Gravity.CENTER);
            appEditText.disable();
            appEditText.bold();
        } else if(id == PHONE || id == SEX){
            appEditText.setTextColor(Color.DKGRAY);
            appEditText.disable();
            appEditText.bold();
        }

        appEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This also fires for the setText calls made on attach, so the counter and profile
                // are refreshed from the loaded value, not only from typing.
                if(id == BIO){
                    remain.setText(editable.length() + "/120");
                }
                // Phone and sex have no case here, so nothing they display is written back to the
                // model.
                switch (id){
                    case NAME:
                        profile.setName(editable.toString());
                        break;
                    case BIO:
                        profile.setBio(editable.toString());
                        break;
                    case BIRTH:
                        profile.setBirthday(editable.toString());
                        break;
                }
            }
        });
        // A second call with the same key replaces the earlier entry.
        editTextMap.put(id,appEditText);
        return appEditText;
    }

    /**
     * Card heading. Its 70dp top margin leaves room for the avatar that overlaps the card's top.
     */
    private View hint(String text){
        AppText appText = new AppText(context);
        appText.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, toPx(70), medium, 0}));
        appText.setGravity(Gravity.CENTER);
        appText.setTextColor(Color.GRAY);
        appText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        appText.setMaxLines(10);
        appText.bold();
        appText.setText(text);
        return appText;
    }

    private View hint(String text,int type){
        AppText appText = new AppText(context);
        appText.setGravity(Gravity.RIGHT);
        appText.setTextColor(Color.GRAY);
        appText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        appText.setMaxLines(1);
        appText.setEllipsize(TextUtils.TruncateAt.END);

        // The sex label uses small as its third margin, matching the sex frame, so the label and
        // the outline line up.
        if(type == SEX){
            appText.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,new int[]{medium,medium,small,small}));
        }
        else {
            appText.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,new int[]{medium,medium,medium,small}));
        }
        appText.setText(text);
        return appText;
    }

    /**
     * Round 110dp avatar centred at the top of the scroll content. It first shows the default
     * avatar, then on each attach asks the activity to load the user's image, also passing the
     * default avatar.
     */
    private View avatar(){
        final int size = toPx(110);
        CircleImageView view = new CircleImageView(context){
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                context.loadImage(user.getAvatar(),this,context.getDefaultAvatar());
            }
        };
        view.setLayoutParams(FrameParams.get(size,size,new int[]
                {margin,margin,margin,margin},Gravity.CENTER_HORIZONTAL));
        view.setBorderWidth(tiny + line);
        view.setBorderColor(parseColor(R.color.colorAccent));
        view.setImageResource(context.getDefaultAvatar());
        if(isMaterial) {
            view.setElevation(small);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return view;
    }

    /**
     * Square button the size of the toolbar, pinned to the top-right corner. Rotating it 180
     * degrees mirrors the back arrow, and a tap defers to the activity's back handling.
     */
    private View backButton(){
        AppButton appButton = new AppButton(context);
        if(isMaterial) {
            appButton.setElevation(margin);
        }
        appButton.setLayoutParams(RelativeParams.get(toolbar_size, toolbar_size,
                new int[]{0, 0, 0, 0}, new long[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
        appButton.setImageResource(R.drawable.ic_arrow_back_white);
        appButton.setScale(0.5f);
        appButton.setRotation(180f);
        appButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });
        return appButton;
    }

    /**
     * Header three toolbar heights tall, filled by a centre-cropped tiled pattern image.
     */
    private View header(){
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(99666201);
        if(isMaterial) {
            toolbar.setElevation(line);
        }
        toolbar.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size*3));
        toolbar.addView(pattern());
        return toolbar;
    }

    private View pattern() {
        ImageView view = new ImageView(context);
        view.setLayoutParams(ToolbarParams.get(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundResource(R.drawable.tile_pattern_v1);
        return view;
    }
}
