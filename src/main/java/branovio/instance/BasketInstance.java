/*
 * Counts products in a shared basket by mapping each Product to a quantity. Add, remove and count
 * never use the map's own key matching. They scan the keys and match on product_id, so a different
 * Product object with the same id hits the existing entry, and the first object stored for an id
 * stays the key. Every add, every successful removal and every clear sends a local broadcast with
 * action BaseActivity.BASKET, so listening screens can refresh.
 */
package branovio.instance;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.model.Product;

import java.util.HashMap;

public class BasketInstance {
    private final static BasketInstance instance = new BasketInstance();
    private HashMap<Product, Integer> basket;

    public static BasketInstance getInstance() {
        return instance;
    }

    public BasketInstance() {
        basket = new HashMap<>();
    }

    public void addToBasket(Product product, Context context) {
        // A product without an id is ignored: it is neither stored nor broadcast.
        if (product.getProduct_id() == null) {
            return;
        }
        Product foundProduct = null;
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null && key.getProduct_id().equals(product.getProduct_id())) {
                foundProduct = key;
                break;
            }
        }
        if (foundProduct != null) {
            // For example, a stored quantity of 2 becomes 3; the first-stored Product stays the
            // key, so its price is the one getSum uses.
            int quantity = basket.get(foundProduct) + 1;
            basket.put(foundProduct, quantity);
        } else {
            basket.put(product, 1);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
    }

    public void removeAllFromBasket(Product product, Context context) {
        if (product.getProduct_id() == null) {
            return;
        }
        Product foundProduct = null;
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null && key.getProduct_id().equals(product.getProduct_id())) {
                foundProduct = key;
                break;
            }
        }
        if (foundProduct != null) {
            // Drops the entry whatever its quantity; when nothing matched, no broadcast is sent.
            basket.remove(foundProduct);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
        }
    }

    public void removeFromBasket(Product product, Context context) {
        if (product.getProduct_id() == null) {
            return;
        }
        Product foundProduct = null;
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null && key.getProduct_id().equals(product.getProduct_id())) {
                foundProduct = key;
                break;
            }
        }
        if (foundProduct != null) {
            int quantity = basket.get(foundProduct) - 1;
            // A quantity of 1 becomes 0 and the entry is removed, so getCounter then returns 0
            // from its fallback rather than from a zero entry.
            if (quantity <= 0) {
                basket.remove(foundProduct);
            } else {
                basket.put(foundProduct, quantity);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
        }
    }

    /**
     * Returns the live map; changes made through it send no broadcast.
     */
    public HashMap<Product, Integer> getBasket() {
        return basket;
    }

    /**
     * Returns 0 when no key matches, including for a product whose id is null.
     */
    public int getCounter(Product product) {
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null && key.getProduct_id().equals(product.getProduct_id())) {
                return basket.get(key);
            }
        }
        return 0;
    }

    /**
     * Total units; for example, {A: 2, B: 3} gives 5.
     */
    public int getAll() {
        int result = 0;
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null) {
                result = result + basket.get(key);
            }
        }
        return result;
    }

    public double getSum() {
        double result = 0;
        for (Product key : basket.keySet()) {
            if (key != null && key.getProduct_id() != null) {
                double quantity = basket.get(key);
                // For example, 2 units at 4.5 plus 1 unit at 10.0 give 19.0.
                result = result + (quantity * key.getPrice_after_discount());
            }
        }
        return result;
    }

    public void clear(Context context) {
        basket.clear();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.BASKET"));
    }
}
