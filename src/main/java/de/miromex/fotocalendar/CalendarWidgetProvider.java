/*
 * Keeps the home-screen calendar widgets current by handing each widget ID to
 * FotoCalendarWidgetUpdater. onReceive sends clock, date, locale, timezone, media-mount,
 * configuration and photo-update broadcasts to configureAllWidgets and the test-layer intent to
 * showNavLayer. Every other broadcast goes to the base class, which calls onUpdate and onDeleted.
 * Widget IDs come from the intent extras or, failing those, from every widget of this runtime
 * class. Widget sizes are kept in the widget table: onAppWidgetOptionsChanged writes them and
 * onDeleted removes the rows.
 */
package de.miromex.fotocalendar;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.widget.FotoCalendarWidgetUpdater;

import java.util.Arrays;

public class CalendarWidgetProvider extends AppWidgetProvider {

	/**
	 * Built from the class literal, so the Flat and Tall subclasses share the same action and
	 * extra strings.
	 */
	public static final String SHOW_TEST_LAYER_INTENT = CalendarWidgetProvider.class.getCanonicalName() + ".SHOW_TEST_LAYER_INTENT";
	public static final String UPDATE_PHOTO_INTENT = CalendarWidgetProvider.class.getCanonicalName() + ".UPDATE_PHOTO_INTENT";
	public static final String EXTRA_NAV_LAYER_VISIBILE = CalendarWidgetProvider.class.getCanonicalName() + ".EXTRA_NAV_LAYER_VISIBILE";
	public static final String EXTRA_BOOKING_CODE = CalendarWidgetProvider.class.getCanonicalName() + ".EXTRA_BOOKING_CODE";

	/**
	 * One updater per provider instance; every reconfiguration path goes through it.
	 */
	private FotoCalendarWidgetUpdater updater = new FotoCalendarWidgetUpdater();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(Constants.TAG, "onUpdate...");

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// appWidgetIds holds only the widgets the system asks to refresh.
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.d(Constants.TAG, "onUpdate... widget " + i + "/" + appWidgetIds[i]);
			updater.configureSingleWidget(appWidgetIds[i], appWidgetManager, context);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(Constants.TAG, "Deleting Widget(s): " + Arrays.toString(appWidgetIds));
		CalendarOpenHelper dbHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Each deleted widget loses its row in the widget table, matched by _id equal to the
			// widget ID.
			db.delete("widget", "_id = " + appWidgetIds[i], null);
		}
		// Closing the helper also closes the database opened above.
		dbHelper.close();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		Log.e(Constants.TAG, "Received: " + intentAction);
		// These system broadcasts and the photo-update intent reconfigure widgets without changing
		// their options.
		if (Intent.ACTION_TIME_CHANGED.equals(intentAction) || Intent.ACTION_DATE_CHANGED.equals(intentAction)
				|| Intent.ACTION_LOCALE_CHANGED.equals(intentAction) || Intent.ACTION_TIMEZONE_CHANGED.equals(intentAction)
				|| Intent.ACTION_MEDIA_MOUNTED.equals(intentAction) || Intent.ACTION_CONFIGURATION_CHANGED.equals(intentAction)
				|| UPDATE_PHOTO_INTENT.equals(intentAction)) {
			configureAllWidgets(context, intent);
		}
		else if (SHOW_TEST_LAYER_INTENT.equals(intentAction)) {
			showNavLayer(context, intent);
		}
		else
			super.onReceive(context, intent);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNavLayer(Context context, Intent intent) {
		// The test-layer intent must carry extras, since the EXTRA_NAV_LAYER_VISIBILE flag is read
		// from them.
		Bundle extras = intent.getExtras();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = readWidgetIDs(context, extras, widgetManager);
		// Only the first resolved widget gets the SHOW_NAV option, false when the extra is absent;
		// afterwards all resolved widgets are reconfigured.
		Bundle options = widgetManager.getAppWidgetOptions(appWidgetIds[0]);
		options.putBoolean("SHOW_NAV", extras.getBoolean(EXTRA_NAV_LAYER_VISIBILE, false));
		Log.d(Constants.TAG, "Widget Options: " + options.toString());
		widgetManager.updateAppWidgetOptions(appWidgetIds[0], options);
		configureAllWidgets(context, intent);

	}

	/*
	 * INTERNAL
	 */

	public int[] configureAllWidgets(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d(Constants.TAG, "Configuring all Widgets... Intent has extras: " + extras);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		// Without ID extras this covers every widget of this provider class.
		int[] appWidgetIds = readWidgetIDs(context, extras, widgetManager);
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.d(Constants.TAG, "Configuring Widget... Widget ID: " + appWidgetIds[i] + " Widget Manager: " + widgetManager);
			updater.configureSingleWidget(appWidgetIds[i], widgetManager, context);
		}
		return appWidgetIds;
	}

	private int[] readWidgetIDs(Context context, Bundle extras, AppWidgetManager widgetManager) {
		int[] appWidgetIds = null;

		if (extras != null) {
			// Lookup order is a single EXTRA_APPWIDGET_ID, then the EXTRA_APPWIDGET_IDS array,
			// then the manager; a single ID wins even when the array is also present.
			if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				appWidgetIds = new int[] { extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) };
				Log.d(Constants.TAG, "Read appWidgetIds from EXTRA_APPWIDGET_ID: " + Arrays.toString(appWidgetIds));
			}
			else
				if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
					appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					Log.d(Constants.TAG, "Read appWidgetIds from EXTRA_APPWIDGET_IDS: " + Arrays.toString(appWidgetIds));
				}
		}
		if (appWidgetIds == null) {
			// getClass() is the runtime class, so a Flat provider finds only Flat widgets and a
			// Tall provider only Tall ones.
			appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
			Log.d(Constants.TAG, "Read appWidgetIds from Manager: " + Arrays.toString(appWidgetIds));
		}
		if (appWidgetIds == null) {
			throw new RuntimeException("Could Not Find appWidgetIDs");
		}
		return appWidgetIds;
	}

	/**
	 * Reconfigures one given widget outside any broadcast, through the same updater.
	 */
	public void configureWidget(Context context, int appWidgetId) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		Log.d(Constants.TAG, "configure widget (" + appWidgetId + ")... got widgetManager: " + widgetManager);
		updater.configureSingleWidget(appWidgetId, widgetManager, context);
		Log.d(Constants.TAG, "configure widget (" + appWidgetId + ")... configured widget");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Store the new dimensions in the database and reconfigure the widget with them
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

		// Heuristique to know if we have px or dp
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float scaledDensity = displayMetrics.density;

		// If a minimum exceeds the screen size in dp, the values are taken as pixels. Example:
		// density 2.0 and a 1080 px wide screen give 540 dp; a minWidth of 600 exceeds it, so each
		// value is divided by 2 and minWidth becomes 300.
		if (minWidth > (displayMetrics.widthPixels / scaledDensity) || minHeight > (displayMetrics.heightPixels / scaledDensity)) {
			// Values are in px so we need to convert them into dp
			minWidth /= scaledDensity;
			// Compound division truncates each result to int.
			maxWidth /= scaledDensity;
			minHeight /= scaledDensity;
			maxHeight /= scaledDensity;
		}

		SQLiteDatabase db = new CalendarOpenHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("min_width", minWidth);
		values.put("max_width", maxWidth);
		values.put("min_height", minHeight);
		values.put("max_height", maxHeight);
		// The update only touches an existing row for this ID; if none exists nothing is written,
		// yet the widget is still reconfigured with the new sizes.
		db.update("widget", values, "_id = " + appWidgetId, null);
		db.close();
		updater.configureSingleWidget(appWidgetId, appWidgetManager, context, minWidth, maxWidth, minHeight, maxHeight);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

}
