/*
 * Holds one stored calendar row (id, key, booking code, creation time). Its static helpers open a
 * CalendarOpenHelper database for each call, read or change the "calendar" table, and close the
 * database in a finally block. getAll loads every row and sorts it so that local or blank booking
 * codes come first, then by creation time, with the booking code as a fallback. toString renders
 * the id and the localized creation time through replaceable format strings.
 */
package de.miromex.fotocalendar.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.miromex.fotocalendar.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Calendar implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private String bookingCode;
	/**
	 * Public and mutable; %1$s takes the id and %2$s the printed date. The booking code is also
	 * passed, but these default patterns ignore it.
	 */
	public static String formatString = "#%1$s from %2$s";
	public static String localFormatString = "#%1$s from %2$s";
	private Date created;
	private String key;

	/**
	 * Built once at class load with the default locale of that moment, so a later locale change is
	 * not picked up.
	 */
	private static DateTimeFormatter datePrinter = DateTimeFormat.shortDateTime()
			.withLocale(Locale.getDefault());
	private static DateTimeFormatter dateParser = ISODateTimeFormat
			.dateOptionalTimeParser().withLocale(Locale.getDefault());

	public Calendar(long id, String key, String bookingCode, String created) {
		super();
		this.id = id;
		this.key = key;
		this.bookingCode = bookingCode;
		try {
			// Appending "Z" parses the stored timestamp as UTC. On a parse failure created stays
			// null, so toString prints an empty date and the sort falls back to booking codes.
			DateTime parsedDate = dateParser.parseDateTime(created + "Z");
			this.created = parsedDate.toDate();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public String getBookingCode() {
		return bookingCode;
	}

	public Date getCreated() {
		return created;
	}

	public long getID() {
		return id;
	}

	public static Collection<? extends Calendar> getAll(Context context) {
		List<Calendar> all = new ArrayList<Calendar>();

		CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = calendarOpenHelper.getReadableDatabase();
			Cursor cursor = db.query("calendar",
					new String[] { "_id",
							"key",
							"booking_code",
							"created" }, null, null,
					null, null, null);

			// Column indexes follow the order of the projection above.
			while (cursor.moveToNext())
				all.add(new Calendar(cursor.getLong(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3)));
			cursor.close();
		} finally {
			if (db != null)
				db.close();
		}
		Collections.sort(all, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar lhs, Calendar rhs) {
				// local or code-less calendars come first; two of them keep their order
				if (Constants.LOCAL_BOOKING_CODE.equals(lhs.getBookingCode())
						|| lhs.getBookingCode() == null || lhs
								.getBookingCode().trim().isEmpty())
					return Constants.LOCAL_BOOKING_CODE.equals(rhs.getBookingCode())
							|| rhs.getBookingCode() == null || rhs
									.getBookingCode().trim().isEmpty() ? 0 : -1;
				if (Constants.LOCAL_BOOKING_CODE.equals(rhs.getBookingCode())
						|| rhs.getBookingCode() == null || rhs
								.getBookingCode().trim().isEmpty())
					return 1;

				// Both booking codes are non-blank at this point, because the earlier branches
				// have already returned, so comparing them is the fallback when a date is missing.
				if (lhs.getCreated() == null || rhs.getCreated() == null)
					return lhs.getBookingCode().compareTo(rhs.getBookingCode());
				
				return lhs.getCreated().compareTo(rhs.getCreated());
			}
		});

		return all;
	}

	/**
	 * Deletes only the row with this object's id; the database is closed even if execSQL throws.
	 */
	public void delete(Context context) {
		CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = calendarOpenHelper.getWritableDatabase();
			db.execSQL("DELETE FROM calendar WHERE _id = " + id
					+ ";");
		} finally {
			if (db != null)
				db.close();
		}
	}

	public String toString() {
		if (Constants.LOCAL_BOOKING_CODE.equals(bookingCode)) {
			return String.format(localFormatString, id,
					created != null ? datePrinter.print(created.getTime())
							: "", bookingCode);
		}

		return String.format(formatString, id,
				created != null ? datePrinter.print(created.getTime()) : "",
				bookingCode);
	}

	public String getKey() {
		return key;
	}

	public static boolean exists(Context context, String bookingCode) {
		CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = calendarOpenHelper.getReadableDatabase();

			Cursor cursor = queryByBookingCode(bookingCode, db);
			try {
				// True when at least one row has the code; the cursor is closed before the
				// database.
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		} finally {
			if (db != null)
				db.close();
		}
	}

	private static Cursor queryByBookingCode(String bookingCode,
			SQLiteDatabase db) {
		Cursor cursor = db.query("calendar", new String[] {
				"_id", "key",
				"booking_code",
				"created" },
				"booking_code = ?", new String[] { String.valueOf(bookingCode) }, null, null, null);
		return cursor;
	}

	/**
	 * Applies the values to every row with the booking code; the number of changed rows is not
	 * returned.
	 */
	public static void update(Context context, String bookingCode, ContentValues values) {
		CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = calendarOpenHelper.getWritableDatabase();
			
			db.update("calendar", values, "booking_code = ?", new String[]{bookingCode});
		} finally {
			if (db != null)
				db.close();
		}
	}
}
