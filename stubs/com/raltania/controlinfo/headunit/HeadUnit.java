/*
 * Stand-in for the head unit's part in starting the app (the head unit is a device and is not
 * rebuilt here): it starts MainActivity as the launcher does, opens a screen from its menu, hands
 * on the CAN box's reply frames, taps, and prints what the app sends and shows. It is the
 * README's start command, run only when named:
 *   mvn -q test -Dtest=HeadUnit -Dcanbus=N [-Dcustomer=TZY|TZY2] [-Dopen=SCREEN[:CFTYPE]]
 *       [-Dsteps="41 02 01 80; tap clear; pick KEY VALUE; press vup; open SCREEN"] [-Dshot=FILE]
 */
package com.raltania.controlinfo.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raltania.controlinfo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadUnit {
	/** The screen shown now: MainActivity, or the activity its menu opened. */
	public Activity activity;
	private boolean verbose;
	private int printed = 0;

	@Test
	public void run() throws Exception {
		verbose = true;
		String customer = System.getProperty("customer");
		if (customer != null)
			ShadowSystemProperties.override("ro.product.customer", customer);
		start();
		String open = System.getProperty("open");
		if (open != null)
			open(open);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty())
				continue;
			System.out.println("> " + step.trim());
			step(step.trim());
		}
		System.out.println(activity.isFinishing() ? "(the app has closed)" : "screen: " + activity.getClass().getName());
		if (!activity.isFinishing())
			show();
	}

	/** Starts MainActivity as the launcher does. */
	public Activity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** One step: a reply frame in hex, or open, tap, pick or press. The clock then runs on. */
	public void step(String step) {
		String[] w = step.split("\\s+");
		if (w[0].equals("open"))
			open(w[1]);
		else if (w[0].equals("tap"))
			tap(w[1]);
		else if (w[0].equals("pick"))
			pick(w[1], w[2]);
		else if (w[0].equals("press"))
			press(w[1]);
		else
			HeadUnitAudio.reply(activity, HeadUnitAudio.frame(step));
		settle();
	}

	/** The clock runs on a second, then each frame the app has sent is printed. */
	private void settle() {
		// Each step moves the main looper's clock on by exactly one second, unlike a real head
		// unit, whose clock runs by itself. Work the app posts for later than that runs only
		// during later steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<byte[]> sent = HeadUnitAudio.sent();
		for (; verbose && printed < sent.size(); printed++)
			System.out.println("sent: " + HeadUnitAudio.hex(sent.get(printed)));
	}

	/** Taps the menu entry whose intent names SCREEN (and cftype), then starts what it names. */
	public Activity open(String open) {
		String[] s = open.split(":");
		PreferenceScreen menu = preferences();
		for (int i = 0; menu != null && i < menu.getPreferenceCount(); i++) {
			Preference entry = menu.getPreference(i);
			Intent intent = entry.getIntent();
			if (intent == null || !intent.getComponent().getClassName().endsWith("." + s[0]))
				continue;
			if (s.length > 1 && intent.getIntExtra("cftype", -1) != Integer.parseInt(s[1]))
				continue;
			if (verbose)
				System.out.println("> open " + entry.getTitle());
			click(menu, entry);
			Intent started = shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(activityClass(started), started).setup().get();
			settle();
			return activity;
		}
		throw new IllegalArgumentException("the menu has no entry for " + open);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public PreferenceScreen preferences() {
		if (activity instanceof PreferenceActivity)
			return ((PreferenceActivity) activity).getPreferenceScreen();
		android.app.Fragment f = activity.getFragmentManager().findFragmentById(android.R.id.content);
		return f instanceof PreferenceFragment ? ((PreferenceFragment) f).getPreferenceScreen() : null;
	}

	/** A user's tap on the row: the list hands a selectable row to its screen. */
	private static void click(PreferenceScreen screen, Preference preference) {
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == preference) {
				if (rows.isEnabled(i))
					screen.onItemClick(null, null, i, 0);
				return;
			}
		throw new IllegalArgumentException(preference.getKey() + " is not shown");
	}

	private void tap(String name) {
		PreferenceScreen screen = preferences();
		if (screen != null && screen.findPreference(name) != null) {
			click(screen, screen.findPreference(name));
			return;
		}
		view(name).performClick();
	}

	private void pick(String key, String value) {
		PreferenceScreen screen = preferences();
		ListPreference row = (ListPreference) screen.findPreference(key);
		click(screen, row);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, row.findIndexOfValue(value), 0);
	}

	private void press(String name) {
		View v = view(name);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		settle();
		// The view stays pressed for just the one second that settle runs the clock, so holds
		// longer than that on the device are not reproduced.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private View view(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View v = id == 0 ? null : activity.findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + name);
		return v;
	}

	/** Prints the shown texts (or the preference rows) and saves the screen as a PNG. */
	private void show() throws Exception {
		PreferenceScreen screen = preferences();
		if (screen != null)
			rows(screen, "");
		else
			texts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1024, 600);
		Bitmap bitmap = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888);
		// drawn twice, a second apart, so that check boxes finish their change of state
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.draw(new Canvas(bitmap));
		File shot = new File(System.getProperty("shot", "target/screen.png"));
		if (shot.getParentFile() != null)
			shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot: " + shot);
	}

	private static void rows(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			String state = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + p.getTitle() + state + (p.getSummary() != null ? ": " + p.getSummary() : ""));
			if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen))
				rows((PreferenceGroup) p, indent + "  ");
		}
	}

	private void texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
		else if (v instanceof TextView && v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(activity.getResources().getResourceEntryName(v.getId()) + state + ": " + ((TextView) v).getText());
		}
	}
}
