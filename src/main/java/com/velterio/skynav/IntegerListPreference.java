/*
 * List preference that stores its value as an int: reads turn the stored int into text, and writes
 * parse the chosen text into an int.
 */
package com.velterio.skynav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {

	public IntegerListPreference(Context context) {
		super(context);
	}

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@SuppressLint("NewApi")
	public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Absent keys return the caller's default instead of reading an int.
		if (getSharedPreferences().contains(getKey()))
		{
			return String.valueOf(getPersistedInt(0));
		}
		else
		{
			return defaultReturnValue;
		}
	}

	@Override
	protected boolean persistString(String value) {
		if (value == null) {
			return false;
		}
		// Non-numeric values such as "abc" make Integer.valueOf throw; "42" is stored as int 42.
		return persistInt(Integer.valueOf(value));
	}
}
