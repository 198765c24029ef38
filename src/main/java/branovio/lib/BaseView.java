/*
 * Base class for views that copies the host activity's size values and material flag into public
 * fields once, then forwards pixel conversion, colours, ripples and the error and connection
 * dialogs to that activity. Subclasses override fetch, recheckUser and onBackPressed, which do
 * nothing by default. They also keep a refreshing flag that other code sets and reads.
 */
package branovio.lib;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.google.gson.Gson;

import branovio.Application;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.LinearParams;

/**
 * Base of every screen and panel view. It copies the activity's sizes in its constructor, before
 * the field initialisers of a subclass run, so those may already use them.
 */
public abstract class BaseView<A extends BaseActivity> extends RelativeLayout {
    /**
     * The same Gson object as Application.GSON, not a new instance, so every view shares its
     * configuration.
     */
    public static final Gson GSON = Application.GSON;

    public A context;
    public boolean isMaterial;
    /**
     * These are copies taken at construction, so later changes to the activity's fields do not
     * reach an existing view.
     */
    public int toolbar_size, margin, medium, small, tiny, big, line;
    /**
     * Only the array reference is copied, so the view and the activity share the same elements.
     */
    public float[] dimen;
    /**
     * Column count of the grids, which the list adaptors lay out as two columns.
     */
    public int span;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean refreshing;

    public BaseView(A activity) {
        super(activity);
        context = activity;
        isMaterial = activity.isMaterial;
        toolbar_size = activity.toolbar_size;
        margin = activity.margin;
        medium = activity.medium;
        small = activity.small;
        tiny = activity.tiny;
        big = activity.big;
        line = activity.line;
        dimen = activity.dimen;
        // Every view starts at two columns; a subclass may set another value after super returns.
        span = 2;
    }

    public int toPx(int dp) {
        return context.toPx(dp);
    }

    public int toPx(float dp) {
        return context.toPx(dp);
    }

    public int parseColor(int colorRes) {
        return context.parseColor(colorRes);
    }

    /**
     * Empty space of weight 1 in a vertical LinearLayout.
     */
    public View spaceV() {
        return spaceV(1);
    }

    /**
     * The weight shares the layout's free space with other weighted children, so spaceV(2) beside
     * spaceV() takes two thirds of it.
     */
    public View spaceV(int weight) {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(1, 0, (float) weight));
        return space;
    }

    /**
     * Empty space of weight 1 in a horizontal LinearLayout.
     */
    public View spaceH() {
        return spaceH(1);
    }

    public View spaceH(int weight) {
        Space space = new Space(context);
        space.setLayoutParams(LinearParams.get(0, 1, (float) weight));
        return space;
    }

    /**
     * Same as the activity's rippleWideBackground: takes a colour, not a resource id.
     */
    public Drawable wideRipple(int colorInt) {
        return context.rippleWideBackground(colorInt);
    }

    public int selectableBackground() {
        return context.selectableBackground();
    }

    public void showError(ResultInterface resultInterface, String message) {
        context.showError(resultInterface, message);
    }

    public void showConnection(ResultInterface resultInterface) {
        context.showConnection(resultInterface);
    }

    /**
     * Loads the view's data; pages run it when they are selected.
     */
    public void fetch() {
    }

    /**
     * Shows the stored user again after it changed.
     */
    public void recheckUser() {
    }

    /**
     * Returns true when the view used the back press itself.
     */
    public boolean onBackPressed() {
        // The default lets the caller carry on with its own back handling.
        return false;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
