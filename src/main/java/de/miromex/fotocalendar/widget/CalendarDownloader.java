/*
 * Fetches a calendar's month photos for a booking code and stores them through Sheet, reporting
 * progress on a ProgressDialog. validateCalendarExistance asks the calendar endpoint about the
 * booking code and keeps the response's sheets array. downloadAllPhotos then fetches the image for
 * each listed sheet from the sheet endpoint. downloadCalendar runs this sequence and sends an
 * analytics event, unless all twelve images already exist on disk; the local code skips the
 * network entirely.
 */
package de.miromex.fotocalendar.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.miromex.fotocalendar.Constants;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.domain.Sheet;
import de.miromex.fotocalendar.server.JSON;
import de.miromex.fotocalendar.server.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDownloader implements Serializable {

	/**
	 * This must be set, via setBookingCode or validateCalendarExistance(String), before
	 * downloadCalendar runs.
	 */
	private String bookingCode;
	/**
	 * Transient, as none of them can be serialized: a preparer saved with the settings screen's
	 * state gets its activity and dialog back from switchTo, whose change the worker thread sees
	 * as both are volatile.
	 */
	private transient JSONObject calReadResponse;
	private transient JSONArray sheets;
	private transient volatile Activity activity;
	private transient volatile ProgressDialog pDialog;
	/**
	 * This is the number of month images checked on disk, and the progress added at once when
	 * nothing is downloaded.
	 */
	private static final int MAX_SHEETS = 12;

	public CalendarDownloader(Activity activity, ProgressDialog pDialog) {
		this.activity = activity;
		this.pDialog = pDialog;
	}

	private HttpGet createCalendarReadRequest() {
		// The booking code is appended to the query string as-is, with no URL encoding.
		HttpGet get = new HttpGet(RestClient.getCalendarUrl() + "?booking_code=" + getBookingCode());
		return get;
	}

	public Bitmap getBitmapFromURL(String src) throws IOException {
		URL url = new URL(src);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.connect();
		InputStream input = connection.getInputStream();
		try {
			// If the bytes cannot be decoded this returns null, and the finally block still closes
			// the stream and disconnects.
			return BitmapFactory.decodeStream(input);
		} finally {
			input.close();
			connection.disconnect();
		}
	}

	public void downloadCalendar() throws IOException, ClientProtocolException, JSONException {

		if (!alreadyFullyDownloaded()) {
			if (!Constants.LOCAL_BOOKING_CODE.equals(bookingCode)) {
				// This must run first, because it fills sheets, which downloadAllPhotos iterates.
				validateCalendarExistance();
				downloadAllPhotos();
			} else {
				pDialog.incrementProgressBy(MAX_SHEETS); // local calendar is already here
			}
			trackCalendarDownload();

		} else {
			// Adds a full year of progress in one step, because every image is already present.
			increaseProgress(MAX_SHEETS);
			Log.d(Constants.TAG, "calendar is already present on local sd card, skip any downloads");
		}
	}

	private void trackCalendarDownload() {
		EasyTracker tracker = EasyTracker.getInstance(activity);
		tracker.send(MapBuilder.createEvent("calendar",     // Event category (required)
				"download",  // Event action (required)
				bookingCode,   // Event label
				0L)            // Event value
				.build()
				);
	}

	private boolean alreadyFullyDownloaded() {
		for (int imonth = 0; imonth < MAX_SHEETS; imonth++) {
			// The first missing month, counted from 0 to 11, ends the check with false.
			if (!Sheet.imageExistsInFilesystem(getBookingCode(), imonth)) {
				return false;
			}
		}
		return true;
	}

	public void downloadAllPhotos() throws JSONException, IOException {

		for (int i = 0; i < sheets.length(); i++) {
			downloadMonth(i);
		}
	}

	public void downloadMonth(int imonth) throws JSONException, IOException {
		// imonth is zero-based, so index 0 is reported as month 1. Progress advances by one
		// whether the image is fetched or was already present.
		if (!Sheet.imageExistsInFilesystem(getBookingCode(), imonth)) {
			String monthUrlKey = sheets.getString(imonth);
			// Example: sheet base plus key "k1" gives a URL ending in Sheet/k1/.
			Bitmap photo =  getBitmapFromURL(RestClient.getSheetUrl() + monthUrlKey + "/");
			if (photo != null) {
				Sheet.storeImageInFileSystem(photo, getBookingCode(), imonth);
				Log.d(Constants.TAG, "Downloaded and saved image for month" + (imonth + 1));
			} else {
				throw new IllegalStateException(formatMessage(R.string.toastNoSheet, getBookingCode(), imonth + 1));
			}
		}
		increaseProgress(1);
	}

	public void validateCalendarExistance(String bookingCode) throws IOException, ClientProtocolException, JSONException {
		setBookingCode(bookingCode);
		validateCalendarExistance();
	}

	private void validateCalendarExistance() throws IOException, ClientProtocolException, JSONException {

		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet calReadRequest = createCalendarReadRequest();

			HttpResponse resp = httpClient.execute(calReadRequest);
			int statusCode = resp.getStatusLine().getStatusCode();
			// Any non-200 status, such as 404, aborts with a message that carries the booking code
			// and the status.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IllegalStateException(formatMessage(R.string.toastNoCalendar, getBookingCode(), statusCode));
			}
			calReadResponse = JSON.getJSON(resp);
		} finally {
			// Every end releases the client's connection, also one left with an unread answer.
			httpClient.getConnectionManager().shutdown();
		}
		// Runs after the connection is shut down, and throws JSONException if the response has no
		// sheets array.
		sheets = calReadResponse.getJSONArray("sheets");
		Log.d(Constants.TAG, "Read Calendar: " + calReadResponse);
	}

	private String formatMessage(int resId, Object... parameters) {
		return String.format(activity.getResources().getString(resId), parameters);
	}

	public String getBookingCode() {
		return bookingCode;
	}

	public void setBookingCode(String bookingCode) {
		this.bookingCode = bookingCode;
	}

	public void increaseProgress(final int by) {
		// pDialog is read only when the runnable runs on the UI thread, so a switchTo made in
		// between redirects the update to the new dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pDialog.incrementProgressBy(by);
			}
		});
	}

	public void switchTo(Activity activity, ProgressDialog progressDialog) {
		// This reattaches the downloader to a recreated screen and its dialog; updates already
		// posted still go to the old activity's UI thread.
		this.activity = activity;
		this.pDialog = progressDialog;
	}

}
