/*
 * Shows a dialog that offers to rate the app in the store or to make one of three in-app
 * donations. onCreate builds a BillingDelegate, disables the buttons and the back key, and starts
 * billing; when request code 10003 reaches onActivityResult, the donation choices are filled with
 * store prices and closing is allowed. The positive button either finishes, opens the store page,
 * or starts a purchase flow whose result comes back through onActivityResult to the purchase
 * listener. A successful donation is consumed, then the store page is opened. Analytics events and
 * activity lifecycle hits are sent through EasyTracker.
 */
package de.miromex.fotocalendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.miromex.fotocalendar.billing.IabHelper;
import de.miromex.fotocalendar.billing.IabResult;
import de.miromex.fotocalendar.billing.Purchase;
import de.miromex.fotocalendar.billing.SkuDetails;

public class RateAndDonateActivity extends Activity {
	/**
	 * Boolean intent extra read by showThankYouLine; the calendar-ready line is shown only when it
	 * is present and true.
	 */
	public static final String EXTRA_DOWNLOADED = "extra.downloaded";
	private BillingDelegate billing;
	private RadioButton reviewButton;
	private Button negativeButton;
	private Button positiveButton;
	/**
	 * True from onCreate until request code 10003 arrives; setupRadioButtons uses it to choose
	 * between the spinner and the donation choices.
	 */
	private boolean isQueryingSkuDetails;
	/**
	 * Gates the back key; it is changed only through allowUserCloseDialog, so it always matches
	 * the enabled state of both buttons.
	 */
	private boolean allowClose;
	/**
	 * The three size buttons are assigned only in the non-querying branch of setupRadioButtons;
	 * the positive button stays disabled until that branch has run, so its click handler never
	 * reads them unassigned.
	 */
	private RadioButton smallButton;
	private RadioButton mediumButton;
	private RadioButton largeButton;
	
	/**
	 * After a donation is consumed, opens the store page for rating; a failed consumption is only
	 * logged and the dialog stays open.
	 */
	final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("Foto Calendar Widget", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("Foto Calendar Widget", "Consumption successful. Provisioning.");
                launchPlayStoreForRating();
            } else {
                Log.d("Foto Calendar Widget", "Error while consuming: " + result);
            }
            Log.d("Foto Calendar Widget", "End consumption flow.");
        }
    };
	final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    	= new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d("Foto Calendar Widget", "Purchase finished: " + result + ", purchase: " + purchase);
            // A failed purchase or a rejected payload ends here, so nothing is consumed or
            // tracked.
            if (result.isFailure()) {
                return;
            }
            
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            Log.d("Foto Calendar Widget", "Purchase successful.");
            
            String sku = purchase.getSku();
            // Only the three donation SKUs are consumed and tracked; a purchase of any other SKU
            // is accepted and left as it is.
            if (sku.equals("donation.minimal") || sku.equals("donation.medium") || sku.equals("donation.large")) {
                // donations are consumable, so consume them right away
                Log.d("Foto Calendar Widget", "Purchase is gas. Starting gas consumption.");
                billing.getBillingHelper().consumeAsync(purchase, mConsumeFinishedListener);
                // The transaction is tracked as soon as consumption starts, not when it completes.
                trackPurchase(purchase);
            } 
            
			
		}

		// Reports the donation as one transaction plus one item. The amount comes from a fixed
		// per-SKU table, not from the store price: donation.medium gives 2.0 EUR with tax and
		// shipping 0 and quantity 1. An unknown SKU returns before anything is sent.
		private void trackPurchase(Purchase purchase) {
			EasyTracker easyTracker = EasyTracker.getInstance(RateAndDonateActivity.this);
            
                        // TODO: is the price a double instead of a decimal!?
			String transactionId = purchase.getOrderId();
            String sku = purchase.getSku();
            double amount;
            String currency = "EUR";
            SkuDetails details;
            if ("donation.minimal".equals(sku)) {
              details = billing.getSmallDonationDetails();
              amount = 1D;
            } else if ("donation.medium".equals(sku)) {
              details = billing.getMediumDonationDetails();
              amount = 2D;
            } else if ("donation.large".equals(sku)) {
              details = billing.getLargeDonationDetails();
              amount = 5D;
            } else {
                return;
            }
            // The transaction hit goes first; the item hit then repeats the same order id so that
            // the two are linked.
            easyTracker.send(MapBuilder.createTransaction(transactionId,                                          
                               "In-app Play Store",
                               amount,
                               0D,
                               0D,
                                currency).build());

            easyTracker.send(MapBuilder.createItem(transactionId,                     
                    details.getTitle(),
                    sku,
                    "Donation",
                    amount,
                    1L,
                    currency).build());
        }

		/** Verifies the developer payload of a purchase. */
		private boolean verifyDeveloperPayload(Purchase p) {
			return true;
		}
    };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the feature drawable can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.activity_rate_and_donate);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.rating_half_important);

		// The delegate is created before any view setup, but initBilling is called only after the
		// buttons are disabled, so the dialog cannot be closed while SKU details are being
		// queried.
		this.billing = new BillingDelegate(this);
		
		// Set before setupRadioButtons so that its first call shows the spinner instead of the
		// prices.
		isQueryingSkuDetails = true;
		
		this.positiveButton = (Button) findViewById(R.id.button_ok);
		this.negativeButton = (Button) findViewById(R.id.button_cancel);
		allowUserCloseDialog(false);
	
		billing.initBilling();

		final TextView dialogTitle = (TextView) findViewById(R.id.alertTitle);
		dialogTitle.setText(R.string.dialog_rateTitle);
		
		showThankYouLine();

		setupRadioButtons();

		setupButtonListeners();
	}
	
	/**
	 * Enables or disables both buttons and the back key together.
	 */
	private void allowUserCloseDialog(boolean allow) {
		positiveButton.setEnabled(allow);
		negativeButton.setEnabled(allow);
		this.allowClose = allow;
	}
	
	@Override
	public void onBackPressed() {
		// The back key does nothing while closing is not allowed.
		if (allowClose) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// activityStart and activityStop are paired in onStart and onStop so that analytics sees
		// the screen session.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Sends a single button_press event with value 0 before the store page is opened.
	 */
	public void trackRating() {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "button_press",  // Event action (required)
                "rate_and_review",   // Event label
                0L)            // Event value
                .build());
		
	}

	private void setupButtonListeners() {
		this.positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				
				// The "not yet" choice closes the dialog without tracking or billing.
				RadioButton notYet = (RadioButton) findViewById(R.id.radio_notYet);				
				if (notYet.isChecked()) {
					finish();
					return;
				}
				
				// Any checked choice other than "review" is treated as a donation, and its SKU is
				// taken from the size buttons.
				if (!reviewButton.isChecked()) {
					String sku = "";
					if (smallButton.isChecked()) {
						sku = "donation.minimal";
					} else if (mediumButton.isChecked()) {
						sku = "donation.medium";
					} else if (largeButton.isChecked()) {
						sku = "donation.large";
					}
					
					// 10001: request code of the purchase flow
					billing.getBillingHelper().launchPurchaseFlow(RateAndDonateActivity.this, sku, 10001, mPurchaseFinishedListener, payload);
				} else {
					trackRating();
					// This call finishes the dialog only if the market intent resolves.
					launchPlayStoreForRating();
				}
			}
		});
		
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupRadioButtons() {
		this.reviewButton = (RadioButton) findViewById(R.id.radio_review);
		// Runs twice: once from onCreate, which shows the spinner, and again from the 10003
		// result, which shows the priced choices.
		if (isQueryingSkuDetails) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			findViewById(R.id.radioGroupDonation).setVisibility(View.GONE);
			positiveButton.setEnabled(false);
		} else {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.radioGroupDonation).setVisibility(View.VISIBLE);
			positiveButton.setEnabled(true);
			
			smallButton = (RadioButton) findViewById(R.id.radio_donateSmall);
			fillPrice(billing.getSmallDonationDetails(), smallButton);
			
			mediumButton = (RadioButton) findViewById(R.id.radio_donateMedium);
			fillPrice(billing.getMediumDonationDetails(), mediumButton);
			
			largeButton = (RadioButton) findViewById(R.id.radio_donateLarge);
			fillPrice(billing.getLargeDonationDetails(), largeButton);
			
			// fillPrice hides a button whose details are missing, so the medium donation is
			// preselected when it is available and "review" is preselected otherwise.
			if (mediumButton.getVisibility() != View.GONE) {
				mediumButton.setChecked(true);
			} else {
				reviewButton.setChecked(true);				
			}
		}
	}

	private void showThankYouLine() {
		final Bundle extras = getIntent().getExtras();
		final View calendarReadyView = findViewById(R.id.textView_calendarReady);
		
		// Missing extras and a false flag both hide the line.
		if (extras == null || !extras.getBoolean(EXTRA_DOWNLOADED, false)) {
			calendarReadyView.setVisibility(View.GONE);
		} else {
			calendarReadyView.setVisibility(View.VISIBLE);			
		}
	}

	/**
	 * Tries the market: URI first and finishes only if that succeeds; if no activity handles it,
	 * falls back to the web store URL and leaves the dialog open.
	 */
	private void launchPlayStoreForRating() {
		final String pName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName)));
			finish();
		} catch (ActivityNotFoundException ex) {			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pName)));
		}
	}

	/**
	 * Sets a donation button's label from store data, or hides the button when the details are
	 * null. The title is cut at its first "(": "Coffee (App)" becomes "Coffee ".
	 */
	private void fillPrice(final SkuDetails donationDetails, final RadioButton button) {
		if (donationDetails != null) {
			String price = donationDetails.getPrice();
			String title = donationDetails.getTitle().split("\\(")[0];
			String description = donationDetails.getDescription();
			
			// The dialog_donate resource receives the title as its first argument and the price as
			// its second.
			String result = getString(R.string.dialog_donate, title, price);
			button.setText(result);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10001:
			// Pass on the activity result to the helper for handling
			if (!billing.getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 10003:
			// querying the SKU details has finished
			isQueryingSkuDetails  = false;
			setupRadioButtons();
			allowUserCloseDialog(true);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing is released when the activity is destroyed.
		billing.dispose();
	}


}
