package branovio.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.Application;
import branovio.instance.AppInstance;
import branovio.instance.TrackerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Payment;
import branovio.model.User;
import branovio.view.PaymentView;

/**
 * Activity that handles the payment process.
 * The procedure is the same for every {@link PaymentType}:
 * the user gets redirected to the gateway site (by {@link BaseActivity#intentBrowse(String)}),
 * then the result arrives in {@link #onNewIntent(Intent)}.
 */
public class PaymentActivity extends BaseActivity {




    /**
     * Describes the type of payment.
     */
    public enum PaymentType {
        CHARGE, SUBSCRIPTION, COACH, SHOP
    }

    /**
     * Represent current version of {@link PaymentType}, and current {@link Payment}
     */
    public PaymentType paymentType;
    public Payment payment;

    /**
     * Represent the current view for this Activity
     */
    public PaymentView paymentView;






    @Override
    public void onCreate() {

        /*
         * Get the initial values from the instance,
         * If one of the values are empty then we have to quit this Activity
         * Also we have to check Application is for normal-user section whenever this Activity created.
         */
        this.paymentType = AppInstance.getInstance().getPaymentType();
        if (paymentType == null || Application.isTrainer() || UserInstance.isEmpty(context))
            finish();

        // Loading column
        else {
            this.payment = AppInstance.getInstance().getPayment();
            if (payment == null) finish();
            else {
                setContentView();
                // Tracking and the browser redirect happen only when a payment link exists.
                // Without one, only the view is shown.
                if (payment.getPayment_link() != null) {


                    // Tracking section:

                    switch (paymentType) {
                        case CHARGE : TrackerInstance.track(TrackerInstance.TrackType.PAYMENT_CHARGE); break;
                        case COACH : TrackerInstance.track(TrackerInstance.TrackType.PAYMENT_COACH); break;
                        case SHOP : TrackerInstance.track(TrackerInstance.TrackType.PAYMENT_SHOP); break;
                        case SUBSCRIPTION : TrackerInstance.track(TrackerInstance.TrackType.PAYMENT_SUBSCRIBE); break;
                    }

                    // Redirect to the browser for payment-link
                    intentBrowse(payment.getPayment_link());
                }
            }
        }
    }

    @Override public View createViewObject() {
        return paymentView = new PaymentView(this);
    }






    /**
     * Receives the result of {@link #intentBrowse(String)}.
     * The data of the Intent tells whether the payment was successful,
     * then the result is shown by {@link #paymentType}.
     *
     * A successful payment link is:
     *      ====> branovio://success
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only URIs with the branovio scheme are handled. Other intents, and any result that arrives
        // before paymentView exists, are ignored without a message.
        if (intent == null) return;
        try {
            Uri data = intent.getData();
            if (data != null && data.getScheme() != null && data.getScheme().equals("branovio")) {

                // Satisfy user info
                if (paymentView != null) {
                    // Only host success counts as paid. Any other host under the branovio scheme
                    // shows the failure text.
                    if (data.getHost() != null && data.getHost().equals("success")) {

                        /* Switch state by current-payment */
                        switch (paymentType) {
                            case CHARGE : paymentView.setText("اعتبار شما با موفقیت افزایش یافت.", true); break;
                            case SUBSCRIPTION : paymentView.setText("پرداخت شما موفقیت آمیز بود.", true); break;
                            case COACH : paymentView.setText("پرداخت شما موفقیت آمیز بود.", true); break;
                            case SHOP : paymentView.setText("پرداخت شما موفقیت آمیز بود.", true); break;
                        }

                        /* Update user instance */
                        getProfile();
                    }

                    // Otherwise will be bad-condition
                    else paymentView.setText("متاسفانه پرداخت شما موفقیت آمیز نبود.", false);
                }
            }
        } catch (Throwable e) {
            // Any exception while reading the result is printed and otherwise swallowed, so the
            // screen stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Reloads the profile after a successful payment. It stores the new user, then broadcasts
     * BaseActivity.UPDATE so other screens refresh from storage.
     */
    private void getProfile() {
        ResultInterface callback = new ResultInterface() {
            @Override public void onBefore() {
                paymentView.setRefreshing(true);
            }

            @Override public void onResult(String value) {
                paymentView.setRefreshing(false);
                User user = GSON.fromJson(value, User.class);
                if (user != null && user.getData() != null) {
                    UserInstance.setUser(user.getData(), context);

                    /* Notice who are needs to be update user instance */
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("BaseActivity.UPDATE"));
                } else onError(null);
            }

            @Override public void onError(String error) {
                paymentView.setRefreshing(false);
                showError(this, error);
            }

            @Override public void onConnection() {
                paymentView.setRefreshing(false);
                showConnection(this);
            }

            @Override public void onRetry() {
                getProfile();
            }
        };
        oracle().getProfile(callback);
    }
}
