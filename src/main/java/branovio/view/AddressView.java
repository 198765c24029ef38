/*
 * Builds one of two screens, chosen by the activity's type. In ADD mode the chosen province, city
 * and zone live in fields; showList fills the overlay list for one level, and select takes a
 * picked row, narrows the choice and refreshes the labels. save then checks the form and hands an
 * Address to the activity, and update reports the outcome. In REVIEW mode update draws the stored
 * user's addresses and passes confirmed removals to the activity.
 */
package branovio.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import branovio.R;
import branovio.activity.AddressActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.Address;
import branovio.model.City;
import branovio.model.Province;
import branovio.model.User;
import branovio.model.Zone;
import branovio.view.custom.AddressLayout;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * In ADD mode, a form for a new address: province, city and zone are picked from the bundled
 * assets/address.json in a list drawn over the form, the postal address and post code are typed.
 * In REVIEW mode, the saved addresses, each with a remove button.
 */
public class AddressView extends BaseView<AddressActivity> {

    /**
     * All provinces from the asset; null in REVIEW mode, and an empty array if the asset fails to
     * load.
     */
    private Province[] provinces;
    /**
     * The current choice; a null city or zone means not chosen yet, and each is reset when the
     * level above changes.
     */
    private Province province;
    private City city;
    private Zone zone;

    /**
     * Form views, created only in ADD mode.
     */
    private AppText provinceText, cityText, zoneText;
    private AppEditText addressText, postCodeText;
    private Button button;

    private RecyclerView list;
    private CoachAdaptor adaptor;
    /**
     * Backing rows for the list's adaptor; showList clears and refills this same list in place.
     */
    private ArrayList<Object> rows = new ArrayList<>();

    /**
     * Created only in REVIEW mode, where update redraws it.
     */
    private LinearLayout addressContainer;

    public AddressView(AddressActivity context) {
        super(context);
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        // In REVIEW mode update runs at once to draw the stored addresses; in ADD mode a later
        // update call means the save went through.
        if (context.type == AddressActivity.Type.REVIEW) {
            addView(review());
            update();
        } else {
            // Loaded before form() so the province selector has rows to show.
            provinces = load();
            // The list is added after the form so it draws over it while a choice is made.
            addView(form());
            addView(list());
            // Shows the three prompts and hides the zone row, as no city is chosen yet.
            updateTexts();
        }
    }

    private Province[] load() {
        // try-with-resources closes the asset stream even when parsing throws.
        try (Reader reader = new InputStreamReader(context.getAssets().open("address.json"), "UTF-8")) {
            Province[] data = GSON.fromJson(reader, Province[].class);
            if (data != null)
                return data;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new Province[0];
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        // The form, list and review views are all laid out BELOW this id.
        toolbar.setId(R.id.main_toolbar);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setText(context.type == AddressActivity.Type.REVIEW ? "آدرس های من" : "افزودن آدرس جدید", Gravity.CENTER);
        toolbar.setBackButton(Gravity.RIGHT);
        if (isMaterial)
            toolbar.setElevation(medium);
        return toolbar;
    }

    private View form() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        layout.addView(provinceText = selector());
        layout.addView(cityText = selector());
        layout.addView(zoneText = selector());
        layout.addView(addressText = input(false));
        layout.addView(postCodeText = input(true));
        layout.addView(function());
        scrollView.addView(layout);

        provinceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Provinces are always offered from the top, whatever was chosen before; picking
                // one resets city and zone.
                showList(provinces);
            }
        });
        cityText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a province, the city selector opens the province list instead, so the
                // choice starts from the top.
                if (province == null)
                    showList(provinces);
                else
                    showList(province.getCities());
            }
        });
        zoneText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no city there is nothing to list; the zone row is also hidden until the
                // chosen city has zones.
                if (city != null)
                    showList(city.getZones());
            }
        });
        return scrollView;
    }

    private AppText selector() {
        // A tappable label, not an editable field; only updateTexts sets its text.
        AppText tv = new AppText(context);
        tv.setLayoutParams(LinearParams.get(-1, toolbar_size, new int[]{margin, medium, margin, 0}));
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setPadding(margin, 0, margin, 0);
        tv.setMaxLines(1);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tv.setBackgroundResource(R.drawable.button_white);
        return tv;
    }

    /**
     * Builds the post code field when isPostCode is set, else the multi-line postal address field.
     */
    private AppEditText input(final boolean isPostCode) {
        final AppEditText editText = new AppEditText(context);
        editText.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, medium, margin, 0}));
        editText.setMinimumHeight(toolbar_size);
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editText.setTextColor(Color.DKGRAY);
        editText.setHintTextColor(Color.LTGRAY);
        if (isPostCode) {
            editText.setHint("کد پستی ۱۰ رقمی");
            editText.setMaxLines(1);
            // Number input only limits the keyboard; the 10-digit length is checked in save.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Persian digits from the keyboard become the digits the server stores.
                    editText.filterNumber(s);
                }
            });
        } else {
            editText.setHint("آدرس پستی");
            editText.setSingleLine(false);
            editText.setMaxLines(5);
        }
        return editText;
    }

    private View function() {
        // Kept in a field so setRefreshing can dim it while a save runs.
        button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_accent);
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("ثبت آدرس");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save already running is not sent again.
                if (!isRefreshing())
                    save();
            }
        });
        return button;
    }

    private View list() {
        list = new RecyclerView(context);
        list.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        list.setBackgroundColor(Color.WHITE);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Given the same rows list that showList refills.
        adaptor = new CoachAdaptor(context, rows, CoachAdaptor.Type.LIST);
        list.setAdapter(adaptor);
        // Hidden until showList has something to show.
        list.setVisibility(GONE);
        return list;
    }

    private View review() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        addressContainer = new LinearLayout(context);
        addressContainer.setOrientation(LinearLayout.VERTICAL);
        addressContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        scrollView.addView(addressContainer);
        return scrollView;
    }

    private void showList(Object[] items) {
        // A null or empty level leaves the list as it was; select hides it first, so a city with
        // no zones ends with the list closed.
        if (items == null || items.length == 0)
            return;
        rows.clear();
        Collections.addAll(rows, items);
        adaptor.notifyDataSetChanged();
        // Back to the top, as the list may have been scrolled on a longer level.
        list.scrollToPosition(0);
        list.setVisibility(VISIBLE);
        context.closeSoftKey(addressText);
    }

    /**
     * A province opens its cities, a city opens its zones when it has any; otherwise the list
     * closes. A new province clears the city and zone, a new city clears the zone.
     */
    public void select(Object item) {
        if (item instanceof Province) {
            province = (Province) item;
            city = null;
            zone = null;
            // Hidden first, so showList either reopens it with the cities or leaves it closed when
            // there are none.
            list.setVisibility(GONE);
            showList(province.getCities());
        } else if (item instanceof City) {
            city = (City) item;
            zone = null;
            list.setVisibility(GONE);
            showList(city.getZones());
        } else if (item instanceof Zone) {
            zone = (Zone) item;
            // The last level: nothing opens after a zone.
            list.setVisibility(GONE);
        }
        // Runs in every branch, including an unknown type, which changes nothing else.
        updateTexts();
    }

    private boolean hasZones() {
        // True only for a chosen city with at least one zone; this both shows the zone row and
        // makes a zone required in save.
        return city != null && city.getZones() != null && city.getZones().length > 0;
    }

    private void updateTexts() {
        // Each label shows a prompt until its level is chosen, then the chosen title.
        provinceText.setText(province == null ? "انتخاب استان" : "استان: " + province.getTitle());
        cityText.setText(city == null ? "انتخاب شهر" : "شهر: " + city.getTitle());
        zoneText.setText(zone == null ? "انتخاب منطقه" : "منطقه: " + zone.getTitle());
        // E.g. a city whose zones array is empty hides this row, and save then skips the zone
        // check.
        zoneText.setVisibility(hasZones() ? VISIBLE : GONE);
    }

    private void save() {
        // The text is trimmed, so an address of only spaces becomes empty and fails the check
        // below.
        String postAddress = addressText.getText() == null ? "" : addressText.getText().toString().trim();
        String postCode = postCodeText.getText() == null ? "" : postCodeText.getText().toString().trim();
        // Checks run top to bottom and stop at the first failure, so only one message shows at a
        // time.
        if (province == null || city == null) {
            context.showAlertMessage("استان و شهر را انتخاب کنید.");
        } else if (hasZones() && zone == null) {
            context.showAlertMessage("منطقه را انتخاب کنید.");
        } else if (postAddress.length() == 0) {
            addressText.setError("آدرس پستی را وارد کنید");
            addressText.requestFocus();
        } else if (postCode.length() != 10) {
            postCodeText.setError("کد پستی باید ۱۰ رقم باشد");
            postCodeText.requestFocus();
        } else {
            Address address = new Address();
            address.setProvince(copy(province, "cities", Province.class));
            address.setCity(copy(city, "zones", City.class));
            // The zone is stored as it is, since it has no nested list.
            address.setZone(zone);
            address.setAddress(postAddress);
            address.setPostcode(postCode);
            context.closeSoftKey(addressText);
            context.saveAddress(address);
        }
    }

    /**
     * A copy of the row without its nested list, so the saved address carries only the chosen
     * province or city and not every city and zone under it.
     */
    private <T> T copy(Object row, String nested, Class<T> type) {
        // Round trip through a JSON tree: serialize, drop the named key, parse back into a new
        // object of the given type. E.g. copy(city, "zones", City.class) gives a City whose
        // getZones() is null.
        JsonObject json = GSON.toJsonTree(row).getAsJsonObject();
        json.remove(nested);
        return GSON.fromJson(json, type);
    }

    /**
     * Called by AddressActivity once the server has the new list. A new address is done, so the
     * screen closes; the review list is rebuilt from the stored user.
     */
    public void update() {
        // The return skips the list rebuild, as addressContainer is null outside REVIEW mode.
        if (context.type != AddressActivity.Type.REVIEW) {
            context.toast("آدرس با موفقیت ذخیره شد");
            context.finish();
            return;
        }
        // Cleared first, so repeated calls, such as after each removal, don't stack rows.
        addressContainer.removeAllViews();
        User user = UserInstance.getUser(context);
        // A missing user, a null array and an empty one all show the placeholder.
        if (user == null || user.getAddresses() == null || user.getAddresses().length == 0) {
            PlaceHolder placeHolder = new PlaceHolder(context, R.drawable.not_found, "آدرسی در پروفایل شما ذخیره نشده است");
            placeHolder.setLayoutParams(LinearParams.get(-1, -2, new int[]{0, toolbar_size, 0, 0}, Gravity.CENTER));
            placeHolder.setVisibility(VISIBLE);
            addressContainer.addView(placeHolder);
            return;
        }
        for (final Address address : user.getAddresses()) {
            // Null entries are skipped rather than drawn.
            if (address == null)
                continue;
            // One row per address, each with its own listener.
            AddressLayout layout = new AddressLayout(context, address);
            layout.setListener(new AddressLayout.Listener() {
                // Selecting a row does nothing on this screen; only removal acts.
                @Override
                public void onSelect() {
                }

                @Override
                public void onRemove(final Address item) {
                    // Removal waits for the dialog's confirm button, then passes the item the
                    // layout reported to the activity.
                    context.showAlertMessage("این آدرس حذف شود؟", "حذف", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            context.removeAddress(item);
                        }
                    });
                }
            });
            addressContainer.addView(layout);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // button is null in REVIEW mode, hence the check; the dimming matches the click handler
        // ignoring taps while refreshing.
        if (button != null)
            button.setAlpha(refreshing ? 0.5f : 1f);
    }

    /**
     * Back closes an open list before it closes the screen.
     */
    @Override
    public boolean onBackPressed() {
        // list is null in REVIEW mode, so back goes straight to the default handling there.
        if (list != null && list.getVisibility() == VISIBLE) {
            list.setVisibility(GONE);
            return true;
        }
        return super.onBackPressed();
    }
}
