/*
 * Builds a sign-in prompt panel as a fixed view tree: a header row with a back control and a
 * title, a message, and one button. Nothing is stored after construction and no data flows in.
 * Both controls act only on the hosting BaseActivity: one closes the panel, and the other closes
 * it and then opens SignActivity.
 */
package branovio.view.drag;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import branovio.R;
import branovio.activity.SignActivity;
import branovio.lib.BaseActivity;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;

/**
 * Drag-up panel shown when a guest tries something that needs an account; its button closes the
 * panel and opens SignActivity.
 */
public class LoginView extends DragView {

    public LoginView(BaseActivity context) {
        // The whole tree is built once here; nothing refreshes it later.
        super(context);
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

    /**
     * Children stack top to bottom in this order: header, message, button.
     */
    private View container() {
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        b.addView(layer());
        b.addView(message());
        b.addView(function());
        return b;
    }

    /**
     * The back control and the title share one FrameLayout line, with the title pinned right by
     * its own gravity.
     */
    private View layer() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{medium, 0, margin, 0}));
        b.addView(clear());
        b.addView(text());
        return b;
    }

    /**
     * The back control only closes the panel, leaving the user on the current screen.
     */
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
        b.setText("ورود به حساب کاربری");
        return b;
    }

    private View message() {
        AppText b = new AppText(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, medium, margin, 0}));
        // Right gravity lines the message up with the title's right edge.
        b.setGravity(Gravity.RIGHT);
        b.setTextColor(Color.DKGRAY);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        b.setText("برای استفاده از این بخش ابتدا وارد حساب کاربری خود شوید یا ثبت نام کنید.");
        return b;
    }

    private View function() {
        Button button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_accent);
        // The height comes from toPx(50), the width fills the panel, and margin is applied on
        // every side.
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("ورود / ثبت نام");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden first and then SignActivity is opened, so one tap does both.
                context.hideSliding();
                context.redirect(SignActivity.class);
            }
        });
        return button;
    }
}
