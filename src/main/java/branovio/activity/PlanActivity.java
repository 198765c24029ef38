package branovio.activity;

import android.view.View;

import branovio.Application;
import branovio.R;
import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Plan;
import branovio.view.PlanView;

public class PlanActivity extends BaseActivity {



    /**
     * Kind of plan, also decides the status bar color
     */
    public enum Type {
        FOOD,
        SPORT
    }

    /**
     * Represents current values for {@link Type}, and {@link Plan} is work with
     */
    public Type type;
    public Plan plan;

    /**
     * Represents the central view of {@link PlanActivity}
     */
    public PlanView planView;






    @Override
    public void onCreate() {

        // Normal users need both a type and a plan. Trainers only need a type, and with a null
        // plan they start from an empty one.
        try {
            /*
             * Checks {@link #type} values, when is not described
             * we just finishing current Activity
             */
            if (AppInstance.getInstance().getPlanType() == null) finish();

            // Checking values for normal-users
            else if (AppInstance.getInstance().getPlan() == null && !Application.isTrainer()) finish();

            // Collect information
            else {
                this.type = AppInstance.getInstance().getPlanType();

                /*
                 * Work on a copy of the Plan object from the instance
                 */
                this.plan = GSON.fromJson(GSON.toJson(AppInstance.getInstance().getPlan()), Plan.class);
                // The copy flag is transient, so the JSON copy drops it
                if (this.plan != null) this.plan.setCopyMode(AppInstance.getInstance().getPlan().isCopyMode());

                /*
                 * Setting color for proper Type
                 */
                context.setStatusColor(getResources()
                        .getColor(type == PlanActivity.Type.SPORT ? R.color.secondary_blue
                                : R.color.secondary_green));

                setContentView();

                // Load the existing plan
                if (this.plan != null) sendRequest();

                // Start with an empty plan
                else planView.fetch(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override public View createViewObject() {
        return planView = new PlanView(this);
    }






    /**
     * Saves the plan, editing the existing one or adding a new one
     */
    public void savePlan(final String title) {

        // Collect user changes
        final Plan plan = planView.compile();

        /*
         * Sets the first plan id from initial value,
         * Then using this id value, another identified request can be made
         */
        if (this.plan != null && this.plan.getProgram_id() != null)
            plan.setProgram_id(this.plan.getProgram_id());

        plan.setProgram_title(title);

        ResultInterface callback = new ResultInterface() {
            @Override public void onBefore() {
                showWait();
            }

            @Override public void onResult(String value) {
                hideDialog();
                toast("برنامه با موفقیت ذخیره شد");

                // RESULT_OK is returned only after the server accepts the save. Errors keep the
                // activity open so the user can retry.
                setResult(RESULT_OK);
                finish();
            }

            @Override public void onError(String error) {
                showError(this, error);
            }

            @Override public void onConnection() {
                showConnection(this);
            }

            @Override public void onRetry() {
                savePlan(title);
            }
        };

        // Switch Food/Sport request
        if (this.plan != null) {

            /* Edit Food Program */
            if (type == Type.FOOD) context.oracle().editFoodProgram(callback, plan);

            /* Edit Sport Program */
            else context.oracle().editSportProgram(callback, plan);
        } else {

            /* Add Food Program */
            if (type == Type.FOOD) context.oracle().addFoodProgram(callback, plan);

            /* Add Sport Program */
            else context.oracle().addSportProgram(callback, plan);
        }
    }









    /*
     * Section is for Sending Request
     * Section is for Normal-users and trainer-users
     */

    private void sendRequest() {
        final Plan plan = new Plan();
        plan.setProgram_id(this.plan.getProgram_id());

        ResultInterface callback = new ResultInterface() {
            @Override public void onBefore() {
                planView.setRefreshing(true);
            }

            @Override public void onResult(String value) {

                // Handle with CopyMode
                if (PlanActivity.this.plan.isCopyMode()) {
                    PlanActivity.this.plan.setProgram_id(null);
                    PlanActivity.this.plan.setProgram_title(null);
                    PlanActivity.this.plan.setCopyMode(false);
                }

                Plan plan = GSON.fromJson(value, Plan.class);
                if (plan != null && plan.getData() != null)
                    planView.fetch(plan.getData());

                // Loading time indication
                postDelayed(new Runnable() {
                    @Override public void run() {
                        planView.setRefreshing(false);
                    }
                }, 2000);
            }

            @Override public void onError(String error) {
                showError(this, error);
                planView.setRefreshing(false);
            }

            @Override public void onConnection() {
                showConnection(this);
                planView.setRefreshing(false);
            }

            @Override public void onRetry() {
                sendRequest();
            }
        };

        // Switch Trainer-user panel
        if (Application.isTrainer()) {

            // Food panel
            if (type == Type.FOOD) oracle().getFoodProgram(callback, plan);

            // Sport panel
            else oracle().getSportProgram(callback, plan);
        }

        // Switch Normal-user panel
        else {

            // Food panel
            if (type == Type.FOOD) oracle().getCoachFoodProgram(callback, plan);

                // Sport panel
            else oracle().getCoachSportProgram(callback, plan);
        }
    }


}
