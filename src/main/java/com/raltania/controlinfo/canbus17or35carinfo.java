/*
 * Shows trip and service data from a car's CAN bus as a read-only preference list, and asks the
 * bus for fresh values. Frames arrive as "com.raltania.sync" broadcasts and go to processData,
 * which copies them into the shared setData buffer. It then calls updasettings or updasettings63,
 * whose helpers read setData to format text for one preference. A preference change goes the other
 * way: RequestCmdkey builds a checksummed frame, and WritePort sends it as decimal text through
 * AudioManager.setParameters.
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

public class canbus17or35carinfo extends PreferenceActivity  implements Preference.OnPreferenceChangeListener {
	/**
	 * Each preference field is looked up by key in onCreate and stays null if the XML resource
	 * lacks that key.
	 */
	private SwitchPreference mMileage;
	private SwitchPreference mSince_start;
	private SwitchPreference mSince_refueling;
	private SwitchPreference mLong_term;
	private SwitchPreference mAvg_start;
	private SwitchPreference mAvrefueling;
	private SwitchPreference mAvlong_term;
	private SwitchPreference mAvspeed_start;
	private SwitchPreference mSpeeds_refueling;
	private SwitchPreference mSpeed_long;
	private SwitchPreference mTravelling_time;
	private SwitchPreference mTtsr;
	private SwitchPreference mTt_long_term;
	private SwitchPreference mConv_consumers;
	private SwitchPreference mInstant;
	private SwitchPreference mVehicle;
	private SwitchPreference mVi_days;
	private SwitchPreference mVi_distance;
	private SwitchPreference mOil_days;
	private SwitchPreference mOil_change;
	/**
	 * Payload of the last 0x50 or 0x63 frame, with the frame's first two bytes removed, so index 0
	 * is the sub-id. Every update helper reads it, so it is only valid after processData has
	 * filled it.
	 */
	private byte[] setData=null;
	/**
	 * Registered in onCreate and unregistered in onDestroy; frames without a "syncdata" byte array
	 * are ignored.
	 */
	private BroadcastReceiver SyncReceiver =new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.raltania.sync"))
			{
				byte[] SyncData =intent.getByteArrayExtra("syncdata");
				if (SyncData !=null)
				{
					processData(SyncData);
				}
			}
		}
	};
	
	private String getNumberValue(int number)
	{
        // Splits off the last digit and joins both parts again, so the result is just the decimal
        // form: 242 gives m=24, s=2, "242"; 7 gives m=0, "7".
        int m = number / 10;
        int s = number % 10;
		return (m == 0) ? "" + s : "" + m + s;
	}
	
	/**
	 * Turns each byte unsigned and joins them with commas, so the frame
	 * 0x2e,0x90,0x02,0x50,0x10,0x0D becomes "canbus_rsp=46,144,2,80,16,13".
	 */
	private void WritePort(byte[] data)
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		String dinfo = "";
		int length = data.length;
		for (int i = 0; i < length; i++) {
			dinfo += getNumberValue(data [i] & 0xFF);
			if (i < length - 1) {
				dinfo += ",";
			}
		}
		am.setParameters ("canbus_rsp=" + dinfo);
	}
	private void SendCmdData(byte cmd,byte[] data,int datalen)
	{
		// Frame layout is 0x2e, cmd, length, the datalen payload bytes, then a checksum, which is
		// datalen + 4 bytes in all; data must hold at least datalen bytes.
		byte[] cmddata = new byte[datalen + 4];
		cmddata[0] = 0x2e;
		cmddata[1] = cmd;
		cmddata[2] = (byte)(datalen & 0xff);
		// The checksum sums cmd, length and payload and keeps only the low byte, so Java's signed
		// bytes give the same result as unsigned ones.
		short crc = (short) (cmddata[1] + cmddata[2]);
		for (int i=0;i<datalen;i++)
		{
			cmddata[i+3] = data[i];
			crc = (short)(cmddata[i+3] + crc);
		}
		// Inverts the low byte of the sum: 0x90+0x02+0x50+0x10 = 0xF2, and 0xF2 ^ 0xFF = 0x0D.
		cmddata[datalen+3] = (byte)((crc & 0xff) ^ 0xff);
		WritePort(cmddata);
	}
	private void RequestCmdkey(byte key, byte dat)
	{
		// Always sends command 0x90 with a two-byte payload of group key and item code.
		byte[] datakey= new byte[]{key, dat};
		SendCmdData((byte)0x90, datakey, 2);
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Group 0x50 covers the trip values and 0x63 the inspection and oil values. Each item code
		// equals the sub-id that updasettings or updasettings63 switches on for that preference,
		// so a changed code must be changed in both places.
		if (preference == mMileage)
		{
			RequestCmdkey((byte)0x50,(byte)0x10);
		}else
		if (preference == mSince_start)
		{
			RequestCmdkey((byte)0x50,(byte)0x20);
		}else
		if (preference == mSince_refueling)
		{
			RequestCmdkey((byte)0x50,(byte)0x21);
		}else
		if (preference == mLong_term)
		{
			RequestCmdkey((byte)0x50,(byte)0x22);
		}else
		if (preference == mAvg_start)
		{
			RequestCmdkey((byte)0x50,(byte)0x30);
		}else
		if (preference == mAvrefueling)
		{
			RequestCmdkey((byte)0x50,(byte)0x31);
		}else
		if (preference == mAvlong_term)
		{
			RequestCmdkey((byte)0x50,(byte)0x32);
		}else
		if (preference == mAvspeed_start)
		{
			RequestCmdkey((byte)0x50,(byte)0x40);
		}else
		if (preference == mSpeeds_refueling)
		{
			RequestCmdkey((byte)0x50,(byte)0x41);
		}else
		if (preference == mSpeed_long)
		{
			RequestCmdkey((byte)0x50,(byte)0x42);
		}else
		if (preference == mTravelling_time)
		{
			RequestCmdkey((byte)0x50,(byte)0x50);
		}else
		if (preference == mTtsr)
		{
			RequestCmdkey((byte)0x50,(byte)0x51);
		}else
		if (preference == mTt_long_term)
		{
			RequestCmdkey((byte)0x50,(byte)0x52);
		}else
		if (preference == mConv_consumers)
		{
			RequestCmdkey((byte)0x50,(byte)0x60);
		}else
		if (preference == mInstant)
		{
			RequestCmdkey((byte)0x50,(byte)0x61);
		}else
		if (preference == mVi_days)
		{
			RequestCmdkey((byte)0x63,(byte)0x10);
		}else
		if (preference == mVi_distance)
		{
			RequestCmdkey((byte)0x63,(byte)0x11);
		}else
		if (preference == mOil_days)
		{
			RequestCmdkey((byte)0x63,(byte)0x20);
		}else
		if (preference == mOil_change)
		{
			RequestCmdkey((byte)0x63,(byte)0x21);
		}else if (preference == mVehicle)
		{
			
		}
		// Always accepts the change; the displayed text only changes when a reply frame arrives.
		return true;
	}
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.canbusinfosettings);
		// Every preference starts at "0" and is made unselectable, so it shows data only.
		String strValue = "0";
		mMileage = (SwitchPreference)findPreference("mileage");
		if (mMileage != null)
		{
			mMileage.setOnPreferenceChangeListener(this);
			mMileage.setValue(strValue);
			mMileage.setLine(1);
			mMileage.setSelectable(false);
		}
		mSince_start = (SwitchPreference)findPreference("since_start");
		if (mSince_start != null)
		{
			mSince_start.setOnPreferenceChangeListener(this);
			mSince_start.setValue(strValue);
			mSince_start.setLine(1);
			mSince_start.setSelectable(false);
		}
		mSince_refueling = (SwitchPreference)findPreference("since_refueling");
		if (mSince_refueling != null)
		{
			mSince_refueling.setOnPreferenceChangeListener(this);
			mSince_refueling.setValue(strValue);
			mSince_refueling.setLine(1);
			mSince_refueling.setSelectable(false);
		}
		mLong_term = (SwitchPreference)findPreference("long_term");
		if (mLong_term != null)
		{
			mLong_term.setOnPreferenceChangeListener(this);
			mLong_term.setValue(strValue);
			mLong_term.setLine(1);
			mLong_term.setSelectable(false);
		}
		mAvg_start = (SwitchPreference)findPreference("avg_start");
		if (mAvg_start != null)
		{
			mAvg_start.setOnPreferenceChangeListener(this);
			mAvg_start.setValue(strValue);
			mAvg_start.setLine(1);
			mAvg_start.setSelectable(false);
		}
		
		
		
		mAvrefueling = (SwitchPreference)findPreference("avrefueling");
		if (mAvrefueling != null)
		{
			mAvrefueling.setOnPreferenceChangeListener(this);
			mAvrefueling.setValue(strValue);
			mAvrefueling.setLine(1);
			mAvrefueling.setSelectable(false);
		}
		mAvlong_term = (SwitchPreference)findPreference("avlong_term");
		if (mAvlong_term != null)
		{
			mAvlong_term.setOnPreferenceChangeListener(this);
			mAvlong_term.setValue(strValue);
			mAvlong_term.setLine(1);
			mAvlong_term.setSelectable(false);
		}
		mAvspeed_start = (SwitchPreference)findPreference("avspeed_start");
		if (mAvspeed_start != null)
		{
			mAvspeed_start.setOnPreferenceChangeListener(this);
			mAvspeed_start.setValue(strValue);
			mAvspeed_start.setLine(1);
			mAvspeed_start.setSelectable(false);
		}
		mSpeeds_refueling = (SwitchPreference)findPreference("speeds_refueling");
		if (mSpeeds_refueling != null)
		{
			mSpeeds_refueling.setOnPreferenceChangeListener(this);
			mSpeeds_refueling.setValue(strValue);
			mSpeeds_refueling.setLine(1);
			mSpeeds_refueling.setSelectable(false);
		}
		
		
		mSpeed_long = (SwitchPreference)findPreference("speed_long");
		if (mSpeed_long != null)
		{
			mSpeed_long.setOnPreferenceChangeListener(this);
			mSpeed_long.setValue(strValue);
			mSpeed_long.setLine(1);
			mSpeed_long.setSelectable(false);
		}
		mTravelling_time = (SwitchPreference)findPreference("travelling_time");
		if (mTravelling_time != null)
		{
			mTravelling_time.setOnPreferenceChangeListener(this);
			mTravelling_time.setValue(strValue);
			mTravelling_time.setLine(1);
			mTravelling_time.setSelectable(false);
		}
		mTtsr = (SwitchPreference)findPreference("ttsr");
		if (mTtsr != null)
		{
			mTtsr.setOnPreferenceChangeListener(this);
			mTtsr.setValue(strValue);
			mTtsr.setLine(1);
			mTtsr.setSelectable(false);
		}	
		mTt_long_term = (SwitchPreference)findPreference("tt_long_term");	
		if (mTt_long_term != null)
		{
			mTt_long_term.setOnPreferenceChangeListener(this);
			mTt_long_term.setValue(strValue);
			mTt_long_term.setLine(1);
			mTt_long_term.setSelectable(false);
		}
		mConv_consumers = (SwitchPreference)findPreference("conv_consumers");
		if (mConv_consumers != null)
		{
			mConv_consumers.setOnPreferenceChangeListener(this);
			mConv_consumers.setValue(strValue);
			mConv_consumers.setLine(1);
			mConv_consumers.setSelectable(false);
		}
		
		mInstant = (SwitchPreference)findPreference("instant");
		if (mInstant != null)
		{
			mInstant.setOnPreferenceChangeListener(this);
			mInstant.setValue(strValue);
			mInstant.setLine(1);
			mInstant.setSelectable(false);
		}
		mVehicle = (SwitchPreference)findPreference("vehicle");
		if (mVehicle != null)
		{
			mVehicle.setOnPreferenceChangeListener(this);
			mVehicle.setValue(strValue);
			mVehicle.setLine(1);
			mVehicle.setSelectable(false);
			// The vehicle entry is taken off the screen, but the field still holds it, so
			// updasettings63 case 0x00 can set its value.
			getPreferenceScreen().removePreference(mVehicle);
		}
		mVi_days = (SwitchPreference)findPreference("vi_days");
		if (mVi_days != null)
		{
			mVi_days.setOnPreferenceChangeListener(this);
			mVi_days.setValue(strValue);
			mVi_days.setLine(1);
			mVi_days.setSelectable(false);
		}
		mVi_distance = (SwitchPreference)findPreference("vi_distance");
		if (mVi_distance != null)
		{
			mVi_distance.setOnPreferenceChangeListener(this);
			mVi_distance.setValue(strValue);
			mVi_distance.setLine(1);
			mVi_distance.setSelectable(false);
		}
		mOil_days =  (SwitchPreference)findPreference("oil_days");
		if (mOil_days != null)
		{
			mOil_days.setOnPreferenceChangeListener(this);
			mOil_days.setValue(strValue);
			mOil_days.setLine(1);
			mOil_days.setSelectable(false);
		}
		mOil_change =  (SwitchPreference)findPreference("oil_change");
		if (mOil_change != null)
		{
			mOil_change.setOnPreferenceChangeListener(this);
			mOil_change.setValue(strValue);
			mOil_change.setLine(1);
			mOil_change.setSelectable(false);
		}
        // The receiver is registered only after every preference field is set, because an incoming
        // frame reads those fields.
        IntentFilter itfl = new IntentFilter(); 
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		Log.i("canbus17or35carinfo","syncOn");
    }
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate so it does not outlive the activity.
		unregisterReceiver(SyncReceiver);
		super.onDestroy();
	}
	
	private void processData(byte[] syncdata)
	{
		byte cmd = syncdata[0];
		int alen = syncdata.length;
		// Frames of two bytes or fewer are dropped. Byte 0 picks the handler; byte 1 is skipped
		// along with byte 0.
		if (alen > 2)
		{
			if (cmd==0x50)
			{
				// setData has the full frame length but only alen-2 entries are filled, so its
				// last two entries stay zero.
				setData = new byte[alen];
				for (int i=0;i<alen;i++)
				{
					if (i >= 2)
					setData[i-2] = syncdata[i];
				}
				updasettings();
			} 
			
			if (cmd==0x63)
			{
				setData = new byte[alen];
				for (int i=0;i<alen;i++)
				{
					if (i >= 2)
					setData[i-2] = syncdata[i];
				}
				updasettings63();
			}
			
		}
	}
	private void updasettings63()
	{
		int data;
		String dinfo = "";
		String strUnit;
		// The sub-id in setData[0] picks the preference; unknown sub-ids change nothing.
		switch (setData[0]) {
		case 0x00: // vehicle
			// The bound alen-2 stops at the last copied byte, so the two zero slots at the end are
			// not hex-encoded.
			for (int i=1;i<setData.length-2;i++)
			{
				dinfo +=  String.format("%02x", setData[i]);
			}
			mVehicle.setValue("1",hexToStringGBK(dinfo));
			break;
		case 0x10: // vi_days
			// Bit 1 of the flag byte adds the dview prefix, bit 0 alone shows the bare count, and
			// neither shows dnon with state "0". The count is 16-bit little-endian: 0x1E,0x00
			// gives 30.
			if ((setData[1] & 0x02) == 0x02)
			{
				data= (setData[2] & 0xFF) + (setData[3] & 0xFF) * 256;
				mVi_days.setValue("1",getString(R.string.dview)+" " + data+" "+getString(R.string.dday));
			} else
			if ((setData[1] & 0x01) == 0x01)
			{
				data= (setData[2] & 0xFF) + (setData[3] & 0xFF) * 256;
				mVi_days.setValue("1"," " + data+" "+getString(R.string.dday));
			} else {
				mVi_days.setValue("0",getString(R.string.dnon));
			}
			break;
		case 0x11: // vi_distance
			// Bit 4 picks miles over kilometres. The 16-bit value counts hundreds: 0x2C,0x01 is
			// 300, shown as 30000.
			if ((setData[1] & 0x10)!=0)
			{
				strUnit = " MI ";
			} else {
				strUnit = " KM ";
			}
			
			if ((setData[1] & 0x02) == 0x02)
			{
				data = ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)*100;
				mVi_distance.setValue("1",getString(R.string.dview)+" " +data + strUnit);
			} else
			if ((setData[1] & 0x01) == 0x01)
			{
				data = ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)*100;
				mVi_distance.setValue("1","\t"+data + strUnit);
			} else {
				mVi_distance.setValue("0",getString(R.string.dnon));
			}
			break;
		case 0x20: // oil_days
			if ((setData[1] & 0x02) == 0x02)
			{
				data= (setData[2] & 0xFF) + (setData[3] & 0xFF) * 256;
				mOil_days.setValue("1",getString(R.string.doilview)+" " + data+" "+getString(R.string.dday));
			} else
			if ((setData[1] & 0x01) == 0x01)
			{
				data= (setData[2] & 0xFF) + (setData[3] & 0xFF) * 256;
				mOil_days.setValue("1"," " + data+" "+getString(R.string.dday));
			} else {
				mOil_days.setValue("0",getString(R.string.dnon));
			}
			break;
		case 0x21: // oil_change
			if ((setData[1] & 0x10)!=0)
			{
				strUnit = " MI ";
			} else {
				strUnit = " KM ";
			}
			
			if ((setData[1] & 0x02) == 0x02)
			{
				data = ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)*100;
				mOil_change.setValue("1",getString(R.string.doilview)+" " +data + strUnit);
			} else
			if ((setData[1] & 0x01) == 0x01)
			{
				data = ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)*100;
				mOil_change.setValue("1","\t"+data + strUnit);
			} else {
				mOil_change.setValue("0",getString(R.string.dnon));
			}
			break;
		default:
			break;
		}
	}
	
	private String hexToStringGBK(String s) {
    	// An odd-length string drops its last hex digit. Any unparsable pair or decode failure
    	// returns "" instead of a partial string.
    	byte[] bytes = new byte[s.length() / 2];
    	for (int i = 0; i < bytes.length; i++) {
    	    try {
    		bytes[i] = (byte) (0xff & Integer.parseInt(
    			s.substring(i * 2, i * 2 + 2), 16));
    	    } catch (Exception e) {
    		e.printStackTrace();
    		return "";
    	    }
    	}
    	try {
    	    // Decodes the rebuilt bytes as the GBK character set.
    	    s = new String(bytes, "GBK");
    	} catch (Exception e1) {
    	    e1.printStackTrace();
    	    return "";
    	}
    	return s;
        }
	
	private void updasettings()
	{
		int data;
		String strUnit;
		// Sub-ids match the item codes sent from onPreferenceChange; unknown ones are ignored.
		switch (setData[0])
		{
			case 0x10:
				if ((setData[1] & 1)==1)
				{
					strUnit = " MI";
				}else{
					strUnit = " KM";
				}
				// Mileage is a 16-bit little-endian value in setData[2..3]; bit 0 of setData[1]
				// picks miles over kilometres.
				data = (setData[2] & 0xFF) + ((setData[3] & 0xFF) <<8);
				mMileage.setValue("1",data+strUnit);
				break;
			case 0x20: // since_start
				if ((setData[1] & 1)==1)
				{
					strUnit = " MI";
				}else{
					strUnit = " KM";
				}
				mSince_start.setValue("1",getMileage()+strUnit);
				break;
			case 0x21: // since_refueling
				if ((setData[1] & 1)==1)
				{
					strUnit = " MI";
				}else{
					strUnit = " KM";
				}
				mSince_refueling.setValue("1",getMileage()+strUnit);
				break;	
			case 0x22: // long_term
				if ((setData[1] & 1)==1)
				{
					strUnit = " MI";
				}else{
					strUnit = " KM";
				}
				mLong_term.setValue("1",getMileage()+strUnit);
				break;
			case 0x30: // avg_start
				// A raw value of 0xFFFF means no reading, so the preference is reset to "0" with
				// no text.
				if ((setData[2] & 0xFF) == 0xFF && (setData[3] & 0xFF) == 0xFF)
				{
					mAvg_start.setValue("0");
				}else{
					mAvg_start.setValue("1",getFueling()+getFuelingUnit());
				}
				break;
			case 0x31: // avrefueling
				if ((setData[2] & 0xFF) == 0xFF && (setData[3] & 0xFF) == 0xFF)
				{
					mAvrefueling.setValue("0");
				}else{
					mAvrefueling.setValue("1",getFueling()+getFuelingUnit());
				}
				break;	
			case 0x32: // avlong_term
				if ((setData[2] & 0xFF) == 0xFF && (setData[3] & 0xFF) == 0xFF)
				{
					mAvlong_term.setValue("0");
				}else{
					mAvlong_term.setValue("1",getFueling()+getFuelingUnit());
				}
				break;			
			case 0x40: // avspeed_start
				// Unlike the distance cases, here a clear bit 0 means metric.
				if ((setData[1] & 1)!=1)
				{
					strUnit = " KM/H";
				}else{
					strUnit = " MPH";
				}
				mAvspeed_start.setValue("1",getSpeed()+strUnit);
				break;
			case 0x41: // speeds_refueling
				if ((setData[1] & 1)!=1)
				{
					strUnit = " KM/H";
				}else{
					strUnit = " MPH";
				}
				mSpeeds_refueling.setValue("1",getSpeed()+strUnit);
				break;
			case 0x42: // speed_long
				if ((setData[1] & 1)!=1)
				{
					strUnit = " KM/H";
				}else{
					strUnit = " MPH";
				}
				mSpeed_long.setValue("1",getSpeed()+strUnit);
				break;
			case 0x50: // travelling_time
				// Travel time uses setData[1] as part of the number, not as a flag byte; see
				// getRunTime.
				mTravelling_time.setValue("1",getRunTime()+" MIN");
				break;
			case 0x51: // ttsr
				mTtsr.setValue("1",getRunTime()+" MIN");
				break;
			case 0x52: // tt_long_term
				mTt_long_term.setValue("1",getRunTime()+" MIN");
				break;
			case 0x60: // conv_consumers
				// Bit 0 set selects litres per hour. The raw 16-bit value is shown unscaled.
				if ((setData[1] & 1)==1)
				{
					strUnit = " L/H";
				}else{
					strUnit = " GAL/H";
				}
				data = (setData[2] & 0xFF) + (setData[3] & 0xFF) * 256;
				mConv_consumers.setValue("1",data + strUnit);
				break;	
			case 0x61: // instant
				// Raw tenths are cut to whole units by integer division: 0x7B,0x00 is 123, shown
				// as 12.
				data= ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256) / 10;
				mInstant.setValue("1",data+getFuelingUnit());
				break;
			default:
				break;
		}
	}
	private String getMileage()
	{
		// Reads a 32-bit little-endian count of tenths from setData[2..5]: 0x4E,0x61,0xBC,0x00 is
		// 12345678, which gives 1234567.
		int data = (((setData[2] & 0xFF) + ((setData[3] & 0xFF) << 8)+((setData[4] & 0xFF) << 16)+((setData[5] & 0xFF) << 24))/10);
		String s = "" + data;
		// Keeps at most six leading digits, so 1234567 is shown as "123456".
		if (s.length()>=6)
		{
			return s.substring(0, 6);
		}else{
			return ""+data;
		}
	}
	private String getFueling()
	{
		// The division is done on ints before the value turns into a float, so 56 gives 5 and the
		// text "5.0". At 100 or more, the first three characters are kept, e.g. 1234 gives "123".
		float data = ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)/10;
		String s = ""+data;
		if (data >= 100)
		{
			return s.substring(0, 3);
		}else{
			return ""+data;
		}
	}
	private String getFuelingUnit()
	{
		String strUnit;
		// Both low bits must be tested before either bit alone, because a value of 3 would also
		// pass the bit-1 and bit-0 checks.
		if ((setData[1] & 3)==3)
		{
			strUnit = " MPG(US)";
		} else
		if ((setData[1] & 2)==2)
		{
			strUnit = " MPG(UK)";
		} else
		if ((setData[1] & 1)==1)
		{
			strUnit = " KM/L";
		} else{
			strUnit = " L/100KM";
		}
		return strUnit;
	}
	private int getSpeed()
	{
		// Raw value in tenths, truncated: 0xE8,0x03 is 1000, so the speed is 100.
		return ((setData[2] & 0xFF) + (setData[3] & 0xFF) * 256)/10;
	}
	private int getRunTime()
	{
		// A 24-bit little-endian count from setData[1..3]: 0x3C,0x00,0x00 is 60, shown as "60
		// MIN".
		return  (setData[1] & 0xFF) + ((setData[2] & 0xFF) << 8)+((setData[3] & 0xFF) << 16);
	}
}
