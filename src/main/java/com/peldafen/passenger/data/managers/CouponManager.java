/*
 * Provides coupon lookups by code over the backend's REST API. CouponManager builds one
 * CouponRepository through Backend's shared rest adapter, whose contract adds a GET "/coupon"
 * route under the name getCoupon. getCoupon sends the code as the "couponCode" parameter, turns
 * the JSON reply into a Coupon, and hands it to the caller's callback, or passes the error on
 * unchanged.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Coupon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponManager {
	private final CouponRepository mCouponRepository;

	CouponManager(Backend backend){
		// The repository is created once per manager from Backend.getRestAdapter(), so its calls
		// go through the adapter Backend creates on first use, carrying the company id and api key
		// headers.
		mCouponRepository = backend.getRestAdapter().createRepository(
				CouponRepository.class);
	}
	
	
	
	public CouponRepository getCouponRepository() {
		return mCouponRepository;
	}

	public static class CouponRepository extends
			PersistedModelRepository<Coupon> {
		public CouponRepository() {
			super("coupon", "coupon", Coupon.class);
		}
		
		@Override
		public RestContract createContract() {
			RestContract aux = super.createContract();

			// Add more api functions
			String className = getClassName();
			// The name className + ".getCoupon" must match the "getCoupon" passed to
			// invokeStaticMethod below; that name ties the call to this GET route.
			aux.addItem(new RestContractItem("/coupon", "GET"), className
					+ ".getCoupon");
			return aux;
		}
		
		/**
		 * Given a coupon code returns a coupon with the respective discount.
		 * @param couponCode the coupon code to look up.
		 * @param callback Returns a coupon if exists.
		 */
		public void getCoupon(String couponCode, final ObjectCallback<Coupon> callback){
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("couponCode", couponCode);
			
			invokeStaticMethod("getCoupon", parameters,
					new Adapter.JsonObjectCallback() {
						@Override
						public void onError(Throwable error) {
							callback.onError(error);
						}

						@Override
						public void onSuccess(JSONObject response) {
							// The reply is converted first to an attribute map and then into a
							// Coupon bean with BeanUtil, rather than through the repository's
							// createObject.
							Map<String, Object> attributes = JsonUtil
									.fromJson(response);
							Coupon coupon = BeanUtil.objectFromMap(attributes,
									Coupon.class);
							callback.onSuccess(coupon);
						}
					});
		}
	}
}
