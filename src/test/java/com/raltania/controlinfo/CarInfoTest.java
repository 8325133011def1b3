/*
 * Robolectric tests for the preference-based car info screens across bus types. Each test opens a
 * screen, checks the requests it sends, feeds replies and taps through steps, and reads row
 * summaries and check states by key. Together they fix the value formats, the units and which rows
 * exist for each bus type. They also fix what a tap does: it sends a command frame, asks the CAN
 * box again, or sends nothing.
 */
package com.raltania.controlinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

public class CarInfoTest extends Screens {
	@Test
	public void canbus1settingsPollsAndFillsThePages() {
		open(1, "canbus1settings");
		// The first four sends are the 24 request and one poll for each 41 sub-page, 01 to 03, in
		// that order.
		assertEquals(asList("2E 90 02 24 00 49", "2E 90 02 41 01 2B", "2E 90 02 41 02 2A", "2E 90 02 41 03 29"), sent().subList(0, 4));
		// In the 41 00 02 reply, 0B B8 gives 3000 RPM, 17 70 (6000) gives 60.00 KM/H, 04 D8 (1240)
		// gives 12.40 V, FF 9C (-100) gives -10.0 °C, 01 00 00 gives 65536 KM and 2A gives 42 L.
		steps("41 00 01 C0", "41 00 02 0B B8 17 70 04 D8 FF 9C 01 00 00 2A", "41 00 03 80", "24 00 02");
		assertEquals("3000 RPM", value("enginespeed"));
		assertEquals(" 60.00 KM/H", value("runningspeed"));
		assertEquals(" 12.40 V", value("cellvoltage"));
		assertEquals(" -10.0 °C", value("outt"));
		assertEquals(" 65536 KM", value("mileage1"));
		assertEquals(" 42 L", value("beoilmass"));
		assertTrue(checked("safetybelt"));
		assertTrue(checked("cleaningsolution"));
		assertTrue(checked("electriclow"));
		assertFalse(checked("celllow"));
		assertTrue(checked("handbrake"));
		// In the zeroed 02 frame, 00 64 (100) gives 10.0 °C. The 41 00 frame, too short to carry a
		// sub-page's data, must pass without failing the test.
		steps("41 00 02 00 00 00 00 00 00 00 64 00 00 00 00", "41 00 01 00", "41 00 03 40", "24 00 00", "41 00");
		assertEquals(" 10.0 °C", value("outt"));
		assertFalse(checked("safetybelt"));
		assertFalse(checked("electriclow"));
		assertTrue(checked("celllow"));
		assertFalse(checked("handbrake"));
	}

	@Test
	public void canbus1settingsStopsPollingWhenLeft() {
		System.setProperty("canbus", "1");
		ActivityController<canbus1settings> screen = Robolectric.buildActivity(canbus1settings.class).setup();
		// Three seconds of main-looper time must yield four sends of the 01 poll, which ties the
		// test to the poll timing the screen schedules.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(4, Collections.frequency(sent(), "2E 90 02 41 01 2B"));
		screen.pause().stop().destroy();
		int before = sent().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// No frame may be sent after destroy, so leaving the screen must cancel its scheduled
		// polls.
		assertEquals(before, sent().size());
	}

	@Test
	public void canbus8or33settingsSendsEachChange() {
		open(33, "canbus8or33settings");
		assertEquals("2E 90 01 26 48", lastSent());
		steps("26 00 B6 F3 F8 C2", "50 02");
		assertTrue(checked("daylight"));
		assertEquals("3", value("autolight"));
		assertEquals("30 s", value("lightingtime"));
		assertEquals("60 s", value("timeswitchlight"));
		assertEquals("3", value("doorlockvol"));
		assertEquals("On", value("smartdoorlock"));
		assertEquals("2", value("closedoortime"));
		assertEquals("60 s", value("lightingtime_wai"));
		assertTrue(checked("opendoorflash"));
		int before = sent().size();
		// Picking the value the row already holds sends nothing.
		steps("pick doorlockvol 3");
		assertEquals(before, sent().size());
		// Each pick or tap sends one 2E 83 frame. lightingtime_wai and lightingtime share command
		// 0C with different values, 07 and 02. The two cardoorspeed taps send 00 and then 01.
		steps("pick doorlockvol 5", "pick lightingtime_wai 3", "pick lightingtime 2", "tap cardoorspeed", "tap cardoorspeed");
		assertEquals(asList("2E 83 02 05 05 70", "2E 83 02 0C 07 67", "2E 83 02 0C 02 6C", "2E 83 02 00 00 7A", "2E 83 02 00 01 79"),
				sent().subList(before, before + 5));
		assertEquals("5", value("doorlockvol"));
		// A 26 frame whose only set data byte is the first one clears daylight and switches
		// smartdoorlock to Off.
		steps("26 00 01 00 00 00");
		assertFalse(checked("daylight"));
		assertEquals("Off", value("smartdoorlock"));
	}

	@Test
	public void canbus8HidesTheOuterLightingTime() {
		open(8, "canbus8or33settings");
		// On bus 8 the lightingtime_wai row is absent, so row returns null.
		assertNull(row("lightingtime_wai"));
		steps("50 03", "26 00 00 00 00 00");
		assertEquals("0 s", value("lightingtime"));
	}

	@Test
	public void canbus8or33blandShowsTheEnergyFlow() {
		start(8);
		// The 1F 00 80 reply adds canbus8or33bland to the menu before it is opened, and opening it
		// sends the 1F request again.
		steps("1F 00 80 00", "open canbus8or33bland");
		assertEquals("2E 90 02 1F 00 4E", lastSent());
		steps("1F 00 8B 15");
		assertTrue(checked("car_hybrid"));
		assertTrue(checked("motor_battery"));
		assertTrue(checked("engine_driven_motor"));
		assertFalse(checked("motor_driving_wheel"));
		assertFalse(checked("driving_wheel"));
		assertTrue(checked("battery_motor"));
		assertEquals("11", value("the_battery"));
		steps("1F 00 0F 0A");
		assertFalse(checked("car_hybrid"));
		assertTrue(checked("motor_driving_wheel"));
		assertEquals("15", value("the_battery"));
	}

	@Test
	public void canbus17or35FillsTripAndServiceRows() {
		open(17, "canbus17or35carinfo");
		// Each 50 00 frame names the row it fills with its third byte, such as 10 for mileage,
		// where D2 04 is read low byte first as 0x04D2 = 1234 KM.
		steps("50 00 10 00 D2 04", "50 00 20 01 4E 61 BC 00", "50 00 30 00 37 02", "50 00 31 00 FF FF", "50 00 40 01 D2 04",
				"50 00 50 10 0E 00", "50 00 60 01 05 00", "50 00 61 03 5F 00");
		assertEquals("1234 KM", value("mileage"));
		assertEquals("123456 MI", value("since_start"));
		assertEquals("56.0 L/100KM", value("avg_start"));
		assertEquals("0", value("avrefueling"));
		assertEquals("123 MPH", value("avspeed_start"));
		assertEquals("3600 MIN", value("travelling_time"));
		assertEquals("5 L/H", value("conv_consumers"));
		assertEquals("9 MPG(US)", value("instant"));
		// 63 00 frames fill the service rows the same way: 34 12 is read as 0x1234 = 4660 days,
		// and the zero 21 frame shows None.
		steps("63 00 10 02 34 12", "63 00 11 11 05 00", "63 00 20 01 10 00", "63 00 21 00 00 00");
		assertEquals("Inspection 4660 days", value("vi_days"));
		assertEquals("\t500 MI ", value("vi_distance"));
		assertEquals(" 16 days", value("oil_days"));
		assertEquals("None", value("oil_change"));
	}

	@Test
	public void canbus21FillsTripAndJourneys() {
		open(21, "canbus21settings");
		assertEquals("2E 90 02 33 01 39", lastSent());
		// FF FF fields show as Unknown, as in ages, hjourney2 and thistorical3.
		steps("0F 00 32 01 F4 01 2C FF FF 00 00 64 27 10 0A 05",
				"12 00 00 01 F4 00 64 FF FF FF 00 C8 00 03 E8 FF FF 48 04");
		assertEquals("40", value("fuelrange"));
		assertEquals("50 L/100KM", value("instant"));
		assertEquals(" 50.0 L/100KM", value("average"));
		assertEquals("Unknown", value("ages"));
		assertEquals(" 10.0 KM", value("tripaoilwear"));
		assertEquals(" 10000.0 KM", value("drivingmileage"));
		assertEquals(" 50.0 MIL", value("hjourney1"));
		assertEquals("Unknown", value("hjourney2"));
		assertEquals(" 10.0 L/100KM", value("thistorical1"));
		assertEquals("Unknown", value("thistorical3"));
		assertEquals("30", value("hfuelrange"));
		// the rows only show values: a tap asks nothing
		steps("tap hjourney3");
		// The only frame sent is the request made on opening.
		assertEquals(1, sent().size());
	}

	@Test
	public void canbus47FillsTheServiceRows() {
		open(47, "canbus47carinfo");
		// Distances are given in hundreds: 01 2C (300) shows 30000 Mile and 64 (100) shows 10000
		// Mile. Day counts such as 0F (15) and 6D (109) show as they are.
		steps("C3 00 07 00 01 01 2C 00 0F 64 6D");
		assertEquals("7", value("oil_data"));
		assertEquals("30000 Mile", value("mkm"));
		assertEquals("15 days", value("mday"));
		assertEquals("10000 Mile", value("cycle_km"));
		assertEquals("109 days", value("cycle_day"));
	}

	@Test
	public void canbus55AsksFillsAndAsksAgain() {
		open(55, "canbus55carinfo");
		// Opening asks for page 31 and then page 32.
		assertEquals(asList("2E 90 01 31 3D", "2E 90 01 32 3C"), sent());
		// In the 31 reply, 01 85 shows -5 and the later 01 05 shows 5, so the top bit of the
		// second byte makes the value negative. 01 86 A0 (100000) fills mileage_sum.
		steps("32 00 0B B8 00 2D 07", "31 00 00 01 85 00 00 01 86 A0");
		assertEquals("3000 RPM", value("engine_speed"));
		assertEquals("45 L", value("fuel"));
		assertEquals("7 steps", value("foot"));
		assertEquals("-5", value("temp_info"));
		assertEquals("100000 KM", value("mileage_sum"));
		steps("31 00 00 01 05 00 00 00 00 00");
		assertEquals("5", value("temp_info"));
		// A tap re-asks the row's own page, 32 for engine_speed and 31 for mileage_sum. The fuel
		// tap sends nothing, which leaves four frames.
		steps("tap engine_speed", "tap mileage_sum", "tap fuel");
		assertEquals(asList("2E 90 01 32 3C", "2E 90 01 31 3D"), sent().subList(2, 4));
		assertEquals(4, sent().size());
	}

	@Test
	public void canbus58CarDetailsPage() {
		// cftype 0 opens the details page, which asks for four sub-pages and has no fulecons row.
		open(58, "canbus58carinfo:0");
		assertEquals(asList("5A A5 02 0A 01 12 1E", "5A A5 02 0A 01 19 25", "5A A5 02 0A 01 1E 2A", "5A A5 02 0A 01 1F 2B"), sent());
		assertNull(row("fulecons"));
		steps("12 00 00 00 00 07 05 00 F0 28 0C 08", "19 00 00 00 00 00 00 00 00 00 0B B8",
				"1E 00 00 96 00 1E 00 0A 00 0F 00 32");
		assertEquals("7.5 L/100km", value("instant"));
		assertTrue(checked("fuel_low_alarm"));
		assertTrue(checked("cleaning_alarm"));
		assertEquals("40 L", value("innage"));
		assertEquals("12.8 V", value("vbatt"));
		assertEquals("3000 RPM", value("enginespeed"));
		assertEquals("1000  km  / Overdue 30 days", value("car_check"));
		assertEquals("Overdue 5000 km  / 15 days", value("oil_day1"));
		steps("1E 00 01 00 00 00 00 00 00 00 00 00");
		// A 1E frame whose only set data byte is the first one shows both halves of car_check as
		// "--".
		assertEquals("-- / --", value("car_check"));
	}

	@Test
	public void canbus58TripPage() {
		// cftype 19 opens the trip page, which asks only for sub-page 13 and has no car_details
		// row.
		open(58, "canbus58carinfo:19");
		assertEquals(asList("5A A5 02 0A 01 13 1F"), sent());
		assertNull(row("car_details"));
		// The all-FF second frame blanks consumption and mileage. Its unchanged tail keeps 7D (125
		// minutes) as "2 : 5", with no zero padding, and 32 as 50 km/h.
		steps("13 00 00 4B 01 F4 0F A0 00 7D 32", "13 00 FF FF FF FF FF FF 00 7D 32");
		assertEquals("-- l/km", value("fulecons"));
		assertEquals("-- km", value("mileage"));
		assertEquals("2 : 5", value("traveltime1"));
		assertEquals("50 km/h", value("averageapeed"));
	}

	@Test
	public void canbus64FillsRowsAndDeletesRecords() {
		open(64, "canbus64carinfo");
		assertEquals(asList("5A A5 03 6A 05 01 16 88", "5A A5 03 6A 05 01 17 89"), sent());
		steps("16 00 32 01 F4 01 2C 00 C8 00 01 F4 27 10 0A 08",
				"17 00 00 01 F4 00 64 00 00 C8 00 C8 00 03 E8 01 2C 48 00");
		assertEquals("80", value("fuelrange"));
		assertEquals("50 L/100KM", value("instant"));
		assertEquals(" 20.0 MPG", value("ages"));
		assertEquals(" 50.0 KM", value("tripaoilwear"));
		assertEquals(" 50.0 MIL", value("hjourney1"));
		assertEquals(" 100.0 MIL", value("hjourney3"));
		assertEquals(" 30.0 L/100KM", value("thistorical3"));
		// short frames fill what they reach and leave the rest
		steps("16 00 05", "17 00 00 02");
		assertEquals("5 MPG", value("instant"));
		assertEquals(" 75.6 MIL", value("hjourney1"));
		assertEquals(" 100.0 MIL", value("hjourney3"));
		steps("tap delrecords", "tap instant", "tap hjourney3");
		// Each tap sends one frame, in tap order: the F2 delete frame, then requests for pages 17
		// and 16.
		assertEquals(asList("5A A5 02 F2 06 FF F8", "5A A5 03 6A 05 01 17 89", "5A A5 03 6A 05 01 16 88"), sent().subList(2, 5));
	}
}
