/*
 * Compares two products. onCreate closes the screen when AppInstance holds no product, and
 * otherwise builds CompareView. When the screen opened through redirect returns OK, the product it
 * sends as JSON in the intent's action fills CompareView through fill().
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.model.Product;
import branovio.view.CompareView;

/**
 * Side-by-side comparison of the product held in AppInstance with a second one picked in
 * SelectActivity.
 */
public class CompareActivity extends BaseActivity {

    private CompareView compareView;

    @Override
    public void onCreate() {
        // CompareView fills its first slot from the shared product, so without one there is
        // nothing to compare.
        if (AppInstance.getInstance().getProduct() == null) {
            // Returns before setContentView, so compareView stays null and no view is built.
            finish();
            return;
        }
        setContentView();
    }

    @Override
    public View createViewObject() {
        // Kept in the field so onActivityResult can fill it later.
        return compareView = new CompareView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REDIRECT && resultCode == RESULT_OK && data != null && data.getAction() != null) {
            try {
                // A list tap sends one Product as JSON, a search result a one-element Product[].
                String json = data.getAction().trim();
                // For example "[{...}]" yields its first element. An empty array throws, and the
                // catch below only prints that.
                Product product = json.startsWith("[") ? GSON.fromJson(json, Product[].class)[0] : GSON.fromJson(json, Product.class);
                if (product != null)
                    compareView.fill(product);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
