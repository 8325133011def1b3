/*
 * Shows a read-only hybrid energy-flow screen whose checkboxes and battery level come from
 * broadcast data. onCreate makes each preference non-selectable, registers SyncReceiver and sends
 * a 0x1f request through SendCmdData. SendCmdData frames the bytes and hands them to WritePort,
 * which passes them on as an AudioManager parameter. processData filters replies into setData,
 * updasettings1f maps their bits onto the preferences, and onDestroy unregisters the receiver.
 */
package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

@SuppressWarnings("deprecation")
public class canbus8or33bland extends PreferenceActivity {
	private HCheckBoxPreference	mCar_hybrid;
	private HCheckBoxPreference	mMotor_battery;
	private HCheckBoxPreference	mEngine_driven_motor;
	private HCheckBoxPreference	mMotor_driving_wheel;
	private HCheckBoxPreference	mDriving_wheel;
	private HCheckBoxPreference	mBattery_motor;
	private SwitchPreference mThe_battery;
	/**
	 * Holds the last accepted payload; only the first two bytes are written and read, and they
	 * persist between frames.
	 */
	private byte[] setData=new byte[16];
	
	/**
	 * Appends each byte as two lower-case hex digits, separated by commas, to the given prefix
	 * before logging.
	 */
	private void dbug(String inout,byte[] data) {
		int l = data.length;
		for(int i=0;i<l;i++) {
			inout += getHexNumberValue(data[i]&0xFF);
			if(i<l-1) {
				inout += ",";
			}
		}
		Log.i("canbus8or33bland",inout);
	}
	/**
	 * Builds the decimal text of a value from 0 to 255: 123 splits into 12 and 3 and yields "123",
	 * while 7 yields "7".
	 */
	private String getNumberValue(int number){
		int m=number/10;
		int s=number%10;
		if(m==0){
			return ""+s;
		}else{
			return ""+m+s;
		}
	}
	/**
	 * Both parts print as hex digits, so 0x2e logs as "2e" and 0x1f as "1f".
	 */
	private String getHexNumberValue(int number){
		int m=number/16;
		int s=number%16;
		return Integer.toHexString(m)+Integer.toHexString(s);
	}
	
	/**
	 * Sends the frame as decimal bytes separated by commas, for example
	 * "canbus_rsp=46,144,2,31,0,78" for the 0x1f request.
	 */
	private void WritePort(byte[] data) {
		AudioManager am = (AudioManager) getSystemService (Context.AUDIO_SERVICE);	  
		String str="";
		int l = data.length;
		for(int i=0;i<l;i++){
			str = str+getNumberValue(data[i]&0xFF);
			if(i<l-1){
				str = str + ",";
			}
		}
		am.setParameters ("canbus_rsp="+str);
	}	
	/**
	 * A frame is 0x2e, cmd, length, payload, then a checksum. The checksum is the inverted low
	 * byte of cmd+length+payload; signed addition leaves the same low byte as unsigned. For key
	 * 0x1f: 0x90+0x02+0x1f+0x00 = 0xB1, which inverts to 0x4E.
	 */
	private void SendCmdData(byte cmd, byte[] data, int datalen) {
		byte[] cmddata = new byte[datalen+4];
		cmddata[0] = 0x2e;
		cmddata[1] = cmd;
		cmddata[2] = (byte)(datalen&0xff);
		short crc = (short)(cmddata[1]+cmddata[2]);
		for(int i=0;i<datalen;i++){
			cmddata[i+3] = data[i];
			crc = (short)(cmddata[i+3]+crc);
		}
		cmddata[datalen+3] = (byte)((crc&0xff)^0xff);
		WritePort(cmddata);
		dbug("write:",cmddata);
	}
	
	/**
	 * The second payload byte stays 0, so each request carries the key followed by a zero.
	 */
	private void RequestCmdkey(byte key) {
		byte[] datakey = new byte[2];
		datakey[0]=key;
		SendCmdData((byte)0x90, datakey, 2);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.canbus8or33bland);

		mCar_hybrid = (HCheckBoxPreference) findPreference("car_hybrid");
		mCar_hybrid.setLine(1);
		// These preferences only display state; turning off selection makes taps do nothing.
		mCar_hybrid.setSelectable(false);
		
		mMotor_battery = (HCheckBoxPreference) findPreference("motor_battery");
		mMotor_battery.setLine(1);
		mMotor_battery.setSelectable(false);
		
		mEngine_driven_motor = (HCheckBoxPreference) findPreference("engine_driven_motor");
		mEngine_driven_motor.setLine(1);
		mEngine_driven_motor.setSelectable(false);
		
		mMotor_driving_wheel = (HCheckBoxPreference) findPreference("motor_driving_wheel");
		mMotor_driving_wheel.setLine(1);
		mMotor_driving_wheel.setSelectable(false);
		
		mDriving_wheel = (HCheckBoxPreference) findPreference("driving_wheel");
		mDriving_wheel.setLine(1);
		mDriving_wheel.setSelectable(false);
		
		mBattery_motor = (HCheckBoxPreference) findPreference("battery_motor");
		mBattery_motor.setLine(1);
		mBattery_motor.setSelectable(false);
		
		mThe_battery = (SwitchPreference) findPreference("the_battery");
		// Shows "0" until the first 0x1f reply supplies a level.
		if (mThe_battery != null) { 
			mThe_battery.setValue("0");
			mThe_battery.setLine(1);
			mThe_battery.setSelectable(false);
		}
		
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		// Sent after the receiver is registered, so a reply broadcast is not missed.
		RequestCmdkey((byte)0x1f);
		Log.i("canbus8or33bland","syncOn");
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(SyncReceiver);
		super.onDestroy();
	}

	private void processData(byte[] syncdata) {
		byte cmd = syncdata[0];			
		// payload bytes 2 and 3 are copied below
		if(syncdata.length>3&&cmd == (byte) 0x1f) {
			for(int i=0;i<2;i++) {
				setData[i]=syncdata[i+2];
			}
			updasettings1f();
		}
	}
	private void updasettings1f() {
		// Bit 0x80 of the first byte drives car_hybrid. In the second byte, 0x01 drives
		// motor_battery, 0x02 motor_driving_wheel, 0x04 engine_driven_motor, 0x08 driving_wheel
		// and 0x10 battery_motor; a clear bit unchecks the box.
		if((setData[0]&0x80) == 0x80) {
			mCar_hybrid.setChecked(true);
		}else {
			mCar_hybrid.setChecked(false);
		}
        
		if((setData[1]&0x01) == 0x01) {
			mMotor_battery.setChecked(true);
        }else {
        	mMotor_battery.setChecked(false);
        }
        
		if((setData[1]&0x04) == 0x04) {
			mEngine_driven_motor.setChecked(true);
        }else {
        	mEngine_driven_motor.setChecked(false);
        }
        
		if((setData[1]&0x02) == 0x02) {
			mMotor_driving_wheel.setChecked(true);
        }else {
        	mMotor_driving_wheel.setChecked(false);
        }

		if((setData[1]&0x08) == 0x08) {
			mDriving_wheel.setChecked(true);
        }else {
        	mDriving_wheel.setChecked(false);
        }
		
		if((setData[1]&0x10) == 0x10) {
			mBattery_motor.setChecked(true);
        }else {
        	mBattery_motor.setChecked(false);
        }

        // The low four bits of the first byte give a level from 0 to 15, passed as text; 0x85
        // gives level 5 and also checks car_hybrid.
        int bt=setData[0]&0x0f;
        mThe_battery.setValue("0",""+bt);
	}
	private BroadcastReceiver SyncReceiver = new BroadcastReceiver(){ 
	   @Override
	   public void onReceive(Context context, Intent intent){             
	       if(intent.getAction().equals("com.raltania.sync")){         
	    	   byte[] SyncData = intent.getByteArrayExtra("syncdata");
			   // A broadcast without the syncdata extra is ignored.
			   if(SyncData!=null)processData(SyncData);
	       }
	   }
	}; 
}
