package de.miromex.fotocalendar.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.jollyday.util.ResourceUtil;
import de.miromex.fotocalendar.Constants;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.domain.CalendarOpenHelper;

import java.io.Serializable;
import java.util.List;

import net.lantavik.android.preference.SliderPreference;

/**
 * A preference activity that presents a number of settings
 * available to the user for the associated widget instance.
 */
public class WidgetSettingsActivity extends SherlockPreferenceActivity {

    /**
     * These keys must match the keys in R.xml.pref_general; findPreference looks them up by these
     * strings.
     */
    public static final String PREF_KEY_BOOKINGCODE = "current_widget.booking_code";
    public static final String PREF_KEY_THEME = "current_widget.theme";
    public static final String PREF_KEY_HOLIDAY = "current_widget.holiday_region";
    public static final String PREF_KEY_TRANSPARENCY = "current_widget.transparency";

    /**
     * Always use the simple mode (i.e. only one preference pane).
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    private int widgetID;
    private WidgetPreparer widgetPreparer;
    /**
     * Static because the static summary listener writes into it. Only one widget's settings are
     * held at a time, and each onPostCreate replaces them.
     */
    private static ContentValues widgetSettings;
    /**
     * Created in onCreate, which runs before onPostCreate and before any preference listener
     * fires.
     */
    static CalendarOpenHelper calendarOpenHelper;

    protected static String defaultCalendarString;
    protected static String localCalendarString;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendarOpenHelper = new CalendarOpenHelper(this);

        defaultCalendarString = getString(R.string.pref_defaultCalendar);
        localCalendarString = getString(R.string.pref_localCalendar);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Log.d(Constants.TAG, "onSaveInstanceState: " + outState.keySet());
        getPreferenceScreen().setKey("current_widget");
        super.onSaveInstanceState(outState);

        // Remember a running widget preparer and its last progress so that it can be
        // re-initialized after the new activity has been created.
        if (widgetPreparer != null && widgetPreparer.isRunning()) {
            // Dismissed after saving because the dialog belongs to this activity's window. The
            // restored preparer gets its progress from the saved int instead.
            outState.putSerializable("widgetPreparer", widgetPreparer);
            ProgressDialog progressDialog = widgetPreparer.getProgressDialog();
            outState.putInt("progressDialog.progress", progressDialog.getProgress());
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // An empty bundle skips restoring entirely, including the superclass call.
        if (savedInstanceState != null && !savedInstanceState.keySet().isEmpty()) {
            Log.d(Constants.TAG, "onRestoreInstanceState: " + savedInstanceState.keySet());
            super.onRestoreInstanceState(savedInstanceState);

            // Restore the widget preparer from the saved state and keep it running
            Serializable serializable = savedInstanceState.getSerializable("widgetPreparer");
            if (serializable != null) {
                widgetPreparer = (WidgetPreparer) serializable;
                // The preparer is rebound to the new activity before its progress is restored.
                widgetPreparer.switchTo(this);
                widgetPreparer.advanceTo(savedInstanceState.getInt("progressDialog.progress"));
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

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        boolean result = super.onPreferenceTreeClick(preferenceScreen, preference);
        // Only below API 11: dialogs of nested screens there would otherwise not share the
        // activity's background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Dialog prefDialog = null;
            // Set background of dialog the same as the background of the activity
            if (preference != null && preference instanceof PreferenceScreen) {
                prefDialog = ((PreferenceScreen) preference).getDialog();
            } else if (preference != null && preference instanceof DialogPreference) {
                prefDialog = ((DialogPreference) preference).getDialog();
            }
            if (prefDialog != null) {
                // Set background from this base view
                Drawable background = getWindow().getDecorView().getBackground();
                // Apply background to preference tree
                View decorView = prefDialog.getWindow().getDecorView();
                if (decorView instanceof ViewGroup) {
                    setBackgroundForTreeView(background, (ViewGroup) decorView);
                }
                // The decor view itself also gets the background, not just the marked children.
                decorView.setBackgroundDrawable(background);
            }
        }
        return result;
    }

    private void setBackgroundForTreeView(Drawable background, ViewGroup vGroup) {
        int childCount = vGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = vGroup.getChildAt(i);
            // Only views with this ID get the background. Other children are just searched for
            // nested groups.
            if (child.getId() == R.id.BookingCodePreference) {
                child.setBackgroundDrawable(background);
            }
            if (child instanceof ViewGroup) {
                setBackgroundForTreeView(background, (ViewGroup) child);
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        widgetID = WidgetPreparer.readWidgetID(this);

        // Set default result first (so that the widget is cancelled, if user presses the back key)
        final Intent resultValue = new Intent();
        // The cancelled result still carries the widget ID, so backing out cancels this particular
        // widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(RESULT_CANCELED, resultValue);

        // Remember the current widget settings in the database, so that every preference change
        // will be reflected in the widget
        widgetSettings = new ContentValues();
        // The _ID makes replace overwrite this widget's row instead of adding another one.
        widgetSettings.put(BaseColumns._ID, widgetID);
        // Writes a row holding only the ID, so the widget has a record before any preference is
        // bound.
        updateWidgetInDatabase();

        setupSimplePreferencesScreen();
    }

    private static void updateWidgetInDatabase() {
        SQLiteDatabase writableDatabase = calendarOpenHelper.getWritableDatabase();
        // replace writes every value collected so far. Each change therefore stores the full
        // current settings, not just the changed column.
        writableDatabase.replace("widget", null, widgetSettings);
        writableDatabase.close();
    }

    /**
     * Add the widget settings menu items to the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_widget_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.accept_button:
                // Only after the user has selected "OK" in the top menu, widget preparation is started.
                Log.d(Constants.TAG, "Widget Settings OK / ActionBar -> Preparing Widget " + widgetID);
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Falls back to the same code the listener shows as the default calendar.
                String bookingCode = defaultPreferences.getString(PREF_KEY_BOOKINGCODE, BookingcodePreference.DEFAULT_CALENDAR);
                widgetPreparer = new WidgetPreparer(this, bookingCode);
                widgetPreparer.prepareWidget();
                trackWidgetAdded(bookingCode);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void trackWidgetAdded(String bookingCode) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // The booking code is the event label; the value is always 0.
        easyTracker.send(MapBuilder.createEvent("widget", "add", bookingCode, 0L  /* value */).build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onNavigateUp() {
        return super.onNavigateUp();
    }



    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);

        // Bind the summaries of the preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_BOOKINGCODE));
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_HOLIDAY));
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_THEME));
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_TRANSPARENCY));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // isSimplePreferences always returns true, so this is always false and the UI is single
        // pane.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask isolates the size bits of screenLayout, so only the size class is compared.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * always the case.
     */
    private static boolean isSimplePreferences(final Context context) {
        return ALWAYS_SIMPLE_PREFS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(final List<Header> target) {
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(final Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        final SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(
                preference.getContext());
        final Object value;
        // Transparency is stored as a float. Reading it with getString would throw a
        // ClassCastException.
        if (PREF_KEY_TRANSPARENCY.equals(preference.getKey())) {
            value = defaultPreference.getFloat(preference.getKey(), 0);
        } else {
            value = defaultPreference.getString(preference.getKey(), "");
        }
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            // The value must not be null here.
            final String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value missing from the entries, which clears
                // the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                // Remember the theme selection for the widget
                if (PREF_KEY_THEME.equals(preference.getKey())) {
                    // The theme's list value must parse as a number, or Float.valueOf throws
                    // NumberFormatException.
                    widgetSettings.put("theme", Float.valueOf(stringValue));
                }

            } else if (preference instanceof BookingcodePreference) {
                // Remember the booking code also for the widget
                String summary = stringValue;
                // These two codes show a localized label; any other code is shown as is.
                if (BookingcodePreference.DEFAULT_CALENDAR.equals(stringValue)) {
                    summary = defaultCalendarString;
                } else if (Constants.LOCAL_BOOKING_CODE.equals(stringValue)) {
                    summary = localCalendarString;
                }
                preference.setSummary(summary);
                widgetSettings.put("booking_code", stringValue);

            } else if (preference instanceof HolidayPreference) {
                String[] holiday_code;
                String description = "None";
                // Accepts either an array from the preference or the stored comma-separated
                // string.
                if (value instanceof String[]) {
                    holiday_code = (String[]) value;
                } else {
                    // The limit of 3 keeps extra parts in the last element: "de,by,x,y" gives town
                    // "x,y".
                    holiday_code = stringValue.split(",", 3);
                }
                ResourceUtil rUtil = new ResourceUtil();

                // Each level is removed before it is set again. Otherwise a level left empty would
                // keep its old value in the row.
                widgetSettings.remove("holiday_country");
                // An empty or missing country leaves the summary as "None" and stores no country.
                if (holiday_code[0] != null && !"".equals(holiday_code[0])) {
                    // "--" changes only the summary and stores nothing for that level.
                    if ("--".equals(holiday_code[0])) {
                        description = "--";
                    } else {
                        description = rUtil.getCountryDescription(holiday_code[0]);
                        widgetSettings.put("holiday_country", holiday_code[0]);
                    }
                }

                widgetSettings.remove("holiday_region");
                if (holiday_code.length > 1 && holiday_code[1] != null && !"".equals(holiday_code[1])) {
                    if ("--".equals(holiday_code[1])) {
                        description = "--, " + description;
                    } else {
                        // Lower levels are prepended, so "de,by" reads as the region description,
                        // then ", ", then the country description.
                        description = rUtil.getCountryDescription(holiday_code[0] + "." + holiday_code[1]) + ", " + description;
                        widgetSettings.put("holiday_region", holiday_code[1]);
                    }
                }

                widgetSettings.remove("holiday_town");
                if (holiday_code.length > 2 && holiday_code[2] != null && !"".equals(holiday_code[2])) {
                    if ("--".equals(holiday_code[2])) {
                        description = "--, " + description;
                    } else {
                        description = rUtil.getCountryDescription(holiday_code[0] + "." + holiday_code[1] + "." + holiday_code[2]) + ", " + description;
                        widgetSettings.put("holiday_town", holiday_code[2]);
                    }
                }
                preference.setSummary(description);

            } else if (preference instanceof SliderPreference) {
                // The slider must deliver a Float; any other type throws a ClassCastException.
                float transparency = (Float) value;
                // Remember the transparency for the widget
                widgetSettings.put("transparency", transparency);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }

            // Every preference change is instantly reflected in the widget
            updateWidgetInDatabase();
            // Returning true lets the new value be saved to the preferences.
            return true;
        }
    };

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of the preferences to their values. When their
            // values change, their summaries are updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_BOOKINGCODE));
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_HOLIDAY));
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_THEME));
        }
    }

}
