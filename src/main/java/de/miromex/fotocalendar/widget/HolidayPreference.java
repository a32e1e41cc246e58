package de.miromex.fotocalendar.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.jollyday.util.ResourceUtil;
import de.miromex.fotocalendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Preference for the calendar holidays.  
 * 
 * This implementation uses the classes of JollyDay to retrieve holiday data.
 * 
 */
public class HolidayPreference extends DialogPreference {

	private static final String TAG = "Foto Calendar Widget";
	private static final int COUNTRY = 0;
	private static final int REGION = 1;
	private static final int TOWN = 2;
	
	private static final String DEFAULT_VALUE = ",,";
	
	private ResourceUtil holidays;
	
	private Spinner countrySpinner;
	private Spinner regionSpinner;
	private Spinner townSpinner;
	private String value;
	private SortedMap<String, String> allCountries;
	private SortedMap<String, String> allRegions;
	private SortedMap<String, String> allTowns;
	
	/**
	 * This array determines whether the view of the spinner has been initialized.
	 * 
	 * The first time the onItemSelected listener fires for a spinner, the event does not
	 * represent a user selection but the setting of the initial value, so it is ignored.
	 */
	private boolean[] initializedView = new boolean[3];
    
    /**
     * Listener to update the regions against the selection of the country
     */
	AdapterView.OnItemSelectedListener countrySelectionListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			if (!initializedView[COUNTRY]) {
			
				// This is the initial value selection - do nothing.
				initializedView[COUNTRY] = true;
			} else {
				// The stored key is lower-cased by addToSpinner, and the title row yields "--", so
				// any non-empty key here, including "--", reloads the regions.
				String country = getSelectedKey(parent);
				if (!"".equals(country)) {
					updateRegionSpinner(country);
				} else {
					// Unselected, disable the regions
					disableSpinner(regionSpinner);
				}
				
				// Disable the towns, since either the country or region has changed
				disableSpinner(townSpinner);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Country is allowed to remain empty
		}
	};
	
	/**
     * Listener to update the towns against the selection of the region
     */
	AdapterView.OnItemSelectedListener regionSelectionListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// onBindDialogView resets this flag after restoring selections, so the first callback
			// after binding does not rebuild the towns and wipe the restored town.
			if (!initializedView[REGION]) {
			
				// This is the initial value selection - do nothing.
				initializedView[REGION] = true;
			} else {
				// Reads the country from its spinner because this listener only sees the region
				// spinner; a hidden country spinner gives "".
				String country = getSelectedKey(countrySpinner);
				String region = getSelectedKey(parent);
				
				updateTownSpinner(country, region);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
     * Listener for the selection of the town
     */
	AdapterView.OnItemSelectedListener townSelectionListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!initializedView[TOWN]) {
			
				// This is the initial value selection - do nothing.
				initializedView[TOWN] = true;
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

			// Town is allowed to remain empty
			
		}
	};

	public HolidayPreference(Context context, AttributeSet attrs) {

		super(context, attrs);

		setDialogLayoutResource(R.layout.pref_holidays);
	}

	/**
	 * Update the regions (siblings or 2nd hierarchy) spinner with the countries derived from the given country code
	 * 
	 * @param countryCode the selected country code
	 */
	private void updateRegionSpinner(String countryCode) {
		
		allRegions = sortRegions(getHolidays().getAllRegions(countryCode));
		if (allRegions.size() == 0) {
			
			disableSpinner(regionSpinner);
		} else {
			populateSpinner(regionSpinner, getContext().getString(R.string.pref_holidays_selectRegion), allRegions);
		}
	}

	/**
	 * Get the key of the selected value from the given spinner
	 * 
	 * @param parent the spinner (providing the selected item)
	 * @return the key of the selected item of the given spinner
	 */
	private String getSelectedKey(AdapterView<?> parent) {
		String key;
		// A hidden spinner counts as unselected, so disabled levels are saved as empty fields, for
		// example "de,," when there are no regions.
		if (parent.getVisibility() == View.GONE) {
			key = "";
		} else {
			@SuppressWarnings("unchecked")
			Map<String, String> selectedItem = (Map<String, String>) parent.getSelectedItem();
			key = selectedItem == null ? "" : selectedItem.get("Key");
		}
		return key;
	}
	
	/**
	 * Update the towns (subsiblings or 3rd hierarchy) spinner with the countries derived from the given country and region codes
	 * 
	 * @param countryCode the selected country code
	 * @param regionCode the selected region code
	 */
	private void updateTownSpinner(String countryCode, String regionCode) {
		
		allTowns = sortRegions(getHolidays().getAllRegions(countryCode, regionCode));
		if (allTowns.size() == 0) {
			
			disableSpinner(townSpinner);
		} else {
			populateSpinner(townSpinner, getContext().getString(R.string.pref_holidays_selectSubregion), allTowns);
		}
	}
	
	private void disableSpinner(Spinner spinner) {
		spinner.setVisibility(View.GONE);
		// Resets to row 0, the title row, so a hidden spinner never keeps an entry from an earlier
		// list.
		spinner.setSelection(0);
	}
	
	@Override
	protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		
		countrySpinner = (Spinner)v.findViewById(R.id.holiday_country);
		regionSpinner = (Spinner)v.findViewById(R.id.holiday_region);
		townSpinner = (Spinner)v.findViewById(R.id.holiday_town);
		
		allCountries = sortRegions(getHolidays().getAllRegions());
		populateSpinner(countrySpinner, getContext().getString(R.string.pref_holidays_selectCountry), allCountries);
		
		countrySpinner.setOnItemSelectedListener(countrySelectionListener);
		regionSpinner.setOnItemSelectedListener(regionSelectionListener);
		townSpinner.setOnItemSelectedListener(townSelectionListener);
		
		return v;
	}

	/**
	 * Populate a spinner with the given title text and all available regions from the given
	 * existing region map. Can be used to populate the country, region and town (sub-region) spinner.
	 * 
	 * @param spinner the spinner to populate
	 * @param titleText the text for the title of the spinner (the first line)
	 * @param availableRegions the available (sub)regions for the lines of the spinner
	 */
	private void populateSpinner(Spinner spinner, String titleText, Map<String, String> availableRegions) {

		List<Map<String, String>> regionList = new ArrayList<Map<String,String>>();
		
		/*
		 * Add the title line
		 */
		addToSpinner(regionList, titleText, "--");
		/*
		 * Add all regions
		 */
		for (Map.Entry<String, String> entry : availableRegions.entrySet()) {
				
			// The map key becomes the shown name and the map value becomes the stored key, so the
			// TreeMap orders rows by their shown text.
			addToSpinner(regionList, entry);
		}
		SimpleAdapter countryAdapter = new SimpleAdapter(
				getContext(), regionList,
				android.R.layout.simple_spinner_dropdown_item,
				new String[] {"Name"}, new int[] {android.R.id.text1});
		
		spinner.setAdapter(countryAdapter);
		spinner.invalidate();
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Add the current entry as map to the given list, from which the spinner is created for the region selection.
	 * 
	 * @param regionList the list to add the items to
	 * @param e the entry to add to the region list of the spinner
	 */
	private void addToSpinner(List<Map<String, String>> regionList, Map.Entry<String, String> e) {
		addToSpinner(regionList, e.getKey(), e.getValue());
	}
	
	/**
	 * Add the current entry as map to the given list, from which the spinner is created for the region selection.
	 * 
	 * @param regionList the list to add the items to
	 * @param name the name be shown (to the user)
	 * @param key the key to translate into from the name
	 */
	private void addToSpinner(List<Map<String, String>> regionList, String name, String key) {
		Map<String, String> dropDownMap = new HashMap<String, String>();
		dropDownMap.put("Name", name);
		// Keys are lower-cased so they match the lower-case country code from onGetDefaultValue
		// and the keys compared in updateSpinnerWithValue.
		dropDownMap.put("Key", key.toLowerCase());
		
		regionList.add(dropDownMap);
	}

	private SortedMap<String, String> sortRegions(Map<String, String> regions) {
		SortedMap<String, String> tree = new TreeMap<String, String>(regions);
		return tree;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// This runs for every dismissal, and super.onDismiss calls onDialogClosed, so value must
		// be assigned first for onDialogClosed to see the new selection.
		StringBuffer sb = new StringBuffer();
		sb.append(getSelectedKey(countrySpinner));
		sb.append(",");
		sb.append(getSelectedKey(regionSpinner));
		sb.append(",");
		sb.append(getSelectedKey(townSpinner));
		
		this.value = sb.toString();
		super.onDismiss(dialog);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		String[] values = splitValueToRegions();
		
		// The order matters: each list is built from the selection above it before that level's
		// saved key is selected in it.
		updateSpinnerWithValue(values[COUNTRY], countrySpinner, allCountries);
		updateRegionSpinner(values[COUNTRY]);
		updateSpinnerWithValue(values[REGION], regionSpinner, allRegions);
		updateTownSpinner(values[COUNTRY], values[REGION]);
		updateSpinnerWithValue(values[TOWN], townSpinner, allTowns);
		
		// Set after the setSelection calls above, so the callbacks they cause are skipped once
		// rather than treated as user choices.
		initializedView[COUNTRY] = false;
		initializedView[REGION] = false;
		initializedView[TOWN] = false;
	}

	private void updateSpinnerWithValue(String countryCode, Spinner spinner, SortedMap<String, String> regionMap) {
		// Empty, null or "--" leaves the spinner on its title row at position 0.
		if (countryCode == null || "".equals(countryCode) || "--".equals(countryCode)) {
			return;
		}
		
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			
			@SuppressWarnings("unchecked")
			Map<String, String> item = (Map<String, String>) adapter.getItem(i);
			// The comparison is case-sensitive and relies on the lower-cased keys set in
			// addToSpinner.
			if (countryCode.equals(item.get("Key"))) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	private String[] splitValueToRegions() {
		// With limit 3, trailing empty fields are kept, so ",," gives three empty strings and
		// "de,--," gives "de", "--" and "". The value needs at least two commas, or index TOWN is
		// out of range.
		String[] values = value.split(",", 3); //$NON-NLS-1$
		return values;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		
		Log.d(TAG, "Getting default value for holiday region");
		
		// e.g. de_DE
		Locale locale = Locale.getDefault();
		Log.d(TAG, "... Locale: " + locale);
		// For de_DE this gives "de", lower-cased to match the spinner keys.
		String country = locale.getCountry().toLowerCase(locale);
		Log.d(TAG, "... Country Code: " + country);
		
		/*
		 * Check if there are sub regions. If not, don't show the region
		 * drop down
		 */
		Log.d(TAG, "... Use ResourceUtil to determine if there are subregions: " + getHolidays());
		SortedMap<String, String> availableRegions = sortRegions(getHolidays().getAllRegions(country));
		boolean subRegionsAvailable = availableRegions.size() > 0;
		Log.d(TAG, "... Subregions available: " + subRegionsAvailable);
		// Example: "de,--," when regions exist, so the region level starts on its title row, or
		// "de,," when there are none.
		country = country + "," + (subRegionsAvailable ? "--" : "") + ",";
		
		return country;
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

		if (restorePersistedValue) {
			setValue(this.getPersistedString(DEFAULT_VALUE));
		} else {
			setValue((String)defaultValue);
		}
	}
	
	/**
	 * Persists right away; the same value is also used to restore the dialog's spinners.
	 */
	void setValue(String value) {
		
		this.persistString(value);
		this.notifyDependencyChange(false);
		this.value = value;
	}
	
	String getValue() {
		return value;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);
		
		// The dialog selection is only persisted when OK was pressed and the change listener
		// accepts it. Otherwise the value goes back to the persisted one.
		if (positiveResult && callChangeListener(getValue())) {
			
			setValue(getValue());
		} else {
			this.value = getPersistedString(DEFAULT_VALUE);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			
			return superState;
		}
		
		final SavedState myState = new SavedState(superState);
		String[] value = splitValueToRegions();
		
		myState.country = value[COUNTRY];
		myState.region = value[REGION];
		myState.town = value[TOWN];
		
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		// Compares the exact class, so state from another type is passed to super unchanged.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			
			return;
		}
		
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		
		// Rebuilds the same "country,region,town" format that splitValueToRegions expects.
		setValue(myState.country + "," + myState.region + "," + myState.town);
	}
	
	/**
	 * Created lazily on first use and then reused for every later lookup.
	 */
	public ResourceUtil getHolidays() {
		
		if (holidays == null) {
			
			holidays = new ResourceUtil();
		}
		
		return holidays;
	}
	
	
	
	/**
	 * SavedState, a subclass of {@link Preference.BaseSavedState}, will store the state
	 * of this preference.
	 *
	 * It is important to always call through to super methods.
	 */
	private static class SavedState extends Preference.BaseSavedState {

		String country;
		String region;
		String town;

		public SavedState(Parcel source) {

			super(source);

			// Get the current preference's value
			country = source.readString();
			region = source.readString();
			town = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			super.writeToParcel(dest, flags);

			dest.writeString(country);
			dest.writeString(region);
			dest.writeString(town);
		}

		public SavedState(Parcelable superState) {

			super(superState);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {

				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {

				return new SavedState[size];
			}
		};
	}

}
