/*
 * Shows the admin message panel and clears the stored unread count once it loads. sendRequest runs
 * at creation and again on every user update. Its callback fills MessageView, resets the unread
 * counter for the current section and writes the user back. Closing the screen broadcasts
 * BaseActivity.UPDATE so listeners can reread that user.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.Application;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Filter;
import branovio.model.Message;
import branovio.model.User;
import branovio.view.MessageView;

public class MessageActivity extends BaseActivity {

    private MessageView messageView;


    @Override
    public void onCreate() {
        setContentView();
        sendRequest();
    }

    @Override public View createViewObject() {
        return messageView = new MessageView(this);
    }

    /**
     * Request for getting user Message panel
     */
    private void sendRequest() {
        // An empty Filter is sent for both sections. The section decides only which endpoint is
        // called at the end.
        Filter filter = new Filter();

        ResultInterface callback = new ResultInterface() {
            @Override public void onBefore() {
                messageView.setRefreshing(true);
            }

            @Override public void onResult(String value) {
                Message message = GSON.fromJson(value, Message.class);
                // Messages are fetched only when the reply, its data and its message list are all
                // present. The read-marking below runs on any result that reaches this callback.
                if (message != null && message.getData() != null
                        && message.getData().getMessages() != null) messageView.fetch(message.getData().getMessages());

                // Mark messages as read for trainer/normal-user
                User user = UserInstance.getUser(context);
                // A trainer's unread counter lives on the coach record. A normal user's lives in
                // the admin unread field of the user itself.
                if (Application.isTrainer()){
                    user.getCoach().setUnread_messages(0);
                }else {
                    user.setAdmin_unread_messages(0);
                }
                UserInstance.setUser(user ,context);

                // A fake timing for loading indicating
                postDelayed(new Runnable() {
                    @Override public void run() {
                        messageView.setRefreshing(false);
                    }
                }, 1000);
            }

            @Override public void onError(String error) {
                showError(this, error);

                // Stopping refresh anyway
                messageView.setRefreshing(false);
            }

            @Override public void onConnection() {
                showConnection(this);

                // Stopping refresh anyway
                messageView.setRefreshing(false);
            }

            @Override public void onRetry() {
                sendRequest();
            }
        };

        // Switch by Trainer/Normal-user
        if (Application.isTrainer()) oracle().getAdminMessages(callback, filter);
        else oracle().getUserAdminMessages(callback, filter);
    }

    @Override
    public void finish() {
        // The broadcast goes out before super.finish, so screens listening for BaseActivity.UPDATE
        // can pick up the cleared unread count.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("BaseActivity.UPDATE"));
        super.finish();
    }

    @Override
    public void updateUser() {
        super.updateUser();
        sendRequest();
    }
}
