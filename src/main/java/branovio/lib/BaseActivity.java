/*
 * Every screen extends this class. The framework's onCreate sets the px sizes, the screen size and
 * the local broadcast receiver, and then calls the subclass's onCreate(). That method calls
 * setContentView(), which builds createViewObject's view and runs onAttached() once the view is
 * attached. The UPDATE and BASKET broadcasts are routed to updateUser and updateBasket until
 * onDestroy unregisters the receiver. At most one wait dialog is tracked at a time, and every
 * error dialog and the destruction of the screen close it. Results from redirect() come back
 * through onActivityResult, where ImageTool sees them first and the launch activity decides
 * whether to continue or close.
 */
package branovio.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import branovio.Api;
import branovio.Application;
import branovio.R;
import branovio.activity.LaunchActivity;
import branovio.instance.UserInstance;
import branovio.lib.activity.PermissionManager;
import branovio.lib.oracle.Rest;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.date.DateCallBack;
import branovio.lib.ui.dialog.AppAlertDialog;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.util.ImageTool;
import branovio.lib.util.PersianCalendar;
import branovio.model.Product;
import branovio.model.User;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Base of every activity. It hosts the screen built by createViewObject over the drag panel,
 * holds the shared sizes, reaches the server through oracle() and offers the dialogs, image
 * loading, formatting and intents the screens use.
 */
public abstract class BaseActivity extends PermissionManager {
    /**
     * One shared Gson object, so JSON here and in the instances is read and written with the same
     * configuration.
     */
    public static final Gson GSON = Application.GSON;
    /**
     * Every redirect starts its screen for a result under this code.
     */
    public static final int REDIRECT = 2033;
    /**
     * Action of the local broadcast that makes every open screen run updateUser; BASKET below runs
     * updateBasket.
     */
    private static final String UPDATE = "BaseActivity.UPDATE";
    private static final String BASKET = "BaseActivity.BASKET";
    /**
     * Persian month names, indexed by month minus one. formatDate and the month wheel of the date
     * picker both use them.
     */
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /**
     * Set to this activity first thing in onCreate, so anonymous listeners and views can reach it.
     */
    public BaseActivity context;
    /**
     * API 21 and up: elevation, ripples and drawing under the status bar.
     */
    public boolean isMaterial;
    /**
     * Sizes in px of 56, 16, 8, 4, 2, 40 and 1 dp; 168, 48, 24, 12, 6, 120 and 3 px at 1080 wide.
     */
    public int toolbar_size, margin, medium, small, tiny, big, line;
    /**
     * Screen width and height in px.
     */
    public float[] dimen;
    /**
     * Set once the activity finishes, so loops still posted can stop.
     */
    public boolean isClosed;

    /**
     * The view from createViewObject, kept so onBackPressed can hand Back to it.
     */
    private View content;
    /**
     * Created on first use by oracle() and reused for the life of the activity.
     */
    private Api api;
    /**
     * The open wait dialog, or null. showWait replaces it and hideDialog clears it.
     */
    private AlertDialog waitDialog;
    /**
     * Runs posted work on the main thread, so that work may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered in onCreate and unregistered in onDestroy, so only live screens answer the
     * broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failing update only prints its trace, since it runs inside the receiver
            try {
                switch (intent.getAction()) {
                    case UPDATE:
                        updateUser();
                        break;
                    case BASKET:
                        updateBasket();
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the fields and the broadcasts, then hands over to onCreate().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        isMaterial = Build.VERSION.SDK_INT >= 21;
        toolbar_size = toPx(56);
        margin = toPx(16);
        medium = toPx(8);
        small = toPx(4);
        tiny = toPx(2);
        big = toPx(40);
        line = toPx(1);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        dimen = new float[]{metrics.widthPixels, metrics.heightPixels};

        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE);
        filter.addAction(BASKET);
        // Registered before onCreate(), so a broadcast can reach a screen whose view is not built
        // yet.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Called last, so the subclass's onCreate() finds every size, dimen and the receiver
        // already set.
        onCreate();
    }

    public abstract void onCreate();

    public abstract View createViewObject();

    /**
     * Runs once the screen is attached to the window, and again in the launch activity each time
     * a screen it redirected to returns OK.
     */
    public void onAttached() {
    }

    /**
     * Runs on the "BaseActivity.UPDATE" broadcast, after the stored user changed.
     */
    public void updateUser() {
    }

    /**
     * Runs on the "BaseActivity.BASKET" broadcast, after the basket or a favourite changed.
     */
    public void updateBasket() {
    }

    /**
     * Hook for new messages, which the main, coach and chat screens override; nothing in the app
     * calls it.
     */
    public void updateMessage() {
    }

    /**
     * The launch activity returns true: it checks the user again when a redirect returns OK, and
     * closes when it returns anything else.
     */
    public boolean isLaunchActivity() {
        return false;
    }

    /**
     * Called by a product row's action in a list, after a favourite change or to remove the
     * product; the screen showing the list decides what follows.
     */
    public void listFunction(Product product) {
    }

    public Api oracle() {
        // Lazy, so a screen that never calls the server builds no Api. Rest.create receives this
        // activity.
        if (api == null) {
            api = Rest.create(this);
        }
        return api;
    }

    /**
     * Opens the screen for a result under request code 2033 and keeps this one below it.
     */
    public void redirect(Class<?> cls) {
        startActivityForResult(new Intent(this, cls), REDIRECT);
    }

    /**
     * Builds the view of createViewObject and shows it over the closed drag panel. The view exists
     * when this returns; onAttached follows once it is attached.
     */
    public void setContentView() {
        content = createViewObject();
        setContentView(hostSliding(content));
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Removed at once, so onAttached runs only on the first attach and not when the
                // view is attached again.
                view.removeOnAttachStateChangeListener(this);
                // Posted, so the attach has completed before onAttached runs
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        onAttached();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Runnables stay queued after the activity closes, so loops that post themselves again check
     * isClosed to stop.
     */
    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Closes the wait dialog and shows the message, or a general one when it is null, with a
     * retry button that calls resultInterface.onRetry(). A null resultInterface shows no retry.
     */
    public void showError(ResultInterface resultInterface, String message) {
        showRetry(resultInterface, message != null ? message : "خطایی رخ داده است، لطفا دوباره تلاش کنید.");
    }

    public void showConnection(ResultInterface resultInterface) {
        showRetry(resultInterface, "ارتباط با سرور برقرار نشد، اتصال اینترنت خود را بررسی کنید و دوباره تلاش کنید.");
    }

    private void showRetry(final ResultInterface resultInterface, String message) {
        // Any wait dialog is closed first, so the progress dialog does not stay up under the error
        // dialog.
        hideDialog();
        // A closed activity has no window left to show the dialog on
        try {
            AppAlertDialog dialog = new AppAlertDialog(this);
            dialog.setMessage(message);
            // With a retry handler there are two buttons: retry, and a second button with no
            // listener that only closes. Without a handler there is a single closing button.
            if (resultInterface != null) {
                dialog.setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultInterface.onRetry();
                    }
                });
                dialog.setNegativeButton("بستن", null);
            } else {
                dialog.setPositiveButton("بستن", null);
            }
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog that the user cannot close; hideDialog, showError or
     * showConnection close it.
     */
    public void showWait() {
        // Any earlier wait dialog is dismissed first. Otherwise its reference would be overwritten
        // and nothing could close it.
        hideDialog();
        try {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setPadding(big, big, big, big);
            // setCancelable(false) stops Back and outside taps from closing it, so only code ends
            // the wait.
            waitDialog = new AppAlertDialog(this).setView(progressBar).setCancelable(false).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void hideDialog() {
        try {
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss throws, so a later call does not try the same dialog again.
        waitDialog = null;
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showAlertMessage(String message) {
        try {
            AppAlertDialog dialog = new AppAlertDialog(this);
            dialog.setMessage(message);
            // A single button with no listener, which only closes the dialog.
            dialog.setPositiveButton("باشه", null);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks to confirm: the button runs the listener, and a cancel button closes the dialog.
     */
    public void showAlertMessage(String message, String buttonText, DialogInterface.OnClickListener listener) {
        try {
            AppAlertDialog dialog = new AppAlertDialog(this);
            dialog.setMessage(message);
            dialog.setPositiveButton(buttonText, listener);
            dialog.setNegativeButton("انصراف", null);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Day, month and year wheels in the Persian calendar, starting on today and reaching back a
     * hundred years. Confirming answers the callBack with the Persian and Gregorian day.
     */
    public void showDatePicker(final DateCallBack callBack, String title) {
        PersianCalendar today = new PersianCalendar(Calendar.getInstance());
        // Years run from Y-100 up to today's year Y, and the wheel opens on Y.
        final NumberPicker year = datePicker(today.getYear() - 100, today.getYear(), today.getYear());
        final NumberPicker month = datePicker(1, 12, today.getMonth());
        month.setDisplayedValues(MONTHS);
        // The day wheel starts with the length of today's month, since the listener changes it
        // only after a wheel moves.
        final NumberPicker day = datePicker(1, PersianCalendar.getMonthLength(today.getYear(), today.getMonth()), today.getDay());
        NumberPicker.OnValueChangeListener lengthKeeper = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // The picker lowers a day past the new month's end to its last day.
                day.setMaxValue(PersianCalendar.getMonthLength(year.getValue(), month.getValue()));
            }
        };
        // Both the year and the month wheel reset the day limit, since the length is looked up by
        // year and month together.
        year.setOnValueChangedListener(lengthKeeper);
        month.setOnValueChangedListener(lengthKeeper);

        // Laid out left to right as day, month, year, so it reads year, month, day from the right.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(margin, margin, margin, 0);
        layout.addView(day);
        layout.addView(month);
        layout.addView(year);

        new AppAlertDialog(this)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read on confirm in year, month, day order, then converted with
                        // toGregorian for the second argument.
                        int[] persian = {year.getValue(), month.getValue(), day.getValue()};
                        callBack.onResult(persian, PersianCalendar.toGregorian(persian[0], persian[1], persian[2]),
                                BaseApplication.Language.PERSIAN);
                    }
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    private NumberPicker datePicker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(this);
        // Width 0 with weight 1, so the three wheels share the row equally.
        picker.setLayoutParams(LinearParams.get(0, -2, 1f));
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Set after min and max, since NumberPicker keeps the value inside its current range.
        picker.setValue(value);
        // No keyboard: the wheels alone choose.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    public void closeSoftKey(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hide the keyboard however it was shown.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Looks the views up by id; ids not on the screen are skipped.
     */
    public void closeSoftKey(int[] viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                closeSoftKey(view);
            }
        }
    }

    public void loadImage(String url, ImageView imageView) {
        // Glide refuses to start on a destroyed activity; the image is then simply not loaded
        try {
            // Glide.with(this) ties the request to this activity's lifecycle.
            Glide.with(this).load(url).into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the placeholder while loading, and keeps it when the url is null or fails.
     */
    public void loadImage(String url, ImageView imageView, int placeholderRes) {
        try {
            Glide.with(this).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadImageFile(String path, ImageView imageView) {
        try {
            // The same as loadImage, but Glide reads the file at path from disk.
            Glide.with(this).load(new File(path)).into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The app has one default avatar, shown for every user without a picture.
     */
    public int getDefaultAvatar() {
        return R.mipmap.avatar_male;
    }

    public int getDefaultAvatar(User user) {
        // The user is not read, so every user gets the same avatar.
        return getDefaultAvatar();
    }

    public String formatPrice(double price) {
        return formatPriceStatic(price);
    }

    /**
     * Rounds to whole units with comma separators and no spaces: 12000 gives "12,000". Callers
     * split the text at its first space, after the number.
     */
    public static String formatPriceStatic(double price) {
        // Locale.US keeps Latin digits and a comma separator on devices set to other languages.
        // The default rounding is HALF_EVEN, so 12000.5 gives "12,000".
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
    }

    /**
     * Shortens counters: 950 stays "950", 1250 gives "1.2K" and 3400000 gives "3.4M".
     */
    public String formatNumbers(int number) {
        // "0.#" keeps at most one decimal and drops a trailing zero, so 2000 gives "2K".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds toward zero, so 1999 gives "1.9K" rather than "2K", and 999999 gives "999.9K".
        format.setRoundingMode(RoundingMode.DOWN);
        // Math.abs keeps negatives in the same bands, so -1250 gives "-1.2K".
        if (Math.abs(number) >= 1000000) {
            return format.format(number / 1000000d) + "M";
        } else if (Math.abs(number) >= 1000) {
            return format.format(number / 1000d) + "K";
        }
        return String.valueOf(number);
    }

    /**
     * Turns a server date "yyyy-MM-dd HH:mm:ss" into its Persian date, "2020-09-26 10:00:00"
     * giving "5 مهر 1399". Text that is not such a date is returned unchanged.
     */
    public String formatDate(String serverDate) {
        try {
            // Only the date part is read; the time after it is ignored
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(serverDate));
            PersianCalendar persian = new PersianCalendar(calendar);
            // getMonth is 1-based, hence the minus one when indexing MONTHS.
            return persian.getDay() + " " + MONTHS[persian.getMonth() - 1] + " " + persian.getYear();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure returns the input as it came, including null, whose parse throws.
            return serverDate;
        }
    }

    public Typeface getTypeface() {
        return getTypefaceStatic(this);
    }

    /**
     * The app ships no font of its own, so its text uses the system default.
     */
    public static Typeface getTypefaceStatic(Context context) {
        return Typeface.DEFAULT;
    }

    public int parseColor(int colorRes) {
        // ContextCompat resolves the colour against the theme where the platform supports it.
        return ContextCompat.getColor(this, colorRes);
    }

    public int toPx(int dp) {
        return toPx((float) dp);
    }

    public int toPx(float dp) {
        // Rounded to the nearest px: 1 dp at density 1.5 gives 2 px, not 1.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The theme's selectable item background, as a resource id for setBackgroundResource.
     */
    public int selectableBackground() {
        TypedValue value = new TypedValue();
        // true resolves references, so resourceId names the drawable rather than another
        // attribute.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    /**
     * A circle of the colour resource with a light ripple; API 21 and up, so callers check
     * isMaterial.
     */
    public Drawable rippleBackground(int colorRes) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(parseColor(colorRes));
        // 0x40FFFFFF is white at alpha 0x40, about 25%. With no mask, the ripple is clipped to the
        // circle.
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), circle, null);
    }

    /**
     * A transparent background whose ripple of the colour, not a resource id, fills the view's
     * bounds; API 21 and up, so callers check isMaterial.
     */
    public Drawable rippleWideBackground(int colorInt) {
        // The ripple is drawn at a quarter of the colour's strength, so the text stays readable
        return new RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(colorInt, 0x40)),
                null, new ColorDrawable(Color.WHITE));
    }

    /**
     * Status bar height in px, 0 when the system names none.
     */
    public int getStatusBarSize() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for an unknown name, which leads to the 0 result.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lays the screen out under a transparent status bar; views then add getStatusBarSize where
     * isMaterial. Below API 21 nothing changes.
     */
    public void setFullScreenStatus() {
        if (!isMaterial) {
            return;
        }
        Window window = getWindow();
        View decor = window.getDecorView();
        // ORed into the current flags, so flags set earlier stay in place.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusColor(Color.TRANSPARENT);
    }

    public void setStatusColor(int colorInt) {
        // Below API 21 the colour of the bar cannot be set, so nothing happens.
        if (!isMaterial) {
            return;
        }
        Window window = getWindow();
        // A translucent status bar would override the colour. The system bar background flag is
        // needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(colorInt);
    }

    public void setStatusColorResource(int colorRes) {
        setStatusColor(parseColor(colorRes));
    }

    /**
     * True gives white status bar text and icons, false dark ones (API 23 and up).
     */
    public void setStatusBarTextColor(boolean white) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices keep their text as
        // it is.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        View decor = getWindow().getDecorView();
        if (white) {
            // Only the light flag changes; the other flags in the visibility mask stay.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Turns the status bar white with dark text, for a light screen. Returns false below API 23,
     * where the text can only be white, so the status bar is left as it was.
     */
    public boolean invertStatusBarTextColor() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // The bar turns white first and then the text dark, so the icons stay visible on it.
        setStatusColorResource(R.color.white);
        setStatusBarTextColor(false);
        return true;
    }

    public void intentShare(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the receiving app each time.
        start(Intent.createChooser(intent, "اشتراک گذاری"));
    }

    /**
     * Opens the dialer with the number; the user places the call.
     */
    public void intentCall(String phone) {
        // ACTION_DIAL needs no CALL_PHONE permission, since it only opens the dialer.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public void intentBrowse(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A device with no app for the intent only prints the trace.
     */
    private void start(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the user and token, then starts again from the launch screen with every other
     * screen closed.
     */
    public void logout() {
        // Cleared before the launch screen starts, so it finds nobody signed in.
        UserInstance.clear(this);
        Intent intent = new Intent(this, LaunchActivity.class);
        // CLEAR_TASK works only together with NEW_TASK. Together they leave the launch screen
        // alone in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The app's one preferences file.
     */
    public static SharedPreferences db(Context context) {
        // MODE_PRIVATE keeps the file to this app. UserInstance stores all its keys here.
        return context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
    }

    /**
     * Back closes an open panel first, then goes to the screen's view, and only then closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // dragChild is the open panel, if any; Back then only closes it.
        if (dragChild != null) {
            hideSliding();
            return;
        }
        // A BaseView that returns true has handled Back itself.
        if (content instanceof BaseView && ((BaseView<?>) content).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageTool gets every result first, whatever the request code or the screen.
        ImageTool.onActivityResult(this, requestCode, resultCode, data);
        if (isLaunchActivity() && requestCode == REDIRECT) {
            if (resultCode == RESULT_OK) {
                onAttached();
            } else {
                // The user backed out of the screen the launch led to, so the app closes
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // Set before super.finish(), so anything running while the activity finishes already sees
        // it.
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also set here, for a screen that is destroyed without finish() being called.
        isClosed = true;
        // The wait dialog is dismissed while its window still exists.
        hideDialog();
        // Pairs with the registration in onCreate, so a destroyed screen never runs updateUser or
        // updateBasket.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
