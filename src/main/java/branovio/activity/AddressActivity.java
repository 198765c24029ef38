/*
 * Manages the signed-in user's saved addresses. onCreate reads the mode from AppInstance and
 * closes at once if no mode is set or no user is cached. saveAddress and removeAddress each build
 * a complete new address list from the cached user and send it through oracle().setAddress. Only
 * when the server accepts it is the list written back into the cached user, followed by a
 * "BaseActivity.UPDATE" broadcast and a view refresh. Both show progress on the AddressView while
 * the request runs, and both retry by calling themselves again with the same argument.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Address;
import branovio.model.User;
import branovio.view.AddressView;

import java.util.ArrayList;
import java.util.Collections;

public class AddressActivity extends BaseActivity {
	/**
	 * Mode taken from AppInstance once in onCreate; a null value closes the activity before any
	 * view exists.
	 */
	public Type type;
	public AddressView addressView;

	public enum Type {
		ADD, REVIEW;
	}

	@Override
	public void onCreate() {
		type = AppInstance.getInstance().getAddressType();
		// Checked before setContentView so no AddressView is built without a user; the return is
		// needed because finish() does not stop this method.
		if(type == null || UserInstance.isEmpty(context)) {
			finish();
			return;
		}
		setContentView();
	}

	@Override
	public View createViewObject() {
		// Kept so the request callbacks can toggle the refresh indicator and redraw the list.
		return addressView = new AddressView(this);
	}
	
	/**
	 * The new address goes first, followed by the old ones in their stored order, with no
	 * duplicate check: old [A, B] plus C is sent as [C, A, B].
	 */
	public void saveAddress(final Address newAddress) {
		final User oracleContainer = UserInstance.getUser(context);
		Address[] oldAddresses = oracleContainer.getAddresses();
		ArrayList<Address> container = new ArrayList<Address>();
		container.add(newAddress);
		if(oldAddresses != null && oldAddresses.length > 0)
			Collections.addAll(container, oldAddresses);
		// The request body is a fresh User carrying only the address list, so the cached user
		// stays unchanged until the server replies with success.
		final User user = new User();
		user.setAddresses(container.toArray(new Address[container.size()]));
		oracle().setAddress(new ResultInterface() {
			@Override
			public void onBefore() {
				addressView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				addressView.setRefreshing(false);
				// Writing the list back only here means a failed or abandoned request leaves the
				// stored addresses as they were.
				oracleContainer.setAddresses(user.getAddresses());
				UserInstance.setUser(oracleContainer, context);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
				addressView.update();
			}
			
			@Override
			public void onError(String result) {
				showError(this, result);
				addressView.setRefreshing(false);
			}
			
			@Override
			public void onConnection() {
				showConnection(this);
				addressView.setRefreshing(false);
			}

			@Override
			public void onRetry() {
				// A retry rebuilds the list from the cached user as it is at retry time.
				saveAddress(newAddress);
			}
		}, user);
	}
	
	/**
	 * Builds the list without the given address and sends it, even when nothing matched.
	 */
	public void removeAddress(final Address remove) {
		final User oracleContainer = UserInstance.getUser(context);
		Address[] oldAddresses = oracleContainer.getAddresses();
		ArrayList<Address> container = new ArrayList<>();
		if(oldAddresses != null && oldAddresses.length > 0) {
			for(Address address : oldAddresses) {
				// Matches by post address text alone, so every entry with the same post address is
				// dropped. Entries with a null post address, or any entry when remove is null, are
				// kept.
				if(address != null && remove != null && address.getPostAddress() != null && remove.getPostAddress() != null && address.getPostAddress().equals(remove.getPostAddress()))
					continue;
				container.add(address);
			}
		}
		final User user = new User();
		user.setAddresses(container.toArray(new Address[container.size()]));
		oracle().setAddress(new ResultInterface() {
			@Override
			public void onBefore() {
				addressView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				addressView.setRefreshing(false);
				oracleContainer.setAddresses(user.getAddresses());
				UserInstance.setUser(oracleContainer, context);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
				addressView.update();
			}
			
			@Override
			public void onError(String result) {
				showError(this, result);
				addressView.setRefreshing(false);
			}
			
			@Override
			public void onConnection() {
				showConnection(this);
				addressView.setRefreshing(false);
			}

			@Override
			public void onRetry() {
				removeAddress(remove);
			}
		}, user);
	}

}
