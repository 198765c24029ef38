/*
 * Shows a dimmed full-screen overlay while a file is uploaded through the activity's oracle, then
 * passes the outcome to a caller's ResultClass. upload builds the overlay and a one-entry part
 * map, then hands an anonymous ResultInterface to uploadFile. onBefore attaches the overlay to the
 * activity's content view, and each end callback (result, error, connection failure) detaches it
 * before handing on. onRetry only forwards to the caller and re-sends nothing itself.
 */
package branovio.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import branovio.R;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppText;

import java.io.File;
import java.util.HashMap;

/**
 * Dimmed overlay with a spinner that covers the screen while a file goes through
 * Api.uploadFile; the caller's ResultClass receives the reply, a Media JSON.
 */
public class UploadLayout extends RelativeLayout {

    private UploadLayout(BaseActivity context) {
        super(context);
        setBackgroundResource(R.color.fade);
        // -1 is MATCH_PARENT for both sides, so the dim covers the whole content view.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Clickable, so taps during the upload do not reach the screen below.
        setClickable(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // -2 is WRAP_CONTENT; the spinner and label form a column centred in the overlay.
        layout.setLayoutParams(RelativeParams.get(-2, -2, new long[]{RelativeLayout.CENTER_IN_PARENT}));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(LinearParams.get(-2, -2, Gravity.CENTER_HORIZONTAL));

        AppText text = new AppText(context);
        // context.medium is a top margin that spaces the label below the spinner.
        text.setLayoutParams(LinearParams.get(-2, -2, new int[]{0, context.medium, 0, 0}, Gravity.CENTER_HORIZONTAL));
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setText("در حال ارسال فایل...");

        layout.addView(progressBar);
        layout.addView(text);
        addView(layout);
    }

    /**
     * Sends path as the multipart part "file". The overlay sits on the activity's content until
     * the call ends; errors show the activity's dialogs, whose retry goes to resultClass.onRetry().
     */
    public static void upload(final BaseActivity context, final ResultClass resultClass, String path) {
        // android.R.id.content is the activity's content frame, so the overlay lies over every
        // view the activity has set.
        final ViewGroup content = (ViewGroup) context.findViewById(android.R.id.content);
        final UploadLayout overlay = new UploadLayout(context);

        HashMap<String, Object> map = new HashMap<>();
        // The key becomes the multipart part name; the File is built from the path without
        // checking here that it exists.
        map.put("file", new File(path));

        context.oracle().uploadFile(new ResultInterface() {
            @Override
            public void onBefore() {
                // The parent check keeps a second onBefore from adding the same view again, which
                // the platform rejects with an exception.
                if (overlay.getParent() == null)
                    content.addView(overlay);
                resultClass.onBefore();
            }

            @Override
            public void onResult(String result) {
                // removeView does nothing for a view that is not a child, so an end callback
                // without an earlier onBefore still works.
                content.removeView(overlay);
                resultClass.onResult(result);
            }

            @Override
            public void onError(String error) {
                content.removeView(overlay);
                // this, not resultClass, goes to the dialog, so its retry comes back through
                // onRetry below.
                context.showError(this, error);
            }

            @Override
            public void onConnection() {
                content.removeView(overlay);
                context.showConnection(this);
            }

            @Override
            public void onRetry() {
                resultClass.onRetry();
            }
        }, map);
    }
}
