/*
 * Shows car maintenance data (oil value, remaining distance and days, cycle distance and days)
 * that arrives by broadcast rather than by a serial request. onCreate binds five SwitchPreference
 * rows and registers SyncReceiver for "com.raltania.sync". Each broadcast's "syncdata" bytes go to
 * processData, which copies a 0xc3 packet's payload into setData. updasettings then decodes that
 * payload into the row texts. onDestroy unregisters the receiver, so the registration in onCreate
 * and the unregistration in onDestroy must stay paired.
 */
package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class canbus47carinfo extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Holds the packet payload without its first two bytes; a short packet only overwrites its own
	 * length, so later bytes keep the previous packet's values.
	 */
	private byte[] setData = new byte[20];
	private SwitchPreference mOil_data;
	private SwitchPreference mMkm, mMday, mCycle_km, mCycle_day;

	@Override
	public boolean onPreferenceChange(Preference preference, Object objValue) {
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {


		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.raltania_canbus47carinfo_settings);
		mOil_data = (SwitchPreference) findPreference("oil_data");
		if (mOil_data != null) mOil_data.setLine(1);
		mMkm = (SwitchPreference) findPreference("mkm");
		if (mMkm != null) mMkm.setLine(1);
		mMday = (SwitchPreference) findPreference("mday");
		if (mMday != null) mMday.setLine(1);
		mCycle_km = (SwitchPreference) findPreference("cycle_km");
		if (mCycle_km != null) mCycle_km.setLine(1);
		mCycle_day = (SwitchPreference) findPreference("cycle_day");
		if (mCycle_day != null) mCycle_day.setLine(1);
		// The receiver lives only between this registration and the unregister call in onDestroy,
		// so no rows are updated before onCreate or after onDestroy.
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		Log.i("canbus47carinfo", "syncOn");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(SyncReceiver);
		super.onDestroy();

	}

	private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.raltania.sync")) {

				byte[] SyncData = intent.getByteArrayExtra("syncdata");
				// A broadcast with the matching action but no "syncdata" extra is ignored.
				if (SyncData != null) {
					processData(SyncData);
				}

			}

		}
	};

	private void processData(byte[] syncdata) {

		byte cmd = syncdata[0];

		int dataLength = syncdata.length;

		// Packets of two bytes or fewer carry no payload and are dropped before any setting is
		// touched.
		if (dataLength > 2) {
			switch (cmd) {


				case (byte) 0xc3:
					// Stops at the end of the packet or once 20 payload bytes are copied, so
					// setData is never overrun; bytes 0 and 1 (command and the byte after it) are
					// skipped.
					for (int i = 0; i < dataLength && i - 2 < setData.length; i++) {
						if (i >= 2) {
							setData[i - 2] = syncdata[i];
						}
					}
					updasettings();

					break;


				default:

					break;
			}
		}

	}

	private void updasettings() {

		String unit = " Km";
		// Bit 0 of payload byte 2 selects miles; the same unit string is reused for both distance
		// rows.
		if ((setData[2] & 0x01) == 0x01) {
			unit = " Mile";

		}
		int data;
		// Only the low nibble is shown, so a byte of 0x35 displays as 5.
		data = setData[0] & 0x0f;
		mOil_data.setValue("0", data + "");

		//获取剩余里程
		data = (((setData[3] & 0xFF) * 256 + (setData[4] & 0xFF))) * 100;
		mMkm.setValue("0", data + unit);
		//获取保养天数
		data = ((setData[5] & 0xFF) * 256 + (setData[6] & 0xFF));
		mMday.setValue("0", data + " " + getString(R.string.sunits));
		//获取循环里程
		data = ((setData[7] & 0xFF)) * 100;
		mCycle_km.setValue("0", data + unit);
		//获取循环天数
		data = (setData[8] & 0xFF);
		mCycle_day.setValue("0", data + " " + getString(R.string.sunits));

	}


}
