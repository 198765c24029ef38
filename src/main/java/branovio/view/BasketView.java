/*
 * Builds a four-step checkout screen: basket list, address choice, delivery-time choice and a
 * final invoice, shown as pages of a ViewPager between a toolbar and a bottom card with the total
 * and one action button. Each page change relabels the button and title and, for steps 1 to 3,
 * clears that page's container and asks the activity to reload it. The activity reports back
 * through fetch(Configuration) for times, fetch(Order) for the invoice, and
 * updateUser/updateBasket for addresses and basket contents. The button walks forward only after
 * isValid accepts the current step, and on the last page it submits the order.
 */
package branovio.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.R;
import branovio.activity.AddressActivity;
import branovio.activity.BasketActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.lock.AppLockPager;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppText;
import branovio.model.Address;
import branovio.model.Configuration;
import branovio.model.Order;
import branovio.model.Product;
import branovio.model.User;
import branovio.view.custom.AddressLayout;
import branovio.view.custom.TimeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view's fields hold the checkout state that the pages share: the chosen address and date, the
 * rows built for each, and the product list that backs the basket page.
 */
public class BasketView extends BaseView<BasketActivity> {

    /**
     * Set by an address row's onSelect listener; isValid needs it non-null to leave step 1, and
     * fetch(Configuration) reads its city.
     */
    public Address currentAddress;
    /**
     * Set by a time row's onSelect listener and reset to null by each fetch(Configuration), so a
     * pick from an earlier load cannot pass step 2.
     */
    public String currentDate;
    /**
     * Entries currently offered on the time page; null until fetch(Configuration) fills it, and
     * left null when only the placeholder is shown.
     */
    private Configuration[] timeData;
    /**
     * The addresses whose rows are built, walked by the row listeners to unselect the other rows;
     * set only when updateUser builds rows.
     */
    private Address[] addressData;
    private LinearLayout detailContainer, timeContainer, addressContainer;

    private AppClickableText button;
    private AppText price, textView;
    private AppLockPager pager;

    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the basket adapter, so updateBasket fills it in place and
     * must not replace it.
     */
    public ArrayList<Product> products = new ArrayList<>();
    private AppSwipeRefresh refresh;

    public String currentDescription = "";
    public String currentEmail = "";
    /**
     * Each address maps to its row, so selecting one row can call unSelect on every other row; the
     * lookup is by the Address instance.
     */
    private HashMap<Address, AddressLayout> addressMap = new HashMap<>();
    /**
     * Each time entry maps to its row; the single entry made by Configuration.others is never put
     * here, which is how isValid tells that case apart.
     */
    private HashMap<Configuration, TimeLayout> timeMap = new HashMap<>();
    private FrameLayout addAddressLayout;

    /**
     * Order matters: header() creates addAddressLayout and textView, and purchaseCard() creates
     * button and price, all of which setPage and updateBasket use once the first page attaches.
     */
    public BasketView(BasketActivity context) {
        super(context);

        setBackgroundResource(R.color.lite);
        addView(header());
        addView(purchaseCard());
        addView(pager());

    }

    private View pager() {
        refresh = new AppSwipeRefresh(context);
        // The pull gesture is turned off, so this layout is driven only through setRefreshing as a
        // loading indicator over the pages.
        refresh.setEnabled(false);
        // below the toolbar (99666201), above the purchase card (99666202)
        refresh.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, 99666201L, RelativeLayout.ABOVE, 99666202L}));
        pager = new AppLockPager(context);
        pager.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // With four pages and a limit of four on each side, every page stays instantiated, so the
        // container fields set while building pages remain the ones on screen.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A user swipe or setCurrentItem both pass through here; the first page is handled
                // on attach instead, since ViewPager does not report its initial item as selected.
                setPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                View view = create(position);
                container.addView(view, 0);
                return view;
            }

            @Override
            public void destroyItem(final ViewGroup container, final int position, final Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                return view == object;
            }
        });
        refresh.addView(pager);
        return refresh;
    }

    /**
     * Relabels the action button and title for the step, shows the add-address button only on step
     * 1, and triggers that step's reload.
     */
    private void setPage(int position) {
        switch (position) {
            case 0:
                button.setIcon(margin, R.drawable.ic_gps);
                button.setText("مرحله بعد (انتخاب آدرس)");
                textView.setText("سبد خرید");
                break;
            case 1:
                button.setIcon(margin, R.drawable.ic_time);
                button.setText("مرحله بعد (زمان تحویل)");
                textView.setText("انتخاب آدرس");
                break;
            case 2:
                button.setIcon(margin, R.drawable.ic_list);
                button.setText("مرحله بعد (فاکتور سفارش)");
                textView.setText("انتخاب زمان تحویل");
                break;
            case 3:
                button.setIcon(margin, R.mipmap.ic_basket_final);
                button.setText("پرداخت آنلاین");
                textView.setText("فاکتور نهایی");
                break;
        }

        addAddressLayout.setVisibility(position == 1 ? VISIBLE : GONE);

        // fetch(Order) and fetch(Configuration) only append rows, so each container is emptied
        // before its reload; otherwise rows from earlier visits would pile up.
        if (position == 3) {
            detailContainer.removeAllViews();

            context.prepareOrder();
        } else if (position == 2) {
            timeContainer.removeAllViews();

            context.getAvailableTimes();
        } else if (position == 1) {
            // Passing false keeps rows already built; updateUser only builds when the container is
            // empty.
            updateUser(false);
        }
    }

    /**
     * Builds one selectable delivery-time row and registers it in timeMap for single selection.
     */
    private View timeItem(Configuration item) {

        TimeLayout layout = new TimeLayout(context, item);
        layout.setListener(new TimeLayout.Listener() {
            @Override
            public void onSelect(String date) {
                // Single selection by reference: the tapped entry stores its date and every other
                // entry's row is told to unSelect.
                if (timeData != null)
                    for (Configuration config : timeData)
                        if (config == item) {
                            currentDate = date;
                        } else {
                            timeMap.get(config).unSelect();
                        }
            }

        });
        timeMap.put(item, layout);
        return layout;

    }

    /**
     * Builds a bar naming the post delivery option with an icon and a checkbox that stays checked.
     */
    private View postType(Configuration post_data) {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.color.colorPrimary);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(LinearParams.get(-1, toolbar_size));

        AppCompatCheckBox compatCheckBox = new AppCompatCheckBox(context);
        compatCheckBox.setLayoutParams(LinearParams.get(-2, -2, new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL));
        compatCheckBox.setChecked(true);
        // the only post type is always kept selected
        compatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    compatCheckBox.setChecked(true);
            }
        });

        AppText text = new AppText(context);
        text.setLayoutParams(LinearParams.get(0, -2, 1.0F, Gravity.CENTER_VERTICAL));
        text.setMaxLines(2);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.bold();
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setText(post_data.getPostName());

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_check);
        imageView.setLayoutParams(LinearParams.get(margin, margin, new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL));

        layout.addView(imageView);
        layout.addView(text);
        layout.addView(compatCheckBox);

        return layout;
    }

    /**
     * Builds one selectable address row and registers it in addressMap.
     */
    private View addressItem(Address item) {

        AddressLayout layout = new AddressLayout(context, item);
        layout.setListener(new AddressLayout.Listener() {

            @Override
            public void onSelect() {
                // Same single-selection scheme as the time rows: the matching Address becomes
                // currentAddress and all other rows are unselected.
                if (addressData != null)
                    for (Address address : addressData)
                        if (address == item) {
                            currentAddress = address;
                        } else {
                            addressMap.get(address).unSelect();
                        }
            }

            @Override
            public void onRemove(Address item) {
                // Removing is done on the review screen, which asks first.
                AppInstance.getInstance().setAddressType(AddressActivity.Type.REVIEW);
                context.redirect(AddressActivity.class);
            }
        });
        addressMap.put(item, layout);
        return layout;

    }

    /**
     * Builds an empty-state message, for missing addresses when isAddress is true and for
     * unavailable delivery times otherwise.
     */
    private View placeHolder(final boolean isAddress) {
        PlaceHolder placeHolder = new PlaceHolder(context, R.drawable.not_found, isAddress ? ("آدرسی در پروفایل شما ذخیره نشده است، برای ایجاد آدرس اقدام کنید") : ("بازه زمانی تحویل غیر فعال میباشد، لطفا بعدا مراجعه کنید")) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Forces the placeholder visible every time it is attached, whatever state it held
                // before.
                setVisibility(VISIBLE);
            }

        };
        placeHolder.setLayoutParams(LinearParams.get(-1, -2, Gravity.CENTER));

        return placeHolder;
    }

    /**
     * Builds the outlined add-address button placed in the toolbar; it starts hidden and setPage
     * shows it only on step 1.
     */
    private View addAddress() {

        addAddressLayout = new FrameLayout(context);
        addAddressLayout.setLayoutParams(ToolbarParams.get(-2, -2, new int[]{medium, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(line, Color.WHITE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(big);
        addAddressLayout.setBackground(drawable);
        AppClickableText button = new AppClickableText(context);
        button.setLayoutParams(FrameParams.get(-2, -2, new int[]{medium, medium, medium, medium}, Gravity.CENTER));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        button.setMaxLine(1);
        button.setTextColor(Color.WHITE);
        button.setIcon(medium + small, R.drawable.ic_add);
        button.setText("افزودن آدرس جدید");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address screen reads its mode from the shared AppInstance, so the type is
                // set before redirecting.
                AppInstance.getInstance().setAddressType(AddressActivity.Type.ADD);
                context.redirect(AddressActivity.class);
            }
        });

        addAddressLayout.addView(button);
        addAddressLayout.setVisibility(GONE);

        return addAddressLayout;
    }

    /**
     * Wraps one step's content in a frame; only the first page hooks its attach event.
     */
    private View create(final int position) {

        FrameLayout layout = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();

                // The first page's attach does the first page's setup, since no page-change event
                // fires for it: it sets the labels and loads the basket.
                if (position == 0) {
                    setPage(0);
                    updateBasket();
                }
            }
        };
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        switch (position) {
            case 0:
                layout.addView(basketList());
                break;
            case 1:
                layout.addView(addressList());
                break;
            case 2:
                layout.addView(timeList());
                break;
            case 3:
                layout.addView(detailList());
                break;
        }

        return layout;

    }

    /**
     * Invoice page; detailContainer is filled by fetch(Order).
     */
    private View detailList() {

        NestedScrollView nestedScrollView = new NestedScrollView(context);
        nestedScrollView.setLayoutParams(FrameParams.get(-1, -1));
        nestedScrollView.setSmoothScrollingEnabled(true);

        detailContainer = new LinearLayout(context);
        detailContainer.setOrientation(LinearLayout.VERTICAL);
        detailContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // The minimum height is dimen[1] less three toolbar_size; for example 1920 - 3 * 168 gives
        // 1416 px.
        detailContainer.setMinimumHeight((int) (dimen[1] - toolbar_size - toolbar_size - toolbar_size));

        nestedScrollView.addView(detailContainer);

        return nestedScrollView;
    }

    /**
     * Delivery-time page; timeContainer is filled by fetch(Configuration).
     */
    private View timeList() {

        NestedScrollView nestedScrollView = new NestedScrollView(context);
        nestedScrollView.setLayoutParams(FrameParams.get(-1, -1));
        nestedScrollView.setSmoothScrollingEnabled(true);

        timeContainer = new LinearLayout(context);
        timeContainer.setOrientation(LinearLayout.VERTICAL);
        timeContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        timeContainer.setMinimumHeight((int) (dimen[1] - toolbar_size - toolbar_size - toolbar_size));

        nestedScrollView.addView(timeContainer);

        return nestedScrollView;
    }

    /**
     * Address page; addressContainer is filled by updateUser.
     */
    private View addressList() {

        NestedScrollView nestedScrollView = new NestedScrollView(context);
        nestedScrollView.setLayoutParams(FrameParams.get(-1, -1));
        nestedScrollView.setSmoothScrollingEnabled(true);

        addressContainer = new LinearLayout(context);
        addressContainer.setOrientation(LinearLayout.VERTICAL);
        addressContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        addressContainer.setMinimumHeight((int) (dimen[1] - toolbar_size - toolbar_size - toolbar_size));

        nestedScrollView.addView(addressContainer);

        return nestedScrollView;
    }

    /**
     * Basket page; the adapter draws straight from the products list.
     */
    private View basketList() {

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(FrameParams.get(-1, -1));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new MainAdaptor(context, products, MainAdaptor.Type.BASKET, span));

        return recyclerView;
    }

    /**
     * Bottom card with the amount row and the action button; the pager's ABOVE rule points at its
     * id.
     */
    private View purchaseCard() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (isMaterial)
            layout.setElevation(medium);
        layout.setBackgroundResource(R.color.white);
        layout.setId(99666202);
        // aligned to the parent bottom
        layout.setLayoutParams(RelativeParams.get(-1, -2, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        layout.addView(priceLayout());
        layout.addView(function());

        return layout;
    }

    private View priceLayout() {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, margin, margin, 0}));

        layout.addView(price(true));
        layout.addView(price(false));

        return layout;
    }

    /**
     * The click listener sits on the frame, not the inner button, so the alpha check below is what
     * blocks taps while loading.
     */
    private View function() {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundResource(R.drawable.button_previous);

        button = new AppClickableText(context);
        button.setLayoutParams(FrameParams.get(-2, -2, Gravity.CENTER));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setMaxLine(1);
        button.bold();
        button.setTextColor(Color.WHITE);

        layout.setLayoutParams(LinearParams.get(-1, toPx(50.0F), new int[]{margin, margin, medium, margin}));

        layout.addView(button);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setRefreshing sets alpha to 0.5 while loading, so any tap during a request is
                // dropped here.
                if (button.getAlpha() != 1)
                    return;
                // A user without an account is sent to sign in before any step is checked.
                if (UserInstance.isEmpty(context)) {
                    context.showSliding(ViewManager.Type.SIGN);
                } else if (isValid()) {
                    // Moving forward is one page per tap; only the last page (3) submits instead.
                    if (pager.getCurrentItem() == 3)
                        context.submitOrder();
                    else
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        return layout;
    }

    /**
     * Builds one side of the amount row: the amount on the left (kept in price) when isAmount is
     * true, or the fixed label on the right.
     */
    private View price(boolean isAmount) {

        AppText text = new AppText(context);
        text.setLayoutParams(FrameParams.get(-2, -2, isAmount ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMaxLines(1);
        text.bold();
        if (isAmount) {
            text.setTextColor(context.parseColor(R.color.colorAccent));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            price = text;
        } else {
            text.setTextColor(Color.DKGRAY);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setText("مبلغ قابل پرداخت");
        }

        return text;
    }

    /**
     * The toolbar id is the one the pager's BELOW rule refers to, and the returned title view is
     * what setPage relabels.
     */
    private View header() {

        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setBackButton(Gravity.RIGHT);
        textView = toolbar.setText("سبد خرید", Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        toolbar.addView(addAddress());

        return toolbar;
    }

    /**
     * Reloads the basket page from BasketInstance and updates the bottom amount; only meaningful
     * while page 0 is shown.
     */
    public void updateBasket() {
        try {
            // If the basket changes while a later step is showing, the activity is asked to go
            // back instead of refreshing here.
            if (pager.getCurrentItem() != 0) {
                context.onBackPressed();
                return;
            }
            // An empty basket shows a dash in dark gray and disables the button.
            if (BasketInstance.getInstance().getAll() == 0) {
                button.setEnabled(false);
                SpannableString text = new SpannableString("-");
                text.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, text.length(), 0);
                price.setText(text);
            } else {
                String sum = context.formatPrice(BasketInstance.getInstance().getSum()) + " تومان";
                SpannableString text = new SpannableString(sum);
                // The currency word at the end is set to 14 dip while the digits keep the 17 dip
                // of the amount text; for "12,000" plus the suffix the span starts right after the
                // space.
                text.setSpan(new AbsoluteSizeSpan(14, true), sum.indexOf("تومان"), sum.length(), 0);
                price.setText(text);
            }
            // Products are copied from the basket's key set, so their order follows that map's
            // iteration order.
            products.clear();
            for (
                    Product product : BasketInstance.getInstance().getBasket().keySet()) {
                products.add(product);
            }

            // The adapter holds the products list itself, so a data-set notification is enough to
            // redraw it.
            recyclerView.getAdapter().

                    notifyDataSetChanged();
        } catch (
                Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed () {
        // Back steps the pager one page toward the basket; only on page 0 does it fall through to
        // the default handling.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Checks that the current step is complete before the button advances; it shows an alert for
     * steps 0, 1 and 3 when it fails.
     */
    private boolean isValid() {

        switch (pager.getCurrentItem()) {
            case 0:
                // products is filled by updateBasket, so this reflects the list last shown on page
                // 0.
                if (products.size() > 0)
                    return true;
                else
                    context.showAlertMessage("سبد خرید شما خالی میباشد.");
                break;
            case 1:
                if (currentAddress != null)
                    return true;
                else
                    context.showAlertMessage("آدرس پستی مورد نظر خود را انتخاب کنید.");
                break;
            case 2:
                // Step 2 passes with the single post entry, which has no slot to pick, or once a
                // date is picked. It returns false with no alert otherwise, so the tap just does
                // nothing.
                if (timeData != null && timeData.length == 1 && !timeMap.containsKey(timeData[0]))
                    return true;
                if (currentDate != null)
                    return true;
                break;
            case 3:
                // basketId must be set before the order can be submitted; when it is missing the
                // user is warned and the order is prepared again.
                if (context.basketId != null)
                    return true;
                else {
                    context.showAlertMessage("ارتباط شما با سامانه برقرار نشده است، لطفا مجددا تلاش کنید.");
                    context.prepareOrder();
                }
        }

        return false;
    }

    /**
     * Fills the address page from the stored user; isNew true clears the rows first so a changed
     * address list is rebuilt.
     */
    public void updateUser(boolean isNew) {

        try {
            if (isNew)
                addressContainer.removeAllViews();
            User user = UserInstance.getUser(context);

            // Rows are only built when the container is empty, which avoids duplicates. Without
            // addresses, the placeholder is shown.
            if (user != null && user.getAddresses() != null && user.getAddresses().length > 0 && addressContainer.getChildCount() == 0) {
                // Once the placeholder is in place, the container is no longer empty, so address
                // rows appear only after a call with isNew true.
                if (user.getAddresses() != null) {
                    addressData = user.getAddresses();
                    for (Address item : user.getAddresses()) {
                        addressContainer.addView(addressItem(item));
                    }


                }
            } else if (addressContainer.getChildCount() == 0) {
                addressContainer.addView(spaceV());
                addressContainer.addView(placeHolder(true));
                addressContainer.addView(spaceV());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the single non-selectable delivery entry as plain text, using its getDayName value.
     */
    private View hint(Configuration data) {

        AppText message = new AppText(context);
        message.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, margin, margin, margin}));
        message.setTextColor(Color.BLACK);
        message.setGravity(Gravity.RIGHT);
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        message.bold();
        message.setMaxLines(5);
        message.setText(data.getDayName());

        return message;
    }

    /**
     * Ties the loading state to the action button: half alpha and disabled while refreshing, and
     * the spinner over the pages.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        button.setAlpha(refreshing ? .5f : 1f);
        button.setEnabled(!refreshing);
        refresh.setRefreshing(refreshing);
    }

    /**
     * Fills the time page from the loaded configuration; it needs currentAddress, which isValid
     * guarantees before step 1 moves to step 2.
     */
    public void fetch(Configuration data) {
        // Both are cleared so that step 2 passes only on data and choices from this load.
        timeData = null;
        currentDate = null;
        if (data.getPost_data() != null)
            timeContainer.addView(postType(data.getPost_data()));
        // Outside Tehran, or when the data marks the order as inner, a single entry built from the
        // message replaces the time slots; it is shown as a hint and never put in timeMap, so
        // isValid accepts it without a pick.
        if (!currentAddress.getCity().isTehran() || (data.getInner() != null && data.getInner())) {
            timeData = new Configuration[]{Configuration.others(data.getMessage())};
            timeContainer.addView(hint(timeData[0]));
        } else if (data.getTehran_times_data() != null && data.getTehran_times_data().length > 0) {
            timeData = data.getTehran_times_data();
            for (Configuration time : timeData)
                timeContainer.addView(timeItem(time));
        } else {
            timeContainer.addView(spaceV());
            timeContainer.addView(placeHolder(false));
            timeContainer.addView(spaceV());
        }

    }

    /**
     * Fills the invoice from the prepared order: one row per basket product, then delivery cost,
     * delivery flag and total, separated by lines; for two products that gives five rows and four
     * lines.
     */
    public void fetch(Order order) {
        int counter = 0;
        for (Product product : products) {
            // The counter is the product's index in products, which detail uses to look the
            // product back up.
            detailContainer.addView(detail(counter, order));
            detailContainer.addView(line());
            counter++;
        }

        detailContainer.addView(detail(-3, order));
        detailContainer.addView(line());
        detailContainer.addView(detail(-2, order));
        detailContainer.addView(line());
        detailContainer.addView(detail(-1, order));

        String content = context.formatPrice(order.getTotalPayCost()) + " تومان";
        SpannableString text = new SpannableString(content);
        text.setSpan(new AbsoluteSizeSpan(14, true), content.indexOf("تومان"), content.length(), 0);
        // The bottom amount now shows the order's total pay cost, with the same smaller currency
        // suffix as updateBasket.
        price.setText(text);

    }

    /**
     * Negative positions pick the summary rows (-1 total, -2 delivery flag, -3 delivery cost); any
     * other value is an index into products.
     */
    private View detail(int position, Order order) {
        AppText text = new AppText(context);
        text.setTextColor(Color.DKGRAY);
        text.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, margin, margin, margin}));
        text.setMaxLines(5);
        text.setGravity(Gravity.RIGHT);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        switch (position) {
            case -1:
                text.setText("هزینه کل:    " + context.formatPrice(order.getTotalPayCost()) + " تومان");
                break;
            case -2:
                text.setText("ارسال با پیک:    " + (order.isDeliveryType() ? "دارد" : "ندارد"));
                break;
            case -3:
                // A delivery cost of exactly zero shows a fixed free label instead of an amount.
                text.setText("هزینه ارسال:    " + (order.getDeliveryCost() == 0 ? "رایگان" : context.formatPrice(order.getDeliveryCost()) + " تومان"));
                break;
            default:
                Product product = products.get(position);
                // The count comes from BasketInstance for that product, so it matches the basket
                // at the time the invoice is built.
                text.setText(products.get(position).getProduct_name() + "\n" + BasketInstance.getInstance().getCounter(product) + " عدد");

        }
        return text;

    }

    /**
     * Divider between invoice rows, `line` pixels high with side margins.
     */
    private View line() {
        View view = new View(context);
        view.setLayoutParams(LinearParams.get(-1, line, new int[]{margin, 0, margin, 0}));
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
