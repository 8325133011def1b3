/*
 * Robolectric tests for the fuel pages: fuelinfo on bus 8, fuelinfo19 on bus 19 and the bus-60
 * tire page. They feed trip, current, fifteen-minute and history frames and read the shown texts,
 * the unit drawables and each fuel bar's value and scale through Screens.bar.
 */
package com.raltania.controlinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class FuelTest extends Screens {
	/**
	 * Builds cmd, a 00 byte and head, then fifteen two-byte values 10, 20 ... 150, then tail;
	 * fifteen("27", "00", "") starts "27 00 00 00 0A".
	 */
	private static String fifteen(String cmd, String head, String tail) {
		StringBuilder frame = new StringBuilder(cmd + " 00 " + head);
		for (int i = 1; i <= 15; i++)
			frame.append(String.format(" 00 %02X", i * 10));
		return frame + tail;
	}

	@Test
	public void fuelinfoFillsTripCurrentAndFifteenMinutes() throws Exception {
		open(8, "fuelinfo");
		// In the 21 frame, 01 F4 (500) shows 50.0, 00 7D (125 minutes) shows 02:05 and 03 E8 shows
		// 1000. Its last byte sets the unit: 02 gives KM, 01 gives MILE, and 00 blanks the speed
		// and time.
		steps("21 00 01 F4 00 7D 03 E8 02", "22 00 02 00 64", fifteen("27", "00", ""), "tap clear");
		assertEquals("50.0KM/H", text(R.id.pingjunchesu));
		assertEquals("02:05", text(R.id.xingchehsishi));
		assertEquals("1000KM", text(R.id.licheng));
		assertEquals("L/100KM", text(R.id.dan2));
		// The 22 frame's third byte picks L/100KM (02), KM/L (01) or MPG (00), and MPG uses a 600
		// scale instead of 300.
		assertEquals("100/300", bar(R.id.cur));
		assertEquals(R.drawable.fue00_l, background(R.id.curfueldanwei));
		assertEquals("MPG", text(R.id.dan1));
		assertEquals(R.drawable.mel0_m, background(R.id.curfuel15danwei));
		// the first value is the newest bar, at the right
		assertEquals("10/600", bar(R.id.earth0));
		// Head 00 gives MPG and a 600 scale, so the last value, 150, sits in earth14.
		assertEquals("150/600", bar(R.id.earth14));
		assertEquals("2E 83 02 0A 00 70", lastSent());
	}

	@Test
	public void fuelinfoUnitsAndShortFrames() throws Exception {
		open(8, "fuelinfo");
		steps("21 00 01 F4 00 7D 03 E8 01", "22 00 01 01 F4");
		assertEquals("50.0MILE/H", text(R.id.pingjunchesu));
		assertEquals("1000MILE", text(R.id.licheng));
		assertEquals("KM/L", text(R.id.dan2));
		// over the scale is drawn full
		assertEquals("300/300", bar(R.id.cur));
		steps("21 00 01 F4 00 7D 03 E8 00", "22 00 00 00 64", "22 00 01 00");
		assertEquals("--", text(R.id.pingjunchesu));
		assertEquals("--:--", text(R.id.xingchehsishi));
		assertEquals("MPG", text(R.id.dan2));
		// 22 00 00 00 64 sets MPG and 100/600. The short 22 00 01 00 that follows changes neither
		// the label nor the bar.
		assertEquals("100/600", bar(R.id.cur));
	}

	@Test
	public void fuelinfoHistoryPage() throws Exception {
		open(8, "fuelinfo");
		// In the 23 history frame, the FF FF value leaves its bar invisible and the others stay
		// shown. fuelupdate and fuelclear send 08 and 09.
		steps("tap history", "23 00 01 00 C8 00 32 00 64 FF FF 00 96 00 FA", "tap fuelupdate", "tap fuelclear");
		assertEquals("KM/L", text(R.id.danwei));
		assertEquals("200/300", bar(R.id.fuel10l));
		assertEquals("50/300", bar(R.id.fuel5l));
		assertEquals(View.INVISIBLE, view(R.id.fuel7l).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.fuel6l).getVisibility());
		assertEquals(asList("2E 83 02 08 00 72", "2E 83 02 09 00 71"), sent().subList(1, 3));
		steps("tap nowfuel");
		assertEquals("now", text(R.id.fuelcartag0));
	}

	@Test
	public void fuelinfo19AsksFillsAndClears() throws Exception {
		open(19, "fuelinfo19");
		assertEquals(asList("2E 91 02 04 42 26", "2E 91 02 04 36 32"), sent());
		// Here the order is reversed: fc0 gets the last value, 150, and fc14 the first, 10. Head
		// 01 gives KM/L on a 300 scale and head 00 gives MPG.
		steps("36 00 01 F4 00 7D 03 E8 00", fifteen("42", "01", ""), "tap Fclear");
		assertEquals("50.0KM/H", text(R.id.averagespeed_id));
		assertEquals("02:05", text(R.id.traveltime_id));
		assertEquals("1000KM", text(R.id.mileage_id));
		assertEquals("KM/L", text(R.id.Fdan1));
		assertEquals(R.drawable.y2, background(R.id.F15_dan));
		assertEquals("150/300", bar(R.id.fc0));
		assertEquals("10/300", bar(R.id.fc14));
		// The Fclear tap sends the 2E 8A frame.
		assertEquals("2E 8A 02 02 01 70", lastSent());
		steps("36 00 01 F4 00 7D 03 E8 01", fifteen("42", "00", ""));
		assertEquals("50.0MILE/H", text(R.id.averagespeed_id));
		assertEquals(R.drawable.y3, background(R.id.F15_dan));
		assertEquals("MPG", text(R.id.Fdan1));
	}

	@Test
	public void canbus60PagesAskFillAndSend() throws Exception {
		open(60, "canbus60tireinfo");
		// Bus 60 asks for page 17 and then page 13 with 5A A5 frames.
		assertEquals(asList("5A A5 03 6A 05 01 17 89", "5A A5 03 6A 05 01 13 85"), sent());
		StringBuilder rest = new StringBuilder();
		// Thirty zero bytes sit between the 17 frame's fifteen values and its final 02.
		for (int i = 0; i < 30; i++)
			rest.append(" 00");
		steps("13 00 00 C8 01 F4 00 96 00 7D 00 32 01 01", fifteen("17", "", rest + " 02"),
				"tap button_clear");
		// From the 13 frame, 32 gives avg_speed 50, 7D gives 02:05, 01 F4 (500) gives 50.0 mile,
		// and C8 and 96 fill the avg and optimal bars.
		assertEquals("50", text(R.id.avg_speed));
		assertEquals("02:05", text(R.id.travel_time));
		assertEquals("50.0", text(R.id.mileage));
		assertEquals("mile", text(R.id.mileage_unit));
		assertEquals("KM/L", text(R.id.fuelinstant_dan));
		assertEquals("200/300", bar(R.id.fuel_col_avg));
		assertEquals("150/300", bar(R.id.fuel_col_optimal));
		assertEquals("L/100KM", text(R.id.fuel15_dan));
		assertEquals("10/300", bar(R.id.fuel_instant_10));
		assertEquals("150/300", bar(R.id.fuel_instant_b7));
		assertEquals("5A A5 03 6A 04 01 01 72", lastSent());
		steps("tap button_history");
		assertEquals("5A A5 03 6A 05 01 16 88", lastSent());
		steps("16 00 00 64 00 C8 01 2C 00 32 00 64 00 96 00", "tap button_update", "tap button_clear2");
		assertEquals("MPG", text(R.id.fuel_instant_dan));
		assertEquals("100/600", bar(R.id.fuel_instant2_5));
		assertEquals("150/600", bar(R.id.fuel_instant2));
		// button_update and button_clear2 send 04 02 02 and 04 02 01. button_clear on the first
		// page sent 04 01 01.
		assertEquals(asList("5A A5 03 6A 04 02 02 74", "5A A5 03 6A 04 02 01 73"), sent().subList(4, 6));
		steps("tap button_now");
		// button_now asks for 17 and 13 again, in the same order as on opening.
		assertEquals(asList("5A A5 03 6A 05 01 17 89", "5A A5 03 6A 05 01 13 85"), sent().subList(6, 8));
		assertEquals("avg", text(R.id.m_0));
	}
}
