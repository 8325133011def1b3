/*
 * Chooses one of three tire fragments for R.id.fdata from the 0x25 settings block received over
 * "com.raltania.sync". It passes the pressure unit and five data bytes to whichever of the first
 * two fragments is shown. No fragment is shown until the first such block arrives. The mode field
 * records whether TireCar1 (0) or TireCar2 (1) is current, so repeated blocks do not replace the
 * same fragment. A value of -1 means TireCar3 or nothing is shown, and it forces the next swap.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class tireinfo extends Activity {
	private TireCar1 mTireCar1;
	private TireCar2 mTireCar2;
	private TireCar3 mTireCar3;
	/**
	 * Bytes 2..7 of the last 0x25 frame: byte 0 holds flag bits, and bytes 1..5 go to the
	 * fragment.
	 */
	private byte[] setData = new byte[6];
	private int mode = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tire);
		mTireCar1 = new TireCar1();
		mTireCar2 = new TireCar2();
		mTireCar3 = new TireCar3();
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(SyncReceiver);
		super.onDestroy();
	}

	private void acarpage() {
		if (mode != 0) {
			mode = 0;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fdata, mTireCar1, null);
			transaction.commitAllowingStateLoss();
		}
	}

	private void alinepage() {
		if (mode != 1) {
			mode = 1;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fdata, mTireCar2, null);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Unlike the other two page methods, this one always commits, even when TireCar3 is already
	 * shown.
	 */
	private void notmpspage() {
		mode = -1;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fdata, mTireCar3, null);
		transaction.commitAllowingStateLoss();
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
		if (syncdata.length > 2) {
			byte cmd = syncdata[0];
			if (cmd == (byte) 0x25) {
				// Needs 8 bytes so that copying indices 2..7 stays in range.
				if (syncdata.length < 8) {
					return;
				}
				for(int i=0;i<6;i++){
					setData[i] = syncdata[i+2];
				}
				updasettings();
			}
		}
	}

	private void updasettings() {
		// high bit of the first byte marks TPMS presence
		boolean istpms = false;
		// Read as a signed byte, a set top bit makes the value negative.
		if(setData[0]<0){
			istpms = true;
		}

		if (!istpms) {
			notmpspage();
		} else {
			// Example 0xA5: the top bit is set; bit 2 is set, so TireCar1 is chosen; the low bits
			// give 1, so PSI; bit 5 (0x20) is set, so hasbak is true.
			byte acar = (byte) (setData[0] & 0x04);
			if (acar == 0x04) {
				acarpage();
			} else {
				alinepage();
			}
			String dan = null;
			int u = setData[0] & 0x03;
			// A unit code of 3 leaves dan null, and the null is still passed to setDan.
			if (u == 0) {
				dan = "BAR";
			} else if (u == 1) {
				dan = "PSI";
			} else if (u == 2) {
				dan = "KPA";
			}
			byte[] tiredat = new byte[5];
			for(int i=0;i<5;i++){
				tiredat[i] =setData[i+1];
			}

			boolean hasbak = false;			
			if((setData[0]&0x20)==0x20){
				hasbak = true;
			}
			
			// mode was just set to 0 or 1 by the page call above, so this branch follows bit 2.
			if (mode == 0) {
				mTireCar1.setDan(dan);
				mTireCar1.setDat(tiredat,u,hasbak);
			} else {
				mTireCar2.setDan(dan);
				mTireCar2.setDat(tiredat,u,hasbak);
			}
		}
	}
}
