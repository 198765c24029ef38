/*
 * Runs phone-number sign-in in two server steps and a separate coach login. register or login
 * sends the number, stores the returned token with a "TEMP" prefix and moves the view to page 2
 * with the returned SMS code filled in. verify swaps the code for the real token, then loadUser
 * fetches the profile, stores it, tracks REGISTER or LOGIN from signView.isRegister and finishes
 * with RESULT_OK. Every callback shows the refresh indicator in onBefore and hides it on result,
 * error or connection failure, and onRetry repeats the same call with the same arguments.
 */
package branovio.activity;

import android.view.View;

import branovio.instance.TrackerInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Profile;
import branovio.model.User;
import branovio.view.SignView;

import java.security.MessageDigest;

/**
 * Sign activity for login into system.
 */

public class SignActivity extends BaseActivity {

    /**
     * Last phone number sent by register or login, kept so resendSms can repeat that request; it
     * is null until one of them has run.
     */
    private String phoneNumber;
    /**
     * Only register writes name and sex; login leaves whatever an earlier register stored.
     */
    private String name;
    private String sex;
    /**
     * Assigned in createViewObject; every callback below reads it, so requests must not start
     * before the view exists.
     */
    private SignView signView;

    @Override
    public void onCreate() {
        setContentView();
    }

    @Override
    public View createViewObject() {
        return signView = new SignView(this);
    }

    /**
     * Send phone number when register
     *
     * @param phoneNumber phone number
     * @param name        name of user
     * @param sex         his gender
     */
    public void register(final String phoneNumber, final String name, final String sex) {

        // Registration payload: the phone number at the top level, name and sex inside a new
        // Profile under register_information.
        User sendUser = new User();
        sendUser.setPhone_number(phoneNumber);
        sendUser.setRegister_information(new Profile());
        sendUser.getRegister_information().setName(name);
        sendUser.getRegister_information().setSex(sex);
        // Stored before the request goes out, so resendSms can replay it even if this attempt
        // fails.
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.sex = sex;

        oracle().register(new ResultInterface() {

            @Override
            public void onBefore() {
                signView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                signView.setRefreshing(false);
                // Set only on a server result, never on error; loadUser reads it later to choose
                // the tracking type.
                signView.isRegister = true;
                User recvUser = GSON.fromJson(result, User.class);
                // When parsing gives null or no data, only the indicator is hidden: the page stays
                // the same and no error is shown.
                if (recvUser != null && recvUser.getData() != null) {

                    // Temporary token until the sms code is validated
                    UserInstance.setToken(
                            "TEMP" + recvUser.getData().getToken(), context);
                    signView.changePage(2);
                    signView.fillCode(recvUser.getData().getSms_code());
                }
            }

            @Override
            public void onError(String error) {

                signView.setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {

                signView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                // Retries with the values captured in this call, not with the fields, which a
                // later call may have changed.
                SignActivity.this.register(phoneNumber, name, sex);
            }

        }, sendUser);
    }

    /**
     * Send phone number when login
     *
     * @param phoneNumber phone number
     */
    public void login(final String phoneNumber) {

        User sendUser = new User();
        sendUser.setPhone_number(phoneNumber);
        // Unlike register, no profile is sent and the stored name and sex are left as they were.
        this.phoneNumber = phoneNumber;

        oracle().login(new ResultInterface() {

            @Override
            public void onBefore() {
                signView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                signView.setRefreshing(false);
                // Marks the flow as login, so a later loadUser tracks LOGIN.
                signView.isRegister = false;
                User recvUser = GSON.fromJson(result, User.class);
                if (recvUser != null && recvUser.getData() != null) {

                    // Temporary token until the sms code is validated
                    UserInstance.setToken(
                            "TEMP" + recvUser.getData().getToken(), context);
                    signView.changePage(2);
                    signView.fillCode(recvUser.getData().getSms_code());
                }
            }

            @Override
            public void onError(String error) {

                signView.setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {

                signView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                SignActivity.this.login(phoneNumber);
            }

        }, sendUser);
    }

    /**
     * Send verify code
     */
    public void verify(final String smsCode) {

        User sendUser = new User();
        sendUser.setSms_code(smsCode);

        oracle().validateSMS(new ResultInterface() {

            @Override
            public void onBefore() {
                signView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                // On success the indicator is left on, because loadUser continues the same wait
                // and hides it when the profile arrives.
                User recvUser = GSON.fromJson(result, User.class);
                if (recvUser != null && recvUser.getData() != null) {

                    // The real token overwrites the "TEMP"-prefixed one stored by register or
                    // login.
                    UserInstance.setToken(recvUser.getData().getToken(), context);
                    loadUser();
                } else {
                    // A missing payload goes through the same error path, which hides the
                    // indicator and shows the error.
                    onError(null);
                }
            }

            @Override
            public void onError(String error) {

                signView.setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {

                signView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                SignActivity.this.verify(smsCode);
            }

        }, sendUser);
    }

    /**
     * Get user profile.
     */
    private void loadUser() {

        // Sends no payload; it is called only from verify, after the real token has been stored.
        oracle().getProfile(new ResultInterface() {

            @Override
            public void onBefore() {
                signView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                signView.setRefreshing(false);
                User recvUser = GSON.fromJson(result, User.class);
                if (recvUser != null && recvUser.getData() != null) {

                    UserInstance.setUser(recvUser.getData(), context);
                    // Uses the flag from the last register or login result, e.g. a register then
                    // verify sequence tracks REGISTER.
                    if (signView.isRegister) {

                        TrackerInstance.track(TrackerInstance.TrackType.REGISTER);

                    } else {

                        TrackerInstance.track(TrackerInstance.TrackType.LOGIN);
                    }

                    // RESULT_OK tells the caller that sign-in completed.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(String error) {

                signView.setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {

                signView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                SignActivity.this.loadUser();
            }

        });
    }

    /**
     * Login as a coach.
     *
     * @param username username
     * @param password password
     */
    public void loginCoach(final String username, final String password) {

        User sendUser = new User();
        sendUser.setUsername(username);
        // Only the hex digest of the password is sent; if MD5 returns null, the password field is
        // set to null.
        sendUser.setPassword(MD5(password));

        oracle().loginCoach(new ResultInterface() {

            @Override
            public void onBefore() {
                signView.setRefreshing(true);
            }

            @Override
            public void onResult(String result) {

                signView.setRefreshing(false);
                User recvUser = GSON.fromJson(result, User.class);
                if (recvUser != null && recvUser.getData() != null) {

                    // Coach login stores token and user from a single response, with no SMS step
                    // and no tracking call.
                    UserInstance.setToken(recvUser.getData().getToken(), context);
                    UserInstance.setUser(recvUser.getData(), context);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(String error) {

                signView.setRefreshing(false);
                showError(this, error);
            }

            @Override
            public void onConnection() {

                signView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                SignActivity.this.loginCoach(username, password);
            }
        }, sendUser);
    }

    /**
     * MD5 hash for converting plain password into hashed password.
     *
     * @param password plain password that wants to convert into hashed form
     * @return lowercase hex MD5 hash, or null on failure
     */
    public static String MD5(String password) {

        try {
            // getBytes() encodes with the platform's default charset, so the same text could hash
            // differently under another default.
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes());
            StringBuilder md5Hex = new StringBuilder();
            // Example: byte -1 gives 0xff, or 0x100 gives 0x1ff, hex "1ff", chars 1 to 3 give
            // "ff"; byte 10 gives 0x10a, "10a", then "0a". The 0x100 bit keeps a leading zero.
            for (byte b : digest) {
                // Two hex digits per byte, zero padded
                md5Hex.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
            }
            return md5Hex.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resend sms code to user.
     *
     * @param isRegister is register.
     */
    public void resendSms(boolean isRegister) {

        // Uses the caller's flag, not signView.isRegister; if neither register nor login ran
        // before, the stored phone number is null.
        if (isRegister) {
            register(phoneNumber, name, sex);

        } else {
            login(phoneNumber);
        }
    }
}
