/*
 * Shows a two-slot product comparison: a header toolbar above a scrolling column that holds an
 * image row (left slot, divider, right slot) and a list of detail rows. Each slot's frame, close
 * button, label and image are kept in maps keyed by a Boolean, where true means left. A frame's
 * tag is null while its slot is empty. clear resets a slot to the add state, whose frame click
 * opens product selection. fill(isLeft, product) shows the product and its close button, and both
 * call frameDetail to rebuild the rows from the slot products. Public fill(Product) places a
 * product in the right slot when it is empty, otherwise in the left one, and ignores it when both
 * are filled.
 */
package branovio.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import branovio.R;
import branovio.activity.CompareActivity;
import branovio.activity.SelectActivity;
import branovio.instance.AppInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Detail;
import branovio.model.Product;

import java.util.HashMap;
import java.util.HashSet;

public class CompareView extends BaseView<CompareActivity> {

    /**
     * Slot views keyed by side, with true for left and false for right; imagePart, delete, label
     * and image fill these maps, and clear, fill and the public fill read them.
     */
    private HashMap<Boolean, ImageView> imageMap = new HashMap<>();
    private HashMap<Boolean, TextView> labelMap = new HashMap<>();
    private HashMap<Boolean, View> frameMap = new HashMap<>();
    private HashMap<Boolean, View> closeMap = new HashMap<>();
    /**
     * Column that frameDetail empties and refills with detail rows each time a slot changes.
     */
    private LinearLayout layout;
    private Product leftProduct;
    private Product rightProduct;

    public CompareView(CompareActivity context) {
        super(context);
        setBackgroundResource(R.color.white);
        addView(header());
        addView(list());
        // header and list must run first, because clear reads the slot views that imagePart stored
        // in the maps.
        clear(true);
        clear(false);
        // Both slots are empty at this point, so the product held by AppInstance goes into the
        // right slot.
        fill(AppInstance.getInstance().getProduct());
    }

    private View list() {
        NestedScrollView view = new NestedScrollView(context);
        // Sits below the header, whose id header() sets to the same value.
        view.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new long[]{RelativeLayout.BELOW, 99666201L}));
        view.setSmoothScrollingEnabled(true);
        LinearLayout textContainerLayout = new LinearLayout(context);
        textContainerLayout.setOrientation(LinearLayout.VERTICAL);
        textContainerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textContainerLayout.setMinimumHeight((int) dimen[1]);
        view.addView(textContainerLayout);
        textContainerLayout.addView(imageContainer());
        textContainerLayout.addView(detailContainer());
        return view;
    }

    private View detailContainer() {
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }


    private View imageContainer() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toPx(200)));
        layout.addView(imagePart(true));
        layout.addView(line());
        layout.addView(imagePart(false));
        return layout;
    }

    private View imagePart(boolean isLeft) {
        FrameLayout view = new FrameLayout(context);
        // Zero width with weight 1 gives the two slots equal shares of the row on either side of
        // the divider.
        view.setLayoutParams(LinearParams.get(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(FrameParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(image(isLeft));
        container.addView(label(isLeft));
        view.setBackgroundResource(context.selectableBackground());
        view.addView(container);
        // The close button is added after the centred content, so the FrameLayout draws it on top
        // in the top-right corner.
        view.addView(delete(isLeft));
        frameMap.put(isLeft, view);
        return view;
    }

    private View delete(boolean isLeft) {
        AppButton view = new AppButton(context);
        if (isMaterial)
            view.setElevation(tiny);
        view.setLayoutParams(FrameParams.get(big, big, new int[]{0, big, big, 0}, Gravity.RIGHT | Gravity.TOP));
        view.setScale(0.7f);
        view.setImageResource(R.drawable.ic_dismiss);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Hidden until fill shows it for a filled slot; clear hides it again.
        view.setVisibility(View.GONE);
        closeMap.put(isLeft, view);
        return view;
    }

    private View label(boolean isLeft) {
        AppText text = new AppText(context);
        text.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{medium, medium, medium, 0}, Gravity.CENTER_HORIZONTAL));
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Long product names are cut after three lines with an ending ellipsis.
        text.setMaxLines(3);
        labelMap.put(isLeft, text);
        return text;
    }

    private View image(boolean isLeft) {
        // 50 is the empty-slot icon size; fill enlarges the image to 105 and clear restores 50.
        int size = toPx(50);
        ImageView image = new ImageView(context);
        image.setLayoutParams(LinearParams.get(size, size, Gravity.CENTER_HORIZONTAL));
        imageMap.put(isLeft, image);
        return image;
    }

    /**
     * Builds one comparison row. With isHeading true it is a heading row on the lite colour; with
     * isHeading false it is a value row on white.
     */
    private View textContainer(String s, boolean isHeading) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        // Each row has a fixed height of toPx(45) and holds two equal-width cells with a divider
        // between them.
        view.setLayoutParams(LinearParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toPx(45)));
        if (!isHeading)
            view.setBackgroundColor(Color.WHITE);
        else
            view.setBackgroundResource(R.color.lite);
        view.addView(text(s, isHeading, true));
        view.addView(line());
        view.addView(text(s, isHeading, false));
        return view;
    }

    private View line() {
        View view = new View(context);
        view.setLayoutParams(LinearParams.get(tiny, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundResource(R.color.lite);
        return view;
    }

    private View text(String s, boolean isHeading, boolean isLeft) {
        AppText text = new AppText(context);
        text.setLayoutParams(LinearParams.get(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (isHeading) {
            // Heading text is right-aligned and bold, so in its cell the key sits next to the
            // divider.
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text.setTextColor(Color.BLACK);
            text.bold();
        } else {
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.DKGRAY);
        }
        // A heading row leaves the isLeft cell empty and shows the key in the other one. In a value
        // row, isLeft picks whether the left or right product's value is shown.
        if (!isHeading || isLeft) {
            if (isHeading) {

            } else if (isLeft) {
                // Uses the value of the first detail whose key equals s; a missing product, a
                // missing list or no matching key leaves the cell blank.
                if (leftProduct != null)
                    if (leftProduct.getProduct_information() != null)
                        for (Detail detail : leftProduct.getProduct_information())
                            if (detail != null && detail.getInfo_key() != null)
                                if (detail.getInfo_key().equals(s)) {
                                    text.setText(detail.getInfo_val());
                                    break;
                                }
            } else {
                if (rightProduct != null)
                    if (rightProduct.getProduct_information() != null)
                        for (Detail detail : rightProduct.getProduct_information())
                            if (detail != null && detail.getInfo_key() != null)
                                if (detail.getInfo_key().equals(s)) {
                                    text.setText(detail.getInfo_val());
                                    break;
                                }
            }
        } else {
            text.setText(s);
        }
        // The horizontal padding keeps text away from the divider and the screen edges.
        text.setPadding(margin, 0, margin, 0);
        return text;
    }


    private View header() {
        AppToolbar view = new AppToolbar(context);
        view.setId(99666201);
        view.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));
        view.setBackButton(Gravity.RIGHT);
        view.setText("مقایسه محصول", Gravity.CENTER);
        return view;
    }

    private void clear(boolean isLeft) {
        View frame = frameMap.get(isLeft);
        View close = closeMap.get(isLeft);
        TextView text = labelMap.get(isLeft);
        ImageView image = imageMap.get(isLeft);
        // Puts the empty-slot label back in place of the product name.
        text.setText("افزودن محصول");
        close.setVisibility(View.GONE);
        int size = toPx(50);
        image.setLayoutParams(LinearParams.get(size, size, Gravity.CENTER_HORIZONTAL));
        image.setImageResource(R.drawable.ic_add_circle_outline);
        // A null tag marks the slot as empty, which is what public fill checks when picking a
        // slot.
        frame.setTag(null);
        frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the empty state, tapping the slot starts product selection.
                chooseProduct();
            }
        });
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Clears the slot's product before frameDetail runs, so the rebuilt rows no longer include
        // it.
        if (isLeft)
            leftProduct = null;
        else
            rightProduct = null;
        frameDetail();
    }

    private void fill(boolean isLeft, Product product) {
        View frame = frameMap.get(isLeft);
        View close = closeMap.get(isLeft);
        TextView text = labelMap.get(isLeft);
        ImageView image = imageMap.get(isLeft);
        // Any non-null tag marks the slot as filled; the class name is used as the marker.
        frame.setTag(CompareView.class.getSimpleName());
        frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button returns this slot to the empty state, which also rebuilds the
                // detail rows.
                clear(isLeft);
            }
        });
        // A filled slot shows a 105-pixel-scaled image instead of the 50-size add icon.
        int size = toPx(105);
        image.setLayoutParams(LinearParams.get(size, size, Gravity.CENTER_HORIZONTAL));
        context.loadImage(product.getImage(), image);
        text.setText(product.getProduct_name());
        if (isLeft)
            leftProduct = product;
        else
            rightProduct = product;
        frameDetail();
    }

    private void frameDetail() {
        // Rows are always rebuilt from scratch; with both slots empty the list stays empty.
        layout.removeAllViews();
        if (leftProduct == null && rightProduct == null)
            return;
        // With one product, each of its details yields a heading row and a value row, in list
        // order; the other side's cells stay blank because that product is null.
        if (leftProduct == null) {
            if (rightProduct.getProduct_information() != null) {
                for (Detail detail : rightProduct.getProduct_information()) {
                    layout.addView(textContainer(detail.getInfo_key(), true));
                    layout.addView(textContainer(detail.getInfo_key(), false));
                }
            }
        } else if (rightProduct == null) {
            if (leftProduct.getProduct_information() != null) {
                for (Detail detail : leftProduct.getProduct_information()) {
                    layout.addView(textContainer(detail.getInfo_key(), true));
                    layout.addView(textContainer(detail.getInfo_key(), false));
                }
            }
        } else {
            // With two products, only keys present in both are shown. For example, left keys {A,
            // B} and right keys {B, C} give rows for B alone.
            HashSet<String> stringHashSet = new HashSet<>();
            if (leftProduct.getProduct_information() != null && rightProduct.getProduct_information() != null) {
                for (Detail detailLeft : leftProduct.getProduct_information())
                    for (Detail detailRight : rightProduct.getProduct_information())
                        if (detailLeft != null && detailRight != null && detailLeft.getInfo_key() != null && detailRight.getInfo_key() != null)
                            if (detailRight.getInfo_key().equals(detailLeft.getInfo_key())) {
                                if (!stringHashSet.contains(detailRight.getInfo_key()))
                                    stringHashSet.add(detailRight.getInfo_key());
                            }
                // Rows follow HashSet iteration order rather than either product's order, and a
                // key repeated in a product appears once.
                if (stringHashSet.size() > 0)
                    for (String key : stringHashSet) {
                        layout.addView(textContainer(key, true));
                        layout.addView(textContainer(key, false));
                    }
            }
        }
    }

    private void chooseProduct() {
        // Marks the shared list type as SELECT before opening SelectActivity.
        AppInstance.getInstance().setListType(SelectActivity.Type.SELECT);
        context.redirect(SelectActivity.class);
    }

    public void fill(Product product) {
        View frameRight = frameMap.get(false);
        View frameLeft = frameMap.get(true);
        // The right slot is filled first; once both tags are non-null, the product is dropped.
        if (frameRight.getTag() == null) {
            fill(false, product);
        } else if (frameLeft.getTag() == null) {
            fill(true, product);
        }
    }
}
