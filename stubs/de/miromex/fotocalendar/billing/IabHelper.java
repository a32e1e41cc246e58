/*
 * Plain stand-in for the app's in-app billing helper, written only from the app's calls. It talks
 * to no billing service. By default billing is unavailable: setup fails with response 3. Only a
 * test calling offerForTest makes it offer SKUs; the purchase screen is then an activity started
 * for result, whose result the test delivers through handleActivityResult.
 * Every callback runs directly on the caller's thread.
 */
package de.miromex.fotocalendar.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class IabHelper {
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int USER_CANCELLED = -1005;

	/** SKUs the test's store offers; null means billing is unavailable. */
	private static List<SkuDetails> offered;
	private static int orders;

	private boolean debugLogging;
	private int flowRequestCode = -1;
	private OnIabPurchaseFinishedListener flowListener;
	private String flowSku;
	private String flowPayload;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The context and key are not used.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: makes every helper offer the given SKUs. With no arguments billing is
	 * unavailable again, as by default.
	 */
	public static void offerForTest(SkuDetails... offeredSkus) {
		offered = offeredSkus.length == 0 ? null : Arrays.asList(offeredSkus);
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(offered == null ? unavailable() : success("Setup successful."));
	}

	/**
	 * Reports the offered details for the asked SKUs (when querySkuDetails is true) and no
	 * purchases.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		if (offered == null) {
			listener.onQueryInventoryFinished(unavailable(), null);
			return;
		}
		Inventory inventory = new Inventory();
		for (SkuDetails details : offered) {
			if (querySkuDetails && moreSkus.contains(details.getSku())) {
				inventory.addSkuDetails(details);
			}
		}
		listener.onQueryInventoryFinished(success("Inventory refresh successful."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, success("Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * Starts the purchase screen for result; the flow ends in handleActivityResult. Without an
	 * offer the listener is told at once that billing is unavailable.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (offered == null) {
			listener.onIabPurchaseFinished(unavailable(), null);
			return;
		}
		flowRequestCode = requestCode;
		flowListener = listener;
		flowSku = sku;
		flowPayload = extraData;
		act.startActivityForResult(new Intent("de.miromex.fotocalendar.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * Ends the pending purchase flow if the request code is its own; returns false otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (flowListener == null || requestCode != flowRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = flowListener;
		flowListener = null;
		if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(success("Success"), new Purchase(flowSku, "order." + (++orders), flowPayload));
		} else {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User cancelled"), null);
		}
		return true;
	}

	public void dispose() {
		flowListener = null;
	}

	private IabResult success(String message) {
		return log(new IabResult(0, message));
	}

	private IabResult unavailable() {
		return log(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	private IabResult log(IabResult result) {
		if (debugLogging) {
			Log.d("IabHelper", result.toString());
		}
		return result;
	}
}
