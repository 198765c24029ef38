/*
 * Lets the logged-in user edit their profile. updateProfile sends a User that wraps only the new
 * profile. On success it writes that profile into the stored user, broadcasts BaseActivity.UPDATE
 * so listening screens can refresh, shows a toast and closes.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Profile;
import branovio.model.User;
import branovio.view.EditProfileView;

public class EditProfileActivity extends BaseActivity {

    private EditProfileView editProfileView;

    @Override
    public void onCreate() {
        if (UserInstance.isEmpty(EditProfileActivity.this)) {
            finish();
            return;
        }
        setContentView();
    }

    @Override
    public View createViewObject() {
        return editProfileView = new EditProfileView(this);
    }

    public void updateProfile(final Profile profile) {
        User user = new User();
        user.setProfile(profile);
        context.oracle().setProfile(new ResultInterface() {
            @Override
            public void onBefore() {
                editProfileView.setRefreshing(true);
            }

            @Override
            public void onResult(String data) {

                // The stored user is changed only after the server accepts, and with the same
                // profile object that was sent.
                User user = UserInstance.getUser(context);
                user.setProfile(profile);
                UserInstance.setUser(user, context);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
                toast("پروفایل با موفقیت تغییر یافت");
                // The refresh indicator is not cleared on success because the screen closes right
                // away.
                finish();
            }

            @Override
            public void onError(String message) {
                editProfileView.setRefreshing(false);
                showError(this, message);
            }

            @Override
            public void onConnection() {
                editProfileView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                updateProfile(profile);
            }
        }, user);
    }
}
