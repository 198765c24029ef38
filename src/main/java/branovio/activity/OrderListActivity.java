/*
 * Requests the stored user's orders once at creation and fills OrderListView with the receipt
 * data. The refreshing indicator shows while the request runs, and onRetry repeats the whole
 * request.
 */
package branovio.activity;

import android.view.View;

import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Filter;
import branovio.model.Receipt;
import branovio.view.OrderListView;

public class OrderListActivity extends BaseActivity{




    /**
     * Represent view for current Activity
     */
    private OrderListView listView;






    @Override
    public void onCreate() {
        setContentView();
        sendRequest();
    }

    @Override public View createViewObject() {
        return listView = new OrderListView(this);
    }

    private void sendRequest() {
        Filter filter = new Filter();
        // The filter carries only the id of the user saved in UserInstance, the one field set on
        // this request.
        filter.setUser_id(UserInstance.getUser(context).getUser_id());
        oracle().getOrders(new ResultInterface() {
            @Override public void onBefore() {
                listView.setRefreshing(true);
            }

            @Override public void onResult(String value) {
                Receipt receipt = GSON.fromJson(value, Receipt.class);
                if (receipt != null && receipt.getData() != null) {
                    listView.fetch(receipt.getData());
                }

                // The indicator stays on for one second after a result, even when nothing was
                // parsed. Errors and connection failures stop it at once, before their message is
                // shown.
                postDelayed(new Runnable() {
                    @Override public void run() {
                        listView.setRefreshing(false);
                    }
                }, 1000);
            }

            @Override public void onError(String error) {
                listView.setRefreshing(false);
                showError(this, error);
            }

            @Override public void onConnection() {
                listView.setRefreshing(false);
                showConnection(this);
            }

            @Override public void onRetry() {
                sendRequest();
            }
        }, filter);
    }
}
