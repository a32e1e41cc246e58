/*
 * Replacement for the SliderPreference of the net.lantavik.android.preference library. That
 * library is not available to this build, so this small stand-in was written only from the app's
 * callers: the preference XML (pref_general), WidgetSettingsActivity, and the library's R class
 * that the app keeps in src/main/java.
 * The value is a float from 0 to 1 and is stored with persistFloat. The dialog shows a SeekBar that
 * maps 0..1 to 0..SEEKBAR_RESOLUTION. On OK, the change listener gets the value as a Float.
 */
package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
	private static final int SEEKBAR_RESOLUTION = 10000;

	private float value;
	private SeekBar seekBar;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	private void setup(Context context, AttributeSet attrs) {
		setDialogLayoutResource(R.layout.slider_preference_dialog);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
		try {
			CharSequence summary = a.getText(R.styleable.SliderPreference_android_summary);
			if (summary != null) {
				setSummary(summary);
			}
		} finally {
			a.recycle();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			setValue(getPersistedFloat(value));
		} else if (defaultValue instanceof Float) {
			setValue((Float) defaultValue);
		} else {
			setValue(0);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		seekBar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
		seekBar.setMax(SEEKBAR_RESOLUTION);
		seekBar.setProgress(Math.round(value * SEEKBAR_RESOLUTION));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && seekBar != null) {
			Float newValue = Float.valueOf(seekBar.getProgress() / (float) SEEKBAR_RESOLUTION);
			if (callChangeListener(newValue)) {
				setValue(newValue);
			}
		}
	}

	/**
	 * Keeps the value within 0..1 and persists it.
	 */
	private void setValue(float newValue) {
		value = Math.max(0, Math.min(1, newValue));
		persistFloat(value);
	}
}
