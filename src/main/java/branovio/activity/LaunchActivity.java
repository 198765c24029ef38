package branovio.activity;

import android.content.DialogInterface;
import android.view.View;

import branovio.Application;
import branovio.BuildConfig;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.ui.dialog.AppAlertDialog;
import branovio.model.Coach;
import branovio.model.Handshake;
import branovio.model.User;
import branovio.view.LaunchView;

/**
 * The main launch activity
 *
 */
public class LaunchActivity extends BaseActivity {


    /**
     * Indicates that the {@link IntroActivity} session has begun
     */
    private boolean introducing;


    /*============================
     * Overrides
     *===========================*/
    @Override
    public void onCreate() {
        // Status bar text color is inverted before the content view is set, so the launch screen
        // is drawn with it already applied.
        invertStatusBarTextColor();
        setContentView();
    }

    @Override
    public View createViewObject() {
        return new LaunchView(this);
    }

    /**
     * Every launch decision starts from here, after the view is attached, so the delayed redirects
     * below run with the launch view already on screen.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        checkApplication();
    }

    /**
     * Check application by user status, then decide next step for launching
     */
    private void checkApplication() {

        // Trainer users section
        if (Application.isTrainer()) {

            // Check login, when is not logged-in redirect to SignActivity
            if (UserInstance.isEmpty(this)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirect(SignActivity.class);
                    }
                }, 1000);
            } else postDelayed(new Runnable() {
                @Override
                public void run() {
                    handshake();
                }
            }, 500);
        }


        // Normal users section
        else {

            // Check for first launch (Tutorial), will not re-check by the instances value
            if (!introducing && !UserInstance.isIntroduced(context)) {
                introducing = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirect(IntroActivity.class);
                    }
                }, 1000);

                // Check login, when is not logged-in redirect to SignActivity
            } else if (UserInstance.isEmpty(context)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirect(SignActivity.class);
                    }
                }, 1000);

                // No more moves, Continue by user has-needs
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handshake();
                    }
                }, 500);
            }
        }
    }



    /**
     * First Step is see user account status
     */
    private void handshake() {
        Handshake hand = new Handshake();
        hand.setApp_version(BuildConfig.VERSION_CODE);

        oracle().handshake(new ResultInterface() {
            @Override public void onBefore() { }
            @Override public void onResult(String value) {
                Handshake data = GSON.fromJson(value, Handshake.class);
                // A missing body or missing data goes through onError(null), so the user gets the
                // same error and retry path as a failed request.
                if (data != null && data.getData() != null) {

                    /* Set the handshake into instance */
                    UserInstance.setHandshake(data.getData(), LaunchActivity.this);

                    /* Check for a newer version, showing update information */
                    if (data.getData().getLast_version() > BuildConfig.VERSION_CODE) {
                        showUpdate(data.getData().is_force(), data.getData().getDownload_link());
                    }

                    /* No needs, Then continue by user info */
                    else getProfile();
                } else onError(null);
            }
            @Override public void onError(String error) {
                showError(this, error);
            }
            @Override public void onConnection() {
                showConnection(this);
            }
            @Override public void onRetry() {
                handshake();
            }
        }, hand);
    }

    /**
     * Show an alert for update
     *
     * @param force whether the update is mandatory
     * @param link  the download link of the update
     */
    private void showUpdate(final boolean force, final String link) {
        AppAlertDialog dialog = new AppAlertDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("نسخه جدیدی از برنامه در دسترس است، برای بروزرسانی اقدام کنید.");
        dialog.setNeutralButton(force ? "خروج" : "صرف نظر", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                /* Force to Exit */
                if (force) finish();

                /* Optional, continue with the current version */
                else getProfile();
            }
        });
        dialog.setPositiveButton("بروزرسانی", null);
        // The button's own listener replaces the dialog's, which would dismiss it: this opens the
        // download link without dismissing the dialog or continuing the launch.
        dialog.show().getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                intentBrowse(link);
            }
        });
    }


    /**
     * Second Step is satisfying user account information
     */
    private void getProfile() {

        // When not logged-in, redirect to SignActivity
        if (UserInstance.isEmpty(context)) { redirect(SignActivity.class); return; }


        // The single callback serves both profile requests. It branches on the same trainer flag
        // that picks the request, so each response is parsed into the model it matches. A reply
        // without data goes through onError(null), as in the handshake.
        ResultInterface callback = new ResultInterface() {
            @Override public void onBefore() { }
            @Override public void onResult(String value) {


                // Case for trainer
                if (Application.isTrainer()) {
                    Coach coach = GSON.fromJson(value, Coach.class);
                    if (coach != null && coach.getData() != null) {

                        /* Get old user instance, set new coach info */
                        User old = UserInstance.getUser(context);
                        old.setCoach(coach.getData());

                        /* Save the updated data into instance */
                        UserInstance.setUser(old, context);

                        /* Direct to the CoachActivity */
                        redirect(CoachActivity.class);
                    } else onError(null);
                }

                // Case for normal users
                else {
                    User user = GSON.fromJson(value, User.class);
                    if (user != null && user.getData() != null) {

                        /* Save the updated data into instance */
                        UserInstance.setUser(user.getData(), context);

                        /* Direct to the MainActivity */
                        redirect(MainActivity.class);
                    } else onError(null);
                }
            }
            @Override public void onError(String error) {
                showError(this, error);
            }
            @Override public void onConnection() {
                showConnection(this);
            }
            @Override public void onRetry() {
                getProfile();
            }
        };

        // Send request by Trainer/Normal section
        if (Application.isTrainer()) oracle().getCoachProfile(callback);
        else oracle().getProfile(callback);
    }


    /**
     * Marks this activity as the launch entry point for BaseActivity.
     */
    @Override public boolean isLaunchActivity() { return true; }


}
