/*
 * Shows the coach held in AppInstance and finishes at once when there is none. When the app is not
 * in trainer mode, opening the screen records a visit: a server call, a local counter increment
 * and result code 64 for the caller. A REDIRECT child that returns RESULT_OK passes RESULT_OK up
 * and closes this screen.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import branovio.Application;
import branovio.R;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.model.Coach;
import branovio.view.TrainerView;

/**
 * Trainer activity
 */
public class TrainerActivity extends BaseActivity {

    /**
     * Trainer view
     */
    private TrainerView trainerView;

    @Override
    public void onCreate() {

        if (AppInstance.getInstance().getCoach() == null) {
            finish();
            return;
        }

        setFullScreenStatus();
        setStatusColorResource(R.color.fade);
        setContentView();

        // Only non-trainer users count a visit.
        if (!Application.isTrainer()) {
            sendRequest(AppInstance.getInstance().getCoach());
        }
    }

    @Override
    public View createViewObject() {
        return trainerView = new TrainerView(this);
    }

    /**
     * Report a visit of the coach to the server and bump the local visit counter.
     *
     * @param coach coach
     */
    private void sendRequest(Coach coach) {

        Coach sendCoach = new Coach();
        sendCoach.setCoach_id(coach.getCoach_id());
        // The counter is raised right after sending, without waiting for the server's reply.
        oracle().getCoach(new ResultClass(), sendCoach);
        // Changes the coach object held by AppInstance itself, e.g. a count of 5 becomes 6.
        coach.setVisit_counter(coach.getVisit_counter() + 1);
        // This result stands unless a successful REDIRECT later replaces it with RESULT_OK.
        setResult(64);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REDIRECT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void updateUser() {
        super.updateUser();

        // The check covers updateUser arriving when onCreate finished early and no view was
        // created.
        if (trainerView != null) {
            trainerView.refresh();
        }
    }
}
