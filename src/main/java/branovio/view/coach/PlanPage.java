/*
 * Shows two tabs of coach plans, food at position 0 and sport at position 1, in a pager under a
 * toolbar, with a floating button that opens `PlanActivity` to create a plan of the selected tab's
 * type. The pager adapter builds each page in `create`, which registers that page's refresh
 * layout, recycler and placeholder in three maps keyed by position; `fetch(position)` and the
 * refresh helpers reach the pages only through these maps. A recycler's tag holds the last parsed
 * response body and marks the page as loaded, so reloading needs `refresh()` to clear the tags
 * first. `removeItem` deletes through the food or sport endpoint chosen by the current tab, then
 * reloads.
 */
package branovio.view.coach;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.activity.PlanActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.instance.AppInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.params.LinearParams;
import branovio.lib.ui.params.RelativeParams;
import branovio.lib.ui.params.ToolbarParams;
import branovio.lib.ui.text.AppText;
import branovio.model.Filter;
import branovio.model.Plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlanPage extends CoachPage {
    private ViewPager pager;
    private TabLayout tabs;

    private FloatingActionButton fab;

    /**
     * Filled lazily by `create`, so a position is missing until the pager has built its page;
     * `fetch(position)` returns early for such positions.
     */
    private HashMap<Integer , SwipeRefreshLayout> refreshHashMap = new HashMap<>();
    private HashMap<Integer , RecyclerView> recyclerHashMap = new HashMap<>();
    private HashMap<Integer , PlaceHolder> holderHashMap = new HashMap<>();

    /**
     * Index of the visible tab, starting on the sport page; it picks the page `fetch()` loads and
     * the delete endpoint in `removeItem`.
     */
    private int current = 1;

    /**
     * Becomes true after the first `init(position)` call, so the custom tab views are created only
     * once.
     */
    private boolean init;

    public PlanPage(CoachActivity context) {
        super(context);

        addView(toolbar());
        addView(pager());
        addView(fab());

        init();
    }

    private View fab() {
        fab = new FloatingActionButton(context);
        fab.setCompatElevation(tiny);
        fab.setId(200000882);
        fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.secondary_blue)));
        if(isMaterial)
            fab.setLayoutParams(RelativeParams.get(-2 , -2, new int[]{margin , margin , margin , margin} , new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.ALIGN_PARENT_LEFT}));
        else
            fab.setLayoutParams(RelativeParams.get(-2 , -2, new int[]{margin , margin , margin , margin} , new long[]{RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.ALIGN_PARENT_LEFT}));
        fab.setRippleColor(parseColor(R.color.fade));
        fab.setImageResource(R.drawable.ic_add);

        return fab;
    }

    /**
     * Needs `tabs` and `pager` to exist, so it runs after the constructor has added the toolbar
     * and pager.
     */
    private void init() {
        tabs.setupWithViewPager(pager);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // On each tab change the page is loaded if needed, the tab labels are faded, and
                // the button is recoloured and rewired for that tab.
                current = position;

                fetch(position);
                init(position);

                if(position == 0)
                    fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.secondary_green)));
                else
                    fab.setSupportBackgroundTintList(ColorStateList.valueOf(parseColor(R.color.secondary_blue)));

                // The click listener captures this `position`, so each selection replaces the
                // listener with one that opens the editor for that tab's plan type: 0 gives FOOD,
                // anything else SPORT.
                fab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the shared plan, so the editor gets no plan to edit.
                        AppInstance.getInstance().setPlan(null);
                        if(position == 0)
                            AppInstance.getInstance().setPlanType(PlanActivity.Type.FOOD);
                        else
                            AppInstance.getInstance().setPlanType(PlanActivity.Type.SPORT);
                        context.redirect(PlanActivity.class);
                    }
                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Moves the pager to the page at `current` (1) once the tabs and the listener are in
        // place.
        pager.setCurrentItem(current);
    }

    /**
     * On the first call each tab gets a white single-line text view whose label matches the
     * adapter's page title for its index. Every call then fades the tabs: the one at `position`
     * gets alpha 1 and the others 0.5.
     */
    private void init(int position) {
        for (int i = 0; i < tabs.getTabCount() ; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if(!init) {
                AppText text = new AppText(context);
                text.setTextColor(Color.WHITE);
                text.setMaxLines(1);
                text.setLayoutParams(LinearParams.get(-1 , -1));
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                text.setGravity(Gravity.CENTER);
                if(i == 1)
                    text.setText("   برنامه های ورزشی   ");
                else
                    text.setText("   برنامه های غذایی   ");
                text.setPadding(0, 0, 0, 0);
                tab.setCustomView(text);
            }
            tab.getCustomView().setAlpha(i == position ? 1f : 0.5f);
        }
        init = true;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        toolbar.setId(99666201);
        toolbar.setLayoutParams(RelativeParams.get(-1 , toolbar_size , new long[]{RelativeLayout.ALIGN_PARENT_TOP}));
        toolbar.addView(tabs());
        return  toolbar;
    }

    private View tabs() {
        tabs = new TabLayout(context);
        tabs.setId(5146514);
        tabs.setLayoutParams(ToolbarParams.get(-2 , -1 , new int[]{0 , 0, 0 , 0} , Gravity.RIGHT));
        tabs.setBackgroundResource(R.color.colorPrimary);
        tabs.setSelectedTabIndicatorColor(Color.WHITE);
        tabs.setSelectedTabIndicatorHeight(tiny);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setPadding(medium , 0 , medium , 0);
        return tabs;
    }

    private View pager() {
        pager = new ViewPager(context);
        // Sits below the view with the toolbar's id, so the pages start under the tab bar.
        pager.setLayoutParams(RelativeParams.get(-1 , -1 , new long[]{RelativeLayout.BELOW , 99666201}));
        // A limit above the page count keeps both pages alive, so the map entries keep pointing at
        // live views.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffSet, int offSet) {
            }

            @Override
            public void onPageScrollStateChanged(int pageState) {}

            @Override
            public void onPageSelected(int position) {
                // Kept in step with swipes, so `fetch()` and `removeItem` act on the page being
                // shown.
                current = position;
            }
        });

        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = create(position);
                view.setLayoutParams(new ViewGroup.LayoutParams(-1 , -1));
                container.addView(view , 0);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View v, Object object) {
                return object == v;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same split as `create`: position 1 is sport and every other
                // position is food.
                return position == 1 ? "   برنامه های ورزشی   " : "   برنامه های غذایی   ";
            }
        });
        return  pager;
    }

    private View create(int position) {
        RelativeLayout base = new RelativeLayout(context);
        base.setLayoutParams(new ViewGroup.LayoutParams(-1 , -1));

        AppSwipeRefresh refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(RelativeParams.get(-1 , -1));

        RecyclerView recycle = new RecyclerView(context);
        recycle.setLayoutParams(new ViewGroup.LayoutParams(-1 , -1));
        recycle.setLayoutManager(new LinearLayoutManager(context));
        recycle.setHasFixedSize(true);
        recycle.addItemDecoration(new DividerItemDecoration(context , DividerItemDecoration.VERTICAL));
        // Each page has its own adaptor and list; position 0 shows food plans and the other
        // position sport plans.
        recycle.setAdapter(new CoachAdaptor(context , new ArrayList<>() , position == 0 ? CoachAdaptor.Type.PROGRAM_FOOD : CoachAdaptor.Type.PROGRAM_SPORT));

        PlaceHolder holder = new PlaceHolder(context , R.drawable.not_found,"برنامه ای ایجاد نکرده اید، برای ایجاد برنامه "+(position == 0 ? "غذایی" : "ورزشی")+" اقدام کنید");
        holder.setLayoutParams(RelativeParams.get(-1 , -2 , new long[]{RelativeLayout.CENTER_IN_PARENT}));

        refresh.addView(recycle);

        base.addView(refresh);
        base.addView(holder);

        // Registering the views here is what lets `fetch(position)` and `setRefreshing(position,
        // ...)` find this page later.
        refreshHashMap.put(position , refresh);
        recyclerHashMap.put(position , recycle);
        holderHashMap.put(position , holder);

        return base;
    }

    @Override
    public void setPage(int page) {
        super.setPage(page);

        if(pager != null)
            pager.setCurrentItem(page);
    }

    private void fetch(final int position) {
        if(!recyclerHashMap.containsKey(position))
            return;

        // A non-null tag means this page has already loaded, so switching back to the tab does not
        // request again.
        if(recyclerHashMap.get(position).getTag() != null)
            return;

        // A spinning page already has a request in progress, so a second one is not sent.
        if(refreshHashMap.get(position).isRefreshing())
            return;

        Filter filter = new Filter();
        ResultInterface resultInterface = new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(position , true);
            }

            @Override
            public void onResult(String body) {
                RecyclerView recycle = recyclerHashMap.get(position);
                ArrayList list = ((CoachAdaptor) recycle.getAdapter()).getList();

                Plan output = BaseView.GSON.fromJson(body ,  Plan.class);
                // The list is replaced and the tag set only when the body parses with programs;
                // otherwise the old rows stay and the tag stays null, so the next fetch for this
                // page retries.
                if(output != null && output.getData() != null && output.getData().getPrograms() != null) {
                    list.clear();
                    Collections.addAll(list, output.getData().getPrograms());
                    recycle.getAdapter().notifyDataSetChanged();
                    recycle.setTag(body);
                }
                // The placeholder shows whenever the page has no rows after the response,
                // including when an old list was kept.
                if(list.size() > 0)
                    holderHashMap.get(position).setVisibility(GONE);
                else
                    holderHashMap.get(position).setVisibility(VISIBLE);

                // The spinner turns off one second later; until then the `isRefreshing` guard
                // blocks another fetch for this page.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(position , false);
                    }
                } , 1000);
            }

            @Override
            public void onError(String body) {
                setRefreshing(position , false);
                // The error display gets this callback, whose `onRetry` fetches the same position
                // again.
                showError(this , body);
            }

            @Override
            public void onConnection() {
                setRefreshing(position , false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                fetch(position);
            }
        };
        if(position == 0)
            context.oracle().getFoodPrograms(resultInterface, filter);
        else
            context.oracle().getSportPrograms(resultInterface, filter);
    }

    private void setRefreshing(int position , boolean state) {
        refreshHashMap.get(position).setRefreshing(state);
    }

    @Override
    public void fetch() {
        super.fetch();
        // Loads only the visible page; the other page loads when its tab is selected.
        fetch(current);
    }

    @Override
    public void setRefreshing(boolean state) {
        super.setRefreshing(state);
        // Applies the state to every page built so far, as the delete flow needs.
        for (int position : refreshHashMap.keySet())
            refreshHashMap.get(position).setRefreshing(state);
    }

    @Override
    public void refresh() {
        super.refresh();
        try {
            // Clearing every tag marks both pages as not loaded, so each reloads the next time it
            // is fetched, not just the current one.
            for(int position : recyclerHashMap.keySet())
                recyclerHashMap.get(position).setTag(null);
            fetch(current);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeItem(final Plan input) {
        // The delete request carries a new plan holding only the program id of the given plan.
        Plan plan = new Plan();
        plan.setProgram_id(input.getProgram_id());

        ResultInterface resultInterface = new ResultInterface() {
            @Override
            public void onBefore() {
                // Shows the spinner on all pages for the duration of the delete.
                setRefreshing(true);
            }

            @Override
            public void onResult(String body) {
                // The spinners must be turned off before `refresh()`, because `fetch(position)`
                // returns without requesting while its page's spinner is on.
                setRefreshing(false);
                refresh();
            }

            @Override
            public void onError(String body) {
                showError(this , body);
                setRefreshing(false);
            }

            @Override
            public void onConnection() {
                showConnection(this);
                setRefreshing(false);
            }

            @Override
            public void onRetry() {
                removeItem(input);
            }
        };
        // The endpoint is chosen by the visible tab, not by anything in `input`: tab 0 uses the
        // food delete call and tab 1 the program delete call.
        if(current == 0)
            context.oracle().deleteFoodProgram(resultInterface, plan);
        else
            context.oracle().deleteProgram(resultInterface, plan);
    }
}
