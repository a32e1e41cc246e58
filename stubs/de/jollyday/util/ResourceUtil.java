/*
 * Replacement for jollyday 0.4.9's own de.jollyday.util.ResourceUtil. It comes before the jollyday
 * jar on the class path, so it shadows that class.
 * The app calls getAllRegions(...) on this class, and jollyday 0.4.9's ResourceUtil has no such
 * methods. This class keeps the members that jollyday's own classes call, with the same
 * signatures and behaviour:
 *   - the constructor (CalendarHierarchy, Holiday, DefaultConfigurationProvider,
 *     CalendarPartManagerParameter),
 *   - getResource(String) (DefaultConfigurationProvider, CalendarPartManagerParameter),
 *   - getCountryDescription(Locale, String) (CalendarHierarchy),
 *   - getHolidayDescription(Locale, String) (Holiday).
 * It adds the region lookups that the app uses (HolidayPreference, WidgetSettingsActivity). All
 * data comes from jollyday itself: the supported calendars, the calendar hierarchies and the
 * description files in its jar.
 */
package de.jollyday.util;

import de.jollyday.CalendarHierarchy;
import de.jollyday.HolidayManager;
import de.jollyday.ManagerParameters;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ResourceUtil {
	/**
	 * Returned for a key that has no description. Jollyday's CalendarHierarchy compares against
	 * this same text.
	 */
	public static final String UNDEFINED = "undefined";

	private static final String COUNTRY_PROPERTY_PREFIX = "country.description.";
	private static final String HOLIDAY_PROPERTY_PREFIX = "holiday.description.";
	private static final String COUNTRY_DESCRIPTIONS_FILE_PREFIX = "descriptions.country_descriptions";
	private static final String HOLIDAY_DESCRIPTIONS_FILE_PREFIX = "descriptions.holiday_descriptions";

	private static final Map<Locale, ResourceBundle> COUNTRY_DESCRIPTIONS_CACHE = new HashMap<Locale, ResourceBundle>();
	private static final Map<Locale, ResourceBundle> HOLIDAY_DESCRIPTIONS_CACHE = new HashMap<Locale, ResourceBundle>();

	private final ClassLoadingUtil classLoadingUtil = new ClassLoadingUtil();

	/**
	 * Used by jollyday's Holiday.
	 *
	 * @param locale the locale of the description
	 * @param key the holiday key, e.g. "CHRISTMAS"
	 * @return the description, or "undefined" when the key is not known
	 */
	public String getHolidayDescription(Locale locale, String key) {
		return getDescription(HOLIDAY_PROPERTY_PREFIX + key, getResourceBundle(locale, HOLIDAY_DESCRIPTIONS_CACHE, HOLIDAY_DESCRIPTIONS_FILE_PREFIX));
	}

	/**
	 * Used by jollyday's CalendarHierarchy. The key is lower-cased, as in jollyday.
	 *
	 * @param locale the locale of the description
	 * @param key the calendar key, e.g. "de", "de.by" or "de.by.ag"
	 * @return the description, or "undefined" when the key is null or not known
	 */
	public String getCountryDescription(Locale locale, String key) {
		if (key == null) {
			return UNDEFINED;
		}
		return getDescription(COUNTRY_PROPERTY_PREFIX + key.toLowerCase(), getResourceBundle(locale, COUNTRY_DESCRIPTIONS_CACHE, COUNTRY_DESCRIPTIONS_FILE_PREFIX));
	}

	/**
	 * The shown name of a country, region or town in the default locale.
	 *
	 * Some calendars have no entry in the description files (for example the Spanish regions), so
	 * then the name from the calendar's own data is used, as jollyday's CalendarHierarchy does.
	 *
	 * @param key the calendar key, e.g. "de", "de.by" or "de.by.ag"
	 * @return the description, or "undefined" when nothing is known for the key
	 */
	public String getCountryDescription(String key) {
		String description = getCountryDescription(Locale.getDefault(), key);
		if (UNDEFINED.equals(description) && key != null) {
			CalendarHierarchy calendar = findCalendar(key.split("\\."));
			if (calendar != null) {
				description = calendar.getDescription();
			}
		}
		return description;
	}

	/**
	 * Used by jollyday to load its holiday files and properties.
	 *
	 * @param resourceName the name of the resource, e.g. "holidays/Holidays_de.xml"
	 * @return the URL from the class loader, or null when there is no such resource
	 */
	public URL getResource(String resourceName) {
		try {
			return classLoadingUtil.getClassloader().getResource(resourceName);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load resource: " + resourceName, e);
		}
	}

	/**
	 * All calendars that jollyday supports.
	 *
	 * @return shown name -> lower-case calendar code, e.g. "Germany" -> "de"
	 */
	public Map<String, String> getAllRegions() {
		Map<String, String> regions = new HashMap<String, String>();
		for (String code : HolidayManager.getSupportedCalendarCodes()) {
			String country = code.toLowerCase();
			regions.put(getCountryDescription(country), country);
		}
		return regions;
	}

	/**
	 * The regions of a country.
	 *
	 * @param country the calendar code, e.g. "de"
	 * @return shown name -> region key, e.g. "Bavaria" -> "by"; empty when there are none or the
	 *         country is unknown
	 */
	public Map<String, String> getAllRegions(String country) {
		return getChildren(findCalendar(country));
	}

	/**
	 * The towns of a region.
	 *
	 * @param country the calendar code, e.g. "de"
	 * @param region the region key, e.g. "by"
	 * @return shown name -> town key, e.g. "Augsburg" -> "ag"; empty when there are none or the
	 *         country or region is unknown
	 */
	public Map<String, String> getAllRegions(String country, String region) {
		return getChildren(findCalendar(country, region));
	}

	private Map<String, String> getChildren(CalendarHierarchy calendar) {
		Map<String, String> children = new HashMap<String, String>();
		if (calendar != null) {
			for (CalendarHierarchy child : calendar.getChildren().values()) {
				children.put(child.getDescription(), child.getId());
			}
		}
		return children;
	}

	/**
	 * Finds a calendar in jollyday's hierarchy. Keys are compared ignoring case, since the app keeps
	 * them in lower case.
	 *
	 * @param path the country code, then the region and town keys
	 * @return the calendar, or null when any part is unknown
	 */
	private CalendarHierarchy findCalendar(String... path) {
		String country = path[0];
		if (country == null || !isSupported(country)) {
			return null;
		}
		CalendarHierarchy calendar;
		try {
			calendar = HolidayManager.getInstance(ManagerParameters.create(country)).getCalendarHierarchy();
		} catch (RuntimeException e) {
			return null;
		}
		for (int i = 1; i < path.length && calendar != null; i++) {
			calendar = findChild(calendar, path[i]);
		}
		return calendar;
	}

	private CalendarHierarchy findChild(CalendarHierarchy calendar, String key) {
		for (Map.Entry<String, CalendarHierarchy> child : calendar.getChildren().entrySet()) {
			if (child.getKey().equalsIgnoreCase(key)) {
				return child.getValue();
			}
		}
		return null;
	}

	private boolean isSupported(String country) {
		for (String code : HolidayManager.getSupportedCalendarCodes()) {
			if (code.equalsIgnoreCase(country)) {
				return true;
			}
		}
		return false;
	}

	private String getDescription(String key, ResourceBundle bundle) {
		if (!bundle.containsKey(key)) {
			return UNDEFINED;
		}
		return bundle.getString(key);
	}

	private ResourceBundle getResourceBundle(Locale locale, Map<Locale, ResourceBundle> cache, String baseName) {
		synchronized (cache) {
			if (!cache.containsKey(locale)) {
				cache.put(locale, ResourceBundle.getBundle(baseName, locale, classLoadingUtil.getClassloader()));
			}
			return cache.get(locale);
		}
	}
}
