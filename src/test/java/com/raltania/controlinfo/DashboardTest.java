/*
 * Robolectric tests for the dashboard screens. One is the bus-45 gauge page, with text values,
 * gear and temperature drawables and a clip level. The others are the TZY and TZY2 customer pages
 * on bus 1, with door and warning indicators and timed polls of three 41 sub-pages. The customer
 * comes from the ro.product.customer system property and the bus type from the canbus property.
 */
package com.raltania.controlinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ClipDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Collections;

public class DashboardTest extends Screens {
	private int clipLevel() {
		// Reads the level of the ClipDrawable in imageSrc, which runs from 0 to 10000 as for any
		// ClipDrawable.
		return ((ClipDrawable) ((ImageView) view(R.id.imageSrc)).getDrawable()).getLevel();
	}

	@Test
	public void canbus45FrameFillsTheDashboard() {
		start(45);
		steps("64 32 FF 80 03 50 02 03 12");
		assertEquals("200", text(R.id.range));
		assertEquals("100", text(R.id.economy));
		assertEquals("80", text(R.id.batt_info));
		assertEquals("Title 3", text(R.id.upper_title));
		assertEquals("Title 18", text(R.id.lower_title));
		assertEquals(R.drawable.canbus45_stall_8_03, background(R.id.stall));
		assertEquals(R.drawable.canbus45_temperature_on, image(R.id.waterLevel));
		assertEquals(R.drawable.canbus45_temperature_on1, image(R.id.imageSrc));
		// 80 % sits between the 1200 and 8700 marks of the level
		assertEquals(7200, clipLevel());
	}

	@Test
	public void canbus45LevelsTitlesGearAndTemperature() {
		start(45);
		// Before any frame the level is 1200 + 7500 × 6000 / 10000 = 5700, the same mapping at 60
		// %.
		assertEquals(1200 + 7500 * 6000 / 10000, clipLevel());
		steps("00 00 00 00 0F 64 01 00 09");
		// At 64 (100 %) the level is 10000 rather than 8700, and at 00 it is 0, so the two ends
		// fall outside the 1200 to 8700 span.
		assertEquals(10000, clipLevel());
		assertEquals(R.drawable.canbus45_temperature_off, image(R.id.waterLevel));
		// The last two bytes show as decimal titles, so 09 gives Title 9, and in the next frame 0A
		// and 13 give Title 10 and Title 19.
		assertEquals("Title 0", text(R.id.upper_title));
		assertEquals("Title 9", text(R.id.lower_title));
		assertEquals(R.drawable.canbus45_stall_8_15, background(R.id.stall));
		steps("00 00 00 00 10 00 03 0A 13");
		assertEquals(0, clipLevel());
		assertEquals(R.drawable.canbus45_temperature_no, image(R.id.waterLevel));
		assertEquals("Title 10", text(R.id.upper_title));
		assertEquals("Title 19", text(R.id.lower_title));
		assertEquals(R.drawable.canbus45_stall_8, background(R.id.stall));
	}

	private int polls(String page, int seconds) {
		// Counts only the sends of the given frame made while the main looper advances by the
		// given seconds; earlier sends are left out.
		int before = Collections.frequency(sent(), page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return Collections.frequency(sent(), page) - before;
	}

	@Test
	public void tzyPollsThreePagesUntilLeft() {
		ShadowSystemProperties.override("ro.product.customer", "TZY");
		System.setProperty("canbus", "1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Over six seconds each on the same clock, sub-page 01 is asked 6 times, 02 15 times and
		// 03 4 times, so each page keeps its own interval.
		assertEquals(6, polls("2E 90 02 41 01 2B", 6));
		assertEquals(15, polls("2E 90 02 41 02 2A", 6));
		assertEquals(4, polls("2E 90 02 41 03 29", 6));
		main.pause().stop().destroy();
		// Once the activity is destroyed the 02 poll stops.
		assertEquals(0, polls("2E 90 02 41 02 2A", 6));
	}

	@Test
	public void tzyShowsDoorsWarningsAndValues() {
		ShadowSystemProperties.override("ro.product.customer", "TZY");
		start(1);
		steps("41 00 01 F3", "41 00 02 0B B8 17 70 04 D8 FF 9C 01 00 00 2A", "41 00 03 80");
		assertEquals(View.VISIBLE, view(R.id.img_info_fleftdoor).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.img_info_frightdoor).getVisibility());
		assertEquals(View.GONE, view(R.id.img_info_bleftdoor).getVisibility());
		assertEquals(View.GONE, view(R.id.img_info_brightdoor).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.img_info_backdoor).getVisibility());
		assertEquals("Door open", text(R.id.text_doorstates));
		assertEquals("Seat belt warning", text(R.id.text_safetybelt));
		assertEquals("Washer fluid low", text(R.id.text_washing));
		assertEquals("Hand brake down", text(R.id.text_hand));
		assertEquals("Back door open", text(R.id.text_back));
		assertEquals(R.drawable.light_view_on, background(R.id.fill_back));
		assertEquals("3000", text(R.id.text_speed));
		assertEquals("60.00", text(R.id.text_runningspeed));
		assertEquals("12.40V", text(R.id.text_battery));
		// TZY shows the temperature as whole degrees, -10, and writes V and L with no space. TZY2
		// below shows -10.0.
		assertEquals("-10", text(R.id.text_temp));
		assertEquals("65536", text(R.id.text_mileage));
		assertEquals("42L", text(R.id.text_oil));
		// With 41 00 03 80 the oil light is on and the battery light off; 40 later swaps them.
		assertEquals(R.drawable.light_on, background(R.id.img_oil));
		assertEquals(R.drawable.light_off, background(R.id.img_battery));
		steps("41 00 01 00", "41 00 03 40");
		assertEquals(View.GONE, view(R.id.img_info_fleftdoor).getVisibility());
		assertEquals("Doors closed", text(R.id.text_doorstates));
		assertEquals("Seat belt normal", text(R.id.text_safetybelt));
		assertEquals("Normal", text(R.id.text_washing));
		assertEquals("Hand brake up", text(R.id.text_hand));
		assertEquals("Normal", text(R.id.text_back));
		assertEquals(R.drawable.light_off, background(R.id.img_oil));
		assertEquals(R.drawable.light_on, background(R.id.img_battery));
	}

	@Test
	public void tzy2ShowsTheSameOnItsOwnLayout() {
		ShadowSystemProperties.override("ro.product.customer", "TZY2");
		start(1);
		// TZY2 sends its 03 poll third, as TZY does.
		assertEquals("2E 90 02 41 03 29", sent().get(2));
		steps("41 00 01 F3", "41 00 02 0B B8 17 70 04 D8 FF 9C 01 00 00 2A", "41 00 03 80");
		assertEquals(View.VISIBLE, view(R.id.img_leftdoor).getVisibility());
		assertEquals(View.GONE, view(R.id.img_backleftdoor).getVisibility());
		// TZY2 words the door bits as unlocked and locked, where TZY says open and closed.
		assertEquals("Doors unlocked", text(R.id.text_doorstates));
		assertEquals("Seat belt warning", text(R.id.text_safetybelt));
		assertEquals("Washer fluid low", text(R.id.text_washing));
		assertEquals("Back door open", text(R.id.text_back));
		assertEquals("3000", text(R.id.car_speed));
		assertEquals("-10.0", text(R.id.car_temp));
		assertEquals("65536", text(R.id.car_mileage));
		assertEquals(R.drawable.am_t80_on, background(R.id.img_oil));
		steps("41 00 01 00");
		assertEquals("Doors locked", text(R.id.text_doorstates));
		assertEquals("Normal", text(R.id.text_washing));
		assertEquals("Back door closed", text(R.id.text_back));
		assertEquals(R.drawable.am_t80_off, background(R.id.img_back));
	}
}
