package de.miromex.fotocalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ActionMenuView;

import de.miromex.fotocalendar.domain.CalendarOpenHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarListActivityTest {

	static void sql(String... statements) {
		SQLiteDatabase db = new CalendarOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String statement : statements) {
			db.execSQL(statement);
		}
		db.close();
	}

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static String date(int month) {
		return DateTimeFormat.shortDateTime().withLocale(Locale.getDefault())
				.print(new DateTime(2014, month, 1, 10, 0, DateTimeZone.UTC));
	}

	/** The menu the action bar shows, as the window last built it. */
	private static Menu actionBarMenu(View view) {
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}

	@Test
	public void listsLocalFirstThenByDateAndHintsUntilAWidgetIsConfigured() {
		CalendarListActivity empty = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		assertEquals(View.GONE, empty.findViewById(R.id.nearlyThere).getVisibility());

		sql("INSERT INTO calendar (booking_code, created, key) VALUES ('AAAA1111', '2014-05-01T10:00:00', 'k1')",
				"INSERT INTO calendar (booking_code, created) VALUES ('_LOCAL0_', '2014-06-01T10:00:00')",
				"INSERT INTO calendar (booking_code, created, key) VALUES ('ZZZZ2222', '2014-01-01T10:00:00', 'k3')",
				"INSERT INTO widget (_id, booking_code, configured) VALUES (7, 'AAAA1111', 0)");
		ActivityController<CalendarListActivity> controller = Robolectric.buildActivity(CalendarListActivity.class).setup();
		CalendarListActivity activity = controller.get();
		ListView list = activity.getListView();
		assertEquals(3, list.getCount());
		assertEquals(activity.getString(R.string.list_item_local_calendar, 2, date(6)), row(list, 0));
		assertEquals(activity.getString(R.string.list_item_calendar, 3, date(1), "ZZZZ2222"), row(list, 1));
		assertEquals(activity.getString(R.string.list_item_calendar, 1, date(5), "AAAA1111"), row(list, 2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nearlyThere).getVisibility());

		sql("UPDATE widget SET configured = 1");
		controller.pause().resume();
		assertEquals(View.GONE, activity.findViewById(R.id.nearlyThere).getVisibility());
	}

	@Test
	public void menuRowSelectionHelpAndWidgetHelp() {
		sql("INSERT INTO calendar (booking_code, created, key) VALUES ('AAAA1111', '2014-05-01T10:00:00', 'k1')");
		CalendarListActivity activity = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertFalse(actionBarMenu(activity.getWindow().getDecorView()).findItem(R.id.share_button).isVisible());
		ListView list = activity.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		ShadowLooper.idleMainLooper();
		Menu menu = actionBarMenu(activity.getWindow().getDecorView());
		assertTrue(menu.findItem(R.id.share_button).isVisible() && menu.findItem(R.id.delete_button).isVisible());

		shadow.clickMenuItem(R.id.help_button);
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertTrue(links[0].getURL().startsWith("https://www.youtube.com/"));

		activity.findViewById(R.id.button2_addWidgetHelp).performClick();
		Intent search = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("com.google.android.youtube", search.getPackage());
		shadow.clickMenuItem(R.id.rateAndDonate_button);
		assertEquals(RateAndDonateActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
