package de.miromex.fotocalendar;

public interface Constants {
	// Foto Calendar Widget
	static final String TAG = "Foto Calendar Widget";

	/**
	 * As CalendarUploader's origin, selects the sheets built under this code.
	 */
	static final String LOCAL_BOOKING_CODE = "_LOCAL0_";

	// (arbitrary) request code for the purchase flow
	static final int RC_DONATION_PURCHASE = 10001;
	/**
	 * Chained from the purchase code, so the request codes stay distinct: 10002 and 10003.
	 */
	static final int RC_CREATE_CALENDAR = RC_DONATION_PURCHASE + 1;
	static final int RC_UPDATE_UI = RC_CREATE_CALENDAR + 1;

	// Billing responses
	static final int RESULT_BILLING_UNAVAILABLE = 3;

	// SKUs for donations
	static final String SMALL_DONATION = "donation.minimal";
	static final String MEDIUM_DONATION = "donation.medium";
	static final String LARGE_DONATION = "donation.large";
}
