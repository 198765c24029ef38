/*
 * Builds the message inbox screen: a toolbar with a fixed title and back button, and below it a
 * swipe-to-refresh container holding a vertical RecyclerView backed by a MainAdaptor in MESSAGE
 * mode. Callers control the screen through setRefreshing and fetch. fetch rewrites the adapter's
 * own list in place and appends a welcome message taken from the stored handshake.
 */
package branovio.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import branovio.Application;
import branovio.R;
import branovio.activity.MessageActivity;
import branovio.adaptor.MainAdaptor;
import branovio.instance.UserInstance;
import branovio.lib.BaseView;
import branovio.lib.ui.AppSwipeRefresh;
import branovio.lib.ui.AppToolbar;
import branovio.lib.ui.params.RelativeParams;
import branovio.model.Handshake;
import branovio.model.Message;

import java.util.ArrayList;
import java.util.Collections;

public class MessageView extends BaseView<MessageActivity> {

    private AppSwipeRefresh refreshLayout;
    private RecyclerView recyclerView;

    public MessageView(MessageActivity context) {
        super(context);
        setBackgroundResource(R.color.lite);
        addView(toolbar());
        addView(list());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private View list() {
        refreshLayout = new AppSwipeRefresh(context);
        // A width and height of -1 fill the parent, and the BELOW rule anchors the container under
        // the view with id main_toolbar, which toolbar() assigns.
        refreshLayout.setLayoutParams(RelativeParams.get(-1, -1, new long[]{RelativeLayout.BELOW, R.id.main_toolbar}));
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty; fetch later fills this same list object through getList, so
        // rows appear only after fetch runs.
        recyclerView.setAdapter(new MainAdaptor(context, new ArrayList<>(), MainAdaptor.Type.MESSAGE, span));
        refreshLayout.addView(recyclerView);
        return refreshLayout;
    }

    private View toolbar() {
        AppToolbar toolbar = new AppToolbar(context);
        // This id is what the BELOW rule in list() looks up.
        toolbar.setId(R.id.main_toolbar);
        toolbar.setLayoutParams(RelativeParams.get(-1, toolbar_size));
        toolbar.setText("صندوق پیام", Gravity.CENTER);
        toolbar.setBackButton(Gravity.RIGHT);
        return toolbar;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Replaces the shown messages with data and puts one welcome entry at the end, so three
     * messages give four rows with the welcome last. Any Throwable, for example from reading the
     * handshake, is printed and swallowed, and the adapter is then not notified.
     */
    public void fetch(Message[] data) {
        try {
            Handshake handshake = UserInstance.getHandshake(context);

            // This is the adapter's live list, so editing it and then calling notifyDataSetChanged
            // is how the rows change.
            ArrayList list = ((MainAdaptor) recyclerView.getAdapter()).getList();
            list.clear();
            Collections.addAll(list, data);
            // Application.isTrainer() picks between the trainer welcome text and the regular one
            // from the handshake information.
            list.add(Message.welcome(Application
                    .isTrainer() ?
                    handshake.getInformation().getMessage_text_trainer() :
                    handshake.getInformation().getMessage_text()));
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
