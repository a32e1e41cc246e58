package de.miromex.fotocalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.domain.Sheet;

import java.io.FileOutputStream;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The widget providers draw a configured widget from its row and the photo on the card.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {
	private static final String CODE = "ABCD1234";
	// weekend and weekday colour of the dark and the light theme
	private static final int[][] COLOURS = { { 0xFFFF8A80, 0xFFFFFFFF }, { 0xFFC62828, 0xFF212121 } };

	private Context context = RuntimeEnvironment.getApplication();
	private AppWidgetManager manager = AppWidgetManager.getInstance(context);
	private ShadowAppWidgetManager widgets = shadowOf(manager);
	private Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		Locale.setDefault(Locale.GERMANY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 9, 10, 0).getMillis());
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
		Locale.setDefault(locale);
	}

	@Test
	public void drawsTheMonthWithPhotoAndOpensCalendarAndViewer() throws Exception {
		writePhoto(12, 300, 200);
		int[] ids = { createWidget(CalendarWidgetProvider.class, 0, 400, 400, 1),
				createWidget(CalendarWidgetProviderTall.class, 1, 140, 400, 1),
				createWidget(CalendarWidgetProviderFlat.class, 0, 400, 150, 1) };
		// the photo scaled into its part of the widget, with a pixel of border on each side
		int[] photoWidths = { 402, 142, 202 };
		Object[][] locales = { { Locale.GERMANY, "Dezember", "Mo Di Mi Do Fr Sa So", 1 },
				{ Locale.US, "December", "Su Mo Tu We Th Fr Sa", 2 } };
		for (Object[] l : locales) {
			Locale.setDefault((Locale) l[0]);
			for (int i = 0; i < 3; i++) {
				widgets.getAppWidgetProviderFor(ids[i]).onUpdate(context, manager, new int[] { ids[i] });
				View view = widgets.getViewFor(ids[i]);
				assertDecember(view, (String) l[1], ((String) l[2]).split(" "), (Integer) l[3], i % 2);
				ImageView background = view.findViewById(R.id.calendarBackground);
				assertEquals(204, background.getImageAlpha());
				assertEquals(i % 2 == 0 ? R.drawable.widget_background_dark : R.drawable.widget_background_light,
						shadowOf(background.getDrawable()).getCreatedFromResId());
				assertEquals(photoWidths[i], photo(ids[i]).getWidth());
			}
		}

		// the REGULAR widget laid out at its size gives each weekday and day cell at least its min width
		View view = widgets.getViewFor(ids[0]);
		int size = (int) (400 * context.getResources().getDisplayMetrics().density);
		view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, size, size);
		for (int cell = 0; cell < 56; cell++) {
			TextView day = cell < 14 ? text(view, "textViewWeekday" + (cell / 7 + 1) + (cell % 7 + 1))
					: text(view, "textViewDayW" + (cell / 7 - 1) + "D" + (cell % 7 + 1));
			assertTrue(day.getWidth() + " < " + day.getMinWidth(), day.getMinWidth() > 0 && day.getWidth() >= day.getMinWidth());
		}
		view.findViewById(R.id.calendarMonth).performClick();
		Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " content://com.android.calendar/time/" + DateTimeUtils.currentTimeMillis(),
				calendar.getAction() + " " + calendar.getDataString());
		view.findViewById(R.id.photo).performClick();
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " image/* " + Sheet.getFilenameForMonth(CODE, 12),
				viewer.getAction() + " " + viewer.getType() + " " + viewer.getData().getPath());
	}

	@Test
	public void sizeFromTheHostPicksTheLayoutAndIsStored() {
		int id = createWidget(CalendarWidgetProvider.class, 0, 0, 0, 1);
		// with no size stored and none from the host the text still gets a size it can show
		widgets.getAppWidgetProviderFor(id).onUpdate(context, manager, new int[] { id });
		assertTrue(text(widgets.getViewFor(id), "textViewDayW1D1").getTextSize() > 0);
		int[][] sizes = { { 140, 400 }, { 400, 150 }, { 400, 400 } };
		String[] layouts = { "TALL", "FLAT", "REGULAR" };
		SQLiteDatabase db = new CalendarOpenHelper(context).getReadableDatabase();
		for (int i = 0; i < 3; i++) {
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[i][0]);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, sizes[i][0] + 50);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes[i][1]);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, sizes[i][1] + 50);
			manager.updateAppWidgetOptions(id, options);
			assertEquals(layouts[i], layout(widgets.getViewFor(id)));
			assertEquals(sizes[i][0] + " " + (sizes[i][0] + 50) + " " + sizes[i][1] + " " + (sizes[i][1] + 50),
					DatabaseUtils.stringForQuery(db, "SELECT min_width || ' ' || max_width || ' ' || min_height || ' ' "
							+ "|| max_height FROM widget WHERE _id = " + id, null));
		}
		db.close();
	}

	@Test
	public void broadcastsRedrawTheirWidgetsAndDeleteRemovesTheRow() throws Exception {
		int regular = createWidget(CalendarWidgetProvider.class, 0, 400, 400, 1);
		int tall = createWidget(CalendarWidgetProviderTall.class, 1, 140, 400, 1);
		int unconfigured = createWidget(CalendarWidgetProviderFlat.class, 0, 400, 150, 0);
		writePhoto(1, 300, 200);
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2027, 1, 5, 10, 0).getMillis());
		// implicit, so it reaches the receivers through the manifest
		context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals("Januar", text(widgets.getViewFor(regular), "textViewMonth").getText().toString());
		assertEquals("Januar", text(widgets.getViewFor(tall), "textViewMonth").getText().toString());
		assertEquals("", text(widgets.getViewFor(unconfigured), "textViewMonth").getText().toString());
		assertNull(photo(unconfigured));

		// a portrait photo for January; the app's explicit intent is handed to its receiver as Android
		// does (Robolectric gives it to every receiver whose filter names the action)
		writePhoto(1, 200, 300);
		widgets.getAppWidgetProviderFor(regular).onReceive(context, new Intent(CalendarWidgetProvider.UPDATE_PHOTO_INTENT)
				.setClassName(context, CalendarWidgetProvider.class.getName()));
		assertTrue(photo(regular).getHeight() > photo(regular).getWidth());
		assertTrue(photo(tall).getHeight() < photo(tall).getWidth());

		widgets.getAppWidgetProviderFor(regular).onReceive(context,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, regular));
		SQLiteDatabase db = new CalendarOpenHelper(context).getReadableDatabase();
		assertEquals(tall + "," + unconfigured,
				DatabaseUtils.stringForQuery(db, "SELECT group_concat(_id) FROM (SELECT _id FROM widget ORDER BY _id)", null));
		db.close();
	}

	private void assertDecember(View view, String month, String[] weekdays, int offset, int theme) {
		assertEquals(month, text(view, "textViewMonth").getText().toString());
		LocalDate first = new LocalDate(2026, 12, 1);
		for (int i = 0; i < 14; i++) {
			TextView header = text(view, "textViewWeekday" + (i / 7 + 1) + (i % 7 + 1));
			assertEquals(weekdays[i % 7], header.getText().toString());
			assertColour(header, theme, first.plusDays(i % 7 - offset).getDayOfWeek() >= 6);
		}
		for (int cell = 0; cell < 42; cell++) {
			TextView day = text(view, "textViewDayW" + (cell / 7 + 1) + "D" + (cell % 7 + 1));
			LocalDate date = first.plusDays(cell - offset);
			boolean inMonth = date.getMonthOfYear() == 12;
			assertEquals(inMonth ? "" + date.getDayOfMonth() : "", day.getText().toString());
			if (inMonth) {
				int d = date.getDayOfMonth();
				assertColour(day, theme, date.getDayOfWeek() >= 6 || d == 25 || d == 26);
			}
			if (inMonth && date.getDayOfMonth() == 9) {
				assertEquals(R.drawable.border_primary_rounded, shadowOf(day.getBackground()).getCreatedFromResId());
			} else {
				assertNull(day.getBackground());
			}
		}
	}

	private void assertColour(TextView view, int theme, boolean weekend) {
		assertEquals(view.getText() + (weekend ? " weekend" : " weekday"), COLOURS[theme][weekend ? 0 : 1],
				view.getCurrentTextColor());
	}

	private String layout(View view) {
		if (((View) view.findViewById(R.id.textViewWeekday21).getParent()).getVisibility() == View.VISIBLE) {
			return "REGULAR";
		}
		LinearLayout photoAndCalendar = (LinearLayout) view.findViewById(R.id.photo).getParent();
		return photoAndCalendar.getOrientation() == LinearLayout.VERTICAL ? "TALL" : "FLAT";
	}

	private TextView text(View view, String name) {
		return view.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
	}

	private Bitmap photo(int id) {
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.photo)).getDrawable();
		return photo == null ? null : photo.getBitmap();
	}

	private int createWidget(Class<? extends AppWidgetProvider> provider, int theme, int width, int height, int configured) {
		int id = widgets.createWidget(provider, R.layout.photocalendar);
		SQLiteDatabase db = new CalendarOpenHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO widget (_id, configured, booking_code, theme, transparency, holiday_country, min_width, "
				+ "max_width, min_height, max_height) VALUES (?, ?, ?, ?, 0.2, 'de', ?, ?, ?, ?)",
				new Object[] { id, configured, CODE, theme, width, width, height, height });
		db.close();
		return id;
	}

	private void writePhoto(int month, int width, int height) throws Exception {
		Sheet.ensureDirectoryExists(CODE);
		FileOutputStream out = new FileOutputStream(Sheet.getFilenameForMonth(CODE, month));
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
