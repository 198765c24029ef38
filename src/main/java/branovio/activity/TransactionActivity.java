/*
 * Shows the wallet screen. onCreate builds TransactionView and keeps it in a field, so updateUser
 * can refresh it whenever the stored user changes.
 */
package branovio.activity;

import android.view.View;

import branovio.lib.BaseActivity;
import branovio.view.TransactionView;

/**
 * Wallet balance and transaction list of the signed-in user, all drawn by TransactionView.
 */
public class TransactionActivity extends BaseActivity {

    private TransactionView transactionView;

    @Override
    public void onCreate() {
        setContentView();
    }

    @Override
    public View createViewObject() {
        return transactionView = new TransactionView(this);
    }

    /**
     * A wallet top-up ends with "BaseActivity.UPDATE", so the balance and the list are reloaded.
     */
    @Override
    public void updateUser() {
        super.updateUser();
        // The view is null until createViewObject runs. The receiver is registered before
        // onCreate(), so a broadcast that arrives that early is skipped.
        if (transactionView != null)
            transactionView.refresh();
    }
}
