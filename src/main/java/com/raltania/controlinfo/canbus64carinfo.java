/*
 * Shows trip and fuel-consumption figures as the displayed values of switch rows on a preference
 * screen. onCreate loads the preference XML, binds the thirteen rows, registers itself as their
 * change listener, opens RequestSerialData and asks for frames 0x16 and 0x17 through command 0x6a.
 * Incoming frames are copied into the shared setData buffer and formatted by updasettings for 0x16
 * or by updasettings17 for 0x17. A change on any row sends a new request, and clicking the
 * delrecords entry sends the 0xf2 clear command. Both frame types write into the same buffer, so a
 * slot keeps whichever frame last wrote it.
 */
package com.raltania.controlinfo;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class canbus64carinfo extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener  {
	private SwitchPreference mFuelrange;
	private SwitchPreference mInstant;
	private SwitchPreference mAverage;
	private SwitchPreference mAges;
	private SwitchPreference mHistorical;
	private SwitchPreference mDrivingmileage;
	private SwitchPreference mTripaoilwear;
	private SwitchPreference mHjourney1;
	private SwitchPreference mHjourney2;
	private SwitchPreference mHjourney3;
	private SwitchPreference mThistorical1;
	private SwitchPreference mThistorical2;
	private SwitchPreference mThistorical3;
	private PreferenceScreen mDelrecords;

	/**
	 * Shared by both frame types: 0x16 writes indexes 1 to 14 and 0x17 writes indexes 0 to 17.
	 */
	private byte[] setData = new byte[20];
	// 串口操作
	private RequestSerialData mRequestSerialData = null;

	//主动请求当前状态
	private void RequestCmdkey(byte index) {   
		// Sends payload 0x05,0x01,index under 0x6a; there is no null check, so this must run after
		// onCreate has created mRequestSerialData.
		byte[] datakey = { 0x5, 0x1,index};
		mRequestSerialData.SendCanBusCmdData2((byte) 0x6a, datakey, 3);
	}
	
	//清除记录
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Sends 0x06,0xff under 0xf2, then still passes the click to the superclass for normal
		// handling.
		if (preference == mDelrecords) {
			byte[] datakey = { 0x6, (byte) 0xff};
			mRequestSerialData.SendCanBusCmdData2((byte) 0xf2, datakey, 2);
			
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
    
	//请求设置
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		if (preference == mFuelrange|| preference == mInstant
				|| preference == mDrivingmileage
				|| preference == mTripaoilwear
				|| preference == mAverage
				|| preference == mHistorical
				|| preference == mAges
				) {
			// A change to any row in this group sends a request with index 0x17.
			RequestCmdkey((byte) 0x17);
		}
		if ((preference == mThistorical3
				||preference == mThistorical2
				||preference == mThistorical1
				||preference == mHjourney1
				||preference == mHjourney2
				||preference == mHjourney3)) {
			// A change to any row in this group sends a request with index 0x16.
			RequestCmdkey((byte) 0x16);
		}
		// Returning true lets the switch keep its new state.
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The rows must be loaded before findPreference is called; a key missing from the XML
		// returns null, and the following setLine call would then throw.
		this.addPreferencesFromResource(R.xml.canbus64carinfo);
		
		mFuelrange = (SwitchPreference) findPreference("fuelrange");
		mFuelrange.setLine(1);
		mInstant = (SwitchPreference) findPreference("instant");
		mInstant.setLine(1);
		mAverage = (SwitchPreference) findPreference("average");
		mAverage.setLine(1);
		mHistorical = (SwitchPreference) findPreference("historical");
		mHistorical.setLine(1);
		mAges = (SwitchPreference) findPreference("ages");
		mAges.setLine(1);
		mTripaoilwear = (SwitchPreference) findPreference("tripaoilwear");
		mTripaoilwear.setLine(1);
		mDrivingmileage = (SwitchPreference) findPreference("drivingmileage");
		mDrivingmileage.setLine(1);

		mHjourney1=(SwitchPreference)findPreference("hjourney1");
		mHjourney1.setLine(1);
		mHjourney2=(SwitchPreference)findPreference("hjourney2");
		mHjourney2.setLine(1);
		mHjourney3=(SwitchPreference)findPreference("hjourney3");
		mHjourney3.setLine(1);
		mThistorical1=(SwitchPreference)findPreference("thistorical1");
		mThistorical1.setLine(1);
		mThistorical2=(SwitchPreference)findPreference("thistorical2");
		mThistorical2.setLine(1);
		mThistorical3=(SwitchPreference)findPreference("thistorical3");
		mThistorical3.setLine(1);
		// All thirteen switch rows share this activity as listener; delrecords is handled through
		// onPreferenceTreeClick instead.
		for (SwitchPreference row : new SwitchPreference[] { mFuelrange, mInstant, mAverage, mHistorical, mAges, mTripaoilwear,
				mDrivingmileage, mHjourney1, mHjourney2, mHjourney3, mThistorical1, mThistorical2, mThistorical3 })
			row.setOnPreferenceChangeListener(this);
		
		mDelrecords  =  (PreferenceScreen)  findPreference("delrecords");
		// Created before the two requests at the end of onCreate, which use it without a null
		// check.
		mRequestSerialData = new RequestSerialData(canbus64carinfo.this,
				new RequestSerialData.SerialData() {
					public void openSerialData(byte[] syncdata) {
						processData(syncdata);
					}
				});
		// Requests both frames at start-up so the rows fill in without user action.
		RequestCmdkey((byte) 0x16);
		RequestCmdkey((byte) 0x17);

	}

	@Override
	protected void onDestroy() {
		if (mRequestSerialData != null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();
	}

	/**
	 * Frames of two bytes or fewer, and commands other than 0x16 and 0x17, are ignored.
	 */
	private void processData(byte[] syncdata) {
		byte command = syncdata[0];
        int dataLength = syncdata.length;
        if (dataLength > 2) {
        	if (command == 0x16) {
				// For 0x16, setData[1..14] come from syncdata[2..15] and setData[0] is left alone.
				// Slots that a shorter frame does not reach keep their values.
				for (int i = 1; i < 15 && i + 1 < dataLength; i++) {
					setData[i] = syncdata[i + 1];
				}
				updasettings();
			}
        	if (command == 0x17) {
				// For 0x17, the copy starts one byte earlier: setData[0..17] come from
				// syncdata[1..18]. Slots that a shorter frame does not reach keep their values.
				for (int i = 0; i <18 && i + 1 < dataLength; i++) {
					setData[i] = syncdata[i + 1];
				}
				updasettings17();
			}
        }
	}
	/**
	 * Uses bit 0x40 of setData[16] to choose MIL or KM for three 24-bit distances in tenths (bytes
	 * 1–3, 6–8, 11–13). Bits 0x08 and 0x04 choose the unit for three 16-bit consumption values in
	 * tenths (bytes 4–5, 9–10, 14–15). setData[16] comes from frame byte 17, so a shorter frame
	 * leaves an earlier unit byte in place.
	 */
	private void updasettings17() {
		int mData1;
		int mData2;
		int mData3;
		int mData4;
		int mData5;
		int mData6;
		int mData7;
		int mData8;
		int mData9;
		int mData10;
		int mData11;
		int mData12;
		int mData13;
		int mData14;
		int mData15;
		String strUnits;
		if ((0x40 & setData[16]) == 0x40) {
			strUnits = " MIL";
		} else {
			strUnits = " KM";
		}
		mData1 = setData[1] & 0xff;
		mData2 = setData[2] & 0xff;
		mData3 = setData[3] & 0xff;
		// Example: bytes 0x00,0x03,0xE8 give 1000, shown as " 100.0 KM".
		mHjourney1.setValue("0", " "
				+ String.format("%.1f", (float) (mData1 * 256 * 256 + mData2
						* 256 + mData3)*0.1) + strUnits);
		mData6 = setData[6] & 0xff;
		mData7 = setData[7] & 0xff;
		mData8 = setData[8] & 0xff;
		mHjourney2.setValue("0", " "
				+ String.format("%.1f", (float) (mData6 * 256 * 256 + mData7
						* 256 + mData8)*0.1) + strUnits);
		mData11 = setData[11] & 0xff;
		mData12 = setData[12] & 0xff;
		mData13 = setData[13] & 0xff;
		mHjourney3.setValue("0", " "
				+ String.format("%.1f", (float) (mData11 * 256 * 256
						+ mData12 * 256 + mData13)*0.1) + strUnits);
		
		// 0x08 is tested first, so L/100KM wins when both bits are set; with neither bit set the
		// unit is MPG.
		if ((0x08 & setData[16]) == 0x08) {
			strUnits = " L/100KM";
		} else if ((0x04 & setData[16]) == 0x04) {
			strUnits = " KM/L";
		} else {
			strUnits = " MPG";
		}
		mData4 = setData[4] & 0xff;
		mData5 = setData[5] & 0xff;
		mThistorical1.setValue("0",
				" " + String.format("%.1f", (float) (mData4 * 256 + mData5)*0.1)
						+ strUnits);
		mData9 = setData[9] & 0xff;
		mData10 = setData[10] & 0xff;
		mThistorical2.setValue("0", " "
				+ String.format("%.1f", (float) (mData9*256 + mData10)*0.1) + strUnits);
		mData14 = setData[14] & 0xff;
		mData15 = setData[15] & 0xff;
		mThistorical3.setValue("0", " "
				+ String.format("%.1f", (float) (mData14*256 + mData15)*0.1) + strUnits);
		
	}
	/**
	 * Formats frame 0x16. setData[13] holds the unit bits: 0x02/0x01 for instant, 0x08/0x04 for
	 * average and historical, 0x20/0x10 for ages, 0x40 for trip and 0x80 for driving mileage.
	 * setData[14] holds the fuel-range code.
	 */
	private void updasettings() {

		int mData1;
		int mData2;
		int mData3;
		int mData4;
		int mData5;
		int mData6;
		int mData7;
		int mData8;
		int mData9;
		int mData10;
		int mData11;
		int mData12;
		int mData14;
		String strUnits;
		mData14 = setData[14] & 0xff;
		// Code mapping: 0 gives "60", 1 gives "10", 2 gives "12", 7 to 10 give code×10 (e.g. 7
		// gives "70"), and any other code gives code×10−10 (e.g. 3 gives "20", 11 gives "100").
		switch (mData14) {
		case 0: {
			mFuelrange.setValue("0", "60");
		}
			break;
		case 1:
			mFuelrange.setValue("0", "10");
			break;
		case 2:
			mFuelrange.setValue("0", "12");
			break;
		case 7:
			mFuelrange.setValue("0", "" + mData14 * 10);
			break;
		case 8:
			mFuelrange.setValue("0", "" + mData14 * 10);
			break;
		case 9:
			mFuelrange.setValue("0", "" + mData14 * 10);
			break;
		case 10:
			mFuelrange.setValue("0", "" + mData14 * 10);
			break;
		default: {
			mFuelrange.setValue("0", "" + (mData14 * 10 - 10));
		}
			break;
		}

        if ((0x02 & setData[13]) == 0x02) {
        	strUnits = " L/100KM";
        } else if ((0x01 & setData[13]) == 0x01) {
        	strUnits = " KM/L";
        } else  {
        	strUnits = " MPG";
        }
		mData1 = setData[1] & 0xff;
		// The instant value is a single unscaled byte, so 0x2A is shown as "42".
		mInstant.setValue("0", mData1 + strUnits);
		

        if ((0x08 & setData[13]) == 0x08) {
        	strUnits = " L/100KM";
        } else if ((0x04 & setData[13]) == 0x04) {
        	strUnits = " KM/L";
        } else  {
        	strUnits = " MPG";
        }
		mData2 = setData[2] & 0xff;
		mData3 = setData[3] & 0xff;
		// A 16-bit value in tenths: 0x01,0x2C give 300, shown as " 30.0".
		mAverage.setValue("0", " "
				+ String.format("%.1f", (float) (mData2 * 256 + mData3)*0.1) +strUnits);
		mData4 = setData[4] & 0xff;
		mData5 = setData[5] & 0xff;
		mHistorical.setValue("0", " "+String.format("%.1f", (float) (mData4 * 256 + mData5)*0.1)+strUnits);
		

        if ((0x20 & setData[13]) == 0x20) {
        	strUnits = " L/100KM";
        } else if ((0x10 & setData[13]) == 0x10) {
        	strUnits = " KM/L";
        } else  {
        	strUnits = " MPG";
        }
		mData6 = setData[6] & 0xff;
		mData7 = setData[7] & 0xff;
		mAges.setValue("0", " "+String.format("%.1f", (float) ((mData6 * 256 + mData7)*0.1))+strUnits);
		
		

        if ((0x40 & setData[13]) == 0x40) {
        	strUnits = " MIL";
        } else  {
        	strUnits = " KM";
        }
		mData8 = setData[8] & 0xff;
		mData9 = setData[9] & 0xff;
		mData10 = setData[10] & 0xff;
		// 24-bit big-endian in tenths: bytes 0x00,0x01,0xF4 give 500, shown as "50.0".
		mTripaoilwear.setValue(
				"0", " "+String.format("%.1f", (float) (((mData8 << 16) + (mData9 << 8) + mData10)*0.1))+strUnits);
		
		

        if ((0x80 & setData[13]) == 0x80) {
        	strUnits = " MIL";
        } else  {
        	strUnits = " KM";
        }
		mData11 = setData[11] & 0xff;
		mData12 = setData[12] & 0xff;
		// Unlike the other values this one is not scaled, so 0x01,0x2C give " 300.0".
		mDrivingmileage.setValue("0",  " "+ String.format("%.1f", (float)(mData11 * 256 + mData12))+strUnits );

	}

}
