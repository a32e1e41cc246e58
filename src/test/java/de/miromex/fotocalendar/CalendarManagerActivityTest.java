package de.miromex.fotocalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import de.miromex.fotocalendar.domain.Calendar;
import de.miromex.fotocalendar.domain.Sheet;
import de.miromex.fotocalendar.tools.Image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static File galleryPhoto;
	private final TimeZone zone = TimeZone.getDefault();
	private final DateTimeZone jodaZone = DateTimeZone.getDefault();

	@After
	public void putTheZoneBack() {
		TimeZone.setDefault(zone);
		DateTimeZone.setDefault(jodaZone);
	}

	/** A gallery that hands out its photo as a stream only, with no file path. */
	public static class Gallery extends ContentProvider {
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { null });
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(galleryPhoto, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private File jpeg(int width, int height, int colour) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] photo(String code, int month) throws IOException {
		return bytes(Sheet.getFilenameForMonth(code, month));
	}

	private static ImageView sheet(Activity activity, int month) {
		return activity.findViewById(activity.getResources().getIdentifier("imageView" + month, "id", activity.getPackageName()));
	}

	private static ImageView pick(Activity activity, int month, Uri photo) {
		ImageView sheet = sheet(activity, month);
		sheet.performLongClick();
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " image/* " + (month - 1),
				chooser.intent.getAction() + " " + get.getAction() + " " + get.getType() + " " + chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
		TestSupport.waitUntil(() -> sheet.getDrawable() instanceof BitmapDrawable);
		return sheet;
	}

	private static void create(Activity activity, int sheets) {
		activity.findViewById(R.id.createCalendarButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_not_12_sheets, sheets, 12), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private static Activity newCalendar(Activity list) {
		shadowOf(list).clickMenuItem(R.id.new_button);
		IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(CalendarManagerActivity.class.getName() + " 10002", create.intent.getComponent().getClassName() + " " + create.requestCode);
		return Robolectric.buildActivity(CalendarManagerActivity.class, create.intent).setup().get();
	}

	private static void assertCreatedNow(CalendarListActivity list) {
		long created = ((Calendar) list.getListView().getItemAtPosition(0)).getCreated().getTime();
		assertTrue("created " + created, Math.abs(created - System.currentTimeMillis()) < 60000);
	}

	private static String thumbnail(ImageView sheet) {
		Bitmap bitmap = ((BitmapDrawable) sheet.getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void createsTheLocalCalendarThenUpdatesIt() throws Exception {
		// the device is not in UTC: the stored created time must still be the clock's
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
		File red = jpeg(1100, 600, Color.RED), blue = jpeg(300, 300, Color.BLUE);
		galleryPhoto = jpeg(200, 200, Color.GREEN);
		Robolectric.setupContentProvider(Gallery.class, "com.google.android.gallery3d");
		CalendarListActivity list = Robolectric.buildActivity(CalendarListActivity.class).setup().get();

		CalendarManagerActivity manager = (CalendarManagerActivity) newCalendar(list);
		assertFalse(manager.findViewById(R.id.createCalendarButton).isEnabled());
		ImageView january = pick(manager, 1, Uri.fromFile(red));
		// thumbnails shrink by the largest power of two that keeps both sides at 256 or more
		assertEquals("550x300", thumbnail(january));
		pick(manager, 2, Uri.fromFile(blue));
		assertArrayEquals(bytes(blue), photo("temp", 2));
		assertTrue(manager.findViewById(R.id.createCalendarButton).isEnabled());
		january.performClick();
		assertEquals(90f, manager.sheets[0].getRotation(), 0f);
		assertEquals("300x550", thumbnail(january));
		sheet(manager, 3).performClick();
		assertEquals(2500, sheet(manager, 3).getDrawable().getLevel());
		create(manager, 2);

		shadowOf(list).receiveResult(manager.getIntent(), Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		assertEquals(1, list.getListView().getCount());
		assertEquals("_LOCAL0_", ((Calendar) list.getListView().getItemAtPosition(0)).getBookingCode());
		assertCreatedNow(list);
		assertFalse(Sheet.getDirectoryForCalendar("temp").exists());
		assertEquals(12, Sheet.getDirectoryForCalendar("_LOCAL0_").list().length);
		BitmapFactory.Options turned = Image.readImageOptions(Sheet.getFilenameForMonth("_LOCAL0_", 1).getPath());
		assertEquals("600x1100", turned.outWidth + "x" + turned.outHeight);

		// a second calendar, picked from a gallery, updates the local one
		CalendarListActivityTest.sql("UPDATE calendar SET created = '2000-01-01T00:00:00'");
		manager = (CalendarManagerActivity) newCalendar(list);
		pick(manager, 1, Uri.parse("content://com.android.gallery3d/picasa/item/1"));
		create(manager, 1);
		shadowOf(list).receiveResult(manager.getIntent(), Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.buttonShare) + "/" + list.getString(R.string.buttonUpdate),
				choice.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "/" + choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (int month = 1; month <= 12; month++) {
			assertArrayEquals(bytes(galleryPhoto), photo("_LOCAL0_", month));
		}
		assertEquals(1, list.getListView().getCount());
		assertCreatedNow(list);
		List<Intent> broadcasts = shadowOf(list.getApplication()).getBroadcastIntents();
		Intent update = broadcasts.get(broadcasts.size() - 1);
		assertEquals(CalendarWidgetProvider.UPDATE_PHOTO_INTENT + " " + CalendarWidgetProvider.class.getName() + " _LOCAL0_",
				update.getAction() + " " + update.getComponent().getClassName() + " " + update.getStringExtra(CalendarWidgetProvider.EXTRA_BOOKING_CODE));
	}

	@Test
	public void fillsEmptyMonthsNeverFromANeighbour() throws Exception {
		int[] months = { 1, 3, 6 };
		File[] picks = { jpeg(64, 64, Color.RED), jpeg(64, 64, Color.GREEN), jpeg(64, 64, Color.BLUE) };
		Activity manager = Robolectric.buildActivity(CalendarManagerActivity.class).setup().get();
		for (int i = 0; i < months.length; i++) {
			pick(manager, months[i], Uri.fromFile(picks[i]));
		}
		create(manager, 3);
		// every month has a picked photo, never that of a neighbour (December and January are
		// neighbours); February lies between two picks and so must get June's
		for (int month = 1; month <= 12; month++) {
			byte[] photo = photo("temp", month);
			int from = -1;
			for (int i = 0; i < picks.length; i++) {
				if (Arrays.equals(bytes(picks[i]), photo)) {
					from = months[i];
				}
			}
			int distance = Math.abs(month - from);
			assertTrue("month " + month + " from " + from, from > 0 && distance != 1 && distance != 11);
		}
	}
}
