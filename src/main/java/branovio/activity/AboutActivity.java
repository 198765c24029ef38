/*
 * Shows the about screen, whose only content is an AboutView created by createViewObject.
 */
package branovio.activity;

import android.view.View;

import branovio.lib.BaseActivity;
import branovio.view.AboutView;

public class AboutActivity extends BaseActivity {
	
	@Override
	public void onCreate() {
		setContentView();
	}

	@Override
	public View createViewObject() {
		return new AboutView(this);
	}
}
