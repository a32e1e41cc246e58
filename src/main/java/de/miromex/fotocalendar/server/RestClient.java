/*
 * Builds the calendar and sheet REST base URLs by appending Calendar/ or Sheet/ to the
 * calendar.server system property or a built-in default, and hands them out unchanged.
 */
package de.miromex.fotocalendar.server;

import de.miromex.fotocalendar.Util;

public class RestClient {
	/**
	 * The property is read once, during class initialisation, so setting it afterwards changes
	 * neither URL.
	 */
	private static final String SHEET_REST_URL_DEV = System.getProperty("calendar.server", "https://calendar-backend.example/") + "Sheet/";
	private static final String	SHEET_REST_URL		= SHEET_REST_URL_DEV;

	private static final String CALENDAR_REST_URL_DEV = System.getProperty("calendar.server", "https://calendar-backend.example/") + "Calendar/";
	private static final String CALENDAR_REST_URL = CALENDAR_REST_URL_DEV;


	public static String getCalendarUrl() {
		if (Util.isRunningOnSdk()) {
			// development and production use the same endpoint
		}
		return CALENDAR_REST_URL;
	}

	public static String getSheetUrl() {
		if (Util.isRunningOnSdk()) {
			// development and production use the same endpoint
		}
		return SHEET_REST_URL;
	}

}
