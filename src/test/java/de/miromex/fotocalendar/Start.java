/*
 * Builds CalendarListActivity under Robolectric and prints to standard output its title, each list
 * row, the text of every visible text view and the visible options-menu titles. main runs the
 * class through JUnitCore, prints any failure traces, and exits with 0 on success or 1 otherwise.
 */
package de.miromex.fotocalendar;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the phone's part: starts the launcher screen under Robolectric and prints what it shows.
 * Run with: mvn -q process-test-classes exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void showLauncherScreen() {
		CalendarListActivity activity = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		// Idling runs posted work, so the list is filled before it is read.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + activity.getTitle() + " ==");
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("row: " + list.getItemAtPosition(i));
		}
		print(activity.getWindow().getDecorView());
		// The PopupMenu only supplies an empty Menu; onCreatePanelMenu fills it as it would for
		// the options panel.
		Menu menu = new PopupMenu(activity, list).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("menu: " + menu.getItem(i).getTitle());
			}
		}
	}

	private static void print(View view) {
		// An invisible or gone view ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
