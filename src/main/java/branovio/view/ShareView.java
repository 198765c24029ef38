/*
 * Builds the invite-sharing screen inside a relative layout from three parts added in order. First
 * comes a tall toolbar header holding a patterned background, a gift image, a two-line message and
 * a back button. Next is a three-column RecyclerView grid, filled by AppAdaptor and anchored below
 * the header through the header's id. Last is a white card with three stat columns divided by thin
 * lines. The user is read once in the constructor, so the card shows the stats as they were when
 * the view was built.
 */
package branovio.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.ShareActivity;
import branovio.adaptor.AppAdaptor;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.User;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ShareView extends BaseView<ShareActivity> {
    /**
     * Assigned before any child view is built, because sectionText reads it while card() runs;
     * moving the assignment below addView(card()) would leave it null there.
     */
    private User user;

    public ShareView(ShareActivity context) {
        super(context);
        user = UserInstance.getUser(context);

        setBackgroundResource(R.color.lite);

        // Children are added in this order, so among views of equal elevation the card, added
        // last, draws over the header and grid it overlaps.
        addView(header());
        addView(grid());
        addView(card());
    }

    private View card() {
        CardView common = new CardView(context);
        common.setRadius(small);
        common.setCardBackgroundColor(Color.WHITE);
        common.setCardElevation(tiny);
        common.setId(65402633);
        // The card has only margins and no position rule, so its top sits toolbar_size * 3 down
        // while the header is toolbar_size * 4 tall; with toolbar_size at 56 px it starts at 168
        // px and overlaps the header's last 56 px.
        common.setLayoutParams(RelativeParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{margin, toolbar_size * 3, margin, medium}));

        LinearLayout commonCard = new LinearLayout(context);
        // Fixed height of two toolbar sizes; the three sections and two separators share this row.
        commonCard.setLayoutParams(FrameParams.get(MATCH_PARENT, toolbar_size * 2, new int[]{0, 0, 0, 0}));
        commonCard.setOrientation(LinearLayout.HORIZONTAL);
        commonCard.addView(section(0));
        commonCard.addView(line());
        commonCard.addView(section(1));
        commonCard.addView(line());
        commonCard.addView(section(2));
        commonCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        common.addView(commonCard);
        return common;
    }

    /**
     * Index 0, 1 or 2 selects which stat the column shows; width 0 with weight 1 gives each of the
     * three sections an equal share of the width left after the separators.
     */
    private View section(final int index) {
        FrameLayout common = new FrameLayout(context);
        // Under Material a wide ripple in the accent color is used; otherwise the activity's
        // selectable background drawable gives the touch feedback.
        common.setLayoutParams(LinearParams.get(0, MATCH_PARENT, 1f, Gravity.CENTER));
        if (isMaterial)
            common.setBackground(wideRipple(parseColor(R.color.colorAccent)));
        else
            common.setBackgroundResource(context.selectableBackground());
        common.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        LinearLayout column = new LinearLayout(context);
        column.setLayoutParams(FrameParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(sectionText(index, true));
        column.addView(sectionText(index, false));
        common.addView(column);

        return common;
    }

    /**
     * With is_value true it builds the bold accent-colored number, with false the small dark gray
     * caption; both switches lack a default, so an index outside 0 to 2 leaves the text empty.
     */
    private View sectionText(final int index, final boolean is_value) {
        AppText common = new AppText(context);
        common.setLayoutParams(LinearParams.get(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        common.setGravity(Gravity.CENTER);
        common.setMaxLines(1);
        common.setEllipsize(TextUtils.TruncateAt.END);

        if (is_value) {
            common.bold();
            common.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            common.setTextColor(context.parseColor(R.color.colorAccent));

            switch (index) {
                case 0:
                    // The wallet amount is formatted and joined with a space and a unit word, and
                    // the spans below restyle everything from that space on.
                    String text = context.formatPrice(user.getWallet_invite()) + " " + "تومان";
                    // Smaller, gray currency unit after the amount
                    SpannableString span_text = new SpannableString(text);
                    // All three spans run from the first space to the end; if the formatted amount
                    // has 7 characters and no space, they cover index 7 onward. A space inside the
                    // amount would move the start into the number.
                    span_text.setSpan(new AbsoluteSizeSpan(10, true), text.indexOf(" "), text.length(), 0);
                    span_text.setSpan(new ForegroundColorSpan(Color.GRAY), text.indexOf(" "), text.length(), 0);
                    span_text.setSpan(new CalligraphyTypefaceSpan(context.getTypeface()), text.indexOf(" "), text.length(), 0);
                    common.setText(span_text);
                    break;
                case 1:
                    // The two counters go through formatPrice as well, so they get the same number
                    // formatting as the amount.
                    common.setText(context.formatPrice(user.getInvite_effective_counter()));
                    break;
                case 2:
                    common.setText(context.formatPrice(user.getInvite_counter()));
                    break;
            }
        } else {
            common.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            common.setTextColor(Color.DKGRAY);

            switch (index) {
                case 0:
                    common.setText("اعتبار کسب شده");
                    break;
                case 1:
                    common.setText("دعوت موثر");
                    break;
                case 2:
                    common.setText("تعداد دعوت");
                    break;
            }
        }

        return common;
    }

    private View line() {
        View common = new View(context);
        // Width is the shared line thickness, and the top and bottom margins of big keep the
        // separator clear of the card edges.
        common.setLayoutParams(LinearParams.get(line, MATCH_PARENT, new int[]{0, big, 0, big}));
        common.setBackgroundColor(Color.LTGRAY);
        return common;
    }

    private View grid() {
        RecyclerView common = new RecyclerView(context);
        common.setBackgroundResource(R.drawable.button_lite);
        // Placed below the header toolbar
        common.setLayoutParams(RelativeParams.get(MATCH_PARENT, MATCH_PARENT, new long[]{RelativeLayout.BELOW, 99666201L}));
        // Three equal columns; fixed size lets RecyclerView skip re-measuring itself when the
        // adapter's content changes.
        common.setLayoutManager(new GridLayoutManager(context, 3));
        common.setHasFixedSize(true);
        common.setAdapter(new AppAdaptor(context));
        return common;
    }

    private View header() {
        AppToolbar common = new AppToolbar(context);
        common.setId(99666201);

        if (isMaterial)
            common.setElevation(line);

        // Four toolbar sizes tall; the card's top margin in card() is counted against this height.
        common.setLayoutParams(RelativeParams.get(MATCH_PARENT, toolbar_size * 4));

        FrameLayout background = new FrameLayout(context);
        background.setLayoutParams(ToolbarParams.get(MATCH_PARENT, MATCH_PARENT));
        background.addView(pattern());
        // The pattern is added first so the logo layer stacks above it, and under Material the
        // logo layer also gets medium elevation.
        background.addView(logoLayer());

        common.addView(background);

        return common;
    }

    private View pattern() {
        ImageView common = new ImageView(context);
        common.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));
        common.setScaleType(ImageView.ScaleType.CENTER_CROP);
        common.setBackgroundResource(R.drawable.tile_pattern_v1);
        return common;
    }

    private View logoLayer() {
        FrameLayout common = new FrameLayout(context);
        common.setLayoutParams(FrameParams.get(MATCH_PARENT, MATCH_PARENT));

        if (isMaterial) {
            common.setElevation(medium);
        }

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(FrameParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{0, 0, 0, 0}, Gravity.CENTER_HORIZONTAL));
        // The image height is 80 dp in pixels, and the width is derived from it in float and then
        // truncated: at 160 px, 160 * 185 / 113 = 261.9, which gives 261.
        int size = toPx(80);

        ImageView image = new ImageView(context);
        image.setLayoutParams(LinearParams.get((int) (size * 185 / 113.0f), size, new int[]{0, 0, 0, small}, Gravity.CENTER_HORIZONTAL));
        image.setImageResource(R.mipmap.ic_gift);

        AppText text = new AppText(context);
        text.setTextColor(Color.WHITE);
        text.setLayoutParams(LinearParams.get(MATCH_PARENT, WRAP_CONTENT, new int[]{0, margin, 0, 0}));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        // The message has an explicit line break, so the two-line cap fits it exactly on screens
        // wide enough for each half.
        text.setMaxLines(2);
        text.setText("با ارسال کد معرفی به دوستان و همکاران خود،\nاعتبار رایگان دریافت کنید.");

        column.addView(image);
        column.addView(text);
        common.addView(column);
        // Added after the column so it lies above it, pinned to the top-right corner at toolbar
        // size.
        common.addView(backButton());

        return common;
    }

    private View backButton() {
        AppButton common = new AppButton(context);
        if (isMaterial) common.setElevation(margin);
        common.setLayoutParams(FrameParams.get(toolbar_size, toolbar_size, new int[]{0, 0, 0, 0}, Gravity.TOP | Gravity.RIGHT));
        common.setImageResource(R.drawable.ic_arrow_back_white);
        common.setScale(.5f);
        common.setRotation(180);
        common.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands off to the activity's own back handling instead of finishing directly.
                context.onBackPressed();
            }
        });
        return common;
    }
}
