package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * Shows vehicle status sent on the "com.raltania.sync" broadcast. Requests go out through the
 * AudioManager parameter "canbus_rsp".
 */
public class canbus1settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Door rows that show a fixed value: "4" when updasettings finds the door bit set and "0" when
	 * it is clear. onCreate takes them off the screen but keeps the references, so updasettings
	 * can still set them.
	 */
	private SwitchPreference mLftopdoor, mRitopdoor, mlFbackdoor, mRibackdoor,
			mTrunkdoor;
	/**
	 * Rows of page 2 readings; each one gets its text from updasettings through setValue(key,
	 * text).
	 */
	private SwitchPreference mEnginespeed, mRunningspeed, mCellvoltage, mOutt,
			mMileage1, mBeoilmass;
	/**
	 * Warning rows shown as check states. Page 1 drives the seat belt and cleaning fluid rows,
	 * page 3 drives the two low warnings, and a 0x24 reply drives the handbrake row.
	 */
	private HCheckBoxPreference mSafetybelt, mCleaningsolution, mHandbrake,
			mElectriclow, mCelllow;
	/**
	 * Last 0x41 reply, cut to 20 bytes. A shorter reply only overwrites its own length, so later
	 * bytes keep values from earlier replies; updasettings reads indices 2 to 14.
	 */
	private byte[] setData = new byte[20];
	/**
	 * Handler message codes, one for each status page polled through command 0x41.
	 */
	private final int MSG_SENDINFO_1 = 1;
	private final int MSG_SENDINFO_2 = 2;
	private final int MSG_SENDINFO_3 = 3;

	private Handler mHandler;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Intents with no "syncdata" byte array
	 * are ignored.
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
	 * Logs the bytes as two-digit hex after the prefix, for example "write:2e,90,02,41,01,2b".
	 */
	private void dbug(String inout, byte[] data) {
		int length = data.length;
		String dinfo = inout;
		for (int i = 0; i < length; i++) {
			dinfo = dinfo + getHexNumberValue(data[i] & 0xff);
			if (i < length - 1)
				dinfo = dinfo + ",";
		}
		Log.i("canbus1settings", dinfo);
	}

	/**
	 * Renders 0..255 in decimal. 46 gives m=4, s=6, so "46"; 7 gives m=0, so "7"; 255 gives m=25,
	 * so "255".
	 */
	private String getNumberValue(int number) {
		String value;
		int m, s;
		m = number / 10;
		s = number % 10;
		if (m == 0)
			value = "" + s;
		else
			value = "" + m + s;
		return value;
	}

	/**
	 * Always two lowercase hex digits for 0..255. 46 gives m=2, s=14, so "2e"; 5 gives "05".
	 */
	private String getHexNumberValue(int number) {
		String value;
		int m, s;
		m = number / 16;
		s = number % 16;
		value = Integer.toHexString(m) + Integer.toHexString(s);
		return value;
	}

	/**
	 * Sends the frame to the audio HAL as unsigned decimal bytes joined by commas, for example
	 * "canbus_rsp=46,144,2,65,1,43".
	 */
	private void WritePort(byte[] data) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int length = data.length;
		String dinfo = "";
		for (int i = 0; i < length; i++) {
			dinfo = dinfo + getNumberValue(data[i] & 0xff);
			if (i < length - 1)
				dinfo = dinfo + ",";
		}
		am.setParameters("canbus_rsp=" + dinfo);
	}

	/**
	 * Builds the frame 0x2E, cmd, length, payload, checksum. The checksum is the low byte of the
	 * sum of cmd, length and payload, XORed with 0xFF. The 0x2E header is not part of the sum.
	 * Adding signed bytes gives the same low byte as adding unsigned ones. datalen must not exceed
	 * data.length.
	 */
	private void SendCmdData(byte cmd, byte[] data, int datalen) {
		byte[] cmddata = new byte[datalen + 4];
		cmddata[0] = 0x2E;
		cmddata[1] = cmd;
		cmddata[2] = (byte) (datalen & 0xff);
		short crc = (short) (cmddata[1] + cmddata[2]);
		for (int i = 0; i < datalen; i++) {
			cmddata[i + 3] = data[i];
			crc += cmddata[i + 3];
		}
		// Worked example: cmd 0x90, len 2, payload 0x41,0x01 gives 144+2+65+1=212=0xD4, and
		// 0xD4^0xFF=0x2B.
		cmddata[datalen + 3] = (byte) ((crc & 0xff) ^ 0xFF);
		WritePort(cmddata);
		dbug("write:", cmddata);
	}

	/**
	 * Every request is command 0x90 with a two-byte payload: the key, then its argument.
	 */
	private void RequestCmdkey(byte key, byte dat) {
		byte[] datakey = new byte[2];
		datakey[0] = key;
		datakey[1] = dat;
		SendCmdData((byte) 0x90, datakey, 2);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == mLftopdoor || preference == mRitopdoor || preference == mlFbackdoor
				|| preference == mRibackdoor || preference == mTrunkdoor) {
			RequestCmdkey((byte) 0x41, (byte) 1);
		}else if (preference == mElectriclow || preference == mCelllow) {
			RequestCmdkey((byte) 0x41, (byte) 3);
		}else if (preference == mEnginespeed || preference == mRunningspeed
				|| preference == mCellvoltage || preference == mOutt || preference == mMileage1
				|| preference == mBeoilmass) {
			RequestCmdkey((byte) 0x41, (byte) 2);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.canbus1_preference);

		// Each row is wired the same way: the listener, a starting value, setLine(1), and not
		// selectable, so it shows data and cannot be tapped.
		mLftopdoor = (SwitchPreference) findPreference("lftopdoor");
		if (mLftopdoor != null) {
			mLftopdoor.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mLftopdoor.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mLftopdoor.setValue(strValue);
			mLftopdoor.setLine(1);
			mLftopdoor.setSelectable(false);
		}
		getPreferenceScreen().removePreference(mLftopdoor);
		mRitopdoor = (SwitchPreference) findPreference("ritopdoor");
		if (mRitopdoor != null) {
			mRitopdoor.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mRitopdoor.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mRitopdoor.setValue(strValue);
			mRitopdoor.setLine(1);
			mRitopdoor.setSelectable(false);
		}
		getPreferenceScreen().removePreference(mRitopdoor);
		mlFbackdoor = (SwitchPreference) findPreference("lfbackdoor");
		if (mlFbackdoor != null) {
			mlFbackdoor.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mlFbackdoor.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mlFbackdoor.setValue(strValue);
			mlFbackdoor.setLine(1);
			mlFbackdoor.setSelectable(false);
		}
		getPreferenceScreen().removePreference(mlFbackdoor);
		mRibackdoor = (SwitchPreference) findPreference("ribackdoor");
		if (mRibackdoor != null) {
			mRibackdoor.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mRibackdoor.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mRibackdoor.setValue(strValue);
			mRibackdoor.setLine(1);
			mRibackdoor.setSelectable(false);
		}
		getPreferenceScreen().removePreference(mRibackdoor);
		mTrunkdoor = (SwitchPreference) findPreference("trunkdoor");
		if (mTrunkdoor != null) {
			mTrunkdoor.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mTrunkdoor.getSharedPreferences().getString(
					"timeswitchlight", "0");
			mTrunkdoor.setValue(strValue);
			mTrunkdoor.setLine(1);
			mTrunkdoor.setSelectable(false);
		}
		getPreferenceScreen().removePreference(mTrunkdoor);
		mEnginespeed = (SwitchPreference) findPreference("enginespeed");
		if (mEnginespeed != null) {
			mEnginespeed.setOnPreferenceChangeListener(this);
			// The value read here is discarded; the engine speed row always starts as "5".
			mEnginespeed.getSharedPreferences().getString(
					"timeswitchlight", "5");
			mEnginespeed.setValue("5");
			mEnginespeed.setLine(1);
			mEnginespeed.setSelectable(false);
		}
		mRunningspeed = (SwitchPreference) findPreference("runningspeed");
		if (mRunningspeed != null) {
			mRunningspeed.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mRunningspeed.getSharedPreferences().getString(
					"timeswitchlight", "6");
			mRunningspeed.setValue(strValue);
			mRunningspeed.setLine(1);
			mRunningspeed.setSelectable(false);
		}
		mCellvoltage = (SwitchPreference) findPreference("cellvoltage");
		if (mCellvoltage != null) {
			mCellvoltage.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mCellvoltage.getSharedPreferences().getString(
					"timeswitchlight", "7");
			mCellvoltage.setValue(strValue);
			mCellvoltage.setLine(1);
			mCellvoltage.setSelectable(false);
		}
		mOutt = (SwitchPreference) findPreference("outt");
		if (mOutt != null) {
			mOutt.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mOutt.getSharedPreferences().getString(
					"timeswitchlight", "8");
			mOutt.setValue(strValue);
			mOutt.setLine(1);
			mOutt.setSelectable(false);
		}
		mMileage1 = (SwitchPreference) findPreference("mileage1");
		if (mMileage1 != null) {
			mMileage1.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mMileage1.getSharedPreferences().getString(
					"timeswitchlight", "9");
			mMileage1.setValue(strValue);
			mMileage1.setLine(1);
			mMileage1.setSelectable(false);
		}
		mBeoilmass = (SwitchPreference) findPreference("beoilmass");
		if (mBeoilmass != null) {
			mBeoilmass.setOnPreferenceChangeListener(this);
			String strValue;
			strValue = mBeoilmass.getSharedPreferences().getString(
					"timeswitchlight", "10");
			mBeoilmass.setValue(strValue);
			mBeoilmass.setLine(1);
			mBeoilmass.setSelectable(false);
		}
		mSafetybelt = (HCheckBoxPreference) findPreference("safetybelt");
		mCleaningsolution = (HCheckBoxPreference) findPreference("cleaningsolution");
		mHandbrake = (HCheckBoxPreference) findPreference("handbrake");
		mElectriclow = (HCheckBoxPreference) findPreference("electriclow");
		mCelllow = (HCheckBoxPreference) findPreference("celllow");
		// These five rows are used with no null check, so every key must exist in
		// canbus1_preference.
		mSafetybelt.setLine(1);
		mSafetybelt.setSelectable(false);
		mCleaningsolution.setLine(1);
		mCleaningsolution.setSelectable(false);
		mHandbrake.setLine(1);
		mHandbrake.setSelectable(false);
		mElectriclow.setLine(1);
		mElectriclow.setSelectable(false);
		mCelllow.setLine(1);
		mCelllow.setSelectable(false);
		// The receiver is registered before the first requests go out, so replies to them can be
		// caught.
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		Log.i("canbus1settings", "syncOn");
		// Periodically re-requests each of the three status pages
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Each case sends its request and then schedules itself again. removeMessages
				// keeps at most one pending message per page, so polling stays at page 1 every
				// 1000 ms, page 2 every 400 ms and page 3 every 1500 ms.
				switch (msg.what) {
				case MSG_SENDINFO_1:
					RequestCmdkey((byte) 0x41, (byte) 1);
					mHandler.removeMessages(MSG_SENDINFO_1);
					mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_1, 1000);
					break;
				case MSG_SENDINFO_2:
					RequestCmdkey((byte) 0x41, (byte) 2);
					mHandler.removeMessages(MSG_SENDINFO_2);
					mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_2, 400);
					break;
				case MSG_SENDINFO_3:
					RequestCmdkey((byte) 0x41, (byte) 3);
					mHandler.removeMessages(MSG_SENDINFO_3);
					mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_3, 1500);
					break;
				}
			}
		};

		// The three loops start 0, 20 and 40 ms apart, so the first requests do not go out at the
		// same moment.
		mHandler.removeMessages(MSG_SENDINFO_1);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_1, 0);
		mHandler.removeMessages(MSG_SENDINFO_2);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_2, 20);
		mHandler.removeMessages(MSG_SENDINFO_3);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_3, 40);
		// One request for 0x24 with argument 0. processData reads the handbrake row from its
		// reply.
		RequestCmdkey((byte) 0x24, (byte) 0);

	}

	@Override
	protected void onDestroy() {
        // Removing pending messages ends the self-rescheduling polling loops.
        mHandler.removeMessages(MSG_SENDINFO_1);
        mHandler.removeMessages(MSG_SENDINFO_2);
        mHandler.removeMessages(MSG_SENDINFO_3);
        unregisterReceiver(SyncReceiver);
        super.onDestroy();
	}

	/**
	 * Byte 0 is the command and byte 2 holds the data read below. Replies of two bytes or fewer
	 * are dropped so that index 2 exists.
	 */
	private void processData(byte[] syncdata) {
		byte cmd = syncdata[0];
		int alen = syncdata.length;
		if (alen <= 2)
			return;
		if (cmd == 0x41) {
			int count = Math.min(alen, setData.length);
			for (int i = 0; i < count; i++)
				setData[i] = syncdata[i];
			updasettings();
        }else if (cmd == 0x24) {
			// Bit 1 (mask 2) of byte 2 is the handbrake flag.
			if((syncdata[2] & 2) == 2)
				mHandbrake.setChecked(true);
			else
				mHandbrake.setChecked(false);
        }
	}

	private void updasettings() {
		// setData[2] is the page number. Page 1 carries flags in byte 3: 0x80 seat belt, 0x40
		// cleaning fluid, and bits 0 to 4 for the two top doors, the two back doors and the trunk.
		if (setData[2] == 1) {
			if ((setData[3] & 0x80) == 0x80)
				mSafetybelt.setChecked(true);
			else
				mSafetybelt.setChecked(false);
			if ((setData[3] & 0x40) == 0x40)
				mCleaningsolution.setChecked(true);
			else
				mCleaningsolution.setChecked(false);
            if ((setData[3] & 1) == 1)
            	mLftopdoor.setValue("4");
            else
            	mLftopdoor.setValue("0");
            if ((setData[3] & 2) == 2)
            	mRitopdoor.setValue("4");
            else
            	mRitopdoor.setValue("0");
            if ((setData[3] & 4) == 4)
            	mlFbackdoor.setValue("4");
            else
            	mlFbackdoor.setValue("0");
            if ((setData[3] & 8) == 8)
            	mRibackdoor.setValue("4");
            else
            	mRibackdoor.setValue("0");
            if ((setData[3] & 0x10) == 0x10)
            	mTrunkdoor.setValue("4");
            else
            	mTrunkdoor.setValue("0");
		}else if (setData[2] == 2) {
			// Page 2 values are big-endian unsigned 16-bit pairs. Bytes 0x0B,0xB8 give
			// 11*256+184=3000 RPM.
			int data3 = setData[3] & 0xff;
			int data4 = setData[4] & 0xff;
			int dataALL = data3 * 256;
			dataALL = dataALL + data4;
			mEnginespeed.setValue("5", dataALL + " RPM");
			int data5 = setData[5] & 0xff;
			int data6 = setData[6] & 0xff;
			dataALL = data5 * 256;
			dataALL = dataALL + data6;
			// Running speed is in hundredths: 8000 is shown as 80.00 KM/H.
			float dataAllf = (float) dataALL;
			String str = String.format(" %.2f", dataAllf * 0.01);
			mRunningspeed.setValue("6", str + " KM/H");
			int data7 = setData[7] & 0xff;
			int data8 = setData[8] & 0xff;
			dataALL = data7 * 256;
			dataALL = dataALL + data8;
			dataAllf = (float) dataALL;
			// Cell voltage is also in hundredths: 1240 is shown as 12.40 V.
			str = String.format(" %.2f", dataAllf * 0.01);
			mCellvoltage.setValue("7", str + " V");
			int data9 = setData[9] & 0xff;
			int data10 = setData[10] & 0xff;
			dataALL = data9 * 256;
			dataALL = dataALL + data10;
			// Outside temperature is a signed 16-bit value
			if (dataALL >= 32768)
				dataALL = dataALL - 65536;
			dataAllf = (float) dataALL;
			// Tenths of a degree: 0xFF,0x9C is 65436, which becomes -100 and is shown as -10.0.
			str = String.format(" %.1f", dataAllf * 0.1);
			mOutt.setValue("8", str + " " + getString(R.string.out_t));
			int data11 = setData[11] & 0xff;
			int data12 = setData[12] & 0xff;
			int data13 = setData[13] & 0xff;
			// Mileage is a 24-bit big-endian value in bytes 11 to 13, for example 0x01,0x00,0x00
			// gives 65536. Its largest value, 16777215, is below 2^24, so a float holds it
			// exactly.
			dataALL = 65536 * data11;
			dataAllf = (float) dataALL;
			dataAllf = (float) (dataAllf + data12 * 256);
			dataAllf = (float) (dataAllf + data13);
			str = String.format(" %.0f", dataAllf);
			mMileage1.setValue("9", str + " KM");
			// Byte 14 is fuel mass in whole litres.
			int data14 = setData[14] & 0xff;
			dataAllf = (float) data14;
			str = String.format(" %.0f", dataAllf);
			mBeoilmass.setValue("10", str + " L");
		}else if (setData[2] == 3) {
			// Page 3 flags in byte 3: 0x80 drives the electric low row and 0x40 the cell low row.
			if ((setData[3] & 0x80) == 0x80)
				mElectriclow.setChecked(true);
			else
				mElectriclow.setChecked(false);
			if ((setData[3] & 0x40) == 0x40)
				mCelllow.setChecked(true);
			else
				mCelllow.setChecked(false);
		}
	}
}
