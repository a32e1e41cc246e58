/*
 * Drives WidgetSettingsActivity as the configure screen for a widget created through the shadow
 * AppWidgetManager. It checks that each preference dialog writes to that widget's database row and
 * that accept either downloads the calendar or shows an error. click opens a preference's dialog,
 * ok and cancel press its buttons, select and position pick spinner entries by key, row reads the
 * widget row, and call makes raw HTTP requests to the test server.
 */
package de.miromex.fotocalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.miromex.fotocalendar.CalendarWidgetProvider;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.RateAndDonateActivity;
import de.miromex.fotocalendar.TestSupport;
import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.domain.Sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
	private Context context;
	private AppWidgetManager manager;

	@Before
	public void setUp() throws IOException {
		// The server address must be set before any activity reaches the REST client.
		TestSupport.server();
		context = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(context);
	}

	@Test
	public void settingsGoToTheRowAndOkDownloadsTheCalendar() throws Exception {
		// POST Calendar/ creates an empty server calendar and answers with its key.
		String key = new JSONObject(call("POST", "Calendar/", "")).getString("key");
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The JPEG is Base64 encoded and then URL encoded, because it travels as a form field and
		// Base64 output contains characters that form encoding must escape.
		String picture = URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), "UTF-8");
		for (int month = 1; month <= 12; month++) {
			// One sheet is posted for each month, 1 to 12.
			call("POST", "Sheet/", "calendar_key=" + key + "&month=" + month + "&picture=" + picture);
		}
		String code = new JSONObject(call("GET", "Calendar/" + key + "/", null)).getString("booking_code");

		int id = newWidget();
		WidgetSettingsActivity activity = open(id);
		Dialog dialog = click(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE);
		((TextView) dialog.findViewById(R.id.bookingCode)).setText(code.toLowerCase());
		// The code was typed in lower case, yet the row holds it as the server returned it.
		ok(dialog);
		assertEquals(code, row(id).getAsString("booking_code"));

		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_HOLIDAY);
		select(dialog, R.id.holiday_country, "de");
		// select idles 100 ms after each choice, so the region spinner is filled before it is used
		// and the town spinner after it.
		select(dialog, R.id.holiday_region, "by");
		Spinner towns = (Spinner) dialog.findViewById(R.id.holiday_town);
		assertEquals(View.VISIBLE, towns.getVisibility());
		// The town list for this region holds "ag" beyond its first entry.
		assertTrue(position(towns, "ag") > 0);
		ok(dialog);

		click(activity, WidgetSettingsActivity.PREF_KEY_THEME);
		// The theme dialog is a list; item 1 is the entry whose summary reads "Light".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();

		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_TRANSPARENCY);
		((SeekBar) dialog.findViewById(R.id.slider_preference_seekbar)).setProgress(4000);
		// Worked number: progress 4000 is stored as transparency 0.4, one tenth of 4000 divided by
		// 1000.
		ok(dialog);

		ContentValues row = row(id);
		assertEquals("de", row.getAsString("holiday_country"));
		assertEquals("by", row.getAsString("holiday_region"));
		assertEquals(1, (int) row.getAsInteger("theme"));
		assertEquals(0.4f, row.getAsFloat("transparency"), 0.001f);
		assertEquals(code, summary(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE));
		// The town spinner was left on its first entry, which the summary shows as "--" before the
		// region and country names.
		assertEquals("--, Bavaria, Germany", summary(activity, WidgetSettingsActivity.PREF_KEY_HOLIDAY));
		assertEquals("Light", summary(activity, WidgetSettingsActivity.PREF_KEY_THEME));
		assertEquals(context.getString(R.string.pref_summary_transparency),
				summary(activity, WidgetSettingsActivity.PREF_KEY_TRANSPARENCY));

		// Accept starts the download; the activity finishes once it is done.
		shadowOf(activity).clickMenuItem(R.id.accept_button);
		TestSupport.waitUntil(activity::isFinishing);
		for (int month = 1; month <= 12; month++) {
			assertTrue(Sheet.getFilenameForMonth(code, month).exists());
		}
		// The row is marked configured only after the accept succeeds.
		assertEquals(1, (int) row(id).getAsInteger("configured"));
		TextView monthView = (TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.textViewMonth);
		// The widget's view shows the current month's name, formatted with DateTime's default
		// locale.
		assertEquals(new DateTime().toString("MMMM"), monthView.getText().toString());
		assertResultOk(activity, id);
		// After a download the rating screen is started with extra.downloaded set.
		Intent rating = shadowOf(activity).getNextStartedActivity();
		assertEquals(RateAndDonateActivity.class.getName(), rating.getComponent().getClassName());
		assertTrue(rating.getBooleanExtra("extra.downloaded", false));

		// A second widget keeps the settings; its calendar is on the card, so the server is not asked.
		call("DELETE", "Calendar/" + key + "/", null);
		int second = newWidget();
		activity = open(second);
		// A new widget's row starts with the booking code chosen for the previous widget.
		assertEquals(code, row(second).getAsString("booking_code"));
		shadowOf(activity).clickMenuItem(R.id.accept_button);
		TestSupport.waitUntil(activity::isFinishing);
		assertResultOk(activity, second);
		// No rating screen is started when nothing was downloaded.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void codeRulesRegionsAndUnknownCodeEndInErrorDialog() {
		int id = newWidget();
		WidgetSettingsActivity activity = open(id);
		// A code shorter than eight characters is not kept; the row falls back to the default
		// calendar.
		typeCode(activity, "abc");
		assertEquals(BookingcodePreference.DEFAULT_CALENDAR, row(id).getAsString("booking_code"));
		assertEquals(context.getString(R.string.pref_defaultCalendar),
				summary(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE));
		// Eight letters or digits are accepted and stored in upper case.
		typeCode(activity, "zz99zz99");
		assertEquals("ZZ99ZZ99", row(id).getAsString("booking_code"));
		// a choice cancelled is dropped: the dialog opens again on the stored code
		Dialog dialog = click(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE);
		((TextView) dialog.findViewById(R.id.bookingCode)).setText("ab12cd34");
		// Cancelling drops the typed code, which the next opening of the dialog shows.
		cancel(dialog);
		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE);
		assertEquals("ZZ99ZZ99", ((TextView) dialog.findViewById(R.id.bookingCode)).getText().toString());
		cancel(dialog);

		// No country chosen: no regions, no holidays in the row.
		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_HOLIDAY);
		// The "--" key means no country, which hides the region spinner.
		select(dialog, R.id.holiday_country, "--");
		assertEquals(View.GONE, dialog.findViewById(R.id.holiday_region).getVisibility());
		ok(dialog);
		assertNull(row(id).getAsString("holiday_country"));
		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_HOLIDAY);
		select(dialog, R.id.holiday_country, "de");
		cancel(dialog);
		dialog = click(activity, WidgetSettingsActivity.PREF_KEY_HOLIDAY);
		// After the cancel, the country spinner is back at its first entry.
		assertEquals(0, ((Spinner) dialog.findViewById(R.id.holiday_country)).getSelectedItemPosition());
		cancel(dialog);

		// ZZ99ZZ99 is not on the server, so this accept ends in the error dialog.
		shadowOf(activity).clickMenuItem(R.id.accept_button);
		// the screen left while the calendar loads: Android parcels its saved state
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		// writeToParcel throws if the saved state holds a value that cannot be parcelled.
		state.writeToParcel(Parcel.obtain(), 0);
		// The wait lasts until the progress dialog is replaced by the next dialog.
		TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("ZZ99ZZ99"));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the error closes the settings and starts no rating screen.
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private int newWidget() {
		// The shadow manager creates the widget, and the provider info added below gives it a
		// configure activity and a minimum size.
		int id = shadowOf(manager).createWidget(CalendarWidgetProvider.class, R.layout.photocalendar);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, CalendarWidgetProvider.class);
		info.configure = new ComponentName(context, WidgetSettingsActivity.class);
		info.minWidth = 500;
		info.minHeight = 220;
		shadowOf(manager).putWidgetInfo(id, info);
		return id;
	}

	/** Starts the settings as the home screen does for a new widget. */
	private WidgetSettingsActivity open(int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, WidgetSettingsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup plus idling lets the preferences load from the widget's row before the test reads
		// them.
		WidgetSettingsActivity activity = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private Dialog click(WidgetSettingsActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The preference is found by identity among the list's items, and its index serves as
			// both position and id for the click.
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		// Idling for 100 ms lets the dialog show. Null is returned for preferences that are not
		// DialogPreferences.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
		return preference instanceof DialogPreference ? ((DialogPreference) preference).getDialog() : null;
	}

	private void typeCode(WidgetSettingsActivity activity, String text) {
		Dialog dialog = click(activity, WidgetSettingsActivity.PREF_KEY_BOOKINGCODE);
		((TextView) dialog.findViewById(R.id.bookingCode)).setText(text);
		ok(dialog);
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the listeners that store the choice.
		ShadowLooper.idleMainLooper();
	}

	private static void cancel(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void select(Dialog dialog, int spinnerId, String key) {
		Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
		spinner.setSelection(position(spinner, key));
		shadowOf(dialog.getContext().getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@SuppressWarnings("unchecked")
	private static int position(Spinner spinner, String key) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each spinner item is a map whose "Key" entry holds the value that is stored.
			if (key.equals(((Map<String, String>) spinner.getItemAtPosition(i)).get("Key"))) {
				return i;
			}
		}
		// -1 means no item has the key.
		return -1;
	}

	private static String summary(WidgetSettingsActivity activity, String key) {
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(activity.findPreference(key).getSummary());
	}

	private static void assertResultOk(Activity activity, int id) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result must carry the widget id; -1 is read back when it is missing.
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	private ContentValues row(int id) {
		Cursor cursor = new CalendarOpenHelper(context).getReadableDatabase()
				.query("widget", null, "_id = " + id, null, null, null, null);
		ContentValues values = new ContentValues();
		// With no row for the id, an empty ContentValues is returned.
		if (cursor.moveToFirst()) {
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		}
		cursor.close();
		return values;
	}

	private static String call(String method, String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server().getBaseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		// A null form sends no body, so GET and DELETE write nothing.
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test at once.
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
