/*
 * Extends the AppCompat alert builder so callers build as usual and only show differs, restyling
 * the shown dialog's text views.
 */
package branovio.lib.ui.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import branovio.lib.BaseActivity;

/**
 * Alert dialog builder whose dialog shows its message and buttons in the app typeface.
 */
public class AppAlertDialog extends AlertDialog.Builder {
    private final Activity activity;

    public AppAlertDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The message and button views exist only once the dialog is shown, so the typeface is set
     * after show.
     */
    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        TextView message = dialog.findViewById(android.R.id.message);
        // Guards against a dialog layout without the message view.
        if (message != null) {
            // The typeface comes from BaseActivity's static lookup, so any Activity passed to the
            // constructor works here.
            message.setTypeface(BaseActivity.getTypefaceStatic(activity));
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // Each of the three buttons is restyled only if getButton returns a view for it.
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTypeface(BaseActivity.getTypefaceStatic(activity));
            }
        }
        return dialog;
    }
}
