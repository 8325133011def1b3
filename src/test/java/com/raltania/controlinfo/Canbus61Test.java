/*
 * Robolectric tests for the page opened with bus type 61 or 50 and a cftype of 51, 52 or 53. Each
 * test opens the page, checks the requests sent, feeds replies through steps and reads shown texts
 * and visibilities. On bus 61 the sent frames start with 2E. On bus 50 they start with FD, and a
 * 38 reply switches both the page shown and the page asked for.
 */
package com.raltania.controlinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class Canbus61Test extends Screens {
	@Test
	public void canbus61PageFillsFromItsFrame() {
		// Page 51 takes only replies starting 33; pages 52 and 53 take 34 and 35, as the later
		// tests show.
		open(61, "canbus61carinfo:51");
		assertEquals(asList("2E 90 04 33 00 00 00 38", "2E 82 06 00 00 00 00 00 00 77"), sent());
		steps("33 06 00 7B 01 2C 00 64");
		// Here 01 2C (300) lands in b_fuel, and page 51 hides the mileage row, its label and the
		// clear button.
		assertEquals("300\n KM", text(R.id.b_fuel));
		assertEquals("12\n L/100", text(R.id.speed61));
		assertEquals(View.GONE, view(R.id.mileage61).getVisibility());
		assertEquals(View.GONE, view(R.id.mileage_label).getVisibility());
		assertEquals(View.GONE, view(R.id.clear).getVisibility());
		// a frame of another page is not this page's
		steps("34 06 00 00 00 00 00 00");
		assertEquals("300\n KM", text(R.id.b_fuel));
	}

	@Test
	public void canbus61ClearSendsThePageBit() {
		open(61, "canbus61carinfo:53");
		// Opening page 53 already sends the clear frame with 02 in that byte. The clear tap sends
		// 22 there, and on page 52 the tap sends 41, each with its own last byte.
		assertEquals("2E 82 06 00 00 00 02 00 00 75", lastSent());
		steps("35 06 00 7B 01 2C 00 64", "tap clear");
		// The same data bytes land differently on page 53: 300 moves to mileage61 and b_fuel shows
		// 100.
		assertEquals("100\n KM", text(R.id.b_fuel));
		assertEquals("300\n KM/H", text(R.id.mileage61));
		assertEquals("2E 82 06 00 00 00 22 00 00 55", lastSent());
		open(61, "canbus61carinfo:52");
		steps("tap clear");
		assertEquals("2E 82 06 00 00 00 41 00 00 36", lastSent());
	}

	@Test
	public void canbus50UsesFdFramesAndSwitchesPage() {
		open(50, "canbus61carinfo:52");
		assertEquals(asList("FD 04 8F 34 C7", "FD 06 82 01 00 00 89"), sent());
		assertEquals("Page1", text(R.id.page));
		steps("34 06 00 7B 01 2C 00 64", "tap clear");
		assertEquals("100\n KM", text(R.id.b_fuel));
		assertEquals("12\n L/100", text(R.id.speed61));
		assertEquals("300\n KM/H", text(R.id.mileage61));
		assertEquals("FD 06 82 41 00 00 C9", lastSent());
		steps("38 02 00 02");
		assertEquals(asList("FD 04 8F 35 C8", "FD 06 82 02 00 00 8A"), sent().subList(sent().size() - 2, sent().size()));
		assertEquals("Page2", text(R.id.page));
		// FF FF fields show as "--" with the unit kept.
		steps("35 06 FF FF 01 2C FF FF");
		assertEquals("--\n KM", text(R.id.b_fuel));
		assertEquals("--\n L/100", text(R.id.speed61));
		steps("38 02 00 00");
		assertEquals("Page0", text(R.id.page));
		assertEquals(View.GONE, view(R.id.clear).getVisibility());
		// Page 0 takes 33 replies and puts 01 2C (300) in mileage61.
		steps("33 06 00 00 01 2C 00 00");
		assertEquals("300\n KM", text(R.id.mileage61));
	}
}
