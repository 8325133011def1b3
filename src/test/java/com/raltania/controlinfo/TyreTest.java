/*
 * Checks how tyre-pressure screens turn CAN-box frames, given to steps in hex, into view text,
 * visibility and text colour. The canbus 80 and 81 screens read temperatures and pressures from a
 * 0x38 frame and colours from a 0x39 frame. Before either of those arrives live, canbus 80 first
 * replays frames stored in system settings.
 */
package com.raltania.controlinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TyreTest extends Screens {
	private void openTireinfo() {
		start(8);
		steps("25 00 80 00", "open tireinfo");
	}

	@Test
	public void tireinfoShowsThePageTheFrameNames() {
		openTireinfo();
		// With A4 the values fill tire1 in tenths of a BAR, so 0x10 = 16 gives 1.6; the third and
		// fourth values land on tire1_4 and tire1_3, in that swapped order.
		steps("25 00 A4 10 11 12 13 14");
		assertEquals("1.6", text(R.id.tire1_1));
		assertEquals("1.7", text(R.id.tire1_2));
		assertEquals("1.8", text(R.id.tire1_4));
		assertEquals("1.9", text(R.id.tire1_3));
		assertEquals("2.0", text(R.id.tire1_5));
		assertEquals("BAR", text(R.id.tire1_6));
		// The same byte 0x10 reads 16 in PSI here, and 40.0 (16 × 2.5) in KPA after the next
		// frame.
		steps("25 00 81 10 11 12 13 FF");
		assertEquals("16", text(R.id.tire2_1));
		assertEquals("19", text(R.id.tire2_4));
		// no spare without bit 0x20
		assertEquals("--", text(R.id.tire2_5));
		assertEquals("PSI", text(R.id.tire2_6));
		steps("25 00 82 10 FF 12 13 14");
		assertEquals("40.0", text(R.id.tire2_1));
		assertEquals("--", text(R.id.tire2_2));
		assertEquals("KPA", text(R.id.tire2_6));
		steps("25 00 00 00 00 00 00 00");
		assertNull(view(R.id.tire2_1));
	}

	@Test
	public void canbus55TpmsShowsPressuresAndAlarms() {
		open(55, "canbus55tpmsinfo");
		assertEquals("2E 90 01 33 3B", lastSent());
		// Each pressure takes two bytes, high first, so 00 DC = 220 and 00 64 = 100. The last four
		// bytes 04, 00, 02, 01 pair with the four reports in wheel order, and 00 hides its report.
		steps("33 00 00 DC 00 DD 00 64 00 DE 00 00 04 00 02 01");
		assertEquals("220", text(R.id.f_left_data));
		assertEquals("221", text(R.id.f_right_data));
		assertEquals("100", text(R.id.b_left_data));
		assertEquals("222", text(R.id.b_right_data));
		assertEquals("Rapid pressure loss", text(R.id.f_left_report));
		assertEquals(View.INVISIBLE, view(R.id.f_right_report).getVisibility());
		assertEquals("Pressure very low", text(R.id.b_left_report));
		assertEquals("Pressure low", text(R.id.b_right_report));
	}

	private int colour(int id) {
		return ((TextView) view(id)).getCurrentTextColor();
	}

	@Test
	public void canbus80ReplaysStoredFramesThenFollowsTheCanBox() {
		// The stored bytes are decimal, and 56 and 57 are 0x38 and 0x39. Temperature 65 - 40 gives
		// 25°C, pressure 160 × 1.373 gives 219.7 KPa, and the 255s hide b_right_data.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "Canbus80Data38", "56,0,65,66,67,255,160,161,162,255");
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "Canbus80Data39", "57,0,160,0");
		open(80, "canbus80tpmsinfo");
		assertEquals("25°C", text(R.id.f_left_temp));
		assertEquals(" 219.7 KPa", text(R.id.f_left_data));
		assertEquals(View.GONE, view(R.id.b_right_data).getVisibility());
		assertEquals(Color.RED, colour(R.id.f_left_data));
		// 0x64 = 100 gives 137.3 KPa. The level byte moves from the third position to the fourth,
		// which turns f_left white and b_left red.
		steps("38 00 50 50 50 50 64 64 64 64", "39 00 00 60");
		assertEquals("40°C", text(R.id.b_right_temp));
		assertEquals(" 137.3 KPa", text(R.id.b_right_data));
		assertEquals(View.VISIBLE, view(R.id.b_right_data).getVisibility());
		assertEquals(Color.WHITE, colour(R.id.f_left_data));
		assertEquals(Color.RED, colour(R.id.b_left_data));
		// Frames this short change nothing: 41 would give 25°C, yet f_left keeps the 40°C of the
		// full frame above.
		steps("38 00 41", "39 00 00");
		assertEquals("40°C", text(R.id.f_left_temp));
		assertEquals(Color.RED, colour(R.id.b_left_data));
	}

	@Test
	public void alarmPromptBoxIsSaved() {
		for (int canbus : new int[] { 80, 81 }) {
			open(canbus, canbus == 80 ? "canbus80tpmsinfo" : "canbus81tpmsinfo");
			steps("tap alarm_prompt");
			// Each getInt fallback is the opposite of the value expected, so a setting that was
			// never written fails the check.
			assertEquals(0, Settings.System.getInt(unit.activity.getContentResolver(), "tpms_alarm_prompt", 1));
			steps("tap alarm_prompt");
			assertEquals(1, Settings.System.getInt(unit.activity.getContentResolver(), "tpms_alarm_prompt", 0));
		}
	}

	@Test
	public void canbus81HidesOutOfRangeAndColoursByLevel() {
		open(81, "canbus81tpmsinfo");
		// Temperature 00 gives -40°C, and FF hides its view. Levels 03, 02, 00, 01 give yellow,
		// red, white and red, and hidden b_right still takes its colour.
		steps("38 00 41 42 00 FF 64 65 66 FF", "39 00 03 02 00 01");
		assertEquals("25°C", text(R.id.f_left_temp));
		assertEquals("-40°C", text(R.id.b_left_temp));
		assertEquals(View.GONE, view(R.id.b_right_temp).getVisibility());
		assertEquals(" 2.7 Bar", text(R.id.f_left_data));
		assertEquals(View.GONE, view(R.id.b_right_data).getVisibility());
		assertEquals(Color.YELLOW, colour(R.id.f_left_data));
		assertEquals(Color.RED, colour(R.id.f_right_data));
		assertEquals(Color.WHITE, colour(R.id.b_left_data));
		assertEquals(Color.RED, colour(R.id.b_right_data));
		steps("38 00 50", "39 00 00 00");
		assertEquals("25°C", text(R.id.f_left_temp));
		assertEquals(Color.YELLOW, colour(R.id.f_left_data));
	}
}
