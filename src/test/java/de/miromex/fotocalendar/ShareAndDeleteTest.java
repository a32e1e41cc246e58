/*
 * Drives CalendarListActivity under Robolectric against the CalendarServer that TestSupport
 * starts. It checks three behaviours. Share uploads a local calendar's twelve sheets, moves its
 * row, widget row and photo folder to the returned booking code, and offers that code for sending.
 * A failed upload leaves all of that in place. Delete asks before removing a keyed calendar from
 * the server and the device, but drops a keyless one at once. Each test seeds the database and
 * photo folders through insert and writePhotos, picks a row and menu item with choose, and reads
 * results back through column and http.
 */
package de.miromex.fotocalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.domain.Sheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

/**
 * Sharing and deleting a calendar through CalendarListActivity against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndDeleteTest {
	/**
	 * Booking code of the seeded calendar before any upload; the same string names its widget
	 * row's calendar and its photo folder, so each move away from it can be checked.
	 */
	private static final String LOCAL = "_LOCAL0_";
	/**
	 * Holds the log stream found before each test, so tearDown can put it back after a test
	 * installs its own.
	 */
	private PrintStream logStream;

	@Before
	public void setUp() throws IOException {
		// Running this before any activity is built makes the calendar.server property point at
		// the test server before the app's REST client reads it.
		TestSupport.server();
		logStream = ShadowLog.stream;
	}

	@After
	public void tearDown() {
		ShadowLog.stream = logStream;
	}

	@Test
	public void sharingUploadsTheLocalCalendarOnceThenShowsItsCode() throws Exception {
		CalendarListActivity activity = startWithLocalCalendar();
		// January is noise: as Base64 JPEG it is far over 1,000,000 characters, so the upload shrinks it
		int[] noise = new int[800 * 800];
		// A fixed seed gives the same noise, and so the same JPEG size, on every run.
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			// Setting the top byte makes each ARGB pixel fully opaque; only the colour bits stay
			// random.
			noise[i] = 0xff000000 | random.nextInt();
		}
		// Index 0 is January here: photos are written at indexes 0 to 11, while
		// getFilenameForMonth below reads months 1 to 12.
		Sheet.storeImageInFileSystem(Bitmap.createBitmap(noise, 800, 800, Bitmap.Config.ARGB_8888), LOCAL, 0);
		// a new calendar begun and left: its photo stays in the temp folder
		Sheet.storeImageInFileSystem(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), "temp", 0);
		// The upload runs off the main thread, so waitUntil keeps idling the main looper until the
		// share dialog shows a code.
		choose(activity, 0, R.id.share_button);
		TestSupport.waitUntil(() -> shownCode() != null);
		TextView codeView = shownCode();
		String code = codeView.getText().toString();
		assertTrue(code, code.matches("[A-Za-z0-9]{8}"));
		// ShadowTypeface records the font description, which shows that the code view was given
		// this asset's typeface.
		assertEquals("VeraMono.ttf", ((ShadowTypeface) Shadow.extract(codeView.getTypeface())).getFontDescription()
				.getFamilyName());

		// the server holds the 12 sheets as JPEGs under that code and under the key kept in the row
		JSONObject calendar = new JSONObject(new String(http("GET", "Calendar/?booking_code=" + code)));
		assertEquals(12, calendar.getJSONArray("sheets").length());
		// The calendar's sheets array holds sheet ids; index 0 is the January sheet written above.
		byte[] january = http("GET", "Sheet/" + calendar.getJSONArray("sheets").getString(0) + "/");
		// FF D8 is the JPEG start-of-image marker, so the stored bytes are a JPEG.
		assertTrue((january[0] & 0xff) == 0xff && (january[1] & 0xff) == 0xd8);
		// A width below 800 shows that the upload scaled the 800 by 800 noise down instead of
		// sending it at full size.
		assertTrue(BitmapFactory.decodeByteArray(january, 0, january.length).getWidth() < 800);
		assertTrue(Base64.encodeToString(january, Base64.DEFAULT).length() <= 1000000);
		// column reads the first row by _id; this test holds only one calendar row.
		String key = column("calendar", "key");
		assertNotNull("the row keeps the server key", key);
		// The check ignores case, so it holds whatever letter case the server uses for the code.
		assertTrue(new JSONObject(new String(http("GET", "Calendar/" + key + "/"))).getString("booking_code")
				.equalsIgnoreCase(code));

		// row, widget and photos moved to the code, to the folder the widget reads
		assertEquals(code, column("calendar", "booking_code"));
		assertEquals(code, column("widget", "booking_code"));
		for (int month = 1; month <= 12; month++) {
			assertTrue(Sheet.getFilenameForMonth(code, month).isFile());
		}
		// The LOCAL folder no longer exists, so the photos were moved rather than copied.
		assertFalse(Sheet.getDirectoryForCalendar(LOCAL).exists());
		// The photo left in the temp folder survives the share, so only the shared calendar's
		// folder is touched.
		assertTrue(Sheet.getFilenameForMonth("temp", 1).isFile());

		// Pressing the code dialog's positive button starts sending the code as text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The send intent arrives wrapped in a chooser; the inner intent is read from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text must carry both the store address given here and the booking code.
		assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=de.miromex.fotocalendar")
				&& text.contains(code));

		// an uploaded calendar goes straight to the dialog: no progress dialog, no upload
		CalendarListActivity again = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		// No waitUntil follows this choose, so the code has to be in the dialog at once.
		choose(again, 0, R.id.share_button);
		assertEquals(code, shownCode().getText().toString());
	}

	@Test
	public void uploadAnsweredOtherThan200ShowsToast() throws Exception {
		CalendarListActivity activity = startWithLocalCalendar();
		// the calendar vanishes from the server right after the app created it, so POST Sheet/ gets 404
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// 18 is the length of "Got Calendar Key: ", so the substring begins at the key;
				// trim drops trailing whitespace.
				int at = line.indexOf("Got Calendar Key: ");
				if (at >= 0) {
					try {
						http("DELETE", "Calendar/" + line.substring(at + 18).trim() + "/");
					} catch (IOException e) {
						// println cannot throw IOException, so the failure is rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			}
		};
		choose(activity, 0, R.id.share_button);
		// Right after Share the latest dialog is the progress dialog; its closing marks the end of
		// the upload attempt.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.waitUntil(() -> !progress.isShowing());
		assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
		// the failed upload changes nothing: photos, row and widget stay with the local calendar
		assertTrue(Sheet.getFilenameForMonth(LOCAL, 12).isFile());
		// Joining booking_code and created in SQL checks in one read that the row kept both its
		// code and its creation time.
		assertEquals(LOCAL + " 2024-01-01T10:00:00", column("calendar", "booking_code || ' ' || created"));
		assertEquals(LOCAL, column("widget", "booking_code"));
	}

	@Test
	public void deleteAsksForAnUploadedCalendarAndRemovesALocalOneAtOnce() throws Exception {
		// POST Calendar/ creates a server calendar and answers with its key; the booking code is
		// then read back by that key.
		String key = new JSONObject(new String(http("POST", "Calendar/"))).getString("key");
		String code = new JSONObject(new String(http("GET", "Calendar/" + key + "/"))).getString("booking_code")
				.toLowerCase();
		// This row has a key, which makes Delete ask first. In the list it sits at position 1, and
		// the local calendar at position 0.
		insert("calendar", "booking_code", code, "key", key, "created", "2024-02-01T10:00:00");
		writePhotos(code);
		CalendarListActivity activity = startWithLocalCalendar();
		ListView list = activity.getListView();

		choose(activity, 1, R.id.delete_button);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_DeleteCalendarConfirm),
				shadowOf(ask).getMessage().toString());
		// The negative button deletes nothing: the list keeps both rows, the photos stay, and the
		// server still answers 200 for the code.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getCount());
		assertTrue(Sheet.getDirectoryForCalendar(code).exists());
		assertNotNull(http("GET", "Calendar/?booking_code=" + code));

		// The row chosen before the cancelled dialog is still the one acted on, so Delete is
		// pressed again without choosing again.
		shadowOf(activity).clickMenuItem(R.id.delete_button);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes off the main thread; the wait ends once the list is down to one row.
		TestSupport.waitUntil(() -> list.getCount() == 1);
		// http returns null for any answer other than 200, so null means the server no longer
		// knows the code.
		assertNull(http("GET", "Calendar/?booking_code=" + code));
		assertFalse(Sheet.getDirectoryForCalendar(code).exists());
		assertEquals(LOCAL, column("calendar", "booking_code"));

		// a calendar without a key goes at once, with no dialog
		choose(activity, 0, R.id.delete_button);
		// The latest dialog is still the earlier confirmation, so deleting the keyless calendar
		// built no new dialog.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, list.getCount());
		assertFalse(Sheet.getDirectoryForCalendar(LOCAL).exists());
		// column returns null for an empty table, so no calendar row remains.
		assertNull(column("calendar", "booking_code"));

		// Delete and Share again, with nothing left to select, change nothing
		shadowOf(activity).clickMenuItem(R.id.delete_button);
		shadowOf(activity).clickMenuItem(R.id.share_button);
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		// Menu items pressed with an empty list must neither close the activity nor build a
		// dialog.
		assertFalse(activity.isFinishing());
		assertEquals(0, list.getCount());
	}

	/** The local calendar with its 12 photos and a widget that shows it; then the list. */
	private static CalendarListActivity startWithLocalCalendar() throws IOException {
		// Widget row 7 shows LOCAL and is configured, so a share has a widget row whose booking
		// code it must move.
		insert("calendar", "booking_code", LOCAL, "created", "2024-01-01T10:00:00");
		insert("widget", "_id", "7", "booking_code", LOCAL, "configured", "1");
		writePhotos(LOCAL);
		// setup runs create, start and resume, so the list is already filled from the database.
		return Robolectric.buildActivity(CalendarListActivity.class).setup().get();
	}

	private static void writePhotos(String code) throws IOException {
		// One small single-colour bitmap is stored under indexes 0 to 11, giving the calendar a
		// photo for each month.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		for (int index = 0; index < 12; index++) {
			Sheet.storeImageInFileSystem(photo, code, index);
		}
	}

	private static void choose(CalendarListActivity activity, int position, int menuItem) {
		ListView list = activity.getListView();
		// Idling first lets the list lay out its rows, since getChildAt needs the row view to
		// exist.
		ShadowLooper.idleMainLooper();
		// Clicking the row by position and id makes the following menu item act on that calendar.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		shadowOf(activity).clickMenuItem(menuItem);
	}

	/** The code in the share dialog, if that dialog is the one showing. */
	private static TextView shownCode() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null while no dialog shows or a hidden one is latest, so waitUntil keeps polling until
		// the share dialog is up.
		return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.bookingCode);
	}

	/**
	 * Takes names and values in alternating pairs, so it expects an even count. Each call opens
	 * and closes its own database.
	 */
	private static void insert(String table, String... namesAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		SQLiteDatabase db = new CalendarOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert(table, null, values);
		db.close();
	}

	/** The column of the table's first row, null when the table is empty. */
	private static String column(String table, String name) {
		SQLiteDatabase db = new CalendarOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Ordering by _id makes the first row the oldest insert.
		try (Cursor c = db.query(table, new String[] { name }, null, null, null, null, "_id")) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** The stand-in's answer body, null when it answers other than 200. */
	private static byte[] http(String method, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server().getBaseUrl() + path)
				.openConnection();
		connection.setRequestMethod(method);
		// Any status other than 200 returns null without reading a body.
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
