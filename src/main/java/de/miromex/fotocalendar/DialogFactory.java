/*
 * Builds the app's alert dialogs as static helpers: a help notice, a share dialog showing a new
 * booking code, and an error dialog that closes its activity. Building the share dialog also
 * stores the code in the default shared preferences under
 * WidgetSettingsActivity.PREF_KEY_BOOKINGCODE.
 */
package de.miromex.fotocalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.miromex.fotocalendar.widget.WidgetSettingsActivity;

public class DialogFactory {

	public static AlertDialog createHelpDialog(Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage(R.string.widget_advice).setPositiveButton(android.R.string.ok,
				null).create();
		return dialog;

	}

	/**
	 * The view with textViewId must exist in the dialog and be a TextView; links in it then
	 * respond to taps.
	 */
	public static void enableLinksInTextView(AlertDialog dialog, int textViewId) {
		((TextView) dialog.findViewById(textViewId)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static AlertDialog createShareDialog(final Activity activity, final String bookingCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.show_booking_code_dialog, null);
		// The code is saved as soon as the dialog is built, before the user presses either button.
		rememberCodeForWidget(activity, bookingCode);

		TextView codeText = (TextView) view.findViewById(R.id.bookingCode);
		codeText.setText(bookingCode);
		codeText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "VeraMono.ttf"));

		// Not cancelable, so the dialog closes only through Share or Later.
		builder.setView(view).setCancelable(false).setTitle(R.string.calendar_ready)

		.setPositiveButton(R.string.buttonShare, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(
						R.string.contentShareSubject));
				// The format string receives the store link and the booking code as its two
				// arguments.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(
						R.string.contentShare, "https://play.google.com/store/apps/details?id=de.miromex.fotocalendar", bookingCode));
				activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));

			}
		}).setNegativeButton(R.string.buttonLater, new DialogInterface.OnClickListener() {

			// Later only closes the dialog; the code is already saved.
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog dialog = builder.create();

		return dialog;
	}

	public static void rememberCodeForWidget(Activity activity, final String bookingCode) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(WidgetSettingsActivity.PREF_KEY_BOOKINGCODE, bookingCode);
		// commit writes synchronously, so the code is stored before this returns.
		editor.commit();
	}

	public static AlertDialog createErrorDialog(final Activity activity, String errorMessage) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setMessage(errorMessage)
		.setPositiveButton(android.R.string.ok, null)
		.create();
		// Any dismissal, the OK button included, finishes the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
		return dialog;
	}
}
