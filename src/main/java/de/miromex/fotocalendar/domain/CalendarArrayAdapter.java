/*
 * Lists calendars with stable ids, using each item's database id as its row id so that list views
 * can key rows to stored calendars.
 */
package de.miromex.fotocalendar.domain;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

public class CalendarArrayAdapter<T extends Calendar> extends ArrayAdapter<T> {

	public CalendarArrayAdapter(Activity a, int rowID, int textViewID, List<T> calendars) {
		super(a, rowID, textViewID, calendars);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getID();
	}

}
