/*
 * Writes widget settings to the widget table of the calendar database.
 */
package de.miromex.fotocalendar.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Widget {

	/**
	 * Applies the values to every widget row whose booking_code equals widgetCode, using a new
	 * helper each call; the database is closed even if the update throws.
	 */
	public static void update(Context context, String widgetCode, ContentValues contentValues) {
		CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = calendarOpenHelper.getWritableDatabase();
			db.update(CalendarOpenHelper.TABLE_WIDGET, contentValues, CalendarOpenHelper.COL_BOOKING_CODE + " = ?",
					new String[] { widgetCode });
		}
		finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
