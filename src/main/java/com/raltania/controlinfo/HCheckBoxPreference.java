/*
 * A check box preference that can cap its title at a line count. setLine stores the count and
 * calls notifyChanged so the row is bound again, and onBindView then applies the cap to the title
 * view.
 */
package com.raltania.controlinfo;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Check box row whose title keeps to a given number of lines.
 */
public class HCheckBoxPreference extends CheckBoxPreference {
	/**
	 * Zero, the start value, and any negative count leave the title's line limit as the layout set
	 * it.
	 */
	private int mLine = 0;

	public HCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLine(int line) {
		mLine = line;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null && mLine > 0)
			title.setMaxLines(mLine);
	}
}
