/*
 * Lists the stored calendars, lets the user pick one, and share, delete or create calendars,
 * keeping photo directories, database rows, list contents and widgets in step. onCreate loads
 * every calendar from the database into listContent, which is handed to the adapter, and later
 * inserts, removals and reloads go through the adapter or that list. A new calendar comes back
 * through onActivityResult as a temp calendar and either becomes the one local calendar or is
 * uploaded. The upload reports back through onUploadFinised, which reads selectedBookingCode, set
 * before the upload starts, to choose between inserting and updating a row. Deleting a calendar
 * that has a key first deletes it on the server off the UI thread, and local state changes only on
 * a 200 answer.
 */
package de.miromex.fotocalendar;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.miromex.fotocalendar.domain.Calendar;
import de.miromex.fotocalendar.domain.CalendarArrayAdapter;
import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.domain.Sheet;
import de.miromex.fotocalendar.domain.Widget;
import de.miromex.fotocalendar.server.RestClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CalendarListActivity extends SherlockListActivity {
	/**
	 * Passed to the adapter in onCreate; updateCalendarInDatabase clears and refills this same
	 * list and then notifies the adapter.
	 */
	private List<Calendar> listContent = new ArrayList<Calendar>(0);
	private CalendarArrayAdapter<Calendar> listAdapter;
	/**
	 * Row view highlighted by the last click; its background is reset to transparent on the next
	 * click.
	 */
	private View previouslySelectedView;
	private CalendarOpenHelper calendarOpenHelper;
	/**
	 * Booking code of the calendar being shared, set before an upload starts and read by
	 * onUploadFinised to pick the photo directory to rename and whether to insert or update.
	 */
	private String selectedBookingCode;
	private int lastCheckedItemCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.calendar_list);

		// The format strings are static on Calendar, so they are set before any calendar is loaded
		// or shown.
		Calendar.formatString = getResources().getString(
				R.string.list_item_calendar);
		Calendar.localFormatString = getResources().getString(
				R.string.list_item_local_calendar);

		this.calendarOpenHelper = new CalendarOpenHelper(this);

		// load calendar from DB
		Collection<? extends Calendar> allCalendars = Calendar.getAll(this);
		listContent.addAll(allCalendars);

		listAdapter = new CalendarArrayAdapter<Calendar>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				listContent);
		setListAdapter(listAdapter);
		// Single choice mode makes getCheckedItemPosition name the one calendar that the share and
		// delete actions act on.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		showIntro();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on each resume so the hint reflects widgets configured while the activity was
		// in the background.
		showIntro();
	}

	/**
	 * Wires the intro buttons and shows the "nearly there" hint while no
	 * widget is configured yet.
	 */
	private void showIntro() {
		findViewById(R.id.imageButton_addCalendar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						createNewCalendar();

					}
				});
		findViewById(R.id.button2_addWidgetHelp).setOnClickListener(
				widgetHelpListener);
		// With no calendars the hint stays hidden; it is shown only when at least one calendar
		// exists but no widget row has configured set to 1.
		if (listAdapter.isEmpty()) {
			findViewById(R.id.nearlyThere).setVisibility(View.GONE);

			findViewById(R.id.button_addWidgetHelp).setOnClickListener(
					widgetHelpListener);
		} else {
			SQLiteDatabase database = calendarOpenHelper.getReadableDatabase();
			try {
				Cursor c = database.rawQuery(
						"SELECT COUNT(*) FROM widget WHERE configured=?", new String[] { "1" });
				int widgetCount = 0;
				if (c.moveToFirst()) {
					widgetCount = c.getInt(0);
				}
				c.close();
				if (widgetCount == 0) {
					findViewById(R.id.nearlyThere).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.nearlyThere).setVisibility(View.GONE);
				}
			} finally {
				// The finally closes the database even if the query throws.
				database.close();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	View.OnClickListener widgetHelpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Searches the YouTube app for a how-to video for this device, with a query made of
			// the maker, the model and the words add widget to homescreen.
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			intent.setPackage("com.google.android.youtube");
			String searchString = Build.MANUFACTURER + " " + Build.MODEL
					+ " add widget to homescreen";
			intent.putExtra(SearchManager.QUERY, searchString);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				CalendarListActivity.this.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Without the YouTube app, the same text is opened as a web search by whatever
				// handles the URL.
				Uri uri = Uri
						.parse("http://www.google.com/#q=" + searchString);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				CalendarListActivity.this.startActivity(intent);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_calendar_list, menu);
		// Share and delete become visible only while a row is checked; onListItemClick calls
		// supportInvalidateOptionsMenu so this check runs again after each click.
		if (getListView().getCheckedItemIds().length > 0) {
			menu.findItem(R.id.share_button).setVisible(true);
			menu.findItem(R.id.delete_button).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		if (previouslySelectedView != null) {
			previouslySelectedView.setBackgroundColor(Color.TRANSPARENT);
		}
		// Clicking the row that is already selected deselects it: the choices are cleared and the
		// stored id is reset to 0.
		if (previouslySelectedItem == id) {
			getListView().clearChoices();
			previouslySelectedView = null;
			invalidateList();
			previouslySelectedItem = 0;
		} else {
			// set new color
			v.setBackgroundColor(getResources().getColor(R.color.focus));
			previouslySelectedView = v;
			int checkedItemCount = l.getCheckedItemIds().length;

			// selection changed(from checked-none to checked-one or vice versa)
			if (checkedItemCount != lastCheckedItemCount) {
				lastCheckedItemCount = checkedItemCount;
			}
			previouslySelectedItem = id;
		}
		supportInvalidateOptionsMenu();
	}

	HashSet<Long> selectedCalendars = new HashSet<Long>();
	private long previouslySelectedItem = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share_button:
			try {
				// With no checked row the position is -1; an IndexOutOfBoundsException from the
				// lookup is caught below and the action is skipped.
				Calendar checkedCalendar = getCheckedCalendar();
				selectedBookingCode = checkedCalendar.getBookingCode();
				// The local calendar has no server booking code yet, so it is uploaded first; any
				// other calendar already has a code to share.
				if (Constants.LOCAL_BOOKING_CODE.equals(selectedBookingCode)) {
					shareLocalCalendar();
				} else {
					showShareDialog(selectedBookingCode);
				}
				
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			break;
		case R.id.delete_button:
			try {
				final Calendar checkedCalendar = getCheckedCalendar();
				final String key = checkedCalendar.getKey();
				// A calendar without a key exists only on this device, so it is deleted at once,
				// with no server call and no confirmation.
				if (key == null || "".equals(key.trim())) {
					deleteLocalCalendar(checkedCalendar);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.dialog_DeleteCalendarConfirm);
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// The server delete runs off the UI thread because it does
									// network I/O. List and database changes are posted back with
									// runOnUiThread. If the request throws or the server answers
									// other than 200, nothing is removed locally and a toast says
									// why. The executor's thread ends after this one task.
									ExecutorService e = Executors
											.newSingleThreadExecutor();
									e.execute(new Runnable() {
										@Override
										public void run() {
											DefaultHttpClient httpClient = new DefaultHttpClient();
											try {
												HttpDelete httpDelete = new HttpDelete(
														RestClient
																.getCalendarUrl()
																+ key
																+ "/");
												// Any status other than 200 becomes an IOException,
												// so it reaches the toast handler below before
												// anything local is changed.
												StatusLine status = httpClient.execute(httpDelete).getStatusLine();
												if (status.getStatusCode() != HttpStatus.SC_OK) {
													throw new IOException(getString(R.string.toastHttpNok,
															status.getStatusCode(), status.getReasonPhrase()));
												}

												// Photos are deleted on the worker thread; the
												// adapter entry and the database row are changed on
												// the UI thread.
												String bookingCode = checkedCalendar
														.getBookingCode();
												if (bookingCode != null
														&& !bookingCode
																.equals("")) {
													deleteCalendar(bookingCode);
												}

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														getListView()
																.clearChoices();
														listAdapter.remove(checkedCalendar);
														checkedCalendar
																.delete(CalendarListActivity.this);
													}
												});
											} catch (ClientProtocolException e) {
												// ClientProtocolException is a subclass of
												// IOException and is caught first, so protocol
												// errors are only logged, with no toast.
												e.printStackTrace();
											} catch (final IOException e) {
												e.printStackTrace();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(CalendarListActivity.this, e.getMessage(),
																Toast.LENGTH_LONG).show();
													}
												});
											}
										}
									});
									e.shutdown();

								}
							});
					AlertDialog reallyDelete = builder.create();
					reallyDelete.show();
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			break;
		case R.id.new_button:
			createNewCalendar();
			break;
		case R.id.rateAndDonate_button:
			Intent donateIntent = new Intent(this, RateAndDonateActivity.class);
			startActivity(donateIntent);
			break;
		case R.id.help_button:
			AlertDialog dialog = DialogFactory.createHelpDialog(this);
			dialog.show();
			DialogFactory.enableLinksInTextView(dialog, android.R.id.message);
			break;
		default:
			break;
		}

		// The superclass is called for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes the photos, the checked state, the list entry and the database row in that order,
	 * all on the calling thread.
	 */
	private void deleteLocalCalendar(final Calendar checkedCalendar) {
		deleteCalendar(checkedCalendar.getBookingCode());
		getListView().clearChoices();
		listAdapter.remove(checkedCalendar);
		checkedCalendar.delete(CalendarListActivity.this);
	}

	/**
	 * @param selectedBookingCode
	 */
	private void showShareDialog(String selectedBookingCode) {
		AlertDialog dialog = DialogFactory.createShareDialog(this,
				selectedBookingCode);
		dialog.show();
	}

	private void createNewCalendar() {
		Intent createCalendarIntent = new Intent(this,
				CalendarManagerActivity.class);
		// The result arrives in onActivityResult under this request code.
		startActivityForResult(createCalendarIntent,
				Constants.RC_CREATE_CALENDAR);
	}

	/**
	 * deletes the calendar's fotos from local filesystem
	 * 
	 * @param bookingCode
	 */
	private void deleteCalendar(String bookingCode) {
		File picDir = Sheet.getDirectoryForCalendar(bookingCode);
		deleteRecursive(picDir);
	}

	/**
	 * deletes a parent directory and all its content
	 * 
	 * @param fileOrDirectory
	 */
	void deleteRecursive(File fileOrDirectory) {
		// Children are deleted first because File.delete removes a directory only when it is
		// empty; a plain file skips the loop.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * @return the calendar at the checked list position
	 */
	private Calendar getCheckedCalendar() {
		int checkedItemPosition = getListView().getCheckedItemPosition();
		return this.listAdapter.getItem(checkedItemPosition);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		switch (requestCode) {
		case Constants.RC_CREATE_CALENDAR:
			// Only a successful result that carries data is handled; a cancelled or empty result
			// goes to the superclass.
			if (resultCode == RESULT_OK && data != null) {
				// Only one local calendar is allowed, so the user either uploads the new temp
				// calendar or lets it replace the existing local one.
				if (localCalendarExists()) {
					// only one local calendar allowed!

					AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.dialog_onlyOneLocal_Title)
							.setMessage(R.string.dialog_onlyOneLocal_Message)
							.setPositiveButton(R.string.buttonShare,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											shareTempCalendar();
										}
									})
							.setNegativeButton(R.string.buttonUpdate,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											overrideLocalCalendar();
										}
									}).create();
					dialog.show();
				} else {
					moveTempToLocal();
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Moves the temp calendar to the local calendar.
	 */
	private void moveTempToLocal() {
		// The temp photo directory becomes the local one, then a row with a null key and the
		// current UTC time is inserted and the local code is passed to rememberCodeForWidget.
		Sheet.renameTempPathToFinal(Constants.LOCAL_BOOKING_CODE);
		addCalendarToDatabase(null, Constants.LOCAL_BOOKING_CODE,
				now());
		DialogFactory
				.rememberCodeForWidget(this, Constants.LOCAL_BOOKING_CODE);
	}

	private String now() {
		DateTime dt = new DateTime();
		DateTimeFormatter fmt = ISODateTimeFormat.dateHourMinuteSecond().withZoneUTC();
		// The value has the form yyyy-MM-ddTHH:mm:ss in UTC, as Calendar reads it, with no
		// milliseconds or zone.
		return fmt.print(dt);
	}

	/**
	 * Uploads the temp calendar to the server.
	 */
	private void shareTempCalendar() {
		// The value temp tells onUploadFinised to rename the temp photo directory and insert a new
		// row rather than update one.
		this.selectedBookingCode = "temp";
		new CalendarUploader(this).execute(selectedBookingCode);
	}

	/**
	 * Uploads the local calendar to the server.
	 */
	private void shareLocalCalendar() {
		// With the local code, onUploadFinised updates the existing local row and moves its
		// widgets to the new booking code.
		this.selectedBookingCode = Constants.LOCAL_BOOKING_CODE;
		new CalendarUploader(this).execute(selectedBookingCode);
	}

	private void updateCalendarInDatabase(String existingBookingCode,
			String key, String booking_code, String created) {
		ContentValues values = new ContentValues();
		values.put("created", created);
		// A null key or booking code leaves that column unchanged. The list is then reloaded from
		// the database so it shows the updated row.
		if (key != null) {
			values.put("key", key);
		}
		if (booking_code != null) {
			values.put("booking_code", booking_code);
		}
		Calendar.update(this, existingBookingCode, values);

		Collection<? extends Calendar> allCalendars = Calendar.getAll(this);
		listContent.clear();
		listContent.addAll(allCalendars);
		listAdapter.notifyDataSetChanged();
		invalidateList();
	}

	private boolean localCalendarExists() {
		return Calendar.exists(this, Constants.LOCAL_BOOKING_CODE);
	}

	/**
	 * @param key
	 * @param bookingCode
	 * @param created
	 */
	private void addCalendarToDatabase(String key, String bookingCode,
			String created) {
		SQLiteDatabase writableDatabase = this.calendarOpenHelper
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("booking_code", bookingCode);
		values.put("created", created);

		// insert returns the new row id, which becomes the id of the Calendar added to the list.
		long id = writableDatabase.insert("calendar", null, values);
		writableDatabase.close();
		listAdapter.add(new Calendar(id, key, bookingCode, created));
		invalidateList();

		trackCreatedCalendarEvent(bookingCode);

	}

	/**
	 * @param bookingCode
	 */
	private void trackCreatedCalendarEvent(String bookingCode) {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// Records a calendar creation event labelled with the booking code, with value 0.
		easyTracker.send(MapBuilder
		    .createEvent("calendar",     	// Event type
		                 "create\t",  		// Event action
		                 bookingCode,   	// Event label
		                 0L)           		// Event value
		    .build());
	}

	/**
	 * Re-lays out and redraws the list.
	 */
	private void invalidateList() {
		// must be done on UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView listView = getListView();
				listView.requestLayout();
				listView.invalidate();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Deletes local calendar and moves temp calendar to local
	 */
	private void overrideLocalCalendar() {
		// The old local photos are deleted before the temp directory is renamed onto the local
		// path; the row keeps its key and booking code and only gets a new created time.
		deleteCalendar(Constants.LOCAL_BOOKING_CODE);
		Sheet.renameTempPathToFinal(Constants.LOCAL_BOOKING_CODE);
		updateCalendarInDatabase(Constants.LOCAL_BOOKING_CODE, null,
				null, now());
		DialogFactory
				.rememberCodeForWidget(this, Constants.LOCAL_BOOKING_CODE);

		// An explicit broadcast with UPDATE_PHOTO_INTENT and the local booking code is sent only
		// to CalendarWidgetProvider.
		Intent updatePhotoIntent = new Intent();
		updatePhotoIntent.setAction(CalendarWidgetProvider.UPDATE_PHOTO_INTENT);
		updatePhotoIntent.setClassName(this,
				CalendarWidgetProvider.class.getName());

		updatePhotoIntent.putExtra(CalendarWidgetProvider.EXTRA_BOOKING_CODE,
				Constants.LOCAL_BOOKING_CODE);

		sendBroadcast(updatePhotoIntent);
	}

	/**
	 * Callback interface for the CalendarUploader
	 * 
	 * @param calendarKey
	 * @param bookingCode
	 * @param created
	 */
	public void onUploadFinised(String calendarKey, String bookingCode, String created) {
		// A failed upload brings no booking code: photos, rows and widgets stay as they are.
		if (bookingCode == null) {
			return;
		}
		// The photo directory moves from the code used while sharing to the code the server
		// returned, for example from temp or the local code to the new booking code.
		Sheet.renamePathToFinal(selectedBookingCode, bookingCode);
		// A temp calendar has no row yet, so one is inserted; for the local calendar the row is
		// updated and the widget rows that point to the local code are moved to the new code.
		if (selectedBookingCode.equals("temp")) {
			addCalendarToDatabase(calendarKey, bookingCode, created);
		} else {
			updateCalendarInDatabase(selectedBookingCode, calendarKey, bookingCode,
					created);
			updateWidgetsInDatabase(selectedBookingCode, bookingCode);
		}

		showShareDialog(bookingCode);
	}

	/**
	 * @param oldBookingCode
	 * @param newBookingCode
	 */
	private void updateWidgetsInDatabase(String oldBookingCode, String newBookingCode) {
		// Sets booking_code to the new code on the widget rows that Widget.update selects by the
		// old code, so those widgets follow the calendar.
		ContentValues values = new ContentValues();
		values.put("booking_code", newBookingCode);
		Widget.update(this,oldBookingCode,values);
	}

}
