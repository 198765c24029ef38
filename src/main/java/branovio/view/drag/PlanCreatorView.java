/*
 * Edits one entry of a plan day from a catalogue of categories, each holding its items, which is
 * fetched from the server once and cached in AppInstance. setPlan opens the panel on a day, an
 * optional existing item and its row tag; it resets the fields and calls load, which fetches or
 * reuses the catalogue and fills the list through refreshList. Taps come back through selectPlan,
 * which either opens a category or picks the entry, and each edit of the search box rebuilds the
 * list. save checks the fields for the plan type and passes a fresh Item to the hosting
 * PlanActivity's planView.
 */
package branovio.view.drag;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.PlanActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.params.FrameParams;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppClickableText;
import branovio.lib.ui.text.AppEditText;
import branovio.lib.ui.text.AppText;
import branovio.model.Filter;
import branovio.model.Item;
import branovio.model.Plan;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Trainer's panel that adds an item to a plan day or edits one. The catalogue from getItems is
 * listed by category, or searched by title; the picked item gets the coach's value (sport) and
 * description, and goes back to the plan through PlanView.changeItem.
 */
public class PlanCreatorView extends DragView {

    /**
     * The day, row tag and picked item stay as setPlan left them until save hands them to
     * changeItem.
     */
    private Plan.Day day;
    private int row;
    /**
     * The catalogue item chosen for the entry; null means nothing is picked yet, and save refuses
     * to run.
     */
    private Item selected;

    /** The category whose items are listed, or null for the category list. */
    private Item category;

    /**
     * Shared with CoachAdaptor, so refreshList clears and refills this list instead of replacing
     * it.
     */
    private ArrayList<Object> rows = new ArrayList<>();
    private CoachAdaptor adaptor;
    private RecyclerView list;
    private AppText selectedText;
    /**
     * valueText stays null on food plans because it is only created for sport; every use checks it
     * first.
     */
    private AppEditText searchText, valueText, descriptionText;

    public PlanCreatorView(BaseActivity context) {
        super(context);
        addView(layout());
    }

    private boolean isFood() {
        // Read from the host on every call; the cast makes a PlanActivity host a requirement of
        // this view.
        return ((PlanActivity) context).type == PlanActivity.Type.FOOD;
    }

    private View layout() {
        FrameLayout b = new FrameLayout(context);
        b.setBackgroundResource(R.color.transparent);
        b.setLayoutParams(RelativeParams.get(-1, -2));
        b.addView(container());
        return b;
    }

    private View container() {
        // Fields are added in screen order: header, picked item, search, list, value (sport only),
        // description, button.
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(FrameParams.get(-1, -2, new int[]{0, margin, 0, 0}));
        b.addView(layer());
        b.addView(selected());
        b.addView(searchText = input("جستجو در فهرست"));
        b.addView(list());
        // Food rows show only the description, so the value field is for sport plans.
        if (!isFood())
            b.addView(valueText = input("تعداد ست و تکرار، مثلا ۴ × ۱۰"));
        b.addView(descriptionText = input(isFood() ? "شرح وعده غذایی" : "توصیه مربی برای این حرکت"));
        b.addView(function());

        // Each edit rebuilds the list, so clearing the search returns to the open category or to
        // the category list.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshList();
            }
        });
        return b;
    }

    private View layer() {
        FrameLayout b = new FrameLayout(context);
        b.setLayoutParams(LinearParams.get(-1, -2, new int[]{medium, 0, margin, 0}));
        b.addView(clear());
        b.addView(text());
        return b;
    }

    private View clear() {
        AppClickableText b = new AppClickableText(context, true);
        b.setTextColor(Color.parseColor("#CCCCCC"));
        b.setText("بازگشت");
        b.setIcon(margin, R.drawable.ic_chevron_left_gray);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        b.setLayoutParams(FrameParams.get(-2, big, new int[]{0, 0, 0, 0}));
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open category steps back to the category list first.
                if (category != null && searchText.length() == 0) {
                    category = null;
                    refreshList();
                } else {
                    // Reached with no category open or with a query typed; with a query, back
                    // closes the panel even inside a category, since the search results are what
                    // is shown.
                    context.closeSoftKey(searchText);
                    context.hideSliding();
                }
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
        b.setText(isFood() ? "وعده غذایی" : "حرکت ورزشی");
        return b;
    }

    private View selected() {
        selectedText = new AppText(context);
        selectedText.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, medium, margin, 0}));
        selectedText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        selectedText.setMaxLines(2);
        selectedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        selectedText.setTextColor(parseColor(R.color.colorPrimary));
        selectedText.bold();
        return selectedText;
    }

    /**
     * One builder for all the inputs: up to three lines, right-aligned, with the hint as the label
     * the user sees.
     */
    private AppEditText input(String hint) {
        AppEditText editText = new AppEditText(context);
        editText.setLayoutParams(LinearParams.get(-1, -2, new int[]{margin, small, margin, 0}));
        editText.setMinimumHeight(toolbar_size);
        editText.setSingleLine(false);
        editText.setMaxLines(3);
        editText.setHintTextColor(Color.LTGRAY);
        editText.setTextColor(Color.DKGRAY);
        editText.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.colorPrimary)));
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editText.setHint(hint);
        return editText;
    }

    private View list() {
        list = new RecyclerView(context);
        // A fixed height keeps the fields and the button in view however long the catalogue is.
        list.setLayoutParams(LinearParams.get(-1, toPx(220), new int[]{0, small, 0, 0}));
        list.setLayoutManager(new LinearLayoutManager(context));
        adaptor = new CoachAdaptor(context, rows, CoachAdaptor.Type.LIST);
        list.setAdapter(adaptor);
        return list;
    }

    private View function() {
        Button button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_primary);
        button.setLayoutParams(LinearParams.get(-1, toPx(50), new int[]{margin, margin, margin, margin}, Gravity.CENTER_HORIZONTAL));
        button.setTypeface(context.getTypeface());
        button.setText("ثبت در برنامه");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only calls save, where validation and closing happen.
                save();
            }
        });
        return button;
    }

    /**
     * Opens the panel on a day. item null starts a new entry appended to the day (row 0); an item
     * with its row tag (row 1000 and up) is edited in place.
     */
    public void setPlan(Plan.Day day, Item item, int row) {
        this.day = day;
        this.row = row;
        this.selected = item;
        this.category = null;
        searchText.setText("");
        // Fields are filled from the edited item or cleared for a new one; the value field is
        // skipped on food plans.
        if (valueText != null)
            valueText.setText(item == null ? "" : item.getCoach_value());
        descriptionText.setText(item == null ? "" : item.getCoach_description());
        updateSelected();
        // load runs last, so the list is built with the category and search already reset.
        load();
    }

    /**
     * A category row opens its items; an item row becomes the entry's item.
     */
    public void selectPlan(Object item) {
        // Adaptor rows are typed Object; anything that is not an Item is ignored.
        if (!(item instanceof Item))
            return;
        Item entry = (Item) item;
        // A category swaps the list for its items and leaves selected as it was; an item sets
        // selected and leaves the list unchanged.
        if (entry.isCategory()) {
            category = entry;
            refreshList();
        } else {
            selected = entry;
            updateSelected();
        }
    }

    private void updateSelected() {
        selectedText.setText(selected == null ? "یک مورد را از فهرست زیر انتخاب کنید" : "انتخاب شده: " + selected.getItem_title());
    }

    /**
     * Rows are the search matches across all categories when there is a query, else the open
     * category's items, else the categories.
     */
    private void refreshList() {
        rows.clear();
        Item[] categories = AppInstance.getInstance().getItems();
        // Before the catalogue arrives the list is only emptied.
        if (categories != null) {
            // The query is trimmed, so spaces alone count as empty. Matching is a case-sensitive
            // substring test over every category; a query of press lists each item whose title
            // contains it, from any category, in catalogue order.
            String query = searchText.getText() == null ? "" : searchText.getText().toString().trim();
            if (query.length() > 0) {
                for (Item c : categories)
                    if (c != null && c.getItems() != null)
                        for (Item i : c.getItems())
                            if (i != null && i.getItem_title() != null && i.getItem_title().contains(query))
                                rows.add(i);
            } else if (category != null && category.getItems() != null) {
                Collections.addAll(rows, category.getItems());
            } else if (category == null) {
                Collections.addAll(rows, categories);
            }
            // CoachAdaptor casts every row, so null entries from the server are left out.
            rows.removeAll(Collections.singleton(null));
        }
        adaptor.notifyDataSetChanged();
        // Each rebuilt list starts at its top instead of at the old scroll offset.
        list.scrollToPosition(0);
    }

    /**
     * The catalogue's categories, each holding its items, are kept in AppInstance between panels,
     * so only the first panel asks the server.
     */
    private void load() {
        if (AppInstance.getInstance().getItems() != null) {
            refreshList();
            return;
        }
        // Only reached when nothing is cached; the request is sent with a new, unset Filter.
        context.oracle().getItems(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                setRefreshing(false);
                Item data = GSON.fromJson(result, Item.class);
                // A reply without data or items takes the error path, so showError and the retry
                // offer run as they would for a failed request.
                if (data != null && data.getData() != null && data.getData().getItems() != null) {
                    Item[] categories = data.getData().getItems();
                    // The category flag is transient, so it is set again on every parsed list.
                    for (Item c : categories)
                        if (c != null)
                            c.setCategory(true);
                    AppInstance.getInstance().setItems(categories);
                    refreshList();
                } else
                    onError(null);
            }

            @Override
            public void onError(String error) {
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
                // Retry goes through load again, which first checks the cache in case another
                // panel filled it.
                load();
            }
        }, new Filter());
    }

    private void save() {
        if (selected == null) {
            context.toast("یک مورد را از فهرست انتخاب کنید");
            return;
        }
        // value stays null on food plans, which have no value field.
        String value = valueText == null ? null : valueText.getText().toString().trim();
        String description = descriptionText.getText().toString().trim();
        // The plan row prints the value (sport) or the description (food) as its second line.
        if (valueText != null && value.length() == 0) {
            // Sport entries need a value and may leave the description empty, while food entries
            // need a description. The first failing field gets the error and focus, and nothing is
            // saved.
            valueText.setError("تعداد ست و تکرار را وارد کنید");
            valueText.requestFocus();
            return;
        }
        if (isFood() && description.length() == 0) {
            descriptionText.setError("شرح وعده را وارد کنید");
            descriptionText.requestFocus();
            return;
        }
        // A new Item, so the catalogue entry itself is never changed.
        Item item = new Item();
        // Only the id and title are taken from the catalogue item; the coach fields come from the
        // inputs.
        item.setItem_id(selected.getItem_id());
        item.setItem_title(selected.getItem_title());
        item.setCoach_value(value);
        item.setCoach_description(description);
        ((PlanActivity) context).planView.changeItem(day, item, row);
        context.closeSoftKey(descriptionText);
        context.hideSliding();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // The list is half transparent while a request runs and fully opaque otherwise.
        list.setAlpha(refreshing ? 0.5f : 1f);
    }
}
