/*
 * A read-only preference row whose summary shows a value. The constructor reads entries and
 * entryValues from the layout attributes. setValue turns a raw value into its entry label, or
 * keeps the value itself, and stores the raw value for onClick. setLine caps the summary's line
 * count at the next bind, through notifyChanged.
 */
package com.raltania.controlinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Read-only row: the title and, below it, a value. The value shown is the entry that stands for
 * the value in the row's entries/entryValues, the given text, or the value itself.
 */
public class SwitchPreference extends Preference {
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	/**
	 * The raw value, not the shown text, is what a tap passes to the listener; it stays null until
	 * setValue is called.
	 */
	private String mValue;
	private int mLine = 0;

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.entries, android.R.attr.entryValues });
		mEntries = a.getTextArray(0);
		mEntryValues = a.getTextArray(1);
		a.recycle();
	}

	public void setValue(String value) {
		String text = value;
		if (mEntries != null && mEntryValues != null) {
			// The loop does not stop at a match, so if entry values repeat, the last match wins. A
			// value with no match keeps text equal to value, so "7" shows as "7".
			for (int i = 0; i < mEntryValues.length && i < mEntries.length; i++) {
				if (mEntryValues[i].toString().equals(value))
					text = mEntries[i].toString();
			}
		}
		setValue(value, text);
	}

	public void setValue(String value, String text) {
		mValue = value;
		setSummary(text);
	}

	public void setLine(int line) {
		mLine = line;
		notifyChanged();
	}

	@Override
	protected void onClick() {
		// A tap reports the current value, so the screen can ask the CAN box again.
		callChangeListener(mValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null && mLine > 0)
			summary.setMaxLines(mLine);
	}
}
