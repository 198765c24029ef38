/*
 * A full-size overlay with a search bar on top and a list of results below it; it starts hidden
 * and is opened and closed by toggleSearchBar. Each edit of the input calls search, which cancels
 * the pending request, sends a Filter through context.oracle() and, on a response, parses the JSON
 * into the shared list behind the adaptor. checkListState then shows the list or hides it.
 * currentMode, set on each toggle, picks the hint, the request and the parser. searchInProgress
 * blocks further toggles for ANIM ms while an open or close animation runs, and StateCallBack
 * receives the new open state.
 */
package branovio.view.custom;

import android.animation.Animator;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import branovio.R;
import branovio.adaptor.MainAdaptor;
import branovio.lib.BaseActivity;
import branovio.lib.BaseView;
import branovio.lib.oracle.Rest;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.text.AppEditText;
import branovio.model.Coach;
import branovio.model.Feed;
import branovio.model.Filter;
import branovio.model.Product;
import branovio.model.User;
import branovio.model.Video;

import java.util.ArrayList;
import java.util.Collections;

public class SearchLayout extends BaseView<BaseActivity> {

    /**
     * Both are used as view ids: the result list is laid out below HEAD, and INPUT is passed to
     * closeSoftKey to hide the keyboard for the input.
     */
    private static final int HEAD = 88710, INPUT = 587178;
    /**
     * Milliseconds; ANIM is also the delay of the runnable that ends a toggle, so the guard is
     * released when the animation ends.
     */
    private static final long ANIM = 400, MINI_ANIM = 250;
    private AppEditText editText;
    /**
     * searchEnabled is the open state, searchInProgress blocks toggles during an animation, and
     * showing records whether the list currently has results.
     */
    private boolean searchEnabled, searchInProgress, showing;
    private LinearLayout searchLayout;
    private MainAdaptor adaptor;
    /**
     * Shared with the adaptor as its backing list; the parsers replace its contents in place and
     * checkListState notifies the adaptor.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private AppSwipeRefresh refresh;
    private Rest rest;
    /**
     * Centre of the circular reveal on the header.
     */
    private int cx, cy;
    private StateCallBack callBack;
    private SpinKitView kitView;
    /**
     * An AppFooter.FooterItem ordinal that picks the hint, the request in search and the parser in
     * onResult.
     */
    private int currentMode;

    public SearchLayout(BaseActivity context) {
        super(context);
        if (isMaterial)
            setElevation(20f);

        // Created before list() runs, because list() attaches this adaptor to the RecyclerView.
        adaptor = new MainAdaptor(context, list, MainAdaptor.Type.SEARCH, span);
        // For example, a toolbar_size of 56 gives cy 28, and a dimen[0] of 1080 gives cx 540.
        cy = (int) ((toolbar_size * 1f) / 2f);
        cx = (int) ((dimen[0] * 1f) / 2f);
        addView(header());
        addView(list());
        setVisibility(GONE);
    }

    public void setCallBack(StateCallBack callBack) {
        this.callBack = callBack;
    }

    private View list() {
        refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, HEAD}));
        // Pull-to-refresh is disabled; loading is shown by the header spinner through the
        // setRefreshing override.
        refresh.setEnabled(false);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        recyclerView.setBackgroundResource(R.color.fade);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adaptor);

        refresh.addView(recyclerView);
        // Stays hidden until checkListState finds at least one result.
        refresh.setVisibility(GONE);
        return refresh;
    }

    private View header() {
        searchLayout = new LinearLayout(context);
        // Being clickable, the header consumes touches, so taps do not fall through to views
        // beneath the overlay.
        searchLayout.setClickable(true);
        searchLayout.setId(HEAD);
        searchLayout.setBackgroundResource(R.color.white);
        searchLayout.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);

        searchLayout.addView(searchButton());
        searchLayout.addView(spinKit());
        searchLayout.addView(searchInput());

        if (isMaterial)
            searchLayout.setElevation(10f);

        return searchLayout;
    }

    private View spinKit() {
        kitView = new SpinKitView(context);
        kitView.setLayoutParams(LinearParams.get(-2, -2, Gravity.CENTER_VERTICAL));
        kitView.setColor(context.parseColor(R.color.colorPrimary));
        kitView.setIndeterminateDrawable(new ThreeBounce());
        kitView.setScaleX(0.7f);
        kitView.setScaleY(0.7f);
        // INVISIBLE rather than GONE keeps its space in the row, so the input does not shift when
        // the spinner appears.
        kitView.setVisibility(INVISIBLE);
        return kitView;
    }

    private View searchButton() {
        AppButton button = new AppButton(context);
        button.setLayoutParams(LinearParams.get(toolbar_size, toolbar_size));
        button.setImageResource(R.drawable.ic_close_dark);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is visible only while open or animating, so a tap here closes the
                // bar in the current mode.
                toggleSearchBar(currentMode);
            }
        });
        return button;
    }

    private View searchInput() {
        editText = new AppEditText(context);
        editText.setId(INPUT);
        editText.setLayoutParams(LinearParams.get(-1, -1));
        editText.setTextColor(Color.DKGRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        editText.setBackgroundResource(R.color.transparent);
        editText.setHintTextColor(Color.GRAY);
        editText.setHint("جستجوی ...");
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setSingleLine();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The smaller size applies while the hint shows and the larger one once text is
                // typed.
                if (editable.length() == 0)
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                else
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

                // Every change triggers a search, including the empty text set by clearSearch,
                // which empties and hides the list.
                search(editable.toString().toLowerCase());
            }
        });
        editText.setPadding(margin, 0, margin, 0);
        return editText;
    }

    public void toggleSearchBar(int mode) {
        // Ignores toggles until the delayed runnable below clears the flag.
        if (searchInProgress)
            return;

        currentMode = mode;
        // Any ordinal other than the four listed gets the last hint.
        if (mode == AppFooter.FooterItem.STORE.ordinal())
            editText.setHint("جستجوی محصولات ...");
        else if (mode == AppFooter.FooterItem.FEED.ordinal())
            editText.setHint("جستجوی خبر ...");
        else if (mode == AppFooter.FooterItem.VIDEO.ordinal())
            editText.setHint("جستجوی ویدیو ...");
        else if (mode == AppFooter.FooterItem.CHATS.ordinal())
            editText.setHint("جستجوی کاربران ...");
        else
            editText.setHint("جستجوی مربی ...");

        searchInProgress = true;
        // Made visible in both directions so that the closing animation can be seen before the
        // runnable hides the view.
        setVisibility(VISIBLE);
        if (isMaterial) {
            // With cx 540 and cy 28, the radius is hypot(1080, 56), about 1081, which covers the
            // whole header from its centre.
            int finalRadius = (int) Math.hypot((cx * 2), (cy * 2));
            Animator anim;
            // Opening grows the reveal from 0 to finalRadius; closing shrinks it back to 0.
            if (!searchEnabled)
                anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, 0, finalRadius);
            else {
                anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, finalRadius, 0);
            }
            anim.setDuration(ANIM);
            anim.start();
        } else if (searchEnabled)
            searchLayout.animate().setDuration(ANIM).alpha(0);
        else
            searchLayout.animate().setDuration(ANIM).alpha(1);

        // Closing runs while the flag still holds the old value: fade the list if it shows
        // results, hide the keyboard, then clear the text.
        if (searchEnabled) {
            if (showing) {
                refresh.animate().setDuration(MINI_ANIM).alpha(0);
            }
            context.closeSoftKey(new int[]{INPUT});
            clearSearch();
        }

        // Flipped after the close steps, so the runnable and the callback below see the new state.
        searchEnabled = !searchEnabled;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the already flipped flag. After a close, the list alpha faded above is
                // restored so the next open shows results, then the whole view is hidden.
                if (!searchEnabled) {
                    refresh.setAlpha(1);
                    setVisibility(GONE);
                }
                searchInProgress = false;
            }
        }, ANIM);

        // Receives true after opening and false after closing.
        if (callBack != null)
            callBack.stateChanged(searchEnabled);
    }

    private void clearSearch() {
        editText.setText("");
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    private void checkListState() {
        adaptor.notifyDataSetChanged();
        // An empty list hides the results area entirely instead of showing an empty list.
        if (list.size() == 0) {
            refresh.setVisibility(GONE);
            showing = false;
        } else {
            refresh.setVisibility(VISIBLE);
            showing = true;
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        // Drives the header spinner instead of the disabled swipe indicator.
        kitView.setVisibility(isRefreshing ? VISIBLE : INVISIBLE);
    }

    private void search(final String input) {
        // A request still pending from an earlier keystroke is cancelled before a new one is made.
        if (rest != null && !rest.isCanceled())
            rest.cancel();

        // Blank or whitespace-only input sends no request and hides the list.
        if (input.trim().length() == 0) {
            list.clear();
            checkListState();
            return;
        }

        Filter filter = new Filter();
        filter.setSearch(input);

        ResultInterface resultInterface = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String body) {
                // The parser is chosen by currentMode when the response arrives, not when the
                // request was made.
                if (currentMode == AppFooter.FooterItem.STORE.ordinal())
                    parseProduct(body);
                else if (currentMode == AppFooter.FooterItem.FEED.ordinal())
                    parseFeeds(body);
                else if (currentMode == AppFooter.FooterItem.VIDEO.ordinal())
                    parseVideo(body);
                else if (currentMode == AppFooter.FooterItem.CHATS.ordinal())
                    parseUsers(body);
                else
                    parseCoach(body);

                // A parser leaves the list untouched when the body lacks the expected data, so the
                // previous results stay shown.
                checkListState();

                // The spinner stays visible for one more second after the results are shown.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 1000);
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
                // Repeats the search with the same input, which also cancels the current request.
                search(input);
            }
        };

        // TRAIN maps to coaches here, and onResult's final else parses it as coaches; an ordinal
        // matching none of these sends no request.
        if (currentMode == AppFooter.FooterItem.STORE.ordinal())
            rest = context.oracle().getProducts(resultInterface, filter);
        else if (currentMode == AppFooter.FooterItem.FEED.ordinal())
            rest = context.oracle().getFeedContents(resultInterface, filter);
        else if (currentMode == AppFooter.FooterItem.VIDEO.ordinal())
            rest = context.oracle().getVideos(resultInterface, filter);
        else if (currentMode == AppFooter.FooterItem.TRAIN.ordinal())
            rest = context.oracle().getCoaches(resultInterface, filter);
        else if (currentMode == AppFooter.FooterItem.CHATS.ordinal())
            rest = context.oracle().getCustomers(resultInterface, filter);
    }

    /**
     * All five parsers follow one pattern: deserialize with GSON, then replace the list only when
     * every level down to the array is non-null.
     */
    private void parseUsers(String response) {
        User user = GSON.fromJson(response, User.class);
        if (user != null && user.getData() != null && user.getData().getUsers() != null) {
            list.clear();
            Collections.addAll(list, user.getData().getUsers());
        }
    }

    private void parseVideo(String response) {
        Video video = GSON.fromJson(response, Video.class);
        if (video != null && video.getData() != null && video.getData().getVideos() != null) {
            list.clear();
            Collections.addAll(list, video.getData().getVideos());
        }
    }

    private void parseCoach(String response) {
        Coach coach = GSON.fromJson(response, Coach.class);
        if (coach != null && coach.getData() != null && coach.getData().getCoaches() != null) {
            list.clear();
            Collections.addAll(list, coach.getData().getCoaches());
        }
    }

    private void parseFeeds(String response) {
        Feed feed = GSON.fromJson(response, Feed.class);
        if (feed != null && feed.getData() != null && feed.getData().getPosts() != null) {
            list.clear();
            Collections.addAll(list, feed.getData().getPosts());
        }
    }

    private void parseProduct(String response) {
        Product product = GSON.fromJson(response, Product.class);
        if (product != null && product.getData() != null && product.getData().getProducts() != null) {
            list.clear();
            Collections.addAll(list, product.getData().getProducts());
        }
    }

    public void setMode(int mode) {
        // Only forwards the mode to the adaptor; currentMode is set by toggleSearchBar, not here.
        adaptor.setMode(mode);
    }

    public interface StateCallBack {
        void stateChanged(boolean enabled);
    }
}
