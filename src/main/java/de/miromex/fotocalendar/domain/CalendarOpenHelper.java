/*
 * Stores and migrates the app's SQLite database, which has a calendar table and a per-widget
 * settings table. The Android helper calls onCreate on a fresh install, onUpgrade when the stored
 * version is older than DATABASE_VERSION, and onDowngrade when it is newer. Upgrades run as a
 * chain of switch cases that fall through from the stored version, so each schema step is applied
 * in order. The step to version 4 also moves per-widget settings out of the default shared
 * preferences into widget rows, using the Context given to the constructor. Both dumpToLog
 * variants print table contents for debugging.
 */
package de.miromex.fotocalendar.domain;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import de.miromex.fotocalendar.Constants;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalendarOpenHelper extends SQLiteOpenHelper {
	public static final String DATABASE = "calendar.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version, so the switch there
	 * needs a matching case; any old version without a case wipes both tables.
	 */
	private static final int DATABASE_VERSION = 6;

	public static final String TABLE_CALENDAR = "calendar";
	public static final String TABLE_WIDGET = "widget";

	public static final String COL_KEY = "key";
	public static final String COL_CREATED = "created";
	public static final String COL_BOOKING_CODE = "booking_code";

	public static final String COL_MIN_WIDTH = "min_width";
	public static final String COL_MAX_WIDTH = "max_width";
	public static final String COL_MIN_HEIGHT = "min_height";
	public static final String COL_MAX_HEIGHT = "max_height";
	public static final String COL_LAYOUT = "layout";
	public static final String COL_HOLIDAY_COUNTRY = "holiday_country";
	public static final String COL_HOLIDAY_REGION = "holiday_region";
	public static final String COL_HOLIDAY_TOWN = "holiday_town";
	public static final String COL_DESIGN = "design";
	public static final String COL_CONFIGURED = "configured";
	public static final String COL_THEME = "theme";
	public static final String COL_TRANSPARENCY = "transparency";

	private static final String CREATE_TABLE_CALENDAR = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_CALENDAR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					COL_BOOKING_CODE + " TEXT (8)," + 
					COL_CREATED + " TEXT, " + COL_KEY + " TEXT);";
	/**
	 * The _id here is not autoincremented because rows are keyed by the widget id, which the
	 * preference migration inserts explicitly. This schema matches what the upgrade chain produces
	 * from version 1 up to version 6.
	 */
	private static final String CREATE_TABLE_WIDGET = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_WIDGET + " (_id INTEGER PRIMARY KEY, " + COL_MIN_WIDTH + " INTEGER, "
					+ COL_MAX_WIDTH + " INTEGER, " + COL_MIN_HEIGHT + " INTEGER, " + COL_MAX_HEIGHT + " INTEGER, " + COL_LAYOUT + " INTEGER, "
					+ COL_HOLIDAY_COUNTRY + " TEXT (5), " + COL_HOLIDAY_REGION + " TEXT (5), " + COL_HOLIDAY_TOWN + " TEXT (5), " + COL_DESIGN + " INTEGER, "
					+ COL_BOOKING_CODE + " TEXT (8), " + COL_CONFIGURED + " BOOLEAN NOT NULL DEFAULT 0, "
					+ COL_THEME + " INTEGER DEFAULT 0, " + COL_TRANSPARENCY + " REAL DeFAULT 0.0" + ");";

	/**
	 * Kept only so migratePreferencesToDB can reach the default shared preferences during an
	 * upgrade.
	 */
	private final Context context;
	
	public CalendarOpenHelper(Context context) {
		super(context, DATABASE, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CALENDAR);
		db.execSQL(CREATE_TABLE_WIDGET);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			// each case falls through to apply all later upgrade steps
			switch (oldVersion) {
			// Version 1 had no widget table, so it is created here with the original columns only;
			// the later cases add the remaining columns in order.
			case 1:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WIDGET + " (_id INTEGER PRIMARY KEY, " + COL_MIN_WIDTH + " INTEGER, "
						+ COL_MAX_WIDTH + " INTEGER, " + COL_MIN_HEIGHT + " INTEGER, " + COL_MAX_HEIGHT + " INTEGER, " + COL_LAYOUT + " INTEGER, "
						+ COL_HOLIDAY_COUNTRY + " TEXT (5), " + COL_HOLIDAY_REGION + " TEXT (5), " + COL_HOLIDAY_TOWN + " TEXT (5), " + COL_DESIGN + " INTEGER);");
			case 2:
				db.execSQL("ALTER TABLE " + TABLE_CALENDAR + " ADD COLUMN " + COL_KEY + " TEXT;");
			case 3:
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_BOOKING_CODE + " TEXT (8);");
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_CONFIGURED + " BOOLEAN NOT NULL DEFAULT 0;");
				// This must come after the two ALTERs above, because the migrated rows write
				// booking_code and configured.
				migratePreferencesToDB(db);
			case 4:
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_THEME + " INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_TRANSPARENCY + " REAL DeFAULT 0.0;");
				// Versions 1 to 4 leave the switch here and still reach the theme-column check
				// below.
				break;
			// From version 5 nothing runs in the switch; the check below adds theme and
			// transparency only if the widget table lacks the theme column.
			case 5:
				break;
			case 6:
				return;
			// Any stored version without a case drops all data and starts over with empty tables.
			default:
				Log.w(Constants.TAG, "Unknown version " + oldVersion + ". Creating new database.");
				recreateDb(db);
				return;
			}
			// The check is skipped when the upgrade runs from version 6 or from an unknown
			// version, because those cases return.
			if (!upgradeTo5succeeded(db)) {
				Log.d(Constants.TAG, "Could not find column for theme. Reapply upgrade to version 5");
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_THEME + " INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE " + TABLE_WIDGET + " ADD COLUMN " + COL_TRANSPARENCY + " REAL DeFAULT 0.0;");					
			}
		}
	}

	private boolean upgradeTo5succeeded(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE_WIDGET + ")", null);
		boolean found = false;
		while (cursor.moveToNext() && !found) {
			if (COL_THEME.equals(cursor.getString(cursor.getColumnIndex("name")))) {
				found = true;
			}
		}
		cursor.close();
		return found;
	}

	/**
	 * Migrate any widget specific setting in the Preferences to the database.
	 * 
	 * Find all preference entries with a key starting with <code>widget_configured.</code>
	 * and create the corresponding record in the database.
	 */
	private void migratePreferencesToDB(SQLiteDatabase db) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();

		Map<String, ?> allPrefs = prefs.getAll();

		Log.d(Constants.TAG, "Migrating Preferences to Database: " + allPrefs);
		dumpToLog(TABLE_WIDGET, db);

		Set<String> keys = allPrefs.keySet();
		for (String key : keys) {
			if (key.startsWith("widget_configured.")) {
				Log.d(Constants.TAG, "Migrating settings for " + key);
				// For the key "widget_configured.42" the widget id is "42", and the booking code
				// is read from "calendar-42", defaulting to an empty string.
				String widgetId = key.substring(key.indexOf(".") + 1);
				String bookingCode = prefs.getString("calendar-" + widgetId, "");
				Log.d(Constants.TAG, "Found booking code " + bookingCode + " for widget " + widgetId);

				ContentValues values = new ContentValues();
				values.put(COL_BOOKING_CODE, bookingCode);
				values.put(COL_CONFIGURED, true);
				// The holiday country comes from the device locale, e.g. a German locale gives
				// "de".
				values.put(COL_HOLIDAY_COUNTRY, Locale.getDefault().getCountry().toLowerCase());
				// A row may already exist for this widget id, so counting first decides between
				// update and insert and avoids a duplicate primary key.
				Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_WIDGET + " WHERE _id = ?", new String[] { widgetId });
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					// row exists. update it
					db.update(TABLE_WIDGET, values, "_id = ?", new String[] { widgetId });
					Log.d(Constants.TAG, "Updated existing row in database for widget " + widgetId);
				}
				else {
					// create new row
					values.put("_id", widgetId);
					db.insert(TABLE_WIDGET, null, values);
					Log.d(Constants.TAG, "Inserted new row in database for widget " + widgetId);
				}
				cursor.close();
				
				// remove the preferences
				prefEditor.remove(key);
				prefEditor.remove("calendar-" + widgetId);
			}
		}
		
		prefEditor.commit();
		Log.d(Constants.TAG, "Result after migration: ");
		allPrefs = prefs.getAll();
		Log.d(Constants.TAG, "Remaining Preferences: " + allPrefs);
		dumpToLog(TABLE_WIDGET, db);
	}

	/**
	 * Drops both tables and rebuilds them through onCreate, so every calendar and widget record is
	 * lost.
	 */
	private void recreateDb(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALENDAR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET);
		onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade discards all stored data instead of trying to convert the schema.
		Log.w(Constants.TAG, "Downgrading from " + oldVersion + " to " + newVersion + " by recreating all tables from scratch");
		recreateDb(db);
	}

	public void dumpToLog(String table) {
		// Opens its own readable database and closes it after the dump.
		SQLiteDatabase db = getReadableDatabase();
		dumpToLog(table, db);
		db.close();
	}

	private void dumpToLog(String table, SQLiteDatabase db) {
		// Logs the row count, then each row numbered from 1 as "name: value" pairs joined by "; ",
		// with each value read as a string.
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		Log.d(Constants.TAG, "Content of " + table + ". " + cursor.getCount() + " rows:");
		int no = 1;
		while (cursor.moveToNext()) {
			int colCount = cursor.getColumnCount();
			StringBuffer buf = new StringBuffer();
			buf.append(no++ + ") ");
			for (int col = 0; col < colCount; col++) {
				if (col > 0) {
					buf.append("; ");
				}
				buf.append(cursor.getColumnName(col) + ": " + cursor.getString(col));
			}
			Log.d(Constants.TAG, buf.toString());
		}
		cursor.close();
	}
}
