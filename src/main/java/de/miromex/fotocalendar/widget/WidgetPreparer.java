package de.miromex.fotocalendar.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import de.miromex.fotocalendar.CalendarWidgetProvider;
import de.miromex.fotocalendar.DialogFactory;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.RateAndDonateActivity;
import de.miromex.fotocalendar.domain.CalendarOpenHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Prepares a widget: downloads the calendar and configures the widget. While running, it
 * can be switched to a new activity.
 * 
 */
class WidgetPreparer implements Runnable, Serializable {

	private static final String TAG = "Foto Calendar Widget";

	/**
	 * Activity and dialog are transient: after deserialization both are null until switchTo
	 * supplies a new activity. Both are volatile, so the worker thread sees what switchTo sets on
	 * the UI thread.
	 */
	private transient volatile Activity activity;

	private final String bookingCode;

	CalendarDownloader downloader;

	private int widgetId;

	private transient volatile ProgressDialog progressDialog;

	public WidgetPreparer(Activity activity, String bookingCode) {

		this.activity = activity;
		this.bookingCode = bookingCode;
		createProgressDialog();

		this.downloader = new CalendarDownloader(activity, getProgressDialog());
		this.downloader.setBookingCode(bookingCode);
		this.widgetId = readWidgetID(activity);
	}
	
	private void createProgressDialog () {
		
		progressDialog = new ProgressDialog(activity);
		// Progress runs from 0 to 12; values passed to advanceTo should stay within this range.
		progressDialog.setMax(12);
		progressDialog.setMessage(activity.getResources().getString(R.string.progressMessageLoadingCalendar));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
	}

	/**
	 * Switch the running widget preparer to a new activity.
	 * 
	 * @param newActivity
	 *            new active window
	 */
	public void switchTo(Activity newActivity) {

		this.activity = newActivity;
		
		// A new dialog is needed because the old one belongs to the previous activity; the
		// downloader gets it so further progress shows in the new window.
		createProgressDialog();
		downloader.switchTo(newActivity, progressDialog);
		progressDialog.show();
	}

	/**
	 * Prepares the widget
	 */
	public void prepareWidget() {

		getProgressDialog().show();

		// The download runs off the calling thread, while the dialog is shown on it before the
		// task starts. The executor's thread ends after this one task.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		executor.execute(this);
		executor.shutdown();
	}

	/**
	 * Method to execute when the thread is started.
	 * <p>
	 * Downloads the calendar and configures the widget.
	 * <p>
	 */
	@Override
	public void run() {

		// Runs on the worker thread, so anything touching dialogs or activity windows goes through
		// runOnUiThread.
		try {
			// 1. Download the calendar
			Log.d(TAG, "preparing widget...");
			this.downloader.downloadCalendar();
			Log.d(TAG, "preparing widget... downloaded calendar");

			// 2. Configure widget
			updateWidget();
			Log.d(TAG, "preparing widget... updated widget");

			// 3. Set the result
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);

			// The result is set before askForRating finishes the activity. On the error paths no
			// result is set here.
			this.activity.setResult(Activity.RESULT_OK, resultValue);
			Log.d(TAG, "preparing widget... set result");

			getProgressDialog().dismiss();
			Log.d(TAG, "preparing widget... dismissed progress dialog");
			
			askForRating();
			Log.d(TAG, "preparing widget... asked for rating");

		} catch (final ClientProtocolException e) {
			e.printStackTrace();
			// Uses the current activity, which may be a newer one after switchTo.
			this.activity.runOnUiThread(showError(e.getMessage()));
			return;
		} catch (final JSONException e) {
			e.printStackTrace();
			this.activity.runOnUiThread(showError(e.getMessage()));
			return;
		} catch (final IOException e) {
			e.printStackTrace();
			this.activity.runOnUiThread(showError(e.getMessage()));
			return;
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
			this.activity.runOnUiThread(showError(e.getMessage()));
			return;
		} catch (final IllegalStateException e) {
			e.printStackTrace();
			this.activity.runOnUiThread(showError(e.getMessage()));
			return;
		} finally {

			// Also runs on success, after the explicit dismiss above, and on every caught error.
			if (getProgressDialog() != null) {
				getProgressDialog().dismiss();
			}
		}
	}

	private Runnable showError(final String errorMessage) {

		return new Runnable() {

			@Override
			public void run() {

				DialogFactory.createErrorDialog(activity, errorMessage).show();
			}
		};
	}

	/**
	 * Update widget
	 */
	public void updateWidget() {
		
		Log.d(TAG, "updating widget (" + widgetId + ")...");
		
		// Update widget
		Context context = this.activity.getApplicationContext();
		CalendarWidgetProvider widget = new CalendarWidgetProvider();
		
		// Set the widget to configured.
		CalendarOpenHelper dbHelper = new CalendarOpenHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The row is marked configured in the database before configureWidget is called.
		values.put("configured", true);
		
		database.update("widget", values, "_id = " + this.widgetId, null);
		database.close();
		
		Log.d(TAG, "updating widget (" + widgetId + ")... Set Widget to configured (DB).");
		
		dbHelper.dumpToLog("widget");

		widget.configureWidget(context, this.widgetId);
		
		Log.d(TAG, "updating widget (" + widgetId + ")... Configured widget");
	}

	public static int readWidgetID(Activity activity) {

		Intent intent = activity.getIntent();
		Bundle extras = intent.getExtras();
		
		Log.d(TAG, "Intent Extras: " + extras);
		
		// getInt returns 0 when the extra is absent.
		int widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		Log.d(TAG, "EXTRA_APPWIDGET_ID: " + widgetID);
		return widgetID;
	}

	/**
	 * Opens the rating screen the first time this method is called and
	 * finishes the activity.
	 */
	public void askForRating() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

				// First time -> ask for rating
				boolean firstTime = preferences.getBoolean("askForRatingInPlayStore", true);
				if (firstTime) {

					SharedPreferences.Editor editor = preferences.edit();
					// The flag is saved before the rating screen starts, so the screen opens only
					// on the first successful run.
					editor.putBoolean("askForRatingInPlayStore", false);
					editor.commit();

					Intent ratingIntent = new Intent(activity, RateAndDonateActivity.class);
					ratingIntent.putExtra(RateAndDonateActivity.EXTRA_DOWNLOADED, true);

					// The activity is finished in both branches; the rating screen only starts the
					// first time.
					activity.finish();
					activity.startActivity(ratingIntent);
				} else {

					activity.finish();
				}
			}
		});
	}

	public ProgressDialog getProgressDialog() {
		
		return this.progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		
		this.progressDialog = progressDialog;
	}

	/**
	 * @return <code>true</code>, if the progress dialog is currently showing
	 */
	public boolean isRunning() {
		
		return this.progressDialog != null && this.progressDialog.isShowing();
	}
	
	public void advanceTo(int progress) {
		
		this.progressDialog.setProgress(progress);
	}
}
