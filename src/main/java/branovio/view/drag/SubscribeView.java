/*
 * Builds a sliding subscription panel from the stored handshake data and lets the user buy a
 * monthly subscription. The constructor reads the handshake before building the layout, because
 * the description and price views read it while they are created. A tap on the buy button calls
 * sendRequest. If the server answers with a payment link, the payment details go into AppInstance
 * and PaymentActivity opens; otherwise getProfile reloads the user, stores it and broadcasts an
 * update. setRefreshing dims the button while a request runs, and the click handler ignores taps
 * until the button is fully opaque again.
 */
package branovio.view.drag;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.R;
import branovio.activity.PaymentActivity;
import branovio.activity.PlayerActivity;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Handshake;
import branovio.model.Payment;
import branovio.model.User;

/**
 * Panel hosted by a DragView. Its only widget field is the buy button, kept so that setRefreshing
 * can change its alpha after the layout is built.
 */
public class SubscribeView extends DragView {

    /** @Values (Widgets) */
    private Button button;

    /** @Values (Instances) */
    private Handshake handshake;

    /**
     * The handshake must be loaded before layout() runs, since priceTv and subText dereference it;
     * a null handshake fails during construction.
     */
    public SubscribeView(BaseActivity context) {
        super(context);

        /** initial instances */
        handshake = UserInstance.getHandshake(context).getInformation();

        /** initial function */
        addView(layout());
    }

    /** @Layout (View) */
    private View layout() {

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.color.transparent);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(RelativeParams.get(-1, -2));
        layout.addView(container());

        return layout;
    }

    /** @Layout (View) */
    private View container() {

        // Stacks the rows top to bottom: the header row with the back link and title, the
        // description with its image, the price row, then the buy button.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(LinearParams.get(-1, -2, new int[]{ 0 , margin , 0 , 0 }));
        layout.addView(layer());
        layout.addView(frame());
        layout.addView(priceFrame());
        layout.addView(function());

        return layout;
    }

    /** @Layout (View) */
    private View priceFrame() {

        // Both price views share one FrameLayout, with the price pinned left and its label pinned
        // right, so they sit on a single row.
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(-1, -2, new int[]{ 0 , margin , 0 , 0 }));
        layout.addView(priceTv(Gravity.LEFT));
        layout.addView(priceTv(Gravity.RIGHT));

        return layout;
    }

    /** @Values (Widgets) */
    private View priceTv(int gravity) {

        AppText tv = new AppText(context);
        tv.setLayoutParams(FrameParams.get(-2, -2, new int[]{ margin , 0 , margin , 0 }, Gravity.CENTER_VERTICAL | gravity));
        tv.setMaxLines(1);
        tv.setGravity(Gravity.CENTER);

        // Gravity picks which of the two price views this call builds: RIGHT gives the grey label,
        // and any other value gives the formatted price.
        if (gravity == Gravity.RIGHT) {
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12);
            tv.setText("قیمت اشتراک ماهانه");
        }
        else {
            tv.setTextColor(parseColor(R.color.colorAccent));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 16);
            tv.bold();
            String text = context.formatPrice(handshake.getSubscription_price()) + " تومان";
            SpannableString price = new SpannableString(text);
            // Shrinks everything from the first space to the end, the currency suffix, to 11dip
            // while the number keeps 16dip. For example, a six-character formatted price puts the
            // span on index 6 onward.
            price.setSpan(new AbsoluteSizeSpan(11 , true) , text.indexOf(" ") , text.length() , 0);
            tv.setText(price);
        }

        return tv;
    }

    /** @Layout (View) */
    private View frame() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(LinearParams.get(-1, -2, new int[]{ margin , medium , margin , margin }));
        layout.addView(subText());
        layout.addView(subImage());

        return layout;
    }

    /** @Values (Widgets) */
    private View subText() {

        AppText tv = new AppText(context);
        // Zero width with weight 1 lets the text take all the width the 70dp image leaves free;
        // long text is cut at seven lines with an ellipsis.
        tv.setLayoutParams(LinearParams.get(0, -2, 1f));
        tv.setMaxLines(7);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 13);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setText(handshake.getSubscription_text());

        return tv;
    }

    /** @Values (Widgets) */
    private View subImage() {

        int big = toPx(70);
        ImageView image = new ImageView(context);
        image.setLayoutParams(LinearParams.get(big, big, new int[]{ medium , 0 , 0 , 0 }));
        image.setImageResource(R.mipmap.web_hi_res_512);

        return image;
    }

    /** @Layout (View) */
    private View layer() {

        // Header row: the back link and the bold title overlap in one FrameLayout, with the title
        // placed right and centred vertically.
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(-1, -2, new int[]{ medium , 0 , margin , 0 }));
        layout.addView(clear());
        layout.addView(text());

        return layout;
    }

    /** @Values (Widgets) */
    private View function() {

        button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_accent);
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{ margin , margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("خرید اشتراک دمبل");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha doubles as a busy flag: setRefreshing(true) drops it to 0.5, so taps made
                // while a request is running send nothing.
                if (button.getAlpha() == 1)
                    sendRequest();
            }
        });

        return button;
    }

    /** @Values (Widgets) */
    private View clear() {

        AppClickableText tv = new AppClickableText(context, true);
        tv.setLayoutParams(FrameParams.get(-2, big, new int[]{ 0 , 0 , 0 , 0 }));
        tv.setTextColor(Color.parseColor("#CCCCCC"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12);
        tv.setIcon(margin, R.drawable.ic_chevron_left_gray);
        tv.setText("بازگشت");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside PlayerActivity the back link closes the whole activity; anywhere else it
                // only hides the sliding panel.
                if (context instanceof PlayerActivity)
                    context.finish();
                else
                    context.hideSliding();
            }
        });

        return tv;
    }

    /** @Values (Widgets) */
    private View text() {

        AppText tv = new AppText(context);
        tv.setMaxLines(1);
        tv.setLayoutParams(FrameParams.get(-2, -2, new int[]{ 0 , 0 , 0 , 0 }, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        tv.bold();
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 15);
        tv.setText("اشتراک ماهیانه دمبل");

        return tv;
    }

    @Override
    public void setRefreshing(boolean status) {
        super.setRefreshing(status);
        // Keeps the button's alpha in step with the refresh state, which the click handler reads
        // as its guard. The button must already exist, and the constructor ensures this by
        // building the layout first.
        button.setAlpha(status ? 0.5f : 1f);
    }

    /** @Networking (Requests) */
    private void sendRequest() {

        ResultInterface callback = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String response) {

                // The current user is read only to put the wallet balance into the payment
                // message.
                User user = UserInstance.getUser(context);
                Payment data = BaseView.GSON.fromJson(response , Payment.class);

                // A response that cannot be parsed or has no data goes to onError with a null
                // message, which also clears the busy state.
                if (data != null && data.getData() != null) {

                    // A payment link means the purchase continues in PaymentActivity. With no
                    // link, the flow goes straight to getProfile, which refreshes the stored user
                    // and reports success.
                    if (data.getData().getPayment_link() != null) {

                        Payment payment = new Payment();
                        payment.setPayment_link(data.getData().getPayment_link());
                        payment.setPayment_message("خرید اشتراک ماهیانه دمبل" + "\n\n" + "اعتبار فعلی شما:   " + context.formatPrice(user.getWallet()) + " تومان");
                        // The payment and its type go into AppInstance before the redirect, so
                        // they are in place when PaymentActivity starts.
                        AppInstance.getInstance().setPayment(payment);
                        AppInstance.getInstance().setPaymentType(PaymentActivity.PaymentType.SUBSCRIPTION);
                        context.redirect(PaymentActivity.class);
                        // The busy state is cleared after the redirect so the button works again
                        // if the user comes back to this panel.
                        setRefreshing(false);
                    }
                    else
                        getProfile();
                }
                else
                    onError(null);
            }

            @Override
            public void onError(String error) {
                // The callback itself is handed to showError, and its onRetry issues the subscribe
                // call again from the start.
                showError(this, error);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                sendRequest();
            }
        };

        // Sent through the activity's oracle client, which receives this callback with its before,
        // result, error, connection and retry hooks.
        context.oracle().subscribe(callback);
    }

    /** @Networking (Requests) */
    private void getProfile() {

        ResultInterface callback = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String response) {

                // The busy state is cleared first, so it ends whether parsing succeeds or falls
                // through to onError.
                setRefreshing(false);
                User data = BaseView.GSON.fromJson(response , User.class);
                if (data != null && data.getData() != null) {
                    // The fresh user replaces the stored one, and the local broadcast with action
                    // BaseActivity.UPDATE notifies receivers registered for it before the toast
                    // confirms the purchase.
                    UserInstance.setUser(data.getData(), context);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
                    context.toast("اشتراک دمبل با موفقیت و از طریق اعتبار خریداری شد");
                }
                else
                    onError(null);
            }

            @Override
            public void onError(String error) {
                showError(this, error);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                // Retry repeats only the profile fetch, not the subscribe request that led here.
                getProfile();
            }
        };

        context.oracle().getProfile(callback);
    }
}
