/*
 * Runs the upload of a twelve-month photo calendar as a background task behind a horizontal
 * progress dialog. doInBackground gathers the sheets. upload() then posts an empty form to create
 * the calendar, posts one form per month with calendar_key, month and a Base64 JPEG, and finally
 * reads the calendar back for its booking code and creation time. Each photo is decoded at
 * imageUploadDimension and shrunk until its Base64 text fits the blob limit; that field is shared
 * by all sheets and only decreases. The results land in the calendarKey, bookingCode and created
 * fields, which onPostExecute hands to the activity on the UI thread.
 */
package de.miromex.fotocalendar;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import de.miromex.fotocalendar.domain.Sheet;
import de.miromex.fotocalendar.server.JSON;
import de.miromex.fotocalendar.server.RestClient;
import de.miromex.fotocalendar.tools.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class CalendarUploader extends AsyncTask<String, Integer, String> {

	private final CalendarListActivity activity;
	/**
	 * Read by index 0 to 11, one sheet per month in order; doInBackground appends to it for the
	 * local and temp origins.
	 */
	private List<Sheet> sheets = new ArrayList<Sheet>(12);
	private String calendarKey;
	private String bookingCode;
	private String created;
	/**
	 * Edge length in pixels requested from the sampled decode; scaleDownBitmap multiplies it down,
	 * so a reduction carries over from sheet to sheet.
	 */
	private int imageUploadDimension = 4096;
	private static final int APPENGINE_MAX_BLOB_SIZE = 1000000;
	// extra shrink so the re-encoded image ends up below the blob size limit
	private static final float GAE_RESIZE_TWEAK = 1.05f;
	/**
	 * Created in onPreExecute and updated from onProgressUpdate, both on the UI thread.
	 */
	ProgressDialog pDialog;

	CalendarUploader(CalendarListActivity activity) {
		this.activity = activity;
	}

	CalendarUploader(CalendarListActivity activity, List<Sheet> sheets) {
		this.activity = activity;
		// Only a list of exactly twelve sheets is accepted, since the upload reads indices 0 to
		// 11.
		if (sheets.size() != 12) {
			throw new IllegalArgumentException("Whoa ... expected 12 sheets!");
		}
		this.sheets.addAll(sheets);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(activity);
		// Fourteen steps: calendar creation, twelve sheets and reading the booking code; the
		// secondary bar marks the step under way.
		pDialog.setMax(14);
		pDialog.setMessage(activity.getResources().getString(R.string.progressMessageCreateCalendar));
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setProgress(0);
		pDialog.setSecondaryProgress(1);
		pDialog.show();
	}

	@Override
	protected String doInBackground(String... origin) {
		try {
			for (int month = 1; month <= 12; month++) {

				// For the local booking code or the temp origin a sheet is built for each month 1
				// to 12; any other origin uses the sheets given to the constructor.
				if (Constants.LOCAL_BOOKING_CODE.equals(origin[0])) {
					sheets.add(Sheet.fromCalendar(Constants.LOCAL_BOOKING_CODE, month));
				}
				else if ("temp".equals(origin[0])) {
					sheets.add(Sheet.fromCalendar("temp", month));
				}

			}
			boolean result_ok = upload();
			// A failed upload returns null here, but onPostExecute passes the fields, not this
			// result, so the activity sees whatever was set before the failure.
			if (!result_ok) return null;

			// The temp path is renamed only after a full upload of the temp calendar, once
			// bookingCode is known; sharing another calendar leaves the temp one alone.
			if ("temp".equals(origin[0])) {
				Sheet.renameTempPathToFinal(bookingCode);
			}
			Log.i(Constants.TAG, "New Calendar: " + bookingCode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookingCode;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Each call adds one. After calendar creation the progress is 1 and after the twelfth
		// sheet it is 13; these two values switch the message and move the secondary bar one step
		// ahead.
		pDialog.incrementProgressBy(values[0]);

		switch (pDialog.getProgress()) {
			case 1: {
				pDialog.setMessage(activity.getResources().getString(R.string.progressMessageUploadSheets));
				pDialog.setSecondaryProgress(13);
				break;
			}
			case 13: {
				pDialog.setMessage(activity.getResources().getString(R.string.progressMessageReadBookingCode));
				pDialog.setSecondaryProgress(14);
				break;
			}
			default: {
				break;
			}
		}

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		pDialog.dismiss();
		// Runs after success and failure alike; null values mean a step did not complete.
		activity.onUploadFinised(calendarKey, bookingCode, created);
	}

	/*
	 * INTERNAL
	 */

	private boolean upload() throws UnsupportedEncodingException, IOException, ClientProtocolException,
			JSONException {
		// Stays false unless every request returns 200, so any early return reports failure.
		boolean upload_ok = false;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpPost calCreateRequest = createCalendarCreateRequest();

			HttpResponse calendarCreateResponse = httpClient.execute(calCreateRequest);

			// Creation posts an empty form; if the JSON lacks key, calendarKey stays null and the
			// sheets are sent with a null calendar_key.
			if (isHttpResponseOk(calendarCreateResponse)) {
				JSONObject response = JSON.getJSON(calendarCreateResponse);
				publishProgress(1);
				if (response.has("key")) {
					calendarKey = response.getString("key");
				}
				Log.d(Constants.TAG, "Got Calendar Key: " + calendarKey);
			}
			else {
				return upload_ok;
			}
			// Months go one at a time on the same client; the first non-200 reply stops the rest.
			for (int month = 1; month <= 12; month++) {

				HttpPost sheetRequest = createSheetCreateRequest(month);
				HttpResponse sheetResponse = httpClient.execute(sheetRequest);

				if (!isHttpResponseOk(sheetResponse)) {
					return upload_ok;
				}
				else {
					HttpEntity response = sheetResponse.getEntity();
					// The body is read and discarded so the single connection is free for the next
					// request.
					EntityUtils.toString(response);
					publishProgress(1);
				}
			}

			HttpGet calReadRequest = createCalendarReadRequest();
			HttpResponse calendarReadResponse = httpClient.execute(calReadRequest);

			if (isHttpResponseOk(calendarReadResponse)) {

				JSONObject calReadResponse = JSON.getJSON(calendarReadResponse);
				// The booking code is lower-cased; a missing booking_code or created field throws
				// JSONException, which doInBackground catches.
				bookingCode = calReadResponse.getString("booking_code").toLowerCase();
				created = calReadResponse.getString("created");
				upload_ok = true;
			}
			return upload_ok;
		} finally {
			// Each return and each failure releases the client's connection, also one left with an
			// unread answer.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private boolean isHttpResponseOk(HttpResponse response) {
		boolean result = true;
		final int statusCode = response.getStatusLine().getStatusCode();
		final String reasonPhrase = response.getStatusLine().getReasonPhrase();
		// Only 200 counts as success. The toast is posted to the UI thread because this runs on
		// the background thread.
		if (statusCode != HttpStatus.SC_OK) {
			result = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String text = String.format(activity.getResources().getString(R.string.toastHttpNok),
							statusCode, reasonPhrase);
					Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
		return result;
	}

	private HttpGet createCalendarReadRequest() {
		// The calendar URL is followed by the key and a trailing slash.
		String url = RestClient.getCalendarUrl() + calendarKey + "/";
		HttpGet request = new HttpGet(url);
		return request;
	}

	private HttpPost createSheetCreateRequest(int month) throws IOException {
		String url = RestClient.getSheetUrl();
		HttpPost request = new HttpPost(url);
		request.setEntity(createSheetCreateEntity(month));
		return request;
	}

	private HttpEntity createSheetCreateEntity(int month) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("calendar_key", calendarKey));
		// The month goes out as text, 1 to 12.
		nameValuePairs.add(new BasicNameValuePair("month", "" + month));
		addEncodedBitmap(nameValuePairs, month);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
		return entity;
	}

	private HttpPost createCalendarCreateRequest() throws UnsupportedEncodingException {
		String url = RestClient.getCalendarUrl();
		HttpPost request = new HttpPost(url);
		request.setEntity(createCalendarCreateEntity());
		return request;
	}

	private UrlEncodedFormEntity createCalendarCreateEntity() throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
		return entity;
	}

	private void addEncodedBitmap(List<NameValuePair> nameValuePairs, int month) throws IOException {
		// Months run 1 to 12 and sheets 0 to 11, so month 1 reads sheet 0.
		int sheetIndex = month - 1;
		String encodedBitmap = decodeBitmapToFilesystem(sheetIndex);
		nameValuePairs.add(new BasicNameValuePair("picture", encodedBitmap));
	}

	/**
	 * Loops until the Base64 text is at most APPENGINE_MAX_BLOB_SIZE characters. The line breaks
	 * added by Base64.DEFAULT count toward that length. A photo that cannot be decoded ends the
	 * upload with an IOException.
	 */
	private String decodeBitmapToFilesystem(int sheetIndex) throws IOException {
		String encodedBitmap = null;
		while (encodedBitmap == null) {
			Bitmap rotatedBitmap = null;
			try {
				// The decode is requested at imageUploadDimension by imageUploadDimension; a null
				// bitmap means the photo path could not be read.
				rotatedBitmap = Image.decodeSampledBitmapFromFile(sheets.get(sheetIndex).getPhotoPath(),
						imageUploadDimension, imageUploadDimension);
				if (rotatedBitmap == null)
					throw new IOException(activity.getResources().getString(R.string.toastNoImage,
							"photoPath -> " + sheets.get(sheetIndex).getPhotoPath()));
				encodedBitmap = encodeTobase64(rotatedBitmap);
				while (encodedBitmap.length() > APPENGINE_MAX_BLOB_SIZE) {
					// The length ratio uses integer division, so it is a whole number. A
					// 2,500,000-character text gives 2, sqrt(2) * 1.05 ≈ 1.485, and a factor of
					// about 0.673 per side. A text of 1,000,001 to 1,999,999 characters gives
					// ratio 1 and factor 1/1.05 ≈ 0.952, so the loop may take several rounds.
					float factor = (float) (1.0 / (Math.sqrt((encodedBitmap.length() / APPENGINE_MAX_BLOB_SIZE)) * GAE_RESIZE_TWEAK));
					rotatedBitmap = scaleDownBitmap(rotatedBitmap, factor);
					encodedBitmap = encodeTobase64(rotatedBitmap);
				}
			} catch (OutOfMemoryError oome) {

				// Out of memory with a decoded bitmap that has a side of 64 px or less is rethrown
				// rather than retried.
				if (rotatedBitmap != null && (rotatedBitmap.getWidth() <= 64 || rotatedBitmap.getHeight() <= 64)) throw oome;
				// This halves imageUploadDimension, so while encodedBitmap is still null the outer
				// loop decodes the photo again at half the size.
				scaleDownBitmap(rotatedBitmap, 0.5f);

			}
		}
		return encodedBitmap;
	}

	private Bitmap scaleDownBitmap(Bitmap rotatedBitmap, float factor) throws OutOfMemoryError {
		boolean scaled = false;
		while (!scaled) {
			try {

				Matrix halfSizeMatrix = new Matrix();
				if (rotatedBitmap != null) {
					halfSizeMatrix.postScale(factor, factor);
					// createBitmap with the scale matrix yields a new, smaller copy, with
					// filtering off.
					rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(),
							rotatedBitmap.getHeight(), halfSizeMatrix, false);

				}
				// Compound assignment truncates to int, e.g. 4096 * 0.5 = 2048. The field is never
				// reset, so later sheets also decode at the reduced size. It shrinks once, by the
				// factor that worked.
				imageUploadDimension *= factor;
				scaled = true;
			} catch (OutOfMemoryError oome) {
				// Retries at half the factor until the scaled copy fits in memory. It rethrows once
				// either side of the copy would be 64 px or less.
				factor /= 2;
				if (rotatedBitmap.getWidth() * factor <= 64 || rotatedBitmap.getHeight() * factor <= 64) throw oome;
			}
		}
		return rotatedBitmap;
	}

	public String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100 keeps the most detail and leaves size control to the scaling loop.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

		return imageEncoded;
	}
}
