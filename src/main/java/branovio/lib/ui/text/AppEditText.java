/*
 * Adds digit handling to an AppCompat edit text: filterNumber cleans the text as it is typed and
 * translate reads it back as a number, both through the same digit extraction.
 */
package branovio.lib.ui.text;

import android.graphics.Typeface;
import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import branovio.lib.BaseActivity;

/**
 * Edit text in the app typeface, which can be made read-only and can keep a numeric entry to
 * Latin digits.
 */
public class AppEditText extends AppCompatEditText {
    public AppEditText(BaseActivity activity) {
        super(activity);
        init(activity);
    }

    private void init(BaseActivity activity) {
        setTypeface(BaseActivity.getTypefaceStatic(activity));
    }

    public final void bold() {
        // Keeps the current typeface and adds the bold style to it.
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    /**
     * Stops typing and focus, but a click listener still fires: the date fields open the picker
     * this way and get their text from code.
     */
    public final void disable() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setCursorVisible(false);
    }

    /**
     * Rewrites the text in place to its digits alone, Persian and Arabic ones turned Latin. Meant
     * for afterTextChanged: the rewrite calls it again, and then there is nothing left to change.
     */
    public final void filterNumber(Editable editable) {
        String digits = digits(editable.toString());
        // Only a changed text is replaced, which is what ends the second afterTextChanged pass.
        if (!digits.equals(editable.toString()))
            editable.replace(0, editable.length(), digits);
    }

    /**
     * The number the text holds, read through its digits alone; 0 for none.
     */
    public final double translate() {
        String digits = digits(String.valueOf(getText()));
        // An empty result gives 0 instead of a parse error; for example ۲,۵۰۰ reads as 2500.
        return digits.isEmpty() ? 0 : Double.parseDouble(digits);
    }

    private static String digits(String text) {
        StringBuilder builder = new StringBuilder();
        // Keeps ASCII digits and maps U+06F0 to U+06F9 (Persian) and U+0660 to U+0669
        // (Arabic-Indic) onto 0 to 9 by offset; every other character is dropped.
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9')
                builder.append(c);
            else if (c >= '\u06F0' && c <= '\u06F9')
                builder.append((char) (c - '\u06F0' + '0'));
            else if (c >= '\u0660' && c <= '\u0669')
                builder.append((char) (c - '\u0660' + '0'));
        }
        return builder.toString();
    }
}
