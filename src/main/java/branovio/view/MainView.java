/*
 * Hosts the main screen: a toolbar at the top, a footer of tabs at the bottom, a paged area
 * between them and a full-screen search overlay above all. Selecting a footer item configures the
 * toolbar through setHeader and moves the pager; selecting a page closes any open search, updates
 * current and fetches the page after a short delay. Pages are created lazily by the adapter and
 * recorded by position in mainPageHashMap, which the toolbar buttons, back handling and the public
 * update methods read, so a lookup may find no page yet. Many of those calls catch and print any
 * error instead of propagating it.
 */
package branovio.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.R;
import branovio.activity.BasketActivity;
import branovio.activity.MainActivity;
import branovio.activity.SelectActivity;
import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.TrackerInstance;
import branovio.lib.BaseView;
import branovio.lib.activity.ViewManager;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.lock.AppLockPager;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.view.custom.SearchLayout;
import branovio.view.main.FeedPage;
import branovio.view.main.MainPage;
import branovio.view.main.ProfilePage;
import branovio.view.main.StorePage2;
import branovio.view.main.TrainPage;
import branovio.view.main.VideoPage;

import java.util.HashMap;

public class MainView extends BaseView<MainActivity> {

    /**
     * View ids and switch keys for the three toolbar buttons; button() uses each one both as setId
     * value and as buttonHashMap key.
     */
    private static final int SEARCH = 31648, FAVORITE = 361480, BASKET = 3616481;
    /**
     * Filled by button() while the constructor builds the toolbar, before setHeader can read it.
     */
    private HashMap<Integer, AppButton> buttonHashMap = new HashMap<>();
    private ImageView logoView;
    private Button button;
    /**
     * Position of the selected page: 0 profile, 1 video, 2 store, 3 train, 4 and above feed.
     * Starts at 0 and changes only in onPageSelected.
     */
    private int current;
    private AppToolbar toolbar;
    private AppFooter footer;
    private SearchLayout searchLayout;
    private AppLockPager pager;
    /**
     * Pages keyed by pager position, filled as the adapter instantiates them; an entry is replaced
     * when its position is created again and never removed.
     */
    private HashMap<Integer, MainPage> mainPageHashMap = new HashMap<>();

    public MainView(MainActivity activity) {
        super(activity);
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        addView(footer());
        addView(pager());
        // Added last so the overlay draws above the toolbar, footer and pager when made visible.
        addView(search());
    }

    private View search() {
        searchLayout = new SearchLayout(context);
        searchLayout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays hidden until the search button opens it.
        searchLayout.setVisibility(View.GONE);
        searchLayout.setCallBack(new SearchLayout.StateCallBack() {
            @Override
            public void stateChanged(boolean isOpened) {
                // Tells the current page whether search opened or closed so the page can react.
                mainPageHashMap.get(current).searchToggled(isOpened);
            }
        });
        return searchLayout;
    }

    private View pager() {
        pager = new AppLockPager(context);
        // Between the toolbar and the footer
        pager.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new long[]{RelativeLayout.BELOW, 99666201, RelativeLayout.ABOVE, 99666202}));
        // Keeps up to five pages on each side of the current one alive, so ordinary swipes do not
        // tear pages down.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Closes the search bar for the page being left, passing the old position before
                // current moves to the new one.
                if (searchLayout.isSearchEnabled())
                    searchLayout.toggleSearchBar(current);
                current = position;
                // The fetch waits 50 ms and is skipped if the page has not been created; the final
                // position parameter ties the runnable to this selection even if current changes
                // meanwhile.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainPageHashMap.containsKey(position)) {
                            mainPageHashMap.get(position).fetch();
                        }
                    }
                }, 50);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per footer item; a footer selection moves the pager to the item's
                // ordinal.
                return AppFooter.LIST.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // create() also records the page in mainPageHashMap under this position.
                final View view = create(position);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(view, 0);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return object == view;
            }
        });
        return pager;
    }

    private View footer() {
        // A footer selection sets the header and pager from the item's ordinal, then logs the
        // tracking event that matches the chosen tab.
        footer = new AppFooter(context, new AppFooter.CallBack() {
            @Override
            public void onSelect(AppFooter.FooterItem item) {
                if (pager != null) {
                    setHeader(item.ordinal());
                    pager.setCurrentItem(item.ordinal());
                }
                if (item != null) {
                    switch (item) {
                        case TRAIN:
                            TrackerInstance.track(TrackerInstance.TrackType.FOOTER_COACH);
                            break;
                        case STORE:
                            TrackerInstance.track(TrackerInstance.TrackType.FOOTER_SHOP);
                            break;
                        case FEED:
                            TrackerInstance.track(TrackerInstance.TrackType.FOOTER_NEWS);
                            break;
                        case VIDEO:
                            TrackerInstance.track(TrackerInstance.TrackType.FOOTER_VIDEO);
                            break;
                        case PROFILE:
                            TrackerInstance.track(TrackerInstance.TrackType.FOOTER_PROFILE);
                            break;
                    }
                }
            }
        });
        // pager() refers to this id in its ABOVE rule, keeping pages above the footer.
        footer.setId(99666202);
        footer.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        return footer;
    }

    private View toolbar() {
        toolbar = new AppToolbar(context);
        // pager() refers to this id in its BELOW rule, keeping pages under the toolbar.
        toolbar.setId(99666201);
        if (isMaterial) {
            // Default elevation; setHeader restores 8 on every call and drops it to 0 on the train
            // page.
            toolbar.setElevation(8);
        }
        toolbar.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size, new long[]{RelativeLayout.ALIGN_PARENT_TOP}));

        // The three buttons and the coach button all start hidden; setHeader decides which to
        // show.
        toolbar.addView(logo());
        toolbar.addView(button(SEARCH));
        toolbar.addView(button(FAVORITE));
        toolbar.addView(button(BASKET));
        toolbar.addView(myCoach());
        return toolbar;
    }

    /**
     * Builds the coach shortcut, shown only on the train page for coached users; tapping it moves
     * the train page's vertical pager to its first item.
     */
    private View myCoach() {
        button = new Button(context);
        button.setMaxLines(1);
        button.setTextColor(Color.DKGRAY);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setLayoutParams(ToolbarParams.get(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(35), new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.button_white);
        button.setTypeface(context.getTypeface());
        // The label is fixed here and not taken from resources.
        button.setText("مربی من");
        button.setPadding(0,0,0,0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 3 holds the train page; if it has not been created yet, the error is
                // caught and printed.
                try {
                    ((TrainPage) mainPageHashMap.get(3)).verticalPager.setCurrentItem(0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });
        button.setVisibility(View.GONE);

        return button;
    }

    /**
     * Creates one toolbar button per id with its own layout and icon, wires its click to the
     * current page and stores it for setHeader.
     */
    private View button(final int id) {
        AppButton button = new AppButton(context);
        button.setId(id);
        switch (id) {
            case SEARCH:
                button.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, new int[]{0, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                button.setImageResource(R.mipmap.ic_search);
                break;
            case FAVORITE:
                button.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, new int[]{0, 0, -small, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                button.setImageResource(R.mipmap.ic_favorite);
                break;
            case BASKET:
                button.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, new int[]{0, 0, -small, 0}, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                button.setImageResource(R.mipmap.ic_basket);
                break;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (id) {
                    case FAVORITE:
                        // A signed-out user gets the sign-in sliding panel instead of the
                        // favorites list.
                        if (context.user == null)
                            context.showSliding(ViewManager.Type.SIGN);
                        else {
                            // Picks the favorites list for the current page: 1 videos, 2 store
                            // items, 4 feed; on other positions the list type keeps its previous
                            // value before the redirect.
                            switch (current) {
                                case 1:
                                    AppInstance.getInstance().setListType(SelectActivity.Type.FAVORITE_VIDEO);
                                    break;
                                case 2:
                                    AppInstance.getInstance().setListType(SelectActivity.Type.FAVORITE);
                                    break;
                                case 4:
                                    AppInstance.getInstance().setListType(SelectActivity.Type.FAVORITE_FEED);
                                    break;
                            }
                            context.redirect(SelectActivity.class);
                        }
                        break;
                    case SEARCH:
                        // Opens or closes the overlay for the current page.
                        searchLayout.toggleSearchBar(current);
                        break;
                    case BASKET:
                        // On the store page the button opens the basket; on the feed page the same
                        // button, then showing a filter icon, opens the news filter panel;
                        // elsewhere it does nothing.
                        switch (current) {
                            case 2:
                                context.redirect(BasketActivity.class);
                                break;
                            case 4:
                                context.showSliding(ViewManager.Type.FILTER_NEWS);
                                break;
                        }
                        break;
                }
            }
        });
        button.setVisibility(View.GONE);
        // Stored by id so setHeader can show, hide and restyle it later.
        buttonHashMap.put(id, button);
        return button;
    }

    private View logo() {
        int width = toPx(100);
        logoView = new ImageView(context);
        logoView.setLayoutParams(ToolbarParams.get(width, ViewGroup.LayoutParams.MATCH_PARENT, new int[]{medium, 0, 0, 0}, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        logoView.setImageResource(R.mipmap.branovio_logo);
        return logoView;
    }

    /**
     * Maps a position to its page type, turning every position from 4 up into a feed page, and
     * records the page before returning it.
     */
    private View create(final int position) {
        MainPage page;
        switch (position) {
            case 0:
                // The profile page updates the admin-message alert each time it is attached, by
                // which point it is already in the map for setAdminMessages.
                page = new ProfilePage(context) {
                    @Override
                    protected void onAttachedToWindow() {
                        super.onAttachedToWindow();
                        MainView.this.setAdminMessages();
                    }
                };
                break;
            case 1:
                page = new VideoPage(context);
                break;
            case 2:
                page = new StorePage2(context) {
                    @Override
                    protected void onAttachedToWindow() {
                        super.onAttachedToWindow();
                        // Each attach of the store page asks the footer to select STORE.
                        MainView.this.setPage(AppFooter.FooterItem.STORE);
                    }
                };
                break;
            case 3:
                page = new TrainPage(context);
                break;
            default:
                page = new FeedPage(context);
                break;
        }
        mainPageHashMap.put(position, page);
        return page;
    }

    private void setPage(AppFooter.FooterItem item) {
        footer.select(item);
    }

    /**
     * Resets toolbar state, then configures it for one page: hidden on profile, shown elsewhere,
     * and on the train page for a coached user shown only when its vertical pager is past item 0.
     * Icons and scales are reassigned per case because favorite and basket show other images on
     * the feed page.
     */
    public void setHeader(int position) {
        // Elevation is restored before the position checks, so leaving the train page, which sets
        // 0, brings the shadow back.
        if (isMaterial)
            toolbar.setElevation(8);
        if (position == 0)
            toolbar.setVisibility(GONE);
        else if (position == 3) {
            if (isMaterial)
                toolbar.setElevation(0);
            if (context.user != null && context.user.isCoached()) {
                if (((TrainPage) mainPageHashMap.get(3)).verticalPager.getCurrentItem() != 0)
                    toolbar.setVisibility(VISIBLE);
                else
                    toolbar.setVisibility(GONE);
            } else
                toolbar.setVisibility(VISIBLE);
        } else
            toolbar.setVisibility(VISIBLE);

        AppButton search = buttonHashMap.get(SEARCH);
        AppButton favorite = buttonHashMap.get(FAVORITE);
        AppButton basket = buttonHashMap.get(BASKET);
        // The coach button is hidden first and shown again only in case 3.
        if (button != null)
            button.setVisibility(View.GONE);
        switch (position) {
            case 0:
                logoView.setVisibility(VISIBLE);
                search.setVisibility(GONE);
                favorite.setVisibility(GONE);
                basket.setVisibility(GONE);
                break;
            case 1:
                logoView.setVisibility(VISIBLE);
                search.setVisibility(VISIBLE);
                favorite.setVisibility(VISIBLE);
                basket.setVisibility(GONE);
                favorite.setImageResource(R.mipmap.ic_favorite);
                favorite.setScale(0.4f);
                break;
            case 2:
                logoView.setVisibility(VISIBLE);
                search.setVisibility(VISIBLE);
                favorite.setVisibility(VISIBLE);
                basket.setVisibility(VISIBLE);
                favorite.setImageResource(R.mipmap.ic_favorite);
                favorite.setScale(0.4f);
                basket.setImageResource(R.mipmap.ic_basket);
                break;
            case 3:
                logoView.setVisibility(VISIBLE);
                search.setVisibility(VISIBLE);
                favorite.setVisibility(GONE);
                basket.setVisibility(GONE);
                if (button != null && context.user != null && context.user.isCoached())
                    button.setVisibility(VISIBLE);
                break;
            case 4:
                logoView.setVisibility(VISIBLE);
                search.setVisibility(VISIBLE);
                basket.setVisibility(VISIBLE);
                favorite.setVisibility(VISIBLE);
                favorite.setImageResource(R.drawable.ic_star_border);
                basket.setImageResource(R.mipmap.ic_filter);
                favorite.setScale(0.5f);
                break;
        }
        // The store page shows the basket item count from BasketInstance; any other page clears
        // the basket's dot.
        if (position == 2) {
            basket.setCounter(BasketInstance.getInstance().getAll());
        } else
            basket.setDotState(false);
    }

    /**
     * Back is offered first to the current page, then closes an open search, and only then falls
     * to the base handling; true means the event was consumed.
     */
    @Override
    public boolean onBackPressed() {
        MainPage page = mainPageHashMap.get(current);
        if (page == null || !page.onBackPressed())
            if (searchLayout.isSearchEnabled()) {
                searchLayout.toggleSearchBar(current);
                return true;
            } else
                return super.onBackPressed();
        return true;
    }

    /**
     * Recomputes the header, which refreshes the store counter, then lets every created page
     * update its basket.
     */
    public void updateBasket() {
        setHeader(current);
        for (int i : mainPageHashMap.keySet())
            if (mainPageHashMap.get(i) != null)
                mainPageHashMap.get(i).updateBasket();
    }

    /**
     * Acts only once position 2 has been created, and forwards to whichever page is current.
     */
    public void updateFilter() {
        if (mainPageHashMap.containsKey(2))
            mainPageHashMap.get(current).updateFilter();
    }

    /**
     * After the base check, refreshes the header, each created page and the admin-message alert;
     * an error in any step skips the remaining steps and is printed.
     */
    @Override
    public void recheckUser() {
        super.recheckUser();
        try {
            setHeader(current);
            for (int i : mainPageHashMap.keySet()) {
                MainPage page = mainPageHashMap.get(i);
                if (page != null)
                    page.recheckUser();
            }
            setAdminMessages();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Lights the footer's profile alert when the user has unread admin messages, then refreshes
     * the profile page at position 0; nothing happens while signed out.
     */
    private void setAdminMessages() {
        try {
            if (context.user != null) {
                setAlert(AppFooter.FooterItem.PROFILE, context.user.getAdmin_unread_messages() > 0);
                mainPageHashMap.get(0).refresh();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the train page at position 3 for a signed-in user.
     */
    public void setMessages() {
        try {
            if (context.user != null) {

                mainPageHashMap.get(3).refresh();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the service state to the train page only while it is the current page.
     */
    public void setService(boolean state) {
        if (current == 3)
            try {
                mainPageHashMap.get(3).setService(state);
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    public void setAlert(AppFooter.FooterItem item, boolean state) {
        footer.setAlert(item, state);
    }

    /**
     * Only the VIDEO item has an effect, refreshing the page at position 1.
     */
    public void refresh(AppFooter.FooterItem item) {
        try {
            if (item == AppFooter.FooterItem.VIDEO)
                mainPageHashMap.get(1).refresh();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
