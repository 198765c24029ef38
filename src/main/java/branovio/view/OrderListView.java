/*
 * Shows the user's orders: a toolbar, a swipe-to-refresh RecyclerView fed by a MainAdaptor in
 * ORDER mode, and a placeholder with an image and a text centred in the screen. fetch swaps in a
 * new array of receipts and shows the placeholder only when the list ends up empty. setRefreshing
 * mirrors the refresh state on the swipe container.
 */
package branovio.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.OrderListActivity;
import branovio.adaptor.MainAdaptor;
import branovio.lib.BaseView;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.Receipt;

import java.util.ArrayList;
import java.util.Collections;

public class OrderListView extends BaseView<OrderListActivity> {

    private AppSwipeRefresh refresh;
    private PlaceHolder placeHolder;
    private MainAdaptor adaptor;

    public OrderListView(OrderListActivity context) {
        super(context);
        // This must exist before list() runs below, because list() attaches this field to the
        // RecyclerView.
        adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.ORDER, span);
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        addView(list());
        // The placeholder is added last, so it draws above the list when visible.
        addView(holder());
    }

    private View holder() {
        placeHolder = new PlaceHolder(context, R.drawable.not_found,
                "هنوز سفارشی در فروشگاه دمبل ایجاد نکرده اید");
        // Full width with wrapped height (-2), centred in the whole parent rather than below the
        // toolbar.
        placeHolder.setLayoutParams(RelativeParams.get(-1, -2, new long[]{RelativeLayout.CENTER_IN_PARENT}));
        return placeHolder;
    }

    private View list() {
        refresh = new AppSwipeRefresh(context);
        // The swipe container fills the parent under the toolbar through the main_toolbar id.
        refresh.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setHasFixedSize(true);
        list.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        list.setAdapter(adaptor);
        refresh.addView(list);
        return refresh;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setBackButton(Gravity.RIGHT);
        toolbar.setId(R.id.main_toolbar);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setText("پیگیری سفارشات", Gravity.CENTER);
        toolbar.setBackButton(Gravity.RIGHT);
        return toolbar;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        refresh.setRefreshing(refreshing);
    }

    /**
     * Clears and refills the adapter's list so the rows match orders exactly. An empty array
     * leaves zero rows and shows the placeholder, while two receipts give two rows and hide it.
     */
    public void fetch(Receipt[] orders) {
        adaptor.getList().clear();
        Collections.addAll(adaptor.getList(), orders);
        adaptor.notifyDataSetChanged();
        if (adaptor.getList().size() > 0)
            placeHolder.setVisibility(View.GONE);
        else placeHolder.setVisibility(View.VISIBLE);
    }
}
