package de.miromex.fotocalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import de.miromex.fotocalendar.billing.IabHelper;
import de.miromex.fotocalendar.billing.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class RateAndDonateActivityTest {
	private static final String PAGE = "details?id=de.miromex.fotocalendar";

	@After
	public void noOffer() {
		IabHelper.offerForTest();
	}

	@Test
	public void withoutBillingOnlyRatingIsOfferedAndClosingWaitsForTheQuery() {
		CalendarListActivity list = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.rateAndDonate_button);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(RateAndDonateActivity.class.getName(), intent.getComponent().getClassName());

		RateAndDonateActivity activity = Robolectric.buildActivity(RateAndDonateActivity.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.textView_calendarReady).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertFalse(activity.findViewById(R.id.button_ok).isEnabled());
		assertFalse(activity.findViewById(R.id.button_cancel).isEnabled());
		pressBack(activity);
		assertFalse(activity.isFinishing());

		queryEnded(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.radio_donateSmall).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.radio_donateMedium).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.radio_donateLarge).getVisibility());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_review)).isChecked());

		// no app takes market: links, only a browser: the web page opens, the dialog stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installViewer("http");
		activity.findViewById(R.id.button_ok).performClick();
		assertView("http://play.google.com/store/apps/" + PAGE, shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		installViewer("market");
		activity.findViewById(R.id.button_ok).performClick();
		assertView("market://" + PAGE, shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());

		activity = Robolectric.buildActivity(RateAndDonateActivity.class, intent).setup().get();
		queryEnded(activity);
		activity.findViewById(R.id.radio_notYet).performClick();
		activity.findViewById(R.id.button_ok).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity = Robolectric.buildActivity(RateAndDonateActivity.class, intent).setup().get();
		queryEnded(activity);
		activity.findViewById(R.id.button_cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void donationIsBoughtConsumedTrackedThenRatingOpens() {
		IabHelper.offerForTest(new SkuDetails("donation.minimal", "Small (Photo Calendar)", "0,99 €", "..."),
				new SkuDetails("donation.medium", "Medium (Photo Calendar)", "1,99 €", "..."),
				new SkuDetails("donation.large", "Large (Photo Calendar)", "4,99 €", "..."));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateAndDonateActivity.class)
				.putExtra(RateAndDonateActivity.EXTRA_DOWNLOADED, true);
		RateAndDonateActivity activity = Robolectric.buildActivity(RateAndDonateActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_calendarReady).getVisibility());

		queryEnded(activity);
		assertEquals("Small (0,99 €)", text(activity, R.id.radio_donateSmall));
		assertEquals("Medium (1,99 €)", text(activity, R.id.radio_donateMedium));
		assertEquals("Large (4,99 €)", text(activity, R.id.radio_donateLarge));
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_donateMedium)).isChecked());

		activity.findViewById(R.id.button_ok).performClick();
		IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10001, purchase.requestCode);
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());

		boolean tracked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			tracked |= item.msg.contains("hitType=transaction") && item.msg.contains("revenue=2.0");
		}
		assertTrue(tracked);
		assertView("market://" + PAGE, shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	/** The result the phone delivers through the pending result BillingDelegate.updateUi asks for. */
	private static void queryEnded(Activity activity) {
		shadowOf(activity).callOnActivityResult(10003, Activity.RESULT_OK, new Intent(activity.getIntent()));
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void installViewer(String scheme) {
		ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packageManager.addIntentFilterForActivity(viewer, filter);
	}

	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
