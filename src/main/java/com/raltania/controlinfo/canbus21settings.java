/*
 * Shows read-only trip and fuel-consumption values from a vehicle bus on a preference screen and
 * asks the bus side for fresh data. onCreate binds up to fourteen switch preferences, registers a
 * receiver for the "com.raltania.sync" broadcast and then sends a first request. Each received
 * byte array goes through processData into the shared setData buffer, and updasettings or
 * updasettings12 then decode that buffer into display strings. Outgoing requests pass from
 * RequestCmdkey to SendCmdData, which frames and checksums them, and on to WritePort, which hands
 * them to the audio service as a parameter string. A change to a bound preference re-sends the
 * request for that preference's group.
 */
package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class canbus21settings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private SwitchPreference mFuelrange;
	private SwitchPreference mInstant;
	private SwitchPreference mAverage;
	private SwitchPreference mHistorical;
	private SwitchPreference mAges;
	private SwitchPreference mTripaoilwear;
	private SwitchPreference mDrivingmileage;
	private SwitchPreference mHjourney1;
	private SwitchPreference mHjourney2;
	private SwitchPreference mHjourney3;
	private SwitchPreference mThistorical1;
	private SwitchPreference mThistorical2;
	private SwitchPreference mThistorical3;
	private SwitchPreference mHfuelrange;

	/**
	 * Holds the last payload without its command byte, so setData[k] is syncdata[k + 1]; bytes
	 * past the end of a short message keep the values from an earlier one.
	 */
	private byte[] setData = new byte[20];

	/**
	 * Acts only on "com.raltania.sync" intents that carry a "syncdata" byte array; the bytes are
	 * logged before they are decoded.
	 */
	private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.raltania.sync")) {
				byte[] SyncData = intent.getByteArrayExtra("syncdata");
				if (SyncData != null) {
					dbug("read:", SyncData);
					processData(SyncData);
				}
			}
		}

	};

	/**
	 * Logs the label followed by each byte as two hex digits, comma separated, e.g. {0x2e, 0x90}
	 * gives "write:2e,90".
	 */
	private void dbug(String inout, byte[] data) {
		String dinfo = inout;
		int length = data.length;
		for (int i = 0; i < length; i++) {
			dinfo += getHexNumberValue(data[i] & 0xFF);
			if (i < (length - 1))
				dinfo += ",";
		}
		Log.i("canbus21settings", dinfo);
	}

	/**
	 * Works for any 0..255 byte because m itself prints in decimal: 144 gives m = 14 and s = 4, so
	 * "144"; 7 gives m = 0 and so "7".
	 */
	private String getNumberValue(int number) {
		// decimal text without leading zero
		int m = number / 10;
		int s = number % 10;
		if (m == 0)
			return "" + s;
		else
			return "" + m + s;
	}

	/**
	 * Any value from 0 to 255 yields exactly two lowercase digits, e.g. 198 gives m = 12 ("c") and
	 * s = 6, so "c6".
	 */
	private String getHexNumberValue(int number) {
		// 15 to 0f
		int m = number / 0x10;
		int s = number % 0x10;
		return Integer.toHexString(m) + Integer.toHexString(s);
	}

	/**
	 * Masks each byte to 0..255, joins them as comma-separated decimal text and passes them to
	 * AudioManager.setParameters under "canbus_rsp", e.g. frame 2e,90,02,33,01,39 becomes
	 * "canbus_rsp=46,144,2,51,1,57".
	 */
	private void WritePort(byte[] data) {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		String dinfo="";
		int length = data.length;
		for (int i = 0; i < length; i++) {
			dinfo += getNumberValue(data[i] & 0xFF);
			if (i < (length - 1))
				dinfo += ",";
		}
		am.setParameters("canbus_rsp="+dinfo);
	}

	/**
	 * Builds the frame 0x2e, cmd, length, datalen payload bytes, checksum; data must hold at least
	 * datalen bytes or the copy loop throws.
	 */
	private void SendCmdData(byte cmd, byte[] data, int datalen) {
		byte[] cmddata = new byte[datalen + 4];
		cmddata[0] = 0x2e;
		cmddata[1] = cmd;
		cmddata[2] = (byte) (datalen & 0xFF);
		// The running sum uses signed bytes in a short, but its low byte matches the unsigned sum,
		// and only the low byte reaches the checksum.
		short crc = (short) (cmddata[1] + cmddata[2]);

		for (int i = 0; i < datalen; i++) {
			cmddata[i + 3] = data[i];
			crc += cmddata[i + 3];
		}
		// Checksum is the complement of the low byte of cmd + length + payload: for cmd 0x90 with
		// payload 0x33, 0x01 the sum is 144 + 2 + 51 + 1 = 198 (0xc6), so the checksum is 0x39.
		cmddata[datalen + 3] = (byte) ((crc & 0xFF) ^ 0xFF);
		WritePort(cmddata);
		dbug("write:", cmddata);
	}

	/**
	 * Sends a two-byte payload of key and value under command 0x90.
	 */
	private void RequestCmdkey(byte key, byte dat) {
		byte[] datakey = new byte[2];
		datakey[0] = key;
		datakey[1] = dat;
		SendCmdData((byte)0x90, datakey, 2);
	}

	/**
	 * Preferences decoded by updasettings request value 1 and those decoded by updasettings12
	 * request value 2; any other preference sends nothing, and returning true keeps the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == mFuelrange || preference == mInstant
				|| preference == mDrivingmileage
				|| preference == mTripaoilwear || preference == mAverage
				|| preference == mHistorical || preference == mAges) {
			RequestCmdkey((byte) 0x33, (byte) 1);
		}
		if (preference == mHfuelrange|| preference == mThistorical3
				|| preference == mThistorical2
				|| preference == mThistorical1
				|| preference == mHjourney1|| preference == mHjourney2
				|| preference == mHjourney3) {
			RequestCmdkey((byte) 0x33, (byte) 2);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {


		super.onCreate(icicle);
		// The XML must be loaded before findPreference; a key missing from it gives null, and that
		// preference is skipped below.
		addPreferencesFromResource(R.xml.canbus21settings);
		mFuelrange = (SwitchPreference) findPreference("fuelrange");
		if (mFuelrange != null) {
			mFuelrange.setOnPreferenceChangeListener(this);
			// Every preference reads the same "timeswitchlight" key, so they share one stored
			// value and differ only in the default used when it is absent.
			String strValue = mFuelrange.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mFuelrange.setValue(strValue);
			mFuelrange.setLine(1);
			// Rows are made non-selectable, so a tap on them does nothing; their text is filled in
			// later from received data.
			mFuelrange.setSelectable(false);
		}

		mInstant = (SwitchPreference) findPreference("instant");
		if (mInstant != null) {
			mInstant.setOnPreferenceChangeListener(this);
			String strValue = mInstant.getSharedPreferences().getString(
					"timeswitchlight", "1");
			mInstant.setValue(strValue);
			mInstant.setLine(1);
			mInstant.setSelectable(false);
		}

		mAverage = (SwitchPreference) findPreference("average");
		if (mAverage != null) {
			mAverage.setOnPreferenceChangeListener(this);
			String strValue = mAverage.getSharedPreferences().getString(
					"timeswitchlight", "2");
			mAverage.setValue(strValue);
			mAverage.setLine(1);
			mAverage.setSelectable(false);
		}

		mHistorical = (SwitchPreference) findPreference("historical");
		if (mHistorical != null) {
			mHistorical.setOnPreferenceChangeListener(this);
			String strValue = mHistorical.getSharedPreferences().getString(
					"timeswitchlight", "2");
			mHistorical.setValue(strValue);
			mHistorical.setLine(1);
			mHistorical.setSelectable(false);
		}

		mAges = (SwitchPreference) findPreference("ages");
		if (mAges != null) {
			mAges.setOnPreferenceChangeListener(this);
			String strValue = mAges.getSharedPreferences().getString(
					"timeswitchlight", "2");
			mAges.setValue(strValue);
			mAges.setLine(1);
			mAges.setSelectable(false);
		}
		mTripaoilwear = (SwitchPreference) findPreference("tripaoilwear");
		if (mTripaoilwear != null) {
			mTripaoilwear.setOnPreferenceChangeListener(this);
			String strValue = mTripaoilwear.getSharedPreferences().getString(
					"timeswitchlight", "3");
			mTripaoilwear.setValue(strValue);
			mTripaoilwear.setLine(1);
			mTripaoilwear.setSelectable(false);
		}
		mDrivingmileage = (SwitchPreference) findPreference("drivingmileage");
		if (mDrivingmileage != null) {
			mDrivingmileage.setOnPreferenceChangeListener(this);
			String strValue = mDrivingmileage.getSharedPreferences().getString(
					"timeswitchlight", "3");
			mDrivingmileage.setValue(strValue);
			mDrivingmileage.setLine(1);
			mDrivingmileage.setSelectable(false);
		}
		mHjourney1 = (SwitchPreference) findPreference("hjourney1");
		if (mHjourney1 != null) {
			mHjourney1.setOnPreferenceChangeListener(this);
			String strValue = mHjourney1.getSharedPreferences().getString(
					"timeswitchlight", "3");
			mHjourney1.setValue(strValue);
			mHjourney1.setLine(1);
			mHjourney1.setSelectable(false);
		}
		mHjourney2 = (SwitchPreference) findPreference("hjourney2");
		if (mHjourney2 != null) {
			mHjourney2.setOnPreferenceChangeListener(this);
			String strValue = mHjourney2.getSharedPreferences().getString(
					"timeswitchlight", "3");
			mHjourney2.setValue(strValue);
			mHjourney2.setLine(1);
			mHjourney2.setSelectable(false);
		}
		mHjourney3 = (SwitchPreference) findPreference("hjourney3");
		if (mHjourney3 != null) {
			mHjourney3.setOnPreferenceChangeListener(this);
			String strValue = mHjourney3.getSharedPreferences().getString(
					"timeswitchlight", "3");
			mHjourney3.setValue(strValue);
			mHjourney3.setLine(1);
			mHjourney3.setSelectable(false);
		}
		mThistorical1 = (SwitchPreference) findPreference("thistorical1");
		if (mThistorical1 != null) {
			mThistorical1.setOnPreferenceChangeListener(this);
			String strValue = mThistorical1.getSharedPreferences().getString(
					"timeswitchlight", "1");
			mThistorical1.setValue(strValue);
			mThistorical1.setLine(1);
			mThistorical1.setSelectable(false);
		}
		mThistorical2 = (SwitchPreference) findPreference("thistorical2");
		if (mThistorical2 != null) {
			mThistorical2.setOnPreferenceChangeListener(this);
			String strValue = mThistorical2.getSharedPreferences().getString(
					"timeswitchlight", "1");
			mThistorical2.setValue(strValue);
			mThistorical2.setLine(1);
			mThistorical2.setSelectable(false);
		}
		mThistorical3 = (SwitchPreference) findPreference("thistorical3");
		if (mThistorical3 != null) {
			mThistorical3.setOnPreferenceChangeListener(this);
			String strValue = mThistorical3.getSharedPreferences().getString(
					"timeswitchlight", "1");
			mThistorical3.setValue(strValue);
			mThistorical3.setLine(1);
			mThistorical3.setSelectable(false);
		}
		mHfuelrange = (SwitchPreference) findPreference("hfuelrange");
		if (mHfuelrange != null) {
			mHfuelrange.setOnPreferenceChangeListener(this);
			String strValue = mHfuelrange.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mHfuelrange.setValue(strValue);
			mHfuelrange.setLine(1);
			mHfuelrange.setSelectable(false);
		}
		// The receiver is registered before the first request goes out so a reply broadcast
		// arriving right after it can be handled.
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		Log.i("canbus21settings", "syncOn");
		// Asks for the value-1 group, the same request sent when one of the first group in
		// onPreferenceChange changes.
		RequestCmdkey((byte) 0x33, (byte) 1);

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(SyncReceiver);
		super.onDestroy();
	}

	private void processData(byte[] syncdata) {
		byte cmd = syncdata[0];
		int alen = syncdata.length;
		// Caps copying at 20 payload bytes, the size of setData plus the command byte: a 30-byte
		// message copies syncdata[1..20], a 10-byte message only syncdata[1..9].
		int copyEnd = Math.min(alen, setData.length + 1);
		// Messages of two bytes or fewer, and command bytes other than 0x0f and 0x12, change
		// nothing.
		if (alen > 2) {
			if (cmd == 0x0f) {
				for (int i = 1; i < copyEnd; i++) {
					setData[i - 1] = syncdata[i];
				}
				updasettings();
			}
			if (cmd == 0x12) {
				for (int i = 1; i < copyEnd; i++) {
					setData[i - 1] = syncdata[i];
				}
				updasettings12();
			}
		}

	}

	/**
	 * Decodes a 0x12 message: three groups of a 24-bit distance and a 16-bit consumption, flags in
	 * setData[16] and a fuel-range code in setData[17].
	 */
	private void updasettings12() {
		String strUnits;
		// Bit 0x40 of setData[16] picks the distance unit shared by all three distance rows.
		if ((setData[16] & 0x40) == 0x40) {
			strUnits = " MIL";
		} else {
			strUnits = " KM";
		}
		int mData1 = setData[1] & 0xff;
		int mData2 = setData[2] & 0xff;
		int mData3 = setData[3] & 0xff;
		// Big-endian 24-bit value in tenths, with all bits set meaning unknown: bytes 0x00, 0x04,
		// 0xd2 give 1234 and the text " 123.4 KM".
		if ((mData1 * 256 * 256 + mData2 * 256 + mData3) == 16777215) {
			mHjourney1.setValue("0",
					getString(R.string.text_com_unknown));
		} else
			mHjourney1.setValue(
					"0",
					String.format(" %.1f",
							(float) (mData1 * 256 * 256 + mData2 * 256
									+ mData3) * 0.1)
							+ strUnits);

		int mData6 = setData[6] & 0xff;
		int mData7 = setData[7] & 0xff;
		int mData8 = setData[8] & 0xff;
		if ((mData6 * 256 * 256 + mData7 * 256 + mData8) == 16777215) {
			mHjourney2.setValue("0",
					getString(R.string.text_com_unknown));
		} else
			mHjourney2.setValue(
					"0",
					String.format(" %.1f",
							(float) (mData6 * 256 * 256 + mData7 * 256
									+ mData8) * 0.1)
							+ strUnits);
		int mData11 = setData[11] & 0xff;
		int mData12 = setData[12] & 0xff;
		int mData13 = setData[13] & 0xff;
		if ((mData11 * 256 * 256 + mData12 * 256 + mData13) == 16777215) {
			mHjourney3.setValue("0",
					getString(R.string.text_com_unknown));
		} else
			mHjourney3.setValue(
					"0",
					String.format(" %.1f",
							(float) (mData11 * 256 * 256 + mData12 * 256
									+ mData13) * 0.1)
							+ strUnits);

		// Bit 0x08 takes priority over 0x04; with neither set the consumption unit is MPG.
		if ((setData[16] & 0x08) == 0x08) {
			strUnits = " L/100KM";
		} else if ((setData[16] & 0x04) == 0x04) {
			strUnits = " KM/L";
		} else {
			strUnits = " MPG";
		}
		int mData4 = setData[4] & 0xff;
		int mData5 = setData[5] & 0xff;
		// Big-endian 16-bit value in tenths, 0xffff meaning unknown, e.g. 0x00, 0x5a gives " 9.0"
		// plus the unit.
		if ((mData4 * 256 + mData5) == 65535) {
			mThistorical1.setValue("0", getString(R.string.text_com_unknown));
		} else
			mThistorical1.setValue(
					"0",
					String.format(" %.1f", (float) (mData4 * 256 + mData5) * 0.1)
							+ strUnits);

		int mData9 = setData[9] & 0xff;
		int mData10 = setData[10] & 0xff;
		if ((mData9 * 256 + mData10) == 65535) {
			mThistorical2.setValue("0", getString(R.string.text_com_unknown));
		} else
			mThistorical2.setValue(
					"0",
					String.format(" %.1f", (float) (mData9 * 256 + mData10) * 0.1)
							+ strUnits);
		int mData14 = setData[14] & 0xff;
		int mData15 = setData[15] & 0xff;
		if ((mData14 * 256 + mData15) == 65535) {
			mThistorical3.setValue("0", getString(R.string.text_com_unknown));
		} else
			mThistorical3.setValue(
					"0",
					String.format(" %.1f",
							(float) (mData14 * 256 + mData15) * 0.1)
							+ strUnits);

		int mData17 = setData[17] & 0xff;
		// Codes 0, 1 and 2 map to fixed labels; any other code n shows n * 10 - 10, e.g. 5 gives
		// "40".
		switch (mData17) {
		case 0:
			mHfuelrange.setValue("0", "60");
			break;
		case 1:
			mHfuelrange.setValue("0", "10");
			break;
		case 2:
			mHfuelrange.setValue("0", "12");
			break;

		default:
			mHfuelrange.setValue("0", "" + (mData17 * 10 - 10));
			break;
		}

	}

	/**
	 * Decodes a 0x0f message: setData[13] holds unit flags, setData[14] the fuel-range code, and
	 * bytes 1 to 12 the values.
	 */
	private void updasettings() {
		int mData14 = setData[14] & 0xff;
		// Same mapping as in updasettings12: 0, 1 and 2 are fixed, 3 gives "20", 7 gives "60".
		switch (mData14) {
		case 0:
			mFuelrange.setValue("0", "60");
			break;
		case 1:
			mFuelrange.setValue("0", "10");
			break;
		case 2:
			mFuelrange.setValue("0", "12");
			break;

		default:
			mFuelrange.setValue("0", "" + (mData14 * 10 - 10));
			break;
		}

		String strUnits;
		// Bits 0x2 and 0x1 pick the unit for the instant row only; later pairs of bits in the same
		// byte choose units for the other rows.
		if ((setData[13] & 0x2) == 0x2) {
			strUnits = " L/100KM";
		} else if ((setData[13] & 0x1) == 0x1) {
			strUnits = " KM/L";
		} else {
			strUnits = " MPG";
		}

		int mData1 = setData[1] & 0xff;
		// The instant value is a single whole number with no tenths scaling; 255 marks it unknown.
		if (mData1 == 255) {
			mInstant.setValue("0", getString(R.string.text_com_unknown));
		} else
			mInstant.setValue("0", mData1 + strUnits);

		if ((setData[13] & 0x8) == 0x8) {
			strUnits = " L/100KM";
		} else if ((setData[13] & 0x4) == 0x4) {
			strUnits = " KM/L";
		} else {
			strUnits = " MPG";
		}

		int mData2 = setData[2] & 0xff;
		int mData3 = setData[3] & 0xff;
		// Average uses big-endian tenths, e.g. 0x01, 0x2c gives 300 and so " 30.0".
		if ((mData2 * 256 + mData3) == 65535) {
			mAverage.setValue("0", getString(R.string.text_com_unknown));
		} else
			mAverage.setValue(
					"0",
					String.format(" %.1f", (float) (mData2 * 256 + mData3) * 0.1)
							+ strUnits);

		int mData4 = setData[4] & 0xff;
		int mData5 = setData[5] & 0xff;
		if ((mData4 * 256 + mData5) == 65535) {
			mHistorical.setValue("0", getString(R.string.text_com_unknown));
		} else
			mHistorical.setValue(
					"0",
					String.format(" %.1f", (float) (mData4 * 256 + mData5) * 0.1)
							+ strUnits);

		// Bits 0x20 and 0x10 choose the unit for the ages row, in the same way as the earlier bit
		// pairs.
		if ((setData[13] & 0x20) == 0x20) {
			strUnits = " L/100KM";
		} else if ((setData[13] & 0x10) == 0x10) {
			strUnits = " KM/L";
		} else {
			strUnits = " MPG";
		}

		int mData6 = setData[6] & 0xff;
		int mData7 = setData[7] & 0xff;
		if ((mData6 * 256 + mData7) == 65535) {
			mAges.setValue("0", getString(R.string.text_com_unknown));
		} else
			mAges.setValue(
					"0",
					String.format(" %.1f", (float) ((mData6 * 256 + mData7) * 0.1))
							+ strUnits);

		// Bit 0x40 of setData[13] picks miles or kilometres for the 24-bit row below.
		if ((setData[13] & 0x40) == 0x40) {
			strUnits = " MIL";
		} else {
			strUnits = " KM";
		}

		int mData8 = setData[8] & 0xff;
		int mData9 = setData[9] & 0xff;
		int mData10 = setData[10] & 0xff;
		// The shifts give the same result as multiplying by 65536 and 256, so all three bytes at
		// 0xff equal 16777215 and mean unknown.
		if (((mData8 << 16) + (mData9 << 8) + mData10) == 16777215) {
			mTripaoilwear.setValue("0",
					getString(R.string.text_com_unknown));
		} else
			mTripaoilwear
					.setValue("0",
							String.format(" %.1f",
									(float) (((mData8 << 16)
											+ (mData9 << 8)
											+ mData10) * 0.1))
									+ strUnits);

		// Bit 0x80 picks the distance unit for the last row.
		if ((setData[13] & 0x80) == 0x80) {
			strUnits = " MIL";
		} else {
			strUnits = " KM";
		}

		int mData11 = setData[11] & 0xff;
		int mData12 = setData[12] & 0xff;
		// Unlike the other rows, this value is not scaled by 0.1: 0x01, 0xf4 gives 500 and the
		// text " 500.0 KM".
		if ((mData11 * 256 + mData12) == 65535) {
			mDrivingmileage.setValue("0",
					getString(R.string.text_com_unknown));
		} else
			mDrivingmileage.setValue("0", String.format(" %.1f",
					(float) (mData11 * 256 + mData12))
					+ strUnits);

	}

}
