/*
 * Builds the app bar by adding children to a Toolbar: a lazily created title view, a back button
 * kept in a field, and any number of extra icon buttons. setText and setBackButton each create
 * their view once and afterwards only update or move it, while setButton adds a new view on every
 * call. All child sizes and positions come from ToolbarParams, so the gravity argument decides
 * where each child sits.
 */
package branovio.lib.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;

/**
 * Edge-to-edge toolbar on the primary colour, with a white title and icon buttons placed by
 * gravity; children added by callers are laid out by their ToolbarParams gravity as well.
 */
public class AppToolbar extends Toolbar {
    private BaseActivity context;
    private AppText title;
    private AppButton back;

    public AppToolbar(BaseActivity activity) {
        super(activity);
        init(activity);
    }

    private void init(BaseActivity activity) {
        context = activity;
        // Removes the Toolbar's default start inset so children can reach both edges.
        setContentInsetsAbsolute(0, 0);
        setPadding(0, 0, 0, 0);
        setBackgroundResource(R.color.colorPrimary);
    }

    /**
     * Sets the title, placed by gravity (for example Gravity.CENTER, or RIGHT | CENTER_VERTICAL
     * beside a right-hand back button). A second call reuses the same title view.
     */
    public final AppText setText(String text, int gravity) {
        if (title == null) {
            title = new AppText(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setMaxLines(1);
            title.setPadding(context.medium, 0, context.medium, 0);
            addView(title);
        }
        // Layout params are set on every call, so a later call can move the title as well as
        // retitle it.
        title.setLayoutParams(ToolbarParams.get(-2, -2, gravity));
        title.setText(text);
        return title;
    }

    /**
     * Adds the button that calls the activity's onBackPressed. Its arrow points right, where an
     * RTL screen goes back. A second call moves the same button instead of adding another.
     */
    public final AppButton setBackButton(int gravity) {
        if (back == null) {
            // setButton adds the view here, once; later calls only update its params below.
            back = setButton(R.drawable.ic_arrow_back_white, gravity, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.onBackPressed();
                }
            });
            back.setRotation(180);
        }
        back.setLayoutParams(ToolbarParams.get(context.toolbar_size, context.toolbar_size, gravity));
        return back;
    }

    /**
     * Adds a new toolbar_size square button on each call; the caller keeps the returned button to
     * change it later.
     */
    public final AppButton setButton(int drawableRes, int gravity, View.OnClickListener listener) {
        AppButton button = new AppButton(context);
        button.setLayoutParams(ToolbarParams.get(context.toolbar_size, context.toolbar_size, gravity));
        button.setImageResource(drawableRes);
        button.setOnClickListener(listener);
        addView(button);
        return button;
    }
}
