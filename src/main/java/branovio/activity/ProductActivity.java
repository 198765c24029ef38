/*
 * Shows the product held in AppInstance, and finishes at once if there is none. Its details are
 * requested through a ResultClass right after the view is created. setToFavorite toggles the
 * product's favorite flag on the server, flips the local flag on success and sends a
 * "BaseActivity.BASKET" local broadcast. updateBasket passes basket changes on to the view.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.R;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Filter;
import branovio.model.Product;
import branovio.view.ProductView;

public class ProductActivity extends BaseActivity {

    private ProductView productView;

    @Override
    public void onCreate() {

        if (AppInstance.getInstance().getProduct() == null) {
            finish();
            return;
        }

        setFullScreenStatus();
        // When invertStatusBarTextColor is true the status bar is transparent, and otherwise it
        // uses the fade color.
        if (invertStatusBarTextColor())
            setStatusColorResource(R.color.transparent);
        else setStatusColorResource(R.color.fade);
        setContentView();
        sendRequest();
    }

    @Override
    public View createViewObject() {
        productView = new ProductView(this);
        return productView;
    }

    @Override
    public void updateBasket() {
        super.updateBasket();
        productView.updateBasket();
    }

    /**
     * Sends only the product id. The response goes to a new ResultClass, and this activity does
     * not read it.
     */
    private void sendRequest() {
        Filter filterRequest = new Filter();
        filterRequest.setProduct_id(AppInstance.getInstance().getProduct().getProduct_id());
        oracle().getProduct(new ResultClass(), filterRequest);
    }

    public void setToFavorite(final Product product) {

        Product request = new Product();
        request.setProduct_id(product.getProduct_id());

        context.oracle().setFavoriteProduct(new ResultInterface() {
            @Override
            public void onBefore() {
                // The spinner runs from the start of the request until a result, error or
                // connection failure.
                productView.setRefreshing(true);
            }

            @Override
            public void onResult(String response) {
                productView.setRefreshing(false);
                // Flips 0 to 1 and any other value to 0. The broadcast then lets basket listeners
                // refresh.
                product.setIs_favorite(product.getIs_favorite() == 0 ? 1 : 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
            }

            @Override
            public void onError(String response) {
                showError(this, response);
                productView.setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                productView.setRefreshing(false);
            }

            @Override
            public void onRetry() {
                setToFavorite(product);
            }
        }, request);

    }

}
