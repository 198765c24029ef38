/*
 * Builds a row of equal-width tabs, one per entry of LIST or COACH_LIST depending on
 * Application.isTrainer(), each a frame holding a title and a hidden red dot. The titles and dots
 * are kept in two maps keyed by FooterItem, which select and setAlert use later to restyle or
 * toggle a tab without searching the view tree. Every tap goes through select, so a tap and a call
 * from code look the same to the CallBack.
 */
package branovio.lib.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

import branovio.Application;
import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.text.AppText;

/**
 * Bottom tab bar. It shows the trainer tabs in the trainer app and the customer tabs otherwise,
 * and reports every selection, a tap or a select call, to its CallBack.
 */
public class AppFooter extends LinearLayout {
    /**
     * Receives every selection, including the one the constructor makes before the footer is
     * handed back to its owner.
     */
    public interface CallBack {
        void onSelect(FooterItem item);
    }

    /**
     * The ordinals are pager positions: MainView's pager uses them as they are, CoachView's less
     * 5, and SearchLayout and AppSlider take them as modes. Do not reorder.
     */
    public enum FooterItem {
        PROFILE, VIDEO, STORE, TRAIN, FEED, COACH, CHATS, PLANS
    }

    public static final FooterItem[] LIST = {FooterItem.PROFILE, FooterItem.VIDEO, FooterItem.STORE,
            FooterItem.TRAIN, FooterItem.FEED};
    public static final FooterItem[] COACH_LIST = {FooterItem.COACH, FooterItem.CHATS, FooterItem.PLANS};

    /** Tab titles by ordinal. */
    private static final String[] TITLES = {"پروفایل", "ویدیو", "فروشگاه", "مربی", "اخبار",
            "داشبورد", "گفتگوها", "برنامه\u200cها"};

    private BaseActivity context;
    private CallBack callBack;
    /**
     * Only the tabs actually built have entries here, so both maps hold either the LIST or the
     * COACH_LIST items, never both.
     */
    private HashMap<FooterItem, AppText> titles = new HashMap<>();
    private HashMap<FooterItem, View> alerts = new HashMap<>();

    /**
     * Selects the starting tab before returning: the store for customers and the chats for
     * trainers, the tabs whose pages select themselves again once the pager attaches them.
     */
    public AppFooter(BaseActivity activity, CallBack callBack) {
        super(activity);
        // Assigned before init and select, because select calls it at once; the CallBack therefore
        // runs while this constructor is still on the stack.
        this.callBack = callBack;
        init(activity);
        select(Application.isTrainer() ? FooterItem.CHATS : FooterItem.STORE);
    }

    private void init(BaseActivity activity) {
        context = activity;
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.white);
        // Elevation is set only when the activity reports Material styling.
        if (activity.isMaterial)
            setElevation(activity.medium);
        for (FooterItem item : Application.isTrainer() ? COACH_LIST : LIST)
            addView(tab(item));
    }

    private View tab(final FooterItem item) {
        FrameLayout tab = new FrameLayout(context);
        // Width 0 with weight 1 gives every tab an equal share: five customer tabs take a fifth of
        // the row each, three trainer tabs a third.
        tab.setLayoutParams(LinearParams.get(0, -1, 1f));
        tab.setBackgroundResource(context.selectableBackground());
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                select(item);
            }
        });

        AppText title = new AppText(context);
        title.setLayoutParams(FrameParams.get(-1, -1));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setMaxLines(1);
        // The title is looked up by ordinal, so TITLES must keep one entry per FooterItem in enum
        // order.
        title.setText(TITLES[item.ordinal()]);
        tab.addView(title);
        titles.put(item, title);

        View alert = new View(context);
        // A dot medium pixels square, pinned to the top-right corner and inset by medium from the
        // top and right edges.
        alert.setLayoutParams(FrameParams.get(context.medium, context.medium,
                new int[]{0, context.medium, context.medium, 0}, Gravity.TOP | Gravity.RIGHT));
        alert.setBackgroundResource(R.drawable.shape_circle_red);
        alert.setVisibility(GONE);
        tab.addView(alert);
        alerts.put(item, alert);
        return tab;
    }

    /**
     * Highlights the item's tab and reports it, even when it was already selected: callers use
     * this to move their pager.
     */
    public final void select(FooterItem item) {
        // Walks only the built tabs; an item that is not shown highlights nothing but is still
        // reported below.
        for (FooterItem key : titles.keySet()) {
            AppText title = titles.get(key);
            title.setTextColor(key == item ? context.parseColor(R.color.colorPrimary) : Color.GRAY);
            // From the family, not the current typeface, which once bold stays bold.
            title.setTypeface(context.getTypeface(), key == item ? Typeface.BOLD : Typeface.NORMAL);
        }
        callBack.onSelect(item);
    }

    /**
     * Shows or hides a red dot on the item's tab.
     */
    public final void setAlert(FooterItem item, boolean show) {
        // The item must be one of the shown tabs, since alerts.get returns null for any other.
        alerts.get(item).setVisibility(show ? VISIBLE : GONE);
    }
}
