/*
 * Plain stand-in for the app's in-app billing helper, written only from the app's calls. It talks
 * to no billing service. By default billing is unavailable: setup and purchase flows fail with
 * response 3. Only a test calling offerForTest makes it offer SKUs; the purchase screen is then an
 * activity started for result, whose result the test delivers through handleActivityResult.
 * Every callback runs directly on the caller's thread.
 */
package de.miromex.fotocalendar.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IabHelper {
	private static final String TAG = "IabHelper";

	/** Action of the intent started by launchPurchaseFlow. */
	private static final String ACTION_PURCHASE = "de.miromex.fotocalendar.billing.PURCHASE";

	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_NOT_OWNED = 8;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String UNAVAILABLE_MESSAGE = "Billing service unavailable on device.";

	/** SKUs the test's store offers; null means billing is unavailable. */
	private static volatile List<SkuDetails> offered;

	private static final AtomicInteger orderCounter = new AtomicInteger();

	private boolean debugLogging;

	private boolean flowPending;
	private int flowRequestCode;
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
		if (offeredSkus == null || offeredSkus.length == 0) {
			offered = null;
			return;
		}
		List<SkuDetails> list = new ArrayList<SkuDetails>();
		for (SkuDetails details : offeredSkus) {
			if (details != null) {
				list.add(details);
			}
		}
		offered = Collections.unmodifiableList(list);
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		IabResult result;
		if (offered == null) {
			result = new IabResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
		} else {
			result = new IabResult(0, "Setup successful.");
		}
		logDebug("startSetup: " + result);
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
	}

	/**
	 * Reports the offered details for the asked SKUs (when querySkuDetails is true) and no
	 * purchases.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		List<SkuDetails> offer = offered;
		IabResult result;
		Inventory inventory = null;
		if (offer == null) {
			result = new IabResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
		} else {
			inventory = new Inventory();
			if (querySkuDetails && moreSkus != null) {
				for (SkuDetails details : offer) {
					if (moreSkus.contains(details.getSku())) {
						inventory.addSkuDetails(details);
					}
				}
			}
			result = new IabResult(0, "Inventory refresh successful.");
		}
		logDebug("queryInventoryAsync: " + result);
		if (listener != null) {
			listener.onQueryInventoryFinished(result, inventory);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result;
		if (purchase == null) {
			result = new IabResult(ITEM_NOT_OWNED, "No purchase to consume.");
		} else {
			result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
		}
		logDebug("consumeAsync: " + purchase + ", " + result);
		if (listener != null) {
			listener.onConsumeFinished(purchase, result);
		}
	}

	/**
	 * Starts the purchase screen for result; the flow ends in handleActivityResult. Without an
	 * offer the listener is told at once that billing is unavailable.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (offered == null) {
			IabResult result = new IabResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
			logDebug("launchPurchaseFlow: " + result);
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
			return;
		}
		if (flowPending) {
			logDebug("launchPurchaseFlow: replacing the pending flow for " + flowSku);
		}
		flowPending = true;
		flowRequestCode = requestCode;
		flowListener = listener;
		flowSku = sku;
		flowPayload = extraData;
		logDebug("launchPurchaseFlow: sku " + sku + ", request code " + requestCode);
		try {
			act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
		} catch (ActivityNotFoundException e) {
			clearFlow();
			IabResult result = new IabResult(SEND_INTENT_FAILED, "Failed to send intent.");
			logDebug("launchPurchaseFlow: " + result);
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
		}
	}

	/**
	 * Ends the pending purchase flow if the request code is its own; returns false otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!flowPending || requestCode != flowRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = flowListener;
		String sku = flowSku;
		String payload = flowPayload;
		clearFlow();

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			if (isOffered(sku)) {
				purchase = new Purchase(sku, "order." + orderCounter.incrementAndGet(), payload);
				result = new IabResult(0, "Success");
			} else {
				result = new IabResult(ITEM_UNAVAILABLE, "Item unavailable: " + sku);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User cancelled");
		} else {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("handleActivityResult: " + result + ", " + purchase);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void dispose() {
		logDebug("dispose");
		clearFlow();
	}

	private static boolean isOffered(String sku) {
		List<SkuDetails> offer = offered;
		if (offer == null || sku == null) {
			return false;
		}
		for (SkuDetails details : offer) {
			if (sku.equals(details.getSku())) {
				return true;
			}
		}
		return false;
	}

	private void clearFlow() {
		flowPending = false;
		flowRequestCode = 0;
		flowListener = null;
		flowSku = null;
		flowPayload = null;
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
