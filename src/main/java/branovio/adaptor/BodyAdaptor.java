/*
 * Builds a horizontal strip of body-shape images, each topped by a white ruler of tick marks, with
 * a narrow spacer at each end. The image set is chosen once in the constructor from the stored
 * profile, and the item count is that set's length plus two. Because the view type equals the
 * position, every item is fully built in createView for its position and nothing is left to bind.
 * Tile height is split between ruler and image, and tile width is set by the caller.
 */
package branovio.adaptor;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.LinearParams;

public class BodyAdaptor extends RecyclerView.Adapter<BodyAdaptor.Holder>
{
    private static final int[] LIST_MALE = new int[]{
            R.mipmap.male_body_form_0,
            R.mipmap.male_body_form_1,
            R.mipmap.male_body_form_2,
            R.mipmap.male_body_form_3,
            R.mipmap.male_body_form_4,
            R.mipmap.male_body_form_5,
            R.mipmap.male_body_form_6,
    };
    private static final int[] LIST_FEMALE = new int[]{
            R.mipmap.male_body_form_0,
            R.mipmap.male_body_form_1,
            R.mipmap.male_body_form_2,
            R.mipmap.male_body_form_3,
            R.mipmap.male_body_form_4,
            R.mipmap.male_body_form_5,
            R.mipmap.male_body_form_6
    };
    public static final int HEADER = 99666201;
    public static final int FOOTER = 99666202;
    public static final int FUNCTION = 99666203;
    public static final int DETAIL = 99666204;
    public static final int CLICK = 2000882;
    public static final int ICON = 200000882;
    public static final int LABEL = 514514;
    public static final int TABS = 5146514;
    public static final int LAYOUT = 51484514;
    public static final int DISCOUNT = 659916;
    public static final int PRICE = 651114;
    public static final int FAVORITE = 651116;
    public static final int TITLE = 65403686;
    public static final int DESCRIPTION = 65198333;
    public static final int VIEW = 65841;
    public static final int CARD = 65402633;
    public static final int IMAGE = 65402636;
    public static final int AVATAR = 65408636;
    public static final int CHECK_BOX = 65413633;
    public static final int PLUS = 65991063;
    public static final int MINUS = 35991063;
    public static final int DELETE = 6599163;
    public static final int EDIT = 6599993;
    public static final int SEARCH = 6481888;
    public static final int TV = 654086;
    public static final int RADIO = 6669998;
    public static final int TEXT = 408636;

    /**
     * Set only in the constructor, so it picks the image set for the adapter's whole life.
     */
    private boolean isMale;
    private BaseActivity context;
    /**
     * Spacing values copied from the activity once at construction, so later changes to the
     * activity's values are not seen here.
     */
    public int toolbar_size;
    public boolean isMaterial;
    public int margin;
    public int medium;
    public float[] dimen;
    public int small;
    public int tiny;
    public int line;
    public int big;
    /**
     * Width in pixels of each image tile, supplied by the caller.
     */
    private int width;
    /**
     * Height of a tile. A quarter goes to the ruler and three quarters to the image, so a size of
     * 400 gives a 100 px ruler and a 300 px image.
     */
    private int size;

    public BodyAdaptor(BaseActivity context, int size, int width)
    {
        // True when no user is stored or the profile is male. The short-circuit keeps getUser from
        // being called when storage is empty.
        isMale = UserInstance.isEmpty(context) || UserInstance.getUser(context).getProfile().isMale();
        this.context = context;
        this.width = width;
        this.size = size;
        this.toolbar_size = context.toolbar_size;
        this.isMaterial = context.isMaterial;
        this.margin = context.margin;
        this.medium = context.medium;
        this.dimen = context.dimen;
        this.small = context.small;
        this.tiny = context.tiny;
        this.line = context.line;
        this.big = context.big;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new Holder(createView(viewType));
    }

    /**
     * With 7 images the count is 9, so positions 0 and 8 are spacers. Positions 1 to 7 become
     * tiles, each showing the image at the index before its position.
     */
    private View createView(final int position)
    {
        // first and last items are spacers around the body images
        if (position == 0 || position == (isMale ? LIST_MALE.length : LIST_FEMALE.length) + 1) {
            return space();
        } else {
            LinearLayout view = new LinearLayout(context);
            // Fixed width from the caller and the parent's full height.
            view.setLayoutParams(LinearParams.get(width, -1));
            view.setOrientation(LinearLayout.VERTICAL);

            view.addView(tileBar(position));
            view.addView(image(position));
            return view;
        }
    }

    // ruler of tick marks, with a long mark every fifth tick
    private View tileBar(final int position)
    {
        // Float division is truncated on the cast, so a size of 402 gives a 100 px ruler.
        int rulerHeight = (int) (size * 1f / 4);

        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(LinearParams.get(-1, rulerHeight));
        view.setOrientation(LinearLayout.HORIZONTAL);

        // The last tile draws 11 ticks with no space after the last, so a long tick closes its
        // right edge. Other tiles draw 10 ticks, each followed by a space.
        if (position == (isMale ? LIST_MALE.length : LIST_FEMALE.length)) {
            for (int i = 0; i < 11; i++) {
                // Ticks 0, 5 and 10 are long, so the final tick closes the strip with a long mark.
                view.addView(line(i == 0 || i % 5 == 0 || i == 10, rulerHeight));
                if (i < 10) view.addView(spaceH());
            }
        } else {
            for (int i = 0; i < 10; i++) {
                // Ticks 0 and 5 are long, so with tiles side by side the long marks fall on every
                // fifth tick across the whole strip.
                view.addView(line(i == 0 || i % 5 == 0, rulerHeight));
                view.addView(spaceH());
            }
        }

        return view;
    }

    private View spaceH()
    {
        Space view = new Space(context);
        // Zero width with weight 1 makes the spacers in a ruler split the width left after the
        // ticks equally, which keeps the ticks evenly spaced.
        view.setLayoutParams(LinearParams.get(0, 1, 1f));
        return view;
    }

    private View line(boolean isLong, int rulerHeight)
    {
        View line = new View(context);
        // Short ticks are half the ruler height and both kinds sit on the bottom edge, so a 100 px
        // ruler has 50 px short ticks. Each tick is this.line pixels wide.
        line.setLayoutParams(LinearParams.get(this.line, !isLong ? (int) (rulerHeight * 1f / 2) : rulerHeight, Gravity.BOTTOM));
        line.setBackgroundColor(Color.WHITE);
        return line;
    }

    private View image(final int position)
    {
        ImageView view = new ImageView(context);
        view.setLayoutParams(LinearParams.get(-1, (int) (size * 3f / 4)));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(Color.WHITE);

        // Position 1 shows index 0 and position 7 shows index 6. Positions 0 and 8 never reach
        // this line, because createView returns a spacer for them.
        view.setImageResource(isMale ? LIST_MALE[position - 1] : LIST_FEMALE[position - 1]);
        return view;
    }

    private View space()
    {
        Space space = new Space(context);
        // Spacer width is half of dimen[0], and its height is the parent's full height.
        space.setLayoutParams(LinearParams.get((int) (dimen[0] * 1f / 2), -1));
        return space;
    }

    /**
     * Left empty because each position has its own view type and createView already sets the
     * image, so there is nothing to bind.
     */
    @Override
    public void onBindViewHolder(final Holder holder, final int position)
    {
        
    }

    @Override
    public int getItemCount() {
        // The two extra items are the spacers at position 0 and at position length + 1.
        return (isMale ? LIST_MALE.length : LIST_FEMALE.length) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Makes onCreateViewHolder pass the position to createView as viewType.
        return position;
    }

    public static class Holder extends RecyclerView.ViewHolder
    {
        View click;

        public Holder(View view)
        {
            super(view);
            click = view.findViewById(CLICK);
        }
    }
}
