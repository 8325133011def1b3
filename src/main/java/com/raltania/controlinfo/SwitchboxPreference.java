/*
 * A list preference whose summary is always getEntry, the label of the picked value, so the row
 * shows the current choice instead of a fixed summary.
 */
package com.raltania.controlinfo;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Row that picks one of the values "0".."N" from its entries and shows the picked entry.
 */
public class SwitchboxPreference extends ListPreference {

	public SwitchboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		return getEntry();
	}
}
