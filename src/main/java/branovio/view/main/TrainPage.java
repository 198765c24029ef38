/*
 * Builds the trainer tab as a two-page vertical pager that users cannot swipe: page 0 holds the
 * user's own trainer panel and page 1 the trainer list. recheckUser picks the page from whether
 * the current user is coached. fetch loads coach categories once, hands them to the list, and a
 * second later asks each page for ads until the ad flags report done. For coached users the page
 * is itself a Runnable on a handler that re-reads the profile every 20 seconds to update the panel
 * counter. getCoach also opens PlanActivity with the sport or food plan.
 */
package branovio.view.main;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import branovio.activity.MainActivity;
import branovio.activity.PlanActivity;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.lock.AppVerticalPager;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.CoachCategory;
import branovio.model.Filter;
import branovio.model.Plan;
import branovio.model.User;
import branovio.view.trainer.MyTrainer;
import branovio.view.trainer.TrainerList2;

public class TrainPage extends MainPage implements Runnable{

    public TrainerList2 coachList;
    public MyTrainer coachPanel;
    public AppVerticalPager verticalPager;
    /**
     * Set after the first profile result in getCoach; once true, later errors and connection
     * failures of that call no longer prompt the user, which keeps the background polling silent.
     */
    private boolean init;

    /**
     * These two flags are read here to skip repeated getAds calls and to decide when the page's
     * refresh indicator may stop.
     */
    public boolean adFetched;
    public boolean adListFetched;
    /**
     * Becomes true once the categories request returns; fetch then returns early, and recheckUser
     * requests ads only after it.
     */
    public boolean isFetched;

    /**
     * Handler tied to the looper of the thread that builds the page; it schedules this page's
     * run() polling.
     */
    private Handler handler = new Handler();


    public TrainPage(final MainActivity ctx) {
        super(ctx);

        addView(container());
    }
    private View container(){
        verticalPager = new AppVerticalPager(context);
        verticalPager.setLayoutParams(RelativeParams.get(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With paging off, only setCurrentItem in recheckUser and onBackPressed moves between
        // panel and list.
        verticalPager.setPagingEnabled(false);
        verticalPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // header index of the trainer page
                context.mainView.setHeader(3);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        verticalPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed two pages: position 0 is the trainer panel, position 1 the trainer list.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return o == view;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v;
                if (position == 0)
                    v = coachPanel();
                else v = coachList();
                container.addView(v, 0);

                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
               container.removeView((View) object);
            }
        });


        return verticalPager;

    }
    private View coachList(){

        // Both pages call recheckUser when attached; whichever attaches second finds both fields
        // set, so the page choice in recheckUser can finally run.
        coachList = new TrainerList2(context, this) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                TrainPage.this.recheckUser();
            }
        };
        return coachList;
    }
    private View coachPanel(){

        coachPanel = new MyTrainer(context, this) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                TrainPage.this.recheckUser();
            }
        };
        return coachPanel;
    }

    @Override
    public void setRefreshing(boolean refresh) {
        super.setRefreshing(refresh);
        // Mirrors the state into the list, whose isRefreshing() is what fetch checks to avoid a
        // second request.
        coachList.setRefreshing(refresh);

    }

    @Override
    public void fetch() {
        super.fetch();

        // Categories load only once, not while a refresh is already running, and only when the
        // list exists to receive them.
        if (isFetched)
            return;

        if (coachList != null && coachList.isRefreshing())
            return;

        if (coachList != null) {
            getCategories();
        }
    }
    /**
     * Overload for a per-button progress view; a null loader does nothing, which is the case for
     * background polling.
     */
    public void setRefreshing(boolean refreshing, final View loader){
        if (loader != null)
            loader.setVisibility(refreshing ? VISIBLE : GONE);
    }
    /**
     * Reloads the profile and stores the user in the activity and UserInstance. With a null
     * progress it only updates the panel counter; otherwise it checks the program id for the
     * chosen type and opens PlanActivity.
     */
    public void getCoach(final boolean isFood, final View progress) {
        context.oracle().getProfile(new ResultInterface() {

            @Override
            public void onBefore() {

                setRefreshing(true, progress);
            }

            @Override
            public void onResult(String result) {
                setRefreshing(false, progress);

                User data = BaseView.GSON.fromJson(result, User.class);

                if (data != null && data.getData() != null) {
                    context.user = data.getData();
                    UserInstance.setUser(data.getData(),context);
                }


                init = true;
                // A null progress marks the silent poll from run(), which never navigates.
                if (progress == null){
                    coachPanel.setCounter();
                    return;
                }
                // Without an assigned program of the requested type the user gets a toast and
                // stays on this page.
                if (!isFood && context.user.getProgram_id() == null) {
                    context.toast("مربی برنامه ای برای شما در نظر نگرفته است");
                    return;
                }
                if (isFood && context.user.getFood_program_id() == null) {
                    context.toast("مربی برنامه ای برای شما در نظر نگرفته است");
                    return;
                }

                Plan plan = new Plan();
                if (isFood) {
                    plan.setProgram_id(context.user.getFood_program_id());
                    plan.setProgram_title(context.user.getFood_program_title());
                    AppInstance.getInstance().setPlanType(PlanActivity.Type.FOOD);
                } else {
                    plan.setProgram_id(context.user.getProgram_id());
                    plan.setProgram_title(context.user.getProgram_title());
                    AppInstance.getInstance().setPlanType(PlanActivity.Type.SPORT);
                }
                // The plan and its type are stored in the AppInstance singleton before the
                // redirect; no extras are passed to PlanActivity.
                AppInstance.getInstance().setPlan(plan);


                context.redirect(PlanActivity.class);

            }

            @Override
            public void onError(String message) {
                // Errors prompt only before the first successful result; onRetry repeats getCoach
                // with the same arguments.
                if (!init)
                    showError(this, message);
                setRefreshing(false, progress);

            }

            @Override
            public void onConnection() {
                if (!init)
                showConnection(this);
                setRefreshing(false, progress);
            }

            @Override
            public void onRetry() {
                getCoach(isFood, progress);
            }
        });
    }


    @Override
    public void recheckUser() {
        super.recheckUser();



        // Until both pages have been created, nothing is switched.
        if (coachList == null || coachPanel == null)
            return;

        // Cancels any pending poll, so the post below leaves at most one scheduled, and the
        // uncoached branch leaves none.
        handler.removeCallbacks(this);

        // Coached user: show the panel and start polling at once; panel ads are requested only
        // after categories have loaded.
        if (context.user != null && context.user.isCoached()){
            verticalPager.setCurrentItem(0);
            coachList.init(true);
            coachPanel.recheckUser();
            coachPanel.setCounter();
            if (isFetched && !adFetched)
                coachPanel.getAds();

            handler.post(this);

        }else {
            // Not coached: show the list, and no polling restarts because the pending run was
            // removed above.
            coachList.init(false);
            verticalPager.setCurrentItem(1);

            if (isFetched && !adListFetched)
                coachList.getAds();
        }



    }
    public void getCategories(){
        // A default Filter is sent, so categories are requested without criteria.
        Filter filter = new Filter();

        context.oracle().getCoachCategories(new ResultInterface() {
            @Override
            public void onBefore() {
                setRefreshing(true);
            }

            @Override
            public void onResult(String result) {
                CoachCategory data = BaseView.GSON.fromJson(result, CoachCategory.class);
                if (data != null && data.getData() != null && data.getData().getCategories() != null) {
                    AppInstance.getInstance().setCoachCategories(data.getData().getCategories());
                    coachList.fetch(data.getData().getCategories());
                }
                // Set even when the response has no categories, so fetch will not request them
                // again.
                isFetched = true;
                // One second later, missing ads are requested; panel ads only for coached users.
                // The indicator stops only when list ads are done and panel ads are done or not
                // needed. Example: coached user, adListFetched true, adFetched false, so the panel
                // asks again and the indicator stays on.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!adFetched && context.user != null && context.user.isCoached())
                            coachPanel.getAds();
                        
                        if (!adListFetched)
                            coachList.getAds();
                        
                        if (adListFetched && (adFetched || context.user == null ||
                                !context.user.isCoached()))
                            setRefreshing(false);
                    }
                }, 1000);

            }

            // Unlike getCoach, errors here always prompt, and a retry repeats the whole category
            // request.
            @Override
            public void onError(String message) {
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
                getCategories();
            }
        },filter);
    }

    @Override
    public void run() {

        // Once the activity is closed, polling stops without rescheduling.
        if (context.isClosed)
            return;

        handler.removeCallbacks(this);

        // Example: for a coached user the profile is reloaded now and the next run is due in 20000
        // ms, or 20 s; for any other user the loop ends until something posts it again.
        if (context.user != null && context.user.isCoached()){
            getCoach(false,null);
            handler.postDelayed(this, 20000L);
        }
    }

    @Override
    public void setService(boolean property) {
        super.setService(property);

        // true restarts polling immediately; false only cancels it.
        handler.removeCallbacks(this);

        if (property)
            handler.post(this);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Restarts polling at once, dropping any pending delayed run.
        handler.removeCallbacks(this);

        handler.post(this);
    }

    @Override
    public boolean onBackPressed() {

        // Back on the list page for a user who has a coach returns to the panel instead of leaving
        // the tab.
        if (verticalPager.getCurrentItem() == 1 && context.user != null && context.user.getHas_coach() == 1){
            verticalPager.setCurrentItem(0);
            return true;
        }
        return super.onBackPressed();
    }
}
