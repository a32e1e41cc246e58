/*
 * Keeps a calendar booking code as a dialog preference whose dialog offers three radio choices:
 * the default calendar, the local calendar, or a typed eight-character code. onBindDialogView
 * checks the radio that matches the current value, onDismiss turns the checked radio into a new
 * value, and onDialogClosed then either persists it through setValue or, on cancel, reloads the
 * persisted string. Values are held upper-cased both in the field and in shared preferences. When
 * the preference is not persistent, SavedState carries the value across instance-state saves.
 */
package de.miromex.fotocalendar.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.miromex.fotocalendar.Constants;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.domain.Calendar;

public class BookingcodePreference extends DialogPreference {

	public static final String DEFAULT_CALENDAR = "44KND5W0";
	/** The value behind this Preference. */
	private String value;

	private RadioButton radioDefaultCalendar;
	private RadioButton radioLocalCalendar;
	private RadioButton radioBookingCodeCalendar;
	private RadioGroup radioGroup;
	private TextView bookingCodeView;

	public BookingcodePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.configure_calendar_widget);
	}

	@Override
	protected View onCreateDialogView() {
		View dialog = super.onCreateDialogView();
		// Hides the layout's own OK button, because the preference dialog's buttons close the
		// dialog.
		dialog.findViewById(R.id.configureWidgetOk).setVisibility(View.GONE);

		bookingCodeView = (TextView) dialog.findViewById(R.id.bookingCode);
		// This clear runs before the text watcher is attached, so it does not check the enter-code
		// radio.
		bookingCodeView.setText("");
		bookingCodeView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "VeraMono.ttf"));

		radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupCalendar);
		radioDefaultCalendar = (RadioButton) dialog.findViewById(R.id.radio_defaultCalendar);
		radioLocalCalendar = (RadioButton) dialog.findViewById(R.id.radio_localCalendar);
		// The local choice can only be picked when a calendar stored under the local booking code
		// exists.
		if (!Calendar.exists(getContext(), Constants.LOCAL_BOOKING_CODE)) {
			radioLocalCalendar.setEnabled(false);
		}
		radioBookingCodeCalendar = (RadioButton) dialog.findViewById(R.id.radio_enterCode);

		bookingCodeView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the code field, including a setText call, selects the enter-code
				// radio.
				radioBookingCodeCalendar.setChecked(true);

			}
		});
		return dialog;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// If no radio is checked, no case matches and value keeps its previous content.
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.radio_defaultCalendar:
			value = DEFAULT_CALENDAR;
			break;
		case R.id.radio_localCalendar:
			value = Constants.LOCAL_BOOKING_CODE;
			break;
		case R.id.radio_enterCode:
			// Example: "ab12cd34" becomes "AB12CD34" and matches the eight-character pattern;
			// "ab12" fails it and falls back to DEFAULT_CALENDAR.
			value = bookingCodeView.getText().toString().toUpperCase();
			if (TextUtils.isEmpty(value) || !value.matches("[_A-Z0-9]{8}")) {
				value = DEFAULT_CALENDAR;
			}
			break;
		}
		// super.onDismiss leads to onDialogClosed, so value must be set before this call.
		super.onDismiss(dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (DEFAULT_CALENDAR.equalsIgnoreCase(value)) {
			// The setText fires the watcher, which checks the enter-code radio; the setChecked
			// that follows overrides it, so this order matters.
			bookingCodeView.setText("");
			radioDefaultCalendar.setChecked(true);
		} else if (Constants.LOCAL_BOOKING_CODE.equalsIgnoreCase(value) && Calendar.exists(getContext(), value)){
			bookingCodeView.setText("");
			radioLocalCalendar.setChecked(true);
		} else {
			bookingCodeView.setText(value.toUpperCase());
			radioBookingCodeCalendar.setChecked(true);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the widget settings' booking-code key, or DEFAULT_CALENDAR if
		// that key is unset.
		String defaultBookingCode = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString(WidgetSettingsActivity.PREF_KEY_BOOKINGCODE, DEFAULT_CALENDAR);
		return defaultBookingCode;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On restore, the persisted string is used, or DEFAULT_CALENDAR if nothing was stored.
		setValue(restore ? getPersistedString(DEFAULT_CALENDAR) : defaultValue.toString());
	}

	void setValue(String value) {
		persistString(value.toUpperCase());
		notifyDependencyChange(false);
		this.value = value.toUpperCase();
	}

	String getValue() {
		return value;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Return if change was cancelled, with the value back at the persisted one
		if (!positiveResult) {
			// Cancelling discards whatever onDismiss chose and reverts to the stored code.
			this.value = getPersistedString(DEFAULT_CALENDAR);
			return;
		}

		// Persist current value if needed
		String value = getValue();
		// The value is persisted only if the change listener accepts it.
		if (callChangeListener(value)) {
			setValue(value);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its value back from storage, so only the parent state is
		// saved.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class is compared, so a state from some other subclass goes entirely to the
		// parent.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	protected boolean needInputMethod() {
		return true;
	}

	/**
	 * SavedState, a subclass of {@link BaseSavedState}, will store the state
	 * of this preference when it is not persistent.
	 *
	 */
	private static class SavedState extends BaseSavedState {
		String value;

		// Standard creator:
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcel source) {
			super(source);
			// Fields are read in the order writeToParcel writes them: the parent state first, then
			// value.
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}

}
