/*
 * Hosts the coach screen for the logged-in user and passes events on to its CoachView. A
 * redirected screen that returns RESULT_OK refreshes the view; one that returns code 1, as
 * ChatActivity does, opens the service section. User and message updates re-check the user with
 * the coach or chats footer item selected.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.AppFooter;
import branovio.model.Plan;
import branovio.model.User;
import branovio.view.CoachView;

public class CoachActivity extends BaseActivity {

    public User user;
    public CoachView coachView;

    @Override
    public void onCreate() {
        user = UserInstance.getUser(context);
        // Finishing here means createViewObject never runs, which is why every later method checks
        // coachView for null.
        if (user == null) {
            finish();
            return;
        }
        setContentView();
    }

    @Override
    public View createViewObject() {
        return coachView = new CoachView(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (coachView != null && requestCode == REDIRECT && resultCode == RESULT_OK) {
            coachView.refresh();
        } else if (coachView != null && requestCode == REDIRECT && resultCode == 1) {
            setService(true);
        }
    }

    public void removeItem(final Plan plan) {
        if (coachView != null && plan != null) {
            coachView.removeItem(plan);
        }
    }

    public void setService(final boolean isOpenAnim) {
        if (coachView != null) {
            coachView.setService(isOpenAnim);
        }
    }

    @Override
    public void updateUser() {
        super.updateUser();
        // The user is reloaded from storage so the field reflects the update before the view
        // re-checks it.
        user = UserInstance.getUser(context);
        if (coachView != null) {
            coachView.recheckUser(AppFooter.FooterItem.COACH);
        }
    }

    @Override
    public void updateMessage() {
        super.updateMessage();
        if (coachView != null) {
            coachView.recheckUser(AppFooter.FooterItem.CHATS);
        }
    }
}
