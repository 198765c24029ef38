/*
 * Builds a slide-in panel where the user enters an amount to add to their wallet, sees their
 * current balance and submits a charge request. The constructor reads the user once and then
 * builds the view tree in order: header row, numeric input, balance row and submit button. A tap
 * on the button parses the input, and only a positive amount starts sendRequest. The oracle
 * callbacks dim the button while the request runs, then store a Payment holding the returned link
 * and a summary message on AppInstance and open PaymentActivity. The button's alpha acts as the
 * busy flag and is changed only through setRefreshing.
 */
package branovio.view.drag;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import branovio.R;
import branovio.activity.PaymentActivity;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.Payment;
import branovio.model.User;

public class ChargeView extends DragView {
    /**
     * Snapshot read once in the constructor; both the balance row and the payment message show the
     * wallet as it was when the panel was built.
     */
    private User user;
    private Button button;
    /**
     * Set in the click handler before sendRequest runs; sendRequest and its result message both
     * read it, and a retry reuses the same value.
     */
    private double price;
    private AppEditText editText;

    public ChargeView(BaseActivity context) {
        super(context);
        // Must be loaded before layout() runs, because priceTv reads user.getWallet() while the
        // view tree is being built.
        user = UserInstance.getUser(context);
        addView(layout());
    }

    private View layout() {
        LinearLayout b = new LinearLayout(context);
        b.setBackgroundResource(R.color.transparent);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(RelativeParams.get(-1, -2));
        b.addView(container());
        return b;
    }

    private View container() {
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        b.addView(layer());
        b.addView(input());
        b.addView(priceFrame());
        b.addView(function());
        return b;
    }

    private View input() {
        // Accepts numbers only; the click handler later parses its text with translate().
        editText = new AppEditText(context);
        editText.setMaxLines(1);
        editText.setGravity(Gravity.CENTER);
        editText.setLayoutParams(LinearParams.get(-1, toolbar_size, new int[]{margin, medium, margin, medium}));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        editText.bold();
        editText.setHint("مبلغ شارژ حساب (به تومان)");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit. The field uses 12dp while empty, so the hint stays small,
                // and 15dp once it has content.
                editText.filterNumber(s);
                if (s.length() == 0) editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                else editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }
        });
        return editText;
    }

    private View priceFrame() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        // Both texts share one FrameLayout and are pinned to opposite sides: the left one shows
        // the balance and the right one its label.
        b.addView(priceTv(Gravity.LEFT));
        b.addView(priceTv(Gravity.RIGHT));
        return b;
    }

    private View priceTv(int gravity) {
        AppText b = new AppText(context);
        b.setLayoutParams(FrameParams.get(-2, -2, new int[]{margin, 0, margin, 0}, gravity | Gravity.CENTER_VERTICAL));
        b.setMaxLines(1);
        b.setGravity(Gravity.CENTER);
        if (gravity == Gravity.RIGHT) {
            b.setTextColor(Color.GRAY);
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            b.setText("اعتبار فعلی شما");
        } else {
            b.setTextColor(parseColor(R.color.colorAccent));
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            b.bold();

            String text = context.formatPrice(user.getWallet()) + " تومان";
            SpannableString spannableString = new SpannableString(text);
            // The span runs from the first space to the end. For a formatted number with no
            // spaces, such as "12,000", indexOf returns 6, so the space and the currency word
            // render at 11dp while the number keeps 16dp.
            spannableString.setSpan(new AbsoluteSizeSpan(11, true), text.indexOf(" "), text.length(), 0);
            b.setText(spannableString);
        }
        return b;
    }

    private View layer() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{medium, 0, margin, 0}));
        b.addView(clear());
        b.addView(text());
        return b;
    }

    private View function() {
        button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_accent);
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("افزایش اعتبار");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha is 1 only when the panel is not busy. During a request setRefreshing(true)
                // sets it to 0.5, so further taps are ignored.
                if (button.getAlpha() == 1f) {
                    price = editText.translate();

                    // Only a positive parsed amount is sent. Any other value, including 0, puts an
                    // error on the field and moves focus to it.
                    if (price > 0) {
                        sendRequest();
                    } else {
                        editText.setError("مبلغ وارد شده معتبر نیست");
                        editText.requestFocus();
                    }
                }
            }
        });
        return button;
    }

    private View clear() {
        AppClickableText b = new AppClickableText(context, true);
        b.setLayoutParams(FrameParams.get(-2, big, new int[]{0, 0, 0, 0}));
        b.setTextColor(Color.parseColor("#CCCCCC"));
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        b.setIcon(margin, R.drawable.ic_chevron_left_gray);
        b.setText("بازگشت");
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.hideSliding();
            }
        });
        return b;
    }

    private View text() {
        AppText b = new AppText(context);
        b.setMaxLines(1);
        b.setLayoutParams(FrameParams.get(-2, -2, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        b.bold();
        b.setTextColor(Color.BLACK);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        b.setText("افزایش اعتبار دمبل");
        return b;
    }

    /**
     * Along with the base behaviour, ties the button's alpha to the busy state, which the click
     * handler reads as its guard.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        button.setAlpha(refreshing ? 0.5f : 1f);
    }

    /**
     * Wraps the current price in a Payment and passes it to oracle().chargeAccount, with callbacks
     * that drive the busy state and the next screen.
     */
    private void sendRequest() {
        Payment payment = new Payment();
        payment.setAmount(price);

        context.oracle().chargeAccount(new ResultInterface() {
            @Override
            public void onBefore() {
                // Hides the keyboard and marks the panel busy before the request starts.
                context.closeSoftKey(editText);
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                // A fresh Payment is built for the payment screen. The link is copied only when
                // the response parses and has data; otherwise it stays unset, but the redirect
                // still happens.
                Payment payment = new Payment();
                Payment output = BaseView.GSON.fromJson(result, Payment.class);
                if (output != null && output.getData() != null) {
                    payment.setPayment_link(output.getData().getPayment_link());
                }
                payment.setPayment_message("افزایش اعتبار به مبلغ:   " + context.formatPrice(price) + " تومان" + "\n\n" + "اعتبار فعلی شما:   " + context.formatPrice(user.getWallet()) + " تومان");

                // The payment and its type are stored on the shared AppInstance before the
                // redirect, so they are already in place when PaymentActivity starts.
                AppInstance.getInstance().setPayment(payment);
                AppInstance.getInstance().setPaymentType(PaymentActivity.PaymentType.CHARGE);
                context.redirect(PaymentActivity.class);
                setRefreshing(false);
                context.hideSliding();
            }

            @Override
            public void onError(String error) {
                // Both failure paths clear the busy state so the button can be tapped again.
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
                // Retrying rebuilds the request from the price field, which still holds the last
                // parsed amount.
                sendRequest();
            }
        }, payment);
    }
}
