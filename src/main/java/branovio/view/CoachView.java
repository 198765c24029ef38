/*
 * Builds the coach screen: a toolbar with a logo and a search button at the top, a footer at the
 * bottom, an AppLockPager between them, and a full-screen SearchLayout over everything. Choosing a
 * footer item moves the pager to the item's ordinal minus 5 and shows the toolbar only on position
 * 1. Choosing a page records it in current, closes an open search and asks that page to fetch. The
 * adapter creates pages lazily and registers each one in mainPageHashMap by position. The public
 * methods use that map to forward refresh, removal, service state, user rechecks and back presses
 * to the matching page.
 */
package branovio.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.lib.BaseView;
import branovio.lib.ui.AppButton;
import branovio.lib.ui.AppFooter;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.lock.AppLockPager;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.model.Plan;
import branovio.view.coach.CoachPage;
import branovio.view.coach.DashboardPage;
import branovio.view.coach.HistoryPage;
import branovio.view.coach.PlanPage;
import branovio.view.custom.SearchLayout;

import java.util.HashMap;

public class CoachView extends BaseView<CoachActivity> {

    private AppToolbar toolbar;
    private ImageView logoView;
    private AppFooter footer;
    private AppLockPager pager;
    /**
     * Pager position to page, filled by create as the adapter instantiates pages, so a position
     * has no entry until its page is first built.
     */
    private HashMap<Integer, CoachPage> mainPageHashMap = new HashMap<>();
    /**
     * Pager position of the selected page, set in onPageSelected; it stays 0 until a page change
     * is reported.
     */
    private int current;
    private SearchLayout searchLayout;

    public CoachView(CoachActivity context) {
        super(context);
        // The search overlay is added last, so RelativeLayout draws it above the toolbar, footer
        // and pager.
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        addView(footer());
        addView(pager());
        addView(search());
    }

    private View search() {
        searchLayout = new SearchLayout(context);
        searchLayout.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        searchLayout.setVisibility(View.GONE);
        searchLayout.setCallBack(new SearchLayout.StateCallBack() {
            @Override
            public void stateChanged(boolean enabled) {
                // Forwards the search bar's on/off state to the page at current; it relies on that
                // page already being in the map.
                mainPageHashMap.get(current).searchToggled(enabled);
            }
        });
        return searchLayout;
    }

    private View toolbar() {
        toolbar = new AppToolbar(context);
        // The pager's BELOW rule refers to this id, which places the pages under the toolbar.
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size, new long[]{RelativeLayout.ALIGN_PARENT_TOP}));
        toolbar.addView(logo());
        toolbar.addView(button(6481888));
        return toolbar;
    }

    private View button(int id) {
        AppButton view = new AppButton(context);
        view.setId(id);
        view.setLayoutParams(ToolbarParams.get(toolbar_size, toolbar_size, new int[]{0, 0, 0, 0}, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        view.setImageResource(R.mipmap.ic_search);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the search icon toggles the overlay, passing the CHATS ordinal as its
                // argument; back presses and page changes close it the same way.
                searchLayout.toggleSearchBar(AppFooter.FooterItem.CHATS.ordinal());
            }
        });
        return view;
    }

    private View logo() {
        logoView = new ImageView(context);
        logoView.setLayoutParams(ToolbarParams.get(toPx(100), ViewGroup.LayoutParams.MATCH_PARENT, new int[]{medium, 0, 0, 0}, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        logoView.setImageResource(R.mipmap.branovio_logo);
        return logoView;
    }

    private View footer() {
        footer = new AppFooter(context, new AppFooter.CallBack() {
            @Override
            public void onSelect(AppFooter.FooterItem item) {
                // The footer is built before the pager, so a selection that arrives while pager is
                // still null is ignored.
                if (pager != null) {
                    // Footer ordinals are offset by 5 from pager positions; for example, an item
                    // with ordinal 6 maps to position 1, which also shows the toolbar.
                    setHeader(item.ordinal() - 5);
                    pager.setCurrentItem(item.ordinal() - 5);
                }
            }
        });
        footer.setId(99666202);
        footer.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size, new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM}));
        return footer;
    }

    private void setHeader(int position) {
        // Only position 1, the HistoryPage slot in create, keeps the toolbar; every other position
        // hides it.
        if (position == 1) {
            toolbar.setVisibility(VISIBLE);
        } else {
            toolbar.setVisibility(GONE);
        }
    }

    private View pager() {
        pager = new AppLockPager(context);
        // The pager fills the space between the toolbar id above and the footer id (set in footer)
        // below.
        pager.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new long[]{RelativeLayout.BELOW, 99666201L, RelativeLayout.ABOVE, 99666202L}));
        // Pages within 5 positions of the current one stay instantiated, so their map entries keep
        // pointing at live views.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(final int i) {
                // Changing page while search is open closes it first, so the overlay never stays
                // over a different page.
                if (searchLayout.isSearchEnabled())
                    searchLayout.toggleSearchBar(AppFooter.FooterItem.CHATS.ordinal());
                current = i;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch runs 50 ms later on this view's handler, and containsKey skips
                        // positions whose page has not been created.
                        if (mainPageHashMap.containsKey(i))
                            mainPageHashMap.get(i).fetch();
                    }
                }, 50);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return AppFooter.COACH_LIST.length;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                // create also records the page in mainPageHashMap as a side effect, so
                // instantiation is what makes a page reachable from the other methods.
                View view = create(position);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                collection.addView(view, 0);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The page view itself is the key object returned by instantiateItem, so identity
                // comparison is enough.
                return arg1 == arg0;
            }
        });
        return pager;
    }

    private View create(int position) {
        CoachPage view = null;
        switch (position) {
            case 0: {
                view = new DashboardPage(context);
            }
            break;
            case 1: {
                view = new HistoryPage(context) {
                    @Override
                    protected void onAttachedToWindow() {
                        super.onAttachedToWindow();
                        // Each time the history page is attached, it re-selects the CHATS footer
                        // item through setPage.
                        CoachView.this.setPage(AppFooter.FooterItem.CHATS);
                    }
                };
            }
            break;
            case 2: {
                view = new PlanPage(context);
            }
            break;
        }
        // A position outside 0 to 2 stores null here and returns null to the adapter.
        mainPageHashMap.put(position, view);
        return view;
    }

    public void setPage(AppFooter.FooterItem item) {
        footer.select(item);
    }

    public void setPage(AppFooter.FooterItem item, int page) {
        try {
            footer.select(item);
            // Selects the footer item, then passes the inner page number to the page at ordinal
            // minus 5; any failure, such as that page not existing yet, is caught and printed.
            mainPageHashMap.get(item.ordinal() - 5).setPage(page);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in order: the current page first, then closing an open search, and only
        // then the base class.
        CoachPage page = mainPageHashMap.get(current);
        if (page != null && page.onBackPressed()) {
            return true;
        } else if (searchLayout.isSearchEnabled()) {
            searchLayout.toggleSearchBar(AppFooter.FooterItem.CHATS.ordinal());
            return true;
        }
        return super.onBackPressed();
    }

    public void refresh() {
        // Only position 2, the PlanPage slot, takes refresh; on any other page the call does
        // nothing.
        if (current == 2) {
            try {
                mainPageHashMap.get(current).refresh();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void removeItem(Plan plan) {
        // Like refresh, the removal is forwarded only while the plan page at position 2 is
        // selected.
        if (current == 2) {
            try {
                mainPageHashMap.get(current).removeItem(plan);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setService(boolean available) {
        // Service availability reaches only the history page at position 1, and only while it is
        // current.
        if (current == 1) {
            try {
                mainPageHashMap.get(current).setService(available);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setAlert(AppFooter.FooterItem item, boolean alert) {
        footer.setAlert(item, alert);
    }

    public void recheckUser(AppFooter.FooterItem item) {
        try {
            if (item == AppFooter.FooterItem.CHATS) {
                // CHATS rechecks the page at position 1; any other item updates the COACH footer
                // alert from the coach's unread count (alert when above 0) and rechecks position
                // 0.
                mainPageHashMap.get(1).recheckUser();
            } else {
                setAlert(AppFooter.FooterItem.COACH, context.user.getCoach().getUnread_messages() > 0);
                mainPageHashMap.get(0).recheckUser();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
