/*
 * Hosts the main screen for a normal user. It loads the stored user, builds a MainView, and
 * forwards base-class update hooks (basket, user, messages) and activity results into that view.
 * The mainView field is set only when createViewObject runs, so the user, service, message and
 * result handlers check it for null first.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import branovio.instance.RateInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.ui.AppFooter;
import branovio.model.User;
import branovio.view.MainView;

/**
 * The main activity
 *
 */
public class MainActivity extends BaseActivity {



    /*============================
     * Variables
     *===========================*/
    /**
     * Represents current user data
     */
    public User user;

    /**
     * Represents main-content of this Activity
     */
    public MainView mainView;



    /*============================
     * Overrides
     *===========================*/
    @Override
    public void onCreate() {
        // The user field is filled from UserInstance before the content view is set, and
        // RateInstance.checkStatus receives this same stored user.
        user = UserInstance.getUser(this);
        setContentView();

        // Check rating status of current work
        RateInstance.checkStatus(user, context);
    }



    /*============================
     * Inflates
     *===========================*/
    @Override public View createViewObject() {
        // Keeps the built view in mainView so the update hooks and result handler below can reach
        // it.
        return mainView = new MainView(this);
    }
    @Override public void updateBasket() {
        super.updateBasket();
        // Update basket
        mainView.updateBasket();
    }
    public void refreshFilter() {
        // Update view
        mainView.updateFilter();
    }



    /*============================
     * Updates
     *===========================*/
    @Override
    public void updateUser() {
        super.updateUser();
        // Skips the work when no view exists yet. Otherwise the stored user is reread first, so
        // recheckUser sees the new data.
        if (mainView != null) {

            // Update user
            user = UserInstance.getUser(context);

            // Call this for user updating
            mainView.recheckUser();
        }
    }

    public void setService(boolean updated){
        if (mainView != null){
            mainView.setService(updated);
        }
    }

    @Override
    public void updateMessage() {
        super.updateMessage();
        if (mainView != null){
            mainView.setMessages();
        }
    }
    /*============================
     * Results
     *===========================*/
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need the REDIRECT request code. Result code 1 marks the service as
        // updated, and result code 64 refreshes the view on the video footer item.
        if (mainView != null && REDIRECT == requestCode
                && 1 == resultCode) setService(true);

        else if (mainView != null && REDIRECT == requestCode
                && 64 == resultCode) {
            mainView.refresh(AppFooter.FooterItem.VIDEO);
        }
    }



}
