/*
 * Shows engine, fuel and vehicle status values requested over the serial link. onCreate binds six
 * rows, creates a RequestSerialData whose callback feeds every reply to processData, and sends
 * command 0x90 twice to request data sets 0x31 and 0x32. processData decodes a reply by its first
 * byte into row texts. Changing the engine speed or total mileage row asks again for its data set.
 * onDestroy closes the serial link.
 */
package com.raltania.controlinfo;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class canbus55carinfo extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private RequestSerialData mRequestSerialData = null;
	private SwitchPreference  mEngineSpeed, mFuel, mFoot,mCell_V, mTemp_info,mMileage_sum;
	/**
	 * One-byte request payload reused for every send; its value is rewritten just before each
	 * SendCmdData call.
	 */
	private byte[] datakey = new byte[1];
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object Value) {
		
		// Only these two rows trigger a request. Returning true accepts every change, including
		// changes to rows that send nothing.
		if (preference == mEngineSpeed) {
			datakey[0] = 0x32;
			
			mRequestSerialData.SendCmdData((byte) 0x90, datakey, datakey.length);
		}else if (preference == mMileage_sum) {
			datakey[0] = 0x31;
			
			mRequestSerialData.SendCmdData((byte) 0x90, datakey, datakey.length);
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.raltania_canbus55carinfo_settings);
		 mEngineSpeed = (SwitchPreference) findPreference("engine_speed");
		setListener(mEngineSpeed);
		 mFuel = (SwitchPreference) findPreference("fuel");
		setListener(mFuel);
		mFoot = (SwitchPreference) findPreference("foot");
		setListener(mFoot);
		mCell_V =(SwitchPreference) findPreference("cell_V");
		setListener(mCell_V);
		mTemp_info = (SwitchPreference) findPreference("temp_info");
		setListener(mTemp_info);
		mMileage_sum = (SwitchPreference) findPreference("mileage_sum");
		setListener(mMileage_sum);
		
		
		// The callback is the only path into processData, so row texts change only when a serial
		// reply arrives.
		mRequestSerialData = new RequestSerialData(this, new RequestSerialData.SerialData() {
			@Override
			public void openSerialData(byte[] buf) {
				
				processData(buf);
			}
		});
		// Requests both data sets at startup so every row is filled without user input.
		datakey[0] = 0x31;
		
		mRequestSerialData.SendCmdData((byte) 0x90, datakey, datakey.length);
		datakey[0] = 0x32;
		
		mRequestSerialData.SendCmdData((byte) 0x90, datakey, datakey.length);

        Log.i("canbus55carinfo", "canbus55carinfo");

	}

	
	private void setListener(SwitchPreference mPreference) {
		if (mPreference != null) {
		mPreference.setLine(1);
		mPreference.setOnPreferenceChangeListener(this);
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

		if (cmd == 0x32) {
			// Engine speed and fuel are big-endian pairs (bytes 2-3 and 4-5); byte 6 stands alone.
			mEngineSpeed.setValue("0",""+((buf[2] & 255) * 256 + (buf[3] & 255))+" RPM");
			mFuel.setValue("0",""+((buf[4] & 255) * 256 + (buf[5] & 255))+" L");
			mFoot.setValue("0",""+(buf[6]&255)+" "+getString(R.string.st));
		} else if (cmd == 0x31) {
			// Multiplication binds before concatenation, so byte 3 equal to 12 is shown as "120
			// V".
			mCell_V.setValue("0", "" +(buf[3]&0xff) * 10 + " V");
			// temperature: bit 7 is the sign, bits 0-6 the magnitude
			mTemp_info.setValue("0", (buf[4] & 0x80) != 0 ? 0 - ((buf[4] | 0x80) & 0x7f) + "" : (buf[4] & 0x7f) + "");
			
			// Bytes 6 to 9 form one big-endian 32-bit value: 0x00 0x01 0x86 0xA0 gives 100000.
			int mileage = ((buf[6] & 0xff) << 24) +((buf[7] & 0xff) << 16) + ((buf[8] & 0xff) << 8) + (buf[9] & 0xff) ;
			mMileage_sum.setValue("0", mileage+" KM");
		}
	
	}

	
}
