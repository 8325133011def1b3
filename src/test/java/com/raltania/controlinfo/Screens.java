/*
 * Shared Robolectric base for the screen tests. Each test drives one HeadUnit through start, open
 * and steps. It reads back the frames HeadUnitAudio recorded as sent and what the current activity
 * shows. The bus type travels in the canbus system property, which start sets and each test clears
 * at the end; the sent-frame record is reset before each test.
 */
package com.raltania.controlinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltania.controlinfo.headunit.HeadUnit;
import com.raltania.controlinfo.headunit.HeadUnitAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app as the head unit runs it: bus type, menu, frames in, frames out. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	/**
	 * unit.activity is the screen the view helpers read, so they follow whatever was last started
	 * or opened.
	 */
	protected final HeadUnit unit = new HeadUnit();

	@Before
	public void forgetFramesSent() {
		HeadUnitAudio.reset();
	}

	@After
	public void forgetBusType() {
		System.clearProperty("canbus");
	}

	protected Activity start(int canbus) {
		// Set before unit.start so the launched app sees the new bus type.
		System.setProperty("canbus", "" + canbus);
		return unit.start();
	}

	protected Activity open(int canbus, String screen) {
		start(canbus);
		// screen is a menu name, with ":cftype" where the menu gives one, as menu() writes them.
		return unit.open(screen);
	}

	/**
	 * Steps run in the given order. Each is a hex frame or a word command such as "tap clear",
	 * "pick key value", "press key" or "open screen".
	 */
	protected void steps(String... steps) {
		for (String step : steps)
			unit.step(step);
	}

	protected List<String> sent() {
		// A new list on each call, holding every frame since the last reset in send order.
		List<String> frames = new ArrayList<>();
		for (byte[] frame : HeadUnitAudio.sent())
			frames.add(HeadUnitAudio.hex(frame));
		return frames;
	}

	protected String lastSent() {
		List<String> frames = sent();
		// Null when nothing has been sent.
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	protected View view(int id) {
		return unit.activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected int background(int id) {
		// The resource id the background drawable was created from, read through the Robolectric
		// shadow.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	protected int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** How full a fuel bar is drawn, out of its scale. */
	protected String bar(int id) throws Exception {
		fuelcarcell cell = (fuelcarcell) view(id);
		// mVal and mMax are private, so they are read by reflection, and renaming them in
		// fuelcarcell breaks this helper.
		java.lang.reflect.Field val = fuelcarcell.class.getDeclaredField("mVal");
		java.lang.reflect.Field max = fuelcarcell.class.getDeclaredField("mMax");
		val.setAccessible(true);
		max.setAccessible(true);
		return val.get(cell) + "/" + max.get(cell);
	}

	protected Preference row(String key) {
		// Looks the key up in the current preference screen; the result is null when the screen
		// has no such row.
		return unit.preferences().findPreference(key);
	}

	protected String value(String key) {
		CharSequence summary = row(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	protected boolean checked(String key) {
		// The row must be a TwoStatePreference, or the cast throws.
		return ((TwoStatePreference) row(key)).isChecked();
	}

	/** The screen classes the menu's entries open, with their cftype where they give one. */
	protected List<String> menu() {
		List<String> entries = new ArrayList<>();
		PreferenceScreen menu = unit.preferences();
		for (int i = 0; i < menu.getPreferenceCount(); i++) {
			Intent intent = menu.getPreference(i).getIntent();
			// Every menu row must carry an intent with a component. Dropping the package prefix
			// leaves subpackage names in place, as in canbus27.canbus27Panelinfo.
			String name = intent.getComponent().getClassName().replace("com.raltania.controlinfo.", "");
			entries.add(intent.hasExtra("cftype") ? name + ":" + intent.getIntExtra("cftype", -1) : name);
		}
		return entries;
	}
}
