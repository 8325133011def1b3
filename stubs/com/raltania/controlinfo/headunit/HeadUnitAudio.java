/*
 * Stand-in for the head unit, which is a device and is not rebuilt here: a Robolectric shadow of
 * AudioManager that answers the app's two audio parameters as the head unit does.
 * getParameters("cfg_canbus=") answers the configured CAN-bus type (the system property "canbus",
 * 0 when unset); setParameters("canbus_rsp=46,144,...") is a frame for the CAN box, kept in order.
 * The CAN box's replies reach the app as the broadcast "com.raltania.sync" with "syncdata".
 */
package com.raltania.controlinfo.headunit;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioManager.class)
public class HeadUnitAudio extends ShadowAudioManager {
	private static final List<byte[]> sent = new ArrayList<>();

	@Implementation
	protected String getParameters(String keys) {
		if ("cfg_canbus=".equals(keys))
			return String.valueOf(Integer.parseInt(System.getProperty("canbus", "0")));
		// Any other key answers an empty string here, unlike Android, which passes the keys to the
		// audio HAL.
		return "";
	}

	@Implementation
	protected void setParameters(String keyValuePairs) {
		// Other pairs are dropped here rather than reaching the audio HAL.
		if (!keyValuePairs.startsWith("canbus_rsp="))
			return;
		String[] parts = keyValuePairs.substring("canbus_rsp=".length()).split(",");
		byte[] frame = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			frame[i] = (byte) Integer.parseInt(parts[i]);
		sent.add(frame);
	}

	/** Every frame the app has sent to the CAN box, oldest first. */
	public static List<byte[]> sent() {
		return sent;
	}

	/** One reply frame from the CAN box, as the head unit hands it on. */
	public static void reply(Context context, byte... frame) {
		context.sendBroadcast(new Intent("com.raltania.sync").putExtra("syncdata", frame));
	}

	/** "2E 90 02 41 01 2B" */
	public static String hex(byte[] frame) {
		StringBuilder s = new StringBuilder();
		for (byte b : frame)
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xff));
		return s.toString();
	}

	/** The reverse of hex: "41 02 01 80" */
	public static byte[] frame(String hex) {
		String[] parts = hex.trim().split("\\s+");
		byte[] frame = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			frame[i] = (byte) Integer.parseInt(parts[i], 16);
		return frame;
	}

	/** Forgets the frames sent so far. */
	public static void reset() {
		sent.clear();
	}
}
