/*
 * Robolectric tests for MainActivity routing. They check which fragment fills id_content and which
 * menu entries appear for each bus type and customer, and that an unknown bus type finishes the
 * activity. The last test shows that 1F and 25 replies add or remove the hybrid and tyre entries,
 * and that the choice is remembered across starts.
 */
package com.raltania.controlinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.raltania.controlinfo.am.canbus1AmCarinfo;
import com.raltania.controlinfo.am.canbus1AmCarinfo2;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

public class MainActivityTest extends Screens {
	private static Fragment content(Activity activity) {
		// The fragment MainActivity placed in its id_content container.
		return activity.getFragmentManager().findFragmentById(R.id.id_content);
	}

	@Test
	public void routesByBusTypeAndCustomer() {
		assertTrue(content(start(45)) instanceof canbus45carinfo);
		ShadowSystemProperties.override("ro.product.customer", "TZY");
		assertTrue(content(start(1)) instanceof canbus1AmCarinfo);
		ShadowSystemProperties.override("ro.product.customer", "TZY2");
		assertTrue(content(start(1)) instanceof canbus1AmCarinfo2);
		// the customer alone picks nothing on another bus type
		assertEquals(asList("canbus21settings"), menuOf(21));
		ShadowSystemProperties.override("ro.product.customer", "");
		assertEquals(asList("canbus1settings"), menuOf(1));
		// Bus types 0 and 99 have no screen, so the activity finishes at once.
		assertTrue(start(0).isFinishing());
		assertTrue(start(99).isFinishing());
	}

	private java.util.List<String> menuOf(int canbus) {
		// The activity must stay open before its menu is read.
		assertFalse(start(canbus).isFinishing());
		return menu();
	}

	@Test
	public void eachBusTypeHasItsMenu() {
		assertEquals(asList("canbus8or33settings", "fuelinfo"), menuOf(8));
		// A bus type that shares a menu is checked by equality with one already checked.
		assertEquals(menuOf(8), menuOf(33));
		assertEquals(menuOf(8), menuOf(42));
		assertEquals(asList("fuelinfo19"), menuOf(19));
		assertEquals(menuOf(21), menuOf(36));
		assertEquals(menuOf(21), menuOf(76));
		assertEquals(asList("canbus24settingspanel"), menuOf(24));
		assertEquals(asList("canbus27.canbus27Panelinfo"), menuOf(27));
		assertEquals(asList("canbus17or35carinfo"), menuOf(17));
		assertEquals(menuOf(17), menuOf(35));
		assertEquals(asList("canbus47carinfo"), menuOf(47));
		assertEquals(asList("canbus55carinfo", "canbus55tpmsinfo"), menuOf(55));
		assertEquals(asList("canbus58carinfo:0", "canbus58carinfo:19"), menuOf(58));
		assertEquals(asList("canbus60tireinfo"), menuOf(60));
		assertEquals(asList("canbus61carinfo:51", "canbus61carinfo:52", "canbus61carinfo:53"), menuOf(61));
		assertEquals(menuOf(61), menuOf(50));
		assertEquals(asList("canbus64carinfo"), menuOf(64));
		assertEquals(asList("canbus80tpmsinfo"), menuOf(80));
		assertEquals(asList("canbus81tpmsinfo"), menuOf(81));
		// 26, 30 and 41 keep the activity open with an empty menu.
		for (int canbus : new int[] { 26, 30, 41 })
			assertEquals(Collections.emptyList(), menuOf(canbus));
	}

	@Test
	public void hybridAndTyreEntriesFollowTheCanBoxAndAreKept() {
		start(8);
		assertEquals("2E 90 02 1F 00 4E", lastSent());
		// A set top bit in the byte after 1F 00 or 25 00 adds canbus8or33bland or tireinfo; 7F and
		// 00 remove them.
		steps("1F 00 80 00", "25 00 80 00");
		assertEquals(asList("canbus8or33settings", "fuelinfo", "canbus8or33bland", "tireinfo"), menu());
		// the next visit shows them before any reply
		start(33);
		assertEquals(asList("canbus8or33settings", "fuelinfo", "canbus8or33bland", "tireinfo"), menu());
		steps("1F 00 7F 00", "25 00 00 00");
		assertEquals(asList("canbus8or33settings", "fuelinfo"), menu());
		// Removal is remembered too, so bus 42 starts without the two entries.
		start(42);
		assertEquals(asList("canbus8or33settings", "fuelinfo"), menu());
		// short frames are not read
		steps("1F 00 80");
		assertEquals(asList("canbus8or33settings", "fuelinfo"), menu());
	}
}
