package com.raltania.controlinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.raltania.controlinfo.headunit.HeadUnitAudio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void tearDown() {
		System.clearProperty("canbus");
	}

	private Activity start(int canbus) {
		System.setProperty("canbus", "" + canbus);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void routesByBusType() {
		assertTrue(start(45).getFragmentManager().findFragmentById(R.id.id_content) instanceof canbus45carinfo);
		Activity menu = start(8);
		ActivityPreFragment prefs = (ActivityPreFragment) menu.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Car settings", prefs.getPreferenceScreen().getPreference(0).getTitle());
		assertEquals(HeadUnitAudio.hex(new byte[] {0x2e, (byte) 0x90, 2, 0x1f, 0, 0x4e}),
				HeadUnitAudio.hex(HeadUnitAudio.sent().get(HeadUnitAudio.sent().size() - 1)));
		assertTrue(start(0).isFinishing());
	}
}
