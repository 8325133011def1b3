/*
 * Shows either trip data or vehicle status and maintenance data, chosen by the launching intent's
 * "cftype" extra. onCreate binds the rows, opens RequestSerialData with processData as its
 * callback, and removes the rows that do not belong to the chosen mode. It then sends CAN-bus
 * requests under command 0x0a. Every reply is copied into the shared setData buffer and decoded by
 * the updataSettings method chosen by the reply's first byte. This makes the shared buffer valid
 * only for the reply just copied. onDestroy closes the serial link.
 */
package com.raltania.controlinfo;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import java.util.Locale;

public class canbus58carinfo extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private SwitchPreference mFuelcons, mMileage, mInnage, mTraveltime1,
			mDriving_mileage1, mAveragespeed, mCar_check, mOil_day1, mVbatt,
			mInstant;

	private HCheckBoxPreference mFuel_low_alarm, mBattery_low, mSafety_belt,
			mCleaning_alarm;

	private SwitchPreference mEnginespeed;

	private PreferenceCategory mCar_details, mMaintenance_info;

	private byte[] datakey = new byte[1];
	/**
	 * Payload of the most recent reply without its first two bytes; processData accepts at most
	 * 29-byte replies, so at most 27 bytes are written into these 30.
	 */
	private byte[] setData = new byte[30];
	private RequestSerialData mRequestSerialData = null;
	/**
	 * Reply type handled by updataSettings13; it is replaced in onCreate before any request is
	 * sent.
	 */
	private byte showType = 0x13;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		return true;
	}



	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.raltania_canbus58carinfo_settings);

		mFuelcons = (SwitchPreference) findPreference("fulecons");
		setListener(mFuelcons);
		mMileage = (SwitchPreference) findPreference("mileage");
		setListener(mMileage);
		mDriving_mileage1 = (SwitchPreference) findPreference("driving_mileage1");
		setListener(mDriving_mileage1);
		mTraveltime1 = (SwitchPreference) findPreference("traveltime1");
		setListener(mTraveltime1);
		mAveragespeed = (SwitchPreference) findPreference("averageapeed");
		setListener(mAveragespeed);
		mInnage = (SwitchPreference) findPreference("innage");
		setListener(mInnage);
		mVbatt = (SwitchPreference) findPreference("vbatt");
		setListener(mVbatt);
		mEnginespeed = (SwitchPreference) findPreference("enginespeed");
		setListener(mEnginespeed);

		mCar_details = (PreferenceCategory) findPreference("car_details");
		// These rows are looked up inside their category, which must exist in the XML, or the
		// lookup throws a NullPointerException.
		mInstant = (SwitchPreference) mCar_details.findPreference("instant");
		setListener(mInstant);
		mFuel_low_alarm = (HCheckBoxPreference) mCar_details
				.findPreference("fuel_low_alarm");
		setListener(mFuel_low_alarm);
		mBattery_low = (HCheckBoxPreference) mCar_details
				.findPreference("battery_low");
		setListener(mBattery_low);
		mSafety_belt = (HCheckBoxPreference) mCar_details
				.findPreference("safety_belt");
		setListener(mSafety_belt);
		mCleaning_alarm = (HCheckBoxPreference) mCar_details
				.findPreference("cleaning_alarm");
		setListener(mCleaning_alarm);

		mMaintenance_info = (PreferenceCategory) findPreference("maintenance_info");
		mCar_check = (SwitchPreference) mMaintenance_info
				.findPreference("car_check");
		setListener(mCar_check);
		mOil_day1 = (SwitchPreference) mMaintenance_info
				.findPreference("oil_day1");
		setListener(mOil_day1);

		mRequestSerialData = new RequestSerialData(this,
				new RequestSerialData.SerialData() {
					@Override
					public void openSerialData(byte[] buf) {

						processData(buf);
					}
				});


		// The int extra is cut to its low 8 bits; a missing extra gives 0, which selects the
		// status and maintenance mode.
		showType = (byte) getIntent().getIntExtra("cftype", 0);




		// This local two-byte payload hides the one-byte field of the same name: byte 0 is fixed
		// at 0x01 and byte 1 names the requested data type.
		byte[] datakey = new byte[2];
		datakey[0] = 0x01;
		// In mode 0 the trip rows are removed and four data types are requested; their replies go
		// to updataSettings12, 19 and 1E, while a 0x1f reply is only stored.
		if (showType == 0) {
			getPreferenceScreen().removePreference(mFuelcons);
			getPreferenceScreen().removePreference(mMileage);
			getPreferenceScreen().removePreference(mDriving_mileage1);
			getPreferenceScreen().removePreference(mTraveltime1);
			getPreferenceScreen().removePreference(mAveragespeed);

			datakey[1] = 0x12;
			mRequestSerialData.SendCanBusCmdData2((byte) 0x0a, datakey,
					datakey.length);

			datakey[1] = 0x19;
			mRequestSerialData.SendCanBusCmdData2((byte) 0x0a, datakey,
					datakey.length);

			datakey[1] = 0x1e;
			mRequestSerialData.SendCanBusCmdData2((byte) 0x0a, datakey,
					datakey.length);

			datakey[1] = 0x1f;
			mRequestSerialData.SendCanBusCmdData2((byte) 0x0a, datakey,
					datakey.length);

		} else {

			// In any other mode only the type given by the extra is requested, and its reply goes
			// to updataSettings13 because processData checks showType first.
			datakey[1] = showType;
			mRequestSerialData.SendCanBusCmdData2((byte) 0x0a, datakey,
					datakey.length);


			getPreferenceScreen().removePreference(mCar_details);
			getPreferenceScreen().removePreference(mMaintenance_info);

		}

        Log.i("canbus58carinfo", "canbus58carinfo");

	}

	/**
	 * Only applies setLine(1) to the two supported preference types; no change listener is
	 * attached here, so onPreferenceChange is not registered by this method.
	 */
	private void setListener(Preference mPreference) {

		if (mPreference != null) {
			if (mPreference instanceof SwitchPreference) {
				((SwitchPreference) mPreference).setLine(1);
			} else if (mPreference instanceof HCheckBoxPreference) {
				((HCheckBoxPreference) mPreference).setLine(1);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mRequestSerialData != null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();
	}

	private void processData(byte[] buf) {

		byte cmd = buf[0];

		int dataLength = buf.length;

		// Replies of two bytes or fewer, or longer than 29, are dropped, which keeps the copy
		// loops inside setData.
		if (dataLength > 2 && dataLength <= 29) {


			// Checked before the fixed types, so if showType equals 0x12, 0x19 or 0x1e that reply
			// is shown as trip data.
			if (cmd == showType) {

				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = buf[i];
				}
				updataSettings13();

			}else if (cmd == 0x12) {

				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = buf[i];
				}
				updataSettings12();

			} else if (cmd == 0x19) {

				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = buf[i];
				}
				updataSettings19();
			} else if (cmd == 0x1e) {

				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = buf[i];
				}
				updataSettings1E();
			} else if (cmd == 0x1f) {

				// A 0x1f reply is stored in setData but not displayed.
				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = buf[i];
				}
			}
		}

	}

	/**
	 * Payload byte 1 packs four 2-bit state fields: bits 4-5 and 6-7 cover the distance and days
	 * for car_check, and bits 0-1 and 2-3 cover those for oil_day1. State 2 adds the R.string.c
	 * prefix, state 1 shows the bare value, and any other state shows R.string.d instead of the
	 * number.
	 */
	private void updataSettings1E() {
		int data;
		// Big-endian bytes 4-5 scaled by 100: 0x00, 0x64 gives 10000.
		data = (((setData[4] & 0xff) << 8) + (setData[5] & 0xff)) * 100;
		String unit = " km ";
		// Only an exact 0x01 in byte 0 switches both distance strings to miles.
		if (setData[0] == 0x01) {
			unit = " mi ";
		}
		String strInstantRange = "";
		String strInstantDays = "";
		// The mask keeps only two bits, so the sign extension of a negative byte by the shift does
		// not matter; 0xA0 gives 2 here.
		int carRange = (setData[1] >> 4) & 0x03;
		if (carRange == 2) {
			strInstantRange = getString(R.string.c) + " " + data + unit;
		} else if (carRange == 1) {
			strInstantRange = data + " " + unit;
		} else {
			strInstantRange = getString(R.string.d);
		}

		data = ((setData[2] & 0xff) << 8) + (setData[3] & 0xff);
		int carDay = (setData[1] >> 6) & 0x03;
		if (carDay == 2) {
			strInstantDays = getString(R.string.c) + " " + data + " "
					+ getString(R.string.sunits);
		} else if (carDay == 1) {
			strInstantDays = data + " " + getString(R.string.sunits);
		} else {
			strInstantDays = getString(R.string.d);
		}

		mCar_check.setValue("0", strInstantRange + getString(R.string.g)
				+ strInstantDays);

		// The oil distance uses bytes 8-9 and the oil days use bytes 6-7, the reverse order of the
		// inspection pair above.
		data = (((setData[8] & 0xff) << 8) + (setData[9] & 0xff)) * 100;
		String strOilRange = "";
		String strOilDays = "";
		int carRange_oil = setData[1] & 0x03;
		if (carRange_oil == 2) {
			strOilRange = getString(R.string.c) + " " + data + unit;
		} else if (carRange_oil == 1) {
			strOilRange = data + " " + unit;
		} else {
			strOilRange = getString(R.string.d);
		}

		data = ((setData[6] & 0xff) << 8) + (setData[7] & 0xff);
		int carDay_oil = (setData[1] >> 2) & 0x03;
		if (carDay_oil == 2) {
			strOilDays = getString(R.string.c) + " " + data + " "
					+ getString(R.string.sunits);
		} else if (carDay_oil == 1) {
			strOilDays = data + " " + getString(R.string.sunits);
		} else {
			strOilDays = getString(R.string.d);
		}
		mOil_day1.setValue("0", strOilRange + getString(R.string.g)
				+ strOilDays);

	}

	private void updataSettings19() {
		// Engine speed is the big-endian pair at payload bytes 8 and 9.
		int data = ((setData[8] & 0xff) << 8) + (setData[9] & 0xff);
		mEnginespeed.setValue("0", data + " RPM");

	}

	private void updataSettings12() {

		// The two bytes are joined with a dot, not scaled: 7 and 5 show as "7.5", while 7 and 12
		// show as "7.12".
		mInstant.setValue("0", (setData[3] & 0xff) + "." + (setData[4] & 0xff)
				+ " L/100km");

		// The four alarm flags are bits 7, 6, 5 and 4 of payload byte 6; the lower bits are not
		// read.
		mFuel_low_alarm.setChecked((setData[6] & 0x80) != 0);
		mBattery_low.setChecked((setData[6] & 0x40) != 0);
		mSafety_belt.setChecked((setData[6] & 0x20) != 0);
		mCleaning_alarm.setChecked((setData[6] & 0x10) != 0);
		mInnage.setValue("0", (setData[7] & 0xff) + " L");
		mVbatt.setValue("0", (setData[8] & 0xff) + "." + (setData[9] & 0xff)
				+ " V");

	}

	private void updataSettings13() {

		int data = ((setData[0] & 0xff) << 8) + (setData[1] & 0xff);
		// 0xffff means no value and shows "--"; otherwise the value is scaled by 0.1, so 500 shows
		// "50.0 l/km".
		mFuelcons.setValue("0", (data == 0xffff ? "--" : String.format(
				Locale.US, "%.1f", data * 0.1f)) + " l/km");

		data = ((setData[2] & 0xff) << 8) + (setData[3] & 0xff);
		// Mileage is shown unscaled, unlike the other two distances.
		mMileage.setValue("0", (data == 0xffff ? "--" : data) + " km");

		data = ((setData[4] & 0xff) << 8) + (setData[5] & 0xff);
		mDriving_mileage1.setValue("0", (data == 0xffff ? "--" : String.format(
				Locale.US, "%.1f", data * 0.1f)) + " km");

		data = ((setData[6] & 0xff) << 8) + (setData[7] & 0xff);
		// The value is split into whole minutes-of-60 and remainder without zero padding: 125
		// shows as "2 : 5".
		mTraveltime1.setValue("0", (data / 60) + " : " + (data % 60));

		data = (setData[8] & 0xff);
		mAveragespeed.setValue("0", data + " km/h");

	}
}
