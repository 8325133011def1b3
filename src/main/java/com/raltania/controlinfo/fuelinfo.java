/*
 * Hosts two fuel fragments in the R.id.fdata container, starting with FuelCar1, and relays data
 * between them and the bus. Incoming "com.raltania.sync" broadcasts carry byte arrays whose first
 * byte selects a block. processData copies that block from offset 2 and hands it to the matching
 * fragment, whether or not that fragment is on screen. In the other direction, the fragments'
 * clear and update callbacks become framed 0x83 commands written out through AudioManager
 * parameters, while the history and now callbacks swap which fragment is shown.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

public class fuelinfo extends Activity {

	private FuelCar1 mFuelCar1;
	private FuelCar2 mFuelCar2;
	
	/**
	 * Builds the decimal text from the last digit and everything above it: 46 gives "4"+"6" and
	 * 200 gives "20"+"0", so any unsigned byte 0..255 comes out as its plain decimal value.
	 */
	private String getNumberValue(int number){
		int gw = number%10;
		int sw = number/10;
		if( sw==0)
			return "" + gw;
		return "" + sw + gw;
	}	

	/**
	 * Reads every byte as unsigned and joins them into a comma-separated decimal list sent as the
	 * canbus_rsp parameter; frame bytes 0x2E,0x83 become "46,131".
	 */
	private void WritePort(byte[] data){
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		String dinfo = "";
		int len = data.length;
		for(int i=0; i<len; i++){
			dinfo += getNumberValue(data[i]&0xFF);
			if(i<len-1){
				dinfo += ",";
			}
		}
		audio.setParameters("canbus_rsp=" + dinfo);
	}
	// frame: 0x2E, cmd, length, payload, inverted checksum of cmd+length+payload
	private void SendCmdData(byte cmd,byte[] data,int datalen){
		int i;
		byte[] cmddata = new byte[datalen+4];
		cmddata[0] = 0x2E;
		cmddata[1] = cmd;
		cmddata[2] = (byte)(datalen&0xff);
		short crc = (short)(cmddata[1]+cmddata[2]);
		for(i=0;i<datalen;i++){
			cmddata[3+i] = data[i];
			crc += cmddata[3+i];
		}
		cmddata[3+datalen]=(byte)((crc&0xff)^0xff);
		WritePort(cmddata);		
	}
	/**
	 * Wraps a key and a value as the two-byte payload of command 0x83.
	 */
	private void SetCmdkey(byte key,byte dat){
		byte[] datakey = new byte[2];
		datakey[0]=key;
		datakey[1]=dat;
		SendCmdData((byte)0x83,datakey,2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuelcar);
		
		// Both fragments are created once here and reused by every page swap, and the receiver
		// below delivers to these same instances.
		mFuelCar1 = new FuelCar1();
		mFuelCar1.setFuelcar1Call(new FuelCar1.FuelCar1Callback() {
			
			@Override
			public void clear() {
				// FuelCar1's clear sends key 10 and FuelCar2's clear sends key 9, both with value
				// 0.
				SetCmdkey((byte)10,(byte)0);
			}

			@Override
			public void history() {
				historyfuelpage();
			}
		});
		mFuelCar2 = new FuelCar2();
		mFuelCar2.setFuelcar2Call(new FuelCar2.FuelCar2Callback() {
			
			@Override
			public void clear() {
				SetCmdkey((byte)9,(byte)0);				
			}

			@Override
			public void updata() {
				SetCmdkey((byte)8,(byte)0);
			}

			@Override
			public void nowfuel() {				
				 curfuelpage();
			}
		});
		// Registered only after both fragments exist; onDestroy undoes this registration.
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
		// Shows FuelCar1 first; FuelCar2 appears only once FuelCar1's history callback fires.
		curfuelpage();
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
				if (SyncData != null) {
					processData(SyncData);
				}
			}
		}
	};

	private void processData(byte[] syncdata) {
		int alen = syncdata.length;
		// Frames shorter than three bytes are ignored. Byte 1 is skipped by every branch, since
		// each copy starts at index 2.
		if (alen > 2) {
			byte cmd = syncdata[0];
			if(cmd==(byte)0x21){
				// Each branch needs two bytes more than it copies: 0x21 needs 9 bytes to copy
				// indices 2..8. Shorter frames are dropped without any reply.
				if(alen>=9){
					byte[] data = new byte[7];
					for (int i = 0; i < 7; i++) {
						data[i] = syncdata[i + 2];
					}
					if(mFuelCar1!=null){
						mFuelCar1.setBaseinfo(data);
					}
				}
			}else if(cmd==(byte)0x22){
				if(alen<5){
					return;
				}
				byte[] data = new byte[3];
				for (int i = 0; i < 3; i++) {
					data[i] = syncdata[i + 2];
				}
				if(mFuelCar1!=null){
					mFuelCar1.setCurinfo(data);
				}
			}else if(cmd==(byte)0x23){
				if(alen<15){
					return;
				}
				byte[] data = new byte[13];
				for (int i = 0; i < 13; i++) {
					data[i] = syncdata[i + 2];
				}
				if(mFuelCar2!=null){
					mFuelCar2.setinfo( data);
				}
			}else if(cmd==(byte)0x27){
				if(alen<33){
					return;
				}
				byte[] data = new byte[31];
				for (int i = 0; i < 31; i++) {
					data[i] = syncdata[i + 2];
				}
				if(mFuelCar1!=null){
					mFuelCar1.set15info(data);
				}
			}	
		}
	}

	private void curfuelpage() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fdata, mFuelCar1);
		// commitAllowingStateLoss lets the swap run even after the activity state has been saved,
		// but the change may be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	private void historyfuelpage() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fdata, mFuelCar2);
		transaction.commitAllowingStateLoss();
	}
}
