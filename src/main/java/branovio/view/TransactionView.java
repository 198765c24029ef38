/*
 * Shows the user's wallet credit and a refreshable list of payment transactions under a tall
 * patterned toolbar. The constructor builds the header and the list, and these create the title,
 * placeholder and swipe layout fields that later calls rely on. Each time the view is attached,
 * refresh writes the credit label and calls sendRequest. Its callback replaces the adapter's
 * items, shows the placeholder when the list ends up empty, and clears the refreshing state on
 * both BaseView and the swipe layout. Tapping the credit box opens the charge sliding panel, and
 * the arrow button goes back.
 */
package branovio.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.TransactionActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Payment;
import branovio.model.User;

import java.util.ArrayList;
import java.util.Collections;

public class TransactionView extends BaseView<TransactionActivity> {

    /**
     * Id given to the toolbar so the list wrapper can be placed below it with
     * RelativeLayout.BELOW.
     */
    private static final int ID_HEADER = 99666201;
    /**
     * Same values as ViewGroup.LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2), used as
     * shorthand for layout sizes.
     */
    private static final int FP = -1;
    private static final int WC = -2;

    /**
     * Credit label inside the header box; it is set in textBox during construction and rewritten
     * by refresh.
     */
    private AppText title;
    /**
     * Empty-state view layered over the list; its visibility follows the adapter's item count
     * after each result.
     */
    private PlaceHolder placeHolder;


    /**
     * Created first in the constructor because list() attaches it to the RecyclerView; sendRequest
     * clears and refills its list in place.
     */
    private MainAdaptor adaptor;

    /**
     * Swipe layout whose spinner setRefreshing keeps in step with BaseView's refreshing state.
     */
    private AppSwipeRefresh refreshLayout;

    public TransactionView(TransactionActivity context)
    {
        super(context);
        // Starts with an empty list, so nothing shows until the first transaction result arrives.
        adaptor = new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.TRANSACTION, span);

        setBackgroundResource(R.color.lite);
        // The header goes in first so its id exists when the list wrapper's BELOW rule is
        // resolved.
        addView(header());
        addView(list());


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads the credit and the transactions on every attach, not only the first.
        refresh();
    }

    private View list()
    {

        FrameLayout wrapper = new FrameLayout(context);
        // Fills the space below the header; the swipe layout and the placeholder share this frame.
        wrapper.setLayoutParams(RelativeParams.get(FP , FP , new long[]{RelativeLayout.BELOW , ID_HEADER}));

        refreshLayout = new AppSwipeRefresh(context);
        refreshLayout.setLayoutParams(FrameParams.get(FP , FP));
        // The spinner is already showing before any request is made, so the first load appears as
        // in progress.
        refreshLayout.setRefreshing(true);

        RecyclerView listView = new RecyclerView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(FP , FP));

        listView.setLayoutManager(new LinearLayoutManager(context));
        // Declares that the RecyclerView's size does not depend on adapter contents, since it
        // always matches its parent.
        listView.setHasFixedSize(true);

        listView.setAdapter(adaptor);

        placeHolder = new PlaceHolder(context , R.drawable.not_found , "تراکنشی انجام نشده است");
        placeHolder.setLayoutParams(FrameParams.get(FP , WC , Gravity.CENTER));


        refreshLayout.addView(listView);

        wrapper.addView(refreshLayout);
        // Added after the swipe layout, so it draws over the list when visible.
        wrapper.addView(placeHolder);

        return wrapper;
    }

    private View header()
    {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(ID_HEADER);
        // The header is three toolbar heights tall to fit the title row and the credit box.
        toolbar.setLayoutParams(RelativeParams.get(FP , toolbar_size * 3));

        toolbar.addView(headerContainer());

        return toolbar;
    }

    private View headerContainer()
    {

        FrameLayout container = new FrameLayout(context);
        // Stacks the pattern, title, back button and credit box; later children draw over earlier
        // ones.
        container.setLayoutParams(ToolbarParams.get(FP , FP));

        AppText titleView = new AppText(context);

        if(isMaterial)
            titleView.setElevation(medium);

        titleView.setTextColor(Color.WHITE);
        // The title row takes the top toolbar_size of the header, the same height as the back
        // button.
        titleView.setLayoutParams(LinearParams.get(FP , toolbar_size , new int[]{0 ,0 ,0 ,0}));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 15);
        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("تراکنش های مالی");


        // Added first so the tile pattern sits behind every other header child.
        container.addView(pattern());

        container.addView(titleView);
        container.addView(backButton());
        container.addView(textBox());

        return container;
    }


    private View pattern()
    {
        ImageView pattern = new ImageView(context);
        pattern.setLayoutParams(FrameParams.get(FP , FP));
        pattern.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pattern.setBackgroundResource(R.drawable.tile_pattern_v1);

        return pattern;
    }

    private View textBox()
    {
        LinearLayout buttonOuter = new LinearLayout(context);
        if(isMaterial)
            buttonOuter.setElevation(medium);
        buttonOuter.setOrientation(LinearLayout.VERTICAL);

        // Centered in the header, with a top margin so it clears the title row.
        buttonOuter.setLayoutParams(FrameParams.get(FP , WC , new int[]{0 , margin , 0 , 0} , Gravity.CENTER));

        // Material devices get a wide ripple; others fall back to the selectable background.
        if(isMaterial)
            buttonOuter.setBackground(wideRipple(parseColor(R.color.black)));
        else
            buttonOuter.setBackgroundResource(selectableBackground());

        // Assigned to the field that refresh reads, so refresh depends on construction having
        // finished.
        title = new AppText(context);
        title.setTextColor(Color.WHITE);
        title.setLayoutParams(LinearParams.get(FP , WC , new int[]{0 , medium , 0 , 0}));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12);
        title.setMaxLines(1);
        title.setGravity(Gravity.CENTER);


        AppText chargeBtn = new AppText(context);
        chargeBtn.setTextColor(Color.WHITE);
        chargeBtn.setLayoutParams(LinearParams.get(WC , WC , new int[]{0 , medium , 0 , medium} , Gravity.CENTER));
        chargeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,14);
        chargeBtn.bold();
        chargeBtn.setGravity(Gravity.CENTER_HORIZONTAL);
        chargeBtn.setMaxLines(1);
        chargeBtn.setCompoundDrawablePadding(small);
        chargeBtn.setCompoundDrawablesWithIntrinsicBounds(null , null , getResources().getDrawable(R.drawable.ic_add_box) , null);
        chargeBtn.setText("افزایش اعتبار");



        buttonOuter.addView(title);
        buttonOuter.addView(chargeBtn);
        // The whole box, label and charge text together, is one tap target that opens the charge
        // panel.
        buttonOuter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                context.showSliding(ViewManager.Type.CHARGE);
            }
        });

        return buttonOuter;
    }

    private View backButton()
    {
        AppButton button = new AppButton(context);
        if(isMaterial)
            button.setElevation(margin);
        // Pinned top-right and rotated 180 degrees so the back arrow points the other way.
        button.setLayoutParams(FrameParams.get(toolbar_size , toolbar_size , new int[]{0 , 0 , 0 , 0} , Gravity.TOP | Gravity.RIGHT));
        button.setImageResource(R.drawable.ic_arrow_back_white);
        button.setScale(0.5f);
        button.setRotation(180);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });

        return button;
    }

    public void refresh() {
        // Any exception, for example from reading the stored user, is printed, and it also skips
        // sendRequest, so the list is not reloaded.
        try {

            User user = UserInstance.getUser(context);
            String title_text = "اعتبار شما  " + context.formatPrice(user.getWallet()) + "  تومان";
            SpannableString spannableString = new SpannableString(title_text);
            // The label is prefix, two spaces, formatted price, two spaces, unit word. The span
            // runs from the first double space to the space just before the unit. With a
            // 5-character price such as 1,200, it covers 2 + 5 + 1 = 8 characters, and these are
            // drawn at 18 dip in the accent color.
            spannableString.setSpan(new AbsoluteSizeSpan(18 , true) , title_text.indexOf("  ") , title_text.indexOf(" تومان") , 0);
            spannableString.setSpan(new ForegroundColorSpan(parseColor(R.color.colorAccent)) , title_text.indexOf("  ") , title_text.indexOf(" تومان") , 0);
            title.setText(spannableString);

            sendRequest();
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing)
    {
        // Updates BaseView's own state and also the swipe spinner, which BaseView does not hold.
        super.setRefreshing(refreshing);
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Asks the activity's request helper for the transactions; the callback below drives the
     * refreshing state and the list.
     */
    private void sendRequest(){

        context.oracle().getTransactions(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                Payment payment = GSON.fromJson(result, Payment.class);

                // When the response or any nested part is missing, the previous items stay, and
                // the placeholder check below still runs on them.
                if(payment != null && payment.getData() != null && payment.getData().getPayments() != null)
                {
                    adaptor.getList().clear();
                    // Clears and then adds in place because the adapter is rendering this same
                    // list instance.
                    Collections.addAll(adaptor.getList(), payment.getData().getPayments());
                    adaptor.notifyDataSetChanged();
                }

                if(adaptor.getList().size() > 0)
                    placeHolder.setVisibility(GONE);
                else
                    placeHolder.setVisibility(VISIBLE);

                // The spinner is hidden one second after a result rather than at once; the error
                // and connection paths hide it right away.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 1000);

            }

            @Override
            public void onError(String message) {
                // Passes this callback along with the message.
                showError(this, message);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                // Starts a fresh request with a new callback.
                sendRequest();
            }
        });
    }


}
