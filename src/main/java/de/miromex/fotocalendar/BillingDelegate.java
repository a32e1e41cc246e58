package de.miromex.fotocalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import de.miromex.fotocalendar.billing.IabHelper;
import de.miromex.fotocalendar.billing.IabResult;
import de.miromex.fotocalendar.billing.Inventory;
import de.miromex.fotocalendar.billing.Purchase;
import de.miromex.fotocalendar.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles in-app billing setup, inventory queries and consumption of donation
 * purchases for an activity.
 */
public class BillingDelegate {

	// The helper object
	IabHelper billingHelper;

	protected SkuDetails smallDonationDetails;
	protected SkuDetails mediumDonationDetails;
	protected SkuDetails largeDonationDetails;

	// Callback for when the inventory query is finished
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d("Foto Calendar Widget", "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				// The UI is refreshed even on failure, so it is not left waiting for a query that
				// will not arrive.
				updateUi();
				return;
			}

			Log.d("Foto Calendar Widget", "Query inventory was successful.");

			// Each details field stays null when the query returned no details for that SKU, and
			// the getters below then return null.
			smallDonationDetails = inventory.getSkuDetails("donation.minimal");
			mediumDonationDetails = inventory.getSkuDetails("donation.medium");
			largeDonationDetails = inventory.getSkuDetails("donation.large");
			// Consuming an owned donation lets it be bought again; each consumption runs
			// asynchronously and reports to mConsumeFinishedListener.
			consumeIfPurchased(inventory.getPurchase("donation.minimal"));
			consumeIfPurchased(inventory.getPurchase("donation.medium"));
			consumeIfPurchased(inventory.getPurchase("donation.large"));

			updateUi();
			Log.d("Foto Calendar Widget", "Initial inventory query finished; enabling main UI.");
		}

		/**
		 * Consumes the given donation purchase, if there is one.
		 * 
		 * @param donationPurchase
		 */
		private void consumeIfPurchased(Purchase donationPurchase) {
			if (donationPurchase != null && verifyDeveloperPayload(donationPurchase)) {
				billingHelper.consumeAsync(donationPurchase, mConsumeFinishedListener);
			}
		}

		// Called when consumption is complete
		final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d("Foto Calendar Widget", "Consumption finished. Purchase: " + purchase
						+ ", result: " + result);

				if (result.isSuccess()) {
					// If we consumed the purchase, we successfully got a donation
					Log.d("Foto Calendar Widget", "Consumption successful. Provisioning.");
				} else {
					Log.d("Foto Calendar Widget", "Error while consuming: " + result);
				}
				Log.d("Foto Calendar Widget", "End consumption flow.");
			}
		};
	};
	private final Activity activity;

	/**
	 * @param activity
	 */
	public BillingDelegate(Activity activity) {
		this.activity = activity;

	}

	/**
	 * Setup is asynchronous; until this has run, getBillingHelper returns null.
	 */
	public void initBilling() {
		// This is the Google Base64-encoded RSA public key used to authenticate
		// your application.
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Compute your public key and store it in base64EncodedPublicKey
		Log.d("Foto Calendar Widget", "Creating IAB helper.");
		billingHelper = new IabHelper(activity, base64EncodedPublicKey);
		
		// enable debug logging (for a production application, you should set
		// this to false).
		billingHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d("Foto Calendar Widget", "Starting setup.");
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("Foto Calendar Widget", "Setup finished.");

				// On response 3 the UI is only refreshed, with no dialog; any other failure shows
				// an alert and leaves the UI as it is.
				if (!result.isSuccess()) {
					// Setup failed somehow
					if (result.getResponse() == 3) {
						// no billing api available
						updateUi();
					} else {
						// There was a problem.
						complain("Problem setting up in-app billing: " + result);
					}
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d("Foto Calendar Widget", "Setup successful. Querying inventory.");
				
				List<String> skuDetails = new ArrayList<String>();
				skuDetails.add("donation.minimal");
				skuDetails.add("donation.medium");
				skuDetails.add("donation.large");
				
				// Passing true also fetches SKU details, so the donation prices can be read. These
				// SKU names must match the ones the inventory listener looks up.
				billingHelper.queryInventoryAsync(true, skuDetails, mGotInventoryListener);
			}
		});
	}

	/**
	 * Accepts every purchase; the developer payload is not checked.
	 * 
	 * @param p
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	public IabHelper getBillingHelper() {
		return billingHelper;
	}

	public SkuDetails getSmallDonationDetails() {
		return smallDonationDetails;
	}

	public SkuDetails getMediumDonationDetails() {
		return mediumDonationDetails;
	}

	public SkuDetails getLargeDonationDetails() {
		return largeDonationDetails;
	}

	public Activity getActivity() {
		return activity;
	}
	public IabHelper.QueryInventoryFinishedListener getmGotInventoryListener() {
		return mGotInventoryListener;
	}

	public void updateUi() {
		Intent intent = new Intent(activity.getIntent());

		// Delivers a one-shot result with request code 10003, carrying a copy of the launch
		// intent, to this activity's onActivityResult.
		PendingIntent pendingIntent = this.activity.createPendingResult(10003, intent,
				PendingIntent.FLAG_ONE_SHOT);
		if (pendingIntent != null) {
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				complain(e.getLocalizedMessage());
			}
		}
	}

	void complain(String message) {
		Log.e("Foto Calendar Widget", "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// No dialog is shown once the activity is finishing, because a dialog needs a live window.
		if (!activity.isFinishing()) {
			AlertDialog.Builder bld = new AlertDialog.Builder(activity);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d("Foto Calendar Widget", "Showing alert dialog: " + message);
			bld.create().show();
		}
	}

	/**
	 * Can be called more than once; after the first call the helper is null and any error from
	 * disposing it is only logged.
	 */
	public void dispose() {
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Throwable tr) {
				Log.d("Foto Calendar Widget", "tried to dispose billing helper", tr);
			}
			billingHelper = null;
		}
	}

}
