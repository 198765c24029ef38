/*
 * Shows a refreshable list of customer users and polls the server for it every 20 seconds while
 * the page is active. The constructor builds one `CoachAdaptor` over the shared `list` and stacks
 * a swipe-refresh recycler under a centred placeholder. Attaching to the window,
 * `setService(true)` or `recheckUser` posts `run`, which calls `getChats` and reschedules itself,
 * until the activity reports it is closed. Each response clears `list`, merges the locally saved
 * users with the fetched ones, saves the result back through `DownloadInstance` and shows the
 * placeholder only when nothing is left.
 */
package branovio.view.coach;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.R;
import branovio.activity.CoachActivity;
import branovio.adaptor.CoachAdaptor;
import branovio.instance.DownloadInstance;
import branovio.lib.BaseView;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.PlaceHolder;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.Filter;
import branovio.model.User;

import java.util.ArrayList;

public class HistoryPage extends CoachPage implements Runnable {
    private PlaceHolder placeHolder;
    private AppSwipeRefresh refresh;

    private Handler handler = new Handler();

    private ArrayList<User> list = new ArrayList<>();
    private CoachAdaptor adaptor;

    /**
     * Set only through `setRefreshing`, so it tracks whether the spinner is showing; `getChats`
     * drops a call only while the spinner is on.
     */
    private boolean isRequesting;
    /**
     * `init` makes only the first request after start or after a failure show the spinner, so
     * later polls run silently; `isFetched` turns true after the first success and stops `fetch()`
     * from starting a request.
     */
    private boolean init , isFetched;

    public HistoryPage(CoachActivity context) {
        super(context);

        adaptor = new CoachAdaptor(context , list , CoachAdaptor.Type.CHAT);

        addView(list());
        addView(holder());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the poll chain as soon as the page is on screen.
        handler.post(this);
    }

    private View holder() {
        placeHolder = new PlaceHolder(context , R.drawable.not_found , "کاربری یافت نشد، هنوز شخصی در برنامه شما را انتخاب نکرده است");
        placeHolder.setLayoutParams(RelativeParams.get(-1 , -2 , new long[]{RelativeLayout.CENTER_IN_PARENT}));
        return  placeHolder;
    }

    private View list() {
        refresh = new AppSwipeRefresh(context);
        refresh.setLayoutParams(RelativeParams.get(-1 , -1));

        RecyclerView recycle = new RecyclerView(context);
        recycle.setLayoutParams(new ViewGroup.LayoutParams(-1 , -1));
        recycle.setLayoutManager(new LinearLayoutManager(context));
        recycle.setHasFixedSize(true);
        recycle.setAdapter(adaptor);

        refresh.addView(recycle);

        return refresh;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        isRequesting = refreshing;
        refresh.setRefreshing(refreshing);
    }

    @Override
    public void fetch() {
        super.fetch();
        // A manual fetch is ignored once data has arrived or while the spinner already shows a
        // request in progress.
        if(!isFetched && !refresh.isRefreshing()) {
            getChats();
        }
    }

    private void getChats() {
        if(isRequesting)
            return;

        Filter filter = new Filter();
        context.oracle().getCustomers(new ResultInterface() {
            @Override
            public void onBefore() {
                // Later polls skip this, because `init` stays true until `onError` or
                // `onConnection` clears it.
                if(!init) {
                    setRefreshing(true);
                    init = true;
                }
            }

            @Override
            public void onResult(String body) {
                // Clearing comes first, so an unparsable body or one without users leaves an empty
                // list, and the placeholder becomes visible.
                list.clear();
                ArrayList<User> saved = DownloadInstance.getUsers(context);
                User output = BaseView.GSON.fromJson(body ,  User.class);
                if(output != null && output.getData() != null && output.getData().getUsers() != null) {
                    merge(saved , output.getData().getUsers());
                }
                adaptor.notifyDataSetChanged();
                if(list.size() > 0)
                    placeHolder.setVisibility(GONE);
                else
                    placeHolder.setVisibility(VISIBLE);

                // The spinner stays on for one more second after the list is updated, and only
                // then is `isRequesting` released.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                } , 1000);

                isFetched = true;
            }

            @Override
            public void onError(String body) {
                // Clearing `init` makes the next poll show the spinner again.
                setRefreshing(false);
                init = false;
            }

            @Override
            public void onConnection() {
                setRefreshing(false);
                init = false;
            }

            @Override
            public void onRetry() {
                getChats();
            }
        } , filter);
    }

    // Combines the stored users with the fetched ones, replacing entries that share a user id
    private void merge(ArrayList<User> saved, User[] array) {
        // When either side is null nothing is added, so the cleared list is saved empty. Example:
        // saved [A(id 1), B(id 2)] and fetched [b(id 2), C(id 3)] give [A, b, C].
        if(saved != null && array != null) {
            for(User user : saved)
                list.add(user);

            for(User user : array) {
                int index = -1;
                for(User replace : list) {
                    // Ids match case-insensitively and entries without an id never match; if
                    // several entries match, `index` ends at the last one found.
                    if(replace.getUser_id() != null && user.getUser_id() != null && user.getUser_id().equalsIgnoreCase(replace.getUser_id()))
                        index = list.indexOf(replace);
                }
                if(index == -1)
                    list.add(user);
                else
                    list.set(index , user);
            }
        }
        DownloadInstance.setUsers(context , list);
    }

    @Override
    public void run() {
        // Returning without reposting ends the poll chain for good.
        if(context.isClosed)
            return;

        getChats();

        // Removing the pending callback first keeps at most one poll queued, even when `run` is
        // posted from several places.
        handler.removeCallbacks(this);
        handler.postDelayed(this , 20000L);
    }

    @Override
    public void setService(boolean state) {
        super.setService(state);
        // Any queued poll is cancelled; polling resumes immediately only when the service is
        // switched on.
        handler.removeCallbacks(this);
        if(state)
            handler.post(this);
    }

    @Override
    public void recheckUser() {
        super.recheckUser();
        try {
            handler.removeCallbacks(this);
            // Cancels the queued poll and runs a fresh one at once.
            handler.post(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
