/*
 * Writes a database file by hand in the shape of each older schema version, then opens it through
 * CalendarOpenHelper to check the upgrade to version 6. createDatabase builds the tables, seeds
 * one calendar row and, from version 2 on, widget row 7, and stores the version. Version 3 is
 * tested on its own, because its widget settings live in the default shared preferences and must
 * become widget rows.
 */
package de.miromex.fotocalendar.domain;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Older databases are brought to version 6; version 3's widget preferences become rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarOpenHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void version3KeepsCalendarsAndMovesWidgetPreferencesIntoRows() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Widgets 7 and 9 each have a configured flag and a calendar code; "other" is unrelated
		// and must survive.
		prefs.edit().putBoolean("widget_configured.7", true).putString("calendar-7", "ABCD1234")
				.putBoolean("widget_configured.9", true).putString("calendar-9", "_LOCAL0_").putString("other", "x").commit();
		// Version 3 also seeds key k1 and widget row 7 with min_width 250.
		createDatabase(3);

		SQLiteDatabase db = new CalendarOpenHelper(context).getReadableDatabase();
		assertEquals(6, db.getVersion());
		// The calendar row keeps both its code and its key through the upgrade.
		assertEquals("ABCD1234 k1", DatabaseUtils.stringForQuery(db, "SELECT booking_code || ' ' || key FROM calendar", null));
		// row 7 existed and keeps its width, row 9 is new
		assertEquals("7 250 ABCD1234 1 us 0 0.0,9  _LOCAL0_ 1 us 0 0.0", DatabaseUtils.stringForQuery(db,
				"SELECT group_concat(r) FROM (SELECT _id || ' ' || ifnull(min_width, '') || ' ' || booking_code || ' ' "
						+ "|| configured || ' ' || holiday_country || ' ' || theme || ' ' || transparency AS r FROM widget)", null));
		db.close();
		// Only the widget keys were removed from the preferences; the unrelated entry remains.
		assertEquals("{other=x}", prefs.getAll().toString());
	}

	@Test
	public void otherVersionsAreUpgradedAndUnknownOrNewerOnesStartEmpty() {
		// Versions 1, 2, 4 and 5 are upgraded; 7 is newer than the helper and -1 is unknown.
		for (int version : new int[] { 1, 2, 4, 5, 7, -1 }) {
			// The file is deleted on each pass, so every version starts from a fresh database.
			context.deleteDatabase(CalendarOpenHelper.DATABASE);
			createDatabase(version);

			SQLiteDatabase db = new CalendarOpenHelper(context).getReadableDatabase();
			assertEquals(6, db.getVersion());
			// Worked case: version 7 makes createDatabase write the full current schema with its
			// calendar row, yet the helper starts empty, so the count is 0.
			boolean kept = version >= 1 && version <= 5;
			assertEquals("version " + version, kept ? 1 : 0, DatabaseUtils.longForQuery(db,
					"SELECT count(*) FROM calendar WHERE booking_code = 'ABCD1234' AND key IS NULL", null));
			// Version 1 has no widget table, so there is no row to keep. From version 2 on, row 7
			// keeps min_width 250 while configured, theme and transparency read 0.
			assertEquals("version " + version, kept && version > 1 ? 1 : 0, DatabaseUtils.longForQuery(db,
					"SELECT count(*) FROM widget WHERE min_width = 250 AND configured = 0 AND theme = 0 AND transparency = 0", null));
			db.close();
		}
	}

	/**
	 * The schema each version had, as onUpgrade's steps imply, with a calendar row and (from version
	 * 2 on) a widget row.
	 */
	private void createDatabase(int version) {
		File file = context.getDatabasePath(CalendarOpenHelper.DATABASE);
		// The databases folder may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Versions outside 1 to 5 get the full current schema.
		boolean latest = version > 5 || version < 1;
		db.execSQL("CREATE TABLE calendar (_id INTEGER PRIMARY KEY AUTOINCREMENT, booking_code TEXT (8), created TEXT"
				+ (version >= 3 || latest ? ", key TEXT)" : ")"));
		db.execSQL("INSERT INTO calendar (booking_code, created) VALUES ('ABCD1234', '2013-05-01')");
		// Only version 3 seeds a key, which the first test expects to be kept.
		if (version == 3) {
			db.execSQL("UPDATE calendar SET key = 'k1'");
		}
		if (version >= 2 || latest) {
			db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY, min_width INTEGER, max_width INTEGER, min_height INTEGER, "
					+ "max_height INTEGER, layout INTEGER, holiday_country TEXT (5), holiday_region TEXT (5), "
					+ "holiday_town TEXT (5), design INTEGER"
					+ (version >= 4 || latest ? ", booking_code TEXT (8), configured BOOLEAN NOT NULL DEFAULT 0" : "")
					+ (version >= 5 || latest ? ", theme INTEGER DEFAULT 0, transparency REAL DEFAULT 0.0)" : ")"));
			db.execSQL("INSERT INTO widget (_id, min_width) VALUES (7, 250)");
		}
		// The version is stored in the file, and the helper compares it with its own when it
		// opens.
		db.setVersion(version);
		db.close();
	}
}
