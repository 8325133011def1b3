/*
 * Robolectric tests for the button panels. Bus 24 sends a key frame on press and again on release.
 * Bus 27 lights the button named by a 21 frame and turns a knob animation from 22 frames, which
 * are fed straight to HeadUnitAudio.reply.
 */
package com.raltania.controlinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltania.controlinfo.headunit.HeadUnitAudio;

import org.junit.Test;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

public class PanelTest extends Screens {
	@Test
	public void canbus24PressAndReleaseSendTheKey() {
		open(24, "canbus24settingspanel");
		steps("press vup", "press cup", "press vdown", "press cdown");
		// Each press yields two frames, the key code with 01 and then with 00, so four presses
		// give eight frames with codes 01 to 04.
		assertEquals(asList("2E 85 02 01 01 76", "2E 85 02 01 00 77", "2E 85 02 02 01 75", "2E 85 02 02 00 76",
				"2E 85 02 03 01 74", "2E 85 02 03 00 75", "2E 85 02 04 01 73", "2E 85 02 04 00 74"), sent().subList(0, 8));
	}

	@Test
	public void canbus27LightsTheNamedButton() {
		open(27, "canbus27Panelinfo");
		// In a 21 frame the second byte names the button, 01 for power and 2C for source, and the
		// third lights it with 01 or clears it with 00.
		steps("21 01 01", "21 2C 01", "21 05 01", "21 05 00");
		assertEquals(R.drawable.bm_ani2, background(R.id.power));
		assertEquals(R.drawable.bm_ani2, background(R.id.source));
		assertEquals(R.drawable.bm_ani, background(R.id.tone));
		// codes outside 1..44 change nothing
		steps("21 2D 01", "21 00 01");
		assertEquals(R.drawable.bm_ani, background(R.id.tone));
	}

	private void frame(String hex) {
		// Bypasses steps and then lets 100 ms of main-looper time run, so whatever the reply posts
		// has run.
		HeadUnitAudio.reply(unit.activity, HeadUnitAudio.frame(hex));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void canbus27TurnsTheKnobUntilItStops() {
		// Real view animations are needed for getAnimation to report the knob's turn.
		ShadowView.setUseRealViewAnimations(true);
		open(27, "canbus27Panelinfo");
		frame("22 01 05");
		assertEquals(R.drawable.bm_ani2, background(R.id.volume_knob));
		assertEquals(R.drawable.bm_ani, background(R.id.choice_knob));
		// the first value only records where the knob is
		assertNull(view(R.id.v).getAnimation());
		frame("22 02 06");
		assertEquals(R.drawable.bm_ani2, background(R.id.choice_knob));
		assertEquals(R.drawable.bm_ani, background(R.id.volume_knob));
		assertNotNull(view(R.id.v).getAnimation());
		// A jump from 06 to 87 starts a turn that is still running 350 ms after the frame and gone
		// by 450 ms.
		frame("22 03 87");
		assertEquals(R.drawable.bm_ani2, background(R.id.choice_knob2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertNotNull(view(R.id.v).getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(view(R.id.v).getAnimation());
		// the same value again stops it at once
		frame("22 03 05");
		assertNotNull(view(R.id.v).getAnimation());
		frame("22 03 05");
		assertNull(view(R.id.v).getAnimation());
		ShadowView.setUseRealViewAnimations(false);
	}
}
