/*
 * Shows the first-run introduction: onCreate only builds the screen, and IntroView does the rest.
 */
package branovio.activity;

import android.view.View;

import branovio.lib.BaseActivity;
import branovio.view.IntroView;

/**
 * First-run introduction; IntroView pages through the intro and finishes with RESULT_OK.
 */
public class IntroActivity extends BaseActivity {

    @Override
    public void onCreate() {
        setContentView();
    }

    @Override
    public View createViewObject() {
        return new IntroView(this);
    }
}
