/*
 * Shows a ShareView as its whole content, with no setup beyond setContentView.
 */
package branovio.activity;

import android.view.View;

import branovio.lib.BaseActivity;
import branovio.view.ShareView;

public class ShareActivity extends BaseActivity {

    @Override
    public void onCreate() {
        setContentView();
    }

    @Override
    public View createViewObject() {
        return new ShareView(this);
    }

}
