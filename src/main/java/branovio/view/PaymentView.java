/*
 * Renders a payment screen with a waiting state and a result state. At first it shows a toolbar
 * titled by the activity's payment type, and in a scroll view below it a spinner over an empty
 * image, a gray waiting hint, the activity's payment message and an invisible return button.
 * setText moves to the result state: the detail text and spinner hide, the button appears and goes
 * back when tapped, the hint shows the given message in white, and the image shows success or
 * failure. A successful shop payment also empties the basket and sets the activity result. The
 * constructor assigns the view fields as it builds them, so setText relies on construction having
 * finished.
 */
package branovio.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import branovio.R;
import branovio.activity.PaymentActivity;
import branovio.instance.BasketInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;

public class PaymentView extends BaseView<PaymentActivity> {

    /**
     * These views are created by the builder methods and changed later by setText.
     */
    private ProgressBar bar;
    private AppText text, detailText;
    private ImageView imageView;
    private Button button;

    public PaymentView(PaymentActivity context) {
        super(context);
        addView(toolbar());
        addView(list());
    }

    private View list() {
        NestedScrollView scrollView = new NestedScrollView(context);
        scrollView.setLayoutParams(RelativeParams
                .get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        scrollView.setSmoothScrollingEnabled(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // The minimum height is dimen[1] minus toolbar_size, cast to int. For example, 1920 and
        // 168 give 1752 pixels, so even short content stretches the column.
        layout.setMinimumHeight((int) (dimen[1] - toolbar_size));
        layout.addView(progressLayout());
        layout.addView(hint());
        layout.addView(detail());
        layout.addView(spaceV());
        layout.addView(function());

        scrollView.addView(layout);
        return scrollView;
    }

    private View detail() {
        detailText = new AppText(context);
        detailText.setLayoutParams(LinearParams
                .get(-1, -2,
                        new int[]{margin, big, margin, medium}));
        detailText.setGravity(Gravity.RIGHT);
        detailText.setMaxLines(1000);
        detailText.setEllipsize(TextUtils.TruncateAt.END);
        detailText.setTextColor(Color.WHITE);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // This reads context.payment, so the activity must hold its payment before this view is
        // constructed.
        detailText.setText(context.payment.getPayment_message());
        return detailText;
    }

    private View function() {
        button = new Button(context);
        button.setTextColor(parseColor(R.color.colorPrimary));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_white_outline_accent);
        button.setLayoutParams(LinearParams.get(-1, toPx(50),
                new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("بازگشت به صفحه اصلی");
        // INVISIBLE keeps the button's space, so showing it in setText leaves the layout
        // unchanged.
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    private View hint() {
        text = new AppText(context);
        text.setTextColor(Color.LTGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        text.setLayoutParams(LinearParams
                .get(-1, -2,
                        new int[]{margin, margin, margin, margin}));
        text.setText("در حال انتقال به درگاه پرداخت");
        return text;
    }

    private View progressLayout() {
        // 80 dp converted to pixels gives a square frame for the image and spinner.
        int px = toPx(80);
        FrameLayout progressLayout = new FrameLayout(context);
        progressLayout.setLayoutParams(LinearParams
                .get(px, px,
                        new int[]{0, margin, 0, 0},
                        1));

        imageView = new ImageView(context);
        imageView.setLayoutParams(FrameParams
                .get(-1, -1));

        bar = new ProgressBar(context);
        // The spinner wraps its size and is centred over the full-frame image, and since it is
        // added after the image it draws on top.
        bar.setLayoutParams(FrameParams.get(-2, -2, Gravity.CENTER));

        progressLayout.addView(imageView);
        progressLayout.addView(bar);
        return progressLayout;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(R.id.main_toolbar);
        if (isMaterial) toolbar.setElevation(0);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        // A payment type that matches none of these cases leaves the toolbar without a title.
        switch (context.paymentType) {
            case CHARGE:
                toolbar.setText("افزایش اعتبار", Gravity.CENTER);
                break;
            case COACH:
                toolbar.setText("خرید اشتراک مربی", Gravity.CENTER);
                break;
            case SUBSCRIPTION:
                toolbar.setText("خرید اشتراک", Gravity.CENTER);
                break;
            case SHOP:
                toolbar.setText("خرید از فروشگاه", Gravity.CENTER);
                break;
        }
        toolbar.setBackButton(Gravity.RIGHT);
        return toolbar;
    }

    /**
     * Switches the screen to its result: message replaces the waiting hint, and success picks the
     * success image or the red close icon. It can be called only after the constructor, since it
     * touches every field.
     */
    public void setText(String message, boolean success) {
        try {
            // INVISIBLE rather than GONE keeps the detail's space, so the button does not move up.
            detailText.setVisibility(View.INVISIBLE);
            button.setVisibility(View.VISIBLE);
            bar.setVisibility(View.INVISIBLE);
            text.setText(message);
            if (success) imageView.setImageResource(R.drawable.pay_success);
            else imageView.setImageResource(R.drawable.ic_close_red);
            text.setTextColor(Color.WHITE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's click is routed to the activity's back handling, the same as
                    // pressing back.
                    context.onBackPressed();
                }
            });
            // Only a successful shop payment empties the basket and sets result code 64 for the
            // caller. Other types and failures leave the basket as it is.
            if (success && context.paymentType == PaymentActivity.PaymentType.SHOP) {
                BasketInstance.getInstance().clear(context);
                context.setResult(64);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
