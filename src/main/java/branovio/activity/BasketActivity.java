/*
 * Runs checkout for the basket. prepareOrder sends the delivery address and the per-product counts
 * from BasketInstance, then stores the basket_id the server returns. submitOrder sends contact,
 * address and delivery details together with that id, so prepareOrder must succeed first or the id
 * sent is null. If the reply holds a payment link, the payment is handed to PaymentActivity
 * through AppInstance. Otherwise the purchase is treated as paid from credit: the profile is
 * reloaded, the basket is cleared and the screen closes. getAvailableTimes loads configuration
 * data into the view.
 */
package branovio.activity;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import branovio.instance.AppInstance;
import branovio.instance.BasketInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.model.Address;
import branovio.model.Configuration;
import branovio.model.Order;
import branovio.model.Payment;
import branovio.model.Product;
import branovio.model.User;
import branovio.view.BasketView;

import java.util.ArrayList;

public class BasketActivity extends BaseActivity {
	private BasketView basketView;
	/**
	 * Set only by a successful prepareOrder and cleared when it starts; submitOrder sends whatever
	 * value this holds.
	 */
	public String basketId;

	@Override
	public void onCreate() {
		setContentView();
	}
	
	@Override
	public View createViewObject() {
		return basketView = new BasketView(this);
	}
	
	@Override
	public void updateBasket() {
		// The base class handles the update first, then the view redraws the basket.
		super.updateBasket();
		basketView.updateBasket();
	}
	
	@Override
	public void updateUser() {
		super.updateUser();
		basketView.updateUser(true);
	}

	public void prepareOrder() {
		// Cleared first so a failed prepare cannot leave an earlier basket's id for submitOrder.
		basketId = null;
		// The current address must have a province and a city; the zone is optional.
		Address address = basketView.currentAddress;
		Order order = new Order();
		if(address.getZone() != null)
			order.setNeighbourhood_id(address.getZone().getID());
		order.setProvince_id(address.getProvince().getID());
		order.setCity_id(address.getCity().getID());
		order.setPost_code(address.getPostCode());
		order.setAddress(address.getPostAddress());
		ArrayList<Product> list = new ArrayList<>();
		// Each product is reduced to its id and basket quantity. Null entries and counts of zero
		// or less are skipped, so counts {p1: 2, p2: 0} send one line, p1 x2.
		for(Product product : basketView.products) {
			if(product == null)
				continue;
			int basketCount = BasketInstance.getInstance().getCounter(product);
			if(basketCount <= 0)
				continue;
			Product basketProduct = new Product();
			basketProduct.setProduct_id(product.getProduct_id());
			basketProduct.setQuantity(basketCount);
			list.add(basketProduct);
		}
		order.setBasket_info(list.toArray(new Product[list.size()]));
		context.oracle().prepareOrder(new ResultInterface() {
			@Override
			public void onBefore() {
				basketView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				basketView.setRefreshing(false);
				Order apiContainer = GSON.fromJson(result, Order.class);
				// If the reply has no data, basketId stays null, the view is not updated and no
				// error is shown.
				if(apiContainer != null && apiContainer.getData() != null) {
					basketId = apiContainer.getData().getBasket_id();
					basketView.fetch(apiContainer.getData());
				}
			}
			
			@Override
			public void onError(String result) {
				basketView.setRefreshing(false);
				showError(this, result);
			}
			
			@Override
			public void onConnection() {
				basketView.setRefreshing(false);
				showConnection(this);
			}

			@Override
			public void onRetry() {
				prepareOrder();
			}
		}, order);
	}
	
	public void submitOrder() {
		// Uses the cached user without a null check, so a user must be present here.
		User user = UserInstance.getUser(context);
		Address address = basketView.currentAddress;
		Order order = new Order();
		// The username fills the first name, and the phone number fills both the mobile and phone
		// fields.
		order.setFirst_name(user.getUsername());
		order.setLast_name("Branovio");
		order.setMobile(user.getPhone_number());
		order.setPhone(user.getPhone_number());
		order.setAddress(address.getPostAddress());
		order.setPost_code(address.getPostCode());
		order.setDescription(basketView.currentDescription);
		order.setPart_date(basketView.currentDate);
		order.setBasket_id(basketId);
		order.setEmail(basketView.currentEmail);
		// Keeps a handle on the activity for the redirect made inside the callback.
		final BasketActivity that = this;
		context.oracle().submitOrder(new ResultInterface() {
			@Override
			public void onBefore() {
				basketView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				basketView.setRefreshing(false);
				Payment payment = new Payment();
				Payment apiContainer = GSON.fromJson(result, Payment.class);
				// With a link, the message and link are stored in AppInstance together with type
				// SHOP for PaymentActivity to read.
				if(apiContainer != null && apiContainer.getData() != null && apiContainer.getData().getPayment_link() != null) {
					payment.setPayment_link(apiContainer.getData().getPayment_link());
					payment.setPayment_message("خرید از فروشگاه دمبل");
					AppInstance.getInstance().setPayment(payment);
					AppInstance.getInstance().setPaymentType(PaymentActivity.PaymentType.SHOP);
					that.context.redirect(PaymentActivity.class);
				} else {
					// No link is taken to mean the order was paid from credit, which a profile
					// reload then confirms.
					getProfile();
				}
			}
			
			@Override
			public void onError(String result) {
				basketView.setRefreshing(false);
				showError(this, result);
			}
			
			@Override
			public void onConnection() {
				basketView.setRefreshing(false);
				showConnection(this);
			}

			@Override
			public void onRetry() {
				submitOrder();
			}
		}, order);
	}
	
	/**
	 * Refreshes the cached user after a credit purchase, broadcasts the update, shows a message,
	 * clears the basket and closes the screen. A reply without data is handled as an error with a
	 * null message.
	 */
	private void getProfile() {
		final ResultInterface resultInterface = new ResultInterface() {
			@Override
			public void onBefore() {
				basketView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				basketView.setRefreshing(false);
				User apiContainer = GSON.fromJson(result, User.class);
				if(apiContainer != null && apiContainer.getData() != null) {
					UserInstance.setUser(apiContainer.getData(), context);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BaseActivity.UPDATE"));
					context.toast("محصولات مورد نظر شما با موفقیت و از طریق اعتبار خریداری شد");
					BasketInstance.getInstance().clear(context);
					finish();
				} else {
					onError(null);
				}
			}
			
			@Override
			public void onError(String result) {
				showError(this, result);
				basketView.setRefreshing(false);
			}
			
			@Override
			public void onConnection() {
				showConnection(this);
				basketView.setRefreshing(false);
			}

			@Override
			public void onRetry() {
				getProfile();
			}
		};
		oracle().getProfile(resultInterface);
	}
	
	/**
	 * Sends an empty Order as the request body and passes the returned configuration data to the
	 * view.
	 */
	public void getAvailableTimes() {
		Order order = new Order();
		context.oracle().getConfig(new ResultInterface() {
			@Override
			public void onBefore() {
				basketView.setRefreshing(true);
			}
			
			@Override
			public void onResult(String result) {
				basketView.setRefreshing(false);
				Configuration apiContainer = GSON.fromJson(result, Configuration.class);
				if(apiContainer != null && apiContainer.getData() != null) {
					basketView.fetch(apiContainer.getData());
				}
			}
			
			@Override
			public void onError(String result) {
				basketView.setRefreshing(false);
				showError(this, result);
			}
			
			@Override
			public void onConnection() {
				basketView.setRefreshing(false);
				showConnection(this);
			}

			@Override
			public void onRetry() {
				getAvailableTimes();
			}
		}, order);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the basket when the redirect it started returns with result code 64; REDIRECT is
		// the request code from the base class.
		if(requestCode == REDIRECT && resultCode == 64)
			finish();
	}
}
