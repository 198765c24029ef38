/*
 * Shows a coach's profile and lets the signed-in user subscribe to that coach. onCreate needs the
 * coach chosen in AppInstance and a cached user, otherwise it closes. sendRequest uploads the
 * user's CoachInfo, and on success enrollCoach enrolls with the coach id. A returned payment link
 * is handed to PaymentActivity with type COACH. Without a link, the profile is reloaded, RESULT_OK
 * is set and the screen finishes. updateUser also closes the screen once the cached user shows as
 * coached.
 */
package branovio.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.R;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.activity.ViewManager;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Coach;
import branovio.model.CoachInfo;
import branovio.model.Payment;
import branovio.model.User;
import branovio.view.CVView;

public class CVActivity extends BaseActivity {
	private CVView cvView;
	/**
	 * Fixed at creation and supplies the coach id and name used during enrollment.
	 */
	private Coach coach;
	/**
	 * Snapshot taken in onCreate; the payment message reads the wallet from this copy, not from a
	 * refreshed user.
	 */
	private User user;

	@Override
	public void onCreate() {
		coach = AppInstance.getInstance().getCoach();
		user = UserInstance.getUser(context);
		if(coach == null || user == null) {
			finish();
			return;
		}
		// Status bar styling is applied before setContentView builds the view.
		setFullScreenStatus();
		setStatusColorResource(R.color.transparent);
		setContentView();
	}
	
	@Override
	public View createViewObject() {
		return cvView = new CVView(this);
	}
	
	public void sendRequest(final CoachInfo coachInfo) {
		// Without a signed-in user, the sign panel opens instead of a request being sent.
		if(UserInstance.isEmpty(context)) {
			context.showSliding(ViewManager.Type.SIGN);
			return;
		}
		final CoachInfo info = new CoachInfo();
		// The form data is nested inside a new CoachInfo under coach_info as the request body.
		info.setCoach_info(coachInfo);
		oracle().uploadCoachInfo(new ResultInterface() {
			@Override
			public void onBefore() {
				cvView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				// The upload reply is not examined. Any success chains straight into enrollment,
				// and the indicator stays on because enrollCoach turns it on again.
				enrollCoach();
			}
			
			@Override
			public void onError(String result) {
				cvView.setRefreshing(false);
				showError(this, result);
			}
			
			@Override
			public void onConnection() {
				cvView.setRefreshing(false);
				showConnection(this);
			}

			@Override
			public void onRetry() {
				sendRequest(coachInfo);
			}
		}, info);
	}
	
	private void enrollCoach() {
		// The enrollment body carries only the coach id.
		final Coach coachBody = new Coach();
		coachBody.setCoach_id(coach.getCoach_id());
		oracle().enrollCoach(new ResultInterface() {
			@Override
			public void onBefore() {
				cvView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				Payment apiContainer = GSON.fromJson(result, Payment.class);
				// A reply without data goes through this callback's own onError with a null
				// message.
				if(apiContainer == null || apiContainer.getData() == null) {
					onError(null);
					return;
				}
				if(apiContainer.getData().getPayment_link() != null) {
					Payment payment = new Payment();
					payment.setPayment_link(apiContainer.getData().getPayment_link());
					// Shows the coach name and the wallet from the onCreate snapshot, formatted by
					// formatPrice.
					payment.setPayment_message("خرید اشتراک مربی:  " + coach.getCoach_name() + "\n\n" + "اعتبار فعلی شما:   " + context.formatPrice(user.getWallet()) + " تومان");
					AppInstance.getInstance().setPayment(payment);
					AppInstance.getInstance().setPaymentType(PaymentActivity.PaymentType.COACH);
					context.redirect(PaymentActivity.class);
					cvView.setRefreshing(false);
				} else getProfile();
			}
			
			@Override
			public void onError(String result) {
				cvView.setRefreshing(false);
				showError(this, result);
			}
			
			@Override
			public void onConnection() {
				cvView.setRefreshing(false);
				showConnection(this);
			}

			@Override
			public void onRetry() {
				enrollCoach();
			}
		}, coachBody);
	}
	
	private void getProfile() {
		ResultInterface resultInterface = new ResultInterface() {
			@Override
			public void onBefore() {
				cvView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				cvView.setRefreshing(false);
				User apiContainer = GSON.fromJson(result, User.class);
				if(apiContainer != null && apiContainer.getData() != null) {
					UserInstance.setUser(apiContainer.getData(), context);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
					context.toast("اشتراک مربی با موفقیت و از طریق اعتبار خریداری شد");
					// RESULT_OK tells the caller the subscription went through.
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					onError(null);
				}
			}
			
			@Override
			public void onError(String result) {
				showError(this, result);
				cvView.setRefreshing(false);
			}
			
			@Override
			public void onConnection() {
				showConnection(this);
				cvView.setRefreshing(false);
			}

			@Override
			public void onRetry() {
				getProfile();
			}
		};
		oracle().getProfile(resultInterface);
	}
	
	@Override
	public void updateUser() {
		// After the base class handles the update, the cached user is read again. If it is now
		// coached, the screen closes, since subscribing is no longer needed.
		super.updateUser();
		User user = UserInstance.getUser(context);
		if(user != null && user.isCoached())
			finish();
	}
}
