/*
 * Inherits all widget handling; as its own class, it finds only its own widgets.
 */
package de.miromex.fotocalendar;

public class CalendarWidgetProviderFlat extends CalendarWidgetProvider {

}
