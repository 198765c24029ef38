package branovio.activity;

import android.view.View;

import branovio.instance.AppInstance;
import branovio.lib.BaseActivity;
import branovio.model.Plan;
import branovio.view.OverView;

public class OverViewActivity extends BaseActivity {


    /**
     * Represents current values
     */
    public PlanActivity.Type type;
    public Plan plan;

    @Override
    public void onCreate() {
        /*
         * Check the initial values from the instance,
         * If one of the values are empty we have to quit this Activity
         */
        this.type = AppInstance.getInstance().getPlanType();
        this.plan = AppInstance.getInstance().getPlan();
        if (type == null || plan == null) finish();
        else setContentView();
    }

    @Override public View createViewObject() {
        return new OverView(this);
    }
}
