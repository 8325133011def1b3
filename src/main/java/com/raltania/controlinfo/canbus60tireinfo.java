/*
 * Activity that shows either a current-fuel fragment or a fuel-history fragment and talks to the
 * vehicle over a serial CAN bus link. Each received frame goes to processData, which copies
 * everything after its first two bytes into one shared buffer and passes it to a fragment chosen
 * by the frame's first byte. The fragments' callbacks and the page switches send three-byte
 * commands through SetCmdkey.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class canbus60tireinfo extends Activity {
	/**
	 * One buffer is reused for every frame and never cleared, so a shorter frame leaves older
	 * bytes after its payload; a 10-byte frame rewrites only indexes 0 to 7.
	 */
	private byte[] setData = new byte[65];
	private RequestSerialData mRequestSerialData = null;
	private int mode = 0;
	private FuelCar60 mFuelCar;
	private FuelCar60History mFuelCar2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canbus60_layout);
		mFuelCar = new FuelCar60();
		mFuelCar2 = new FuelCar60History();	
		mRequestSerialData = new RequestSerialData(this,
				new RequestSerialData.SerialData() {
					@Override
					public void openSerialData(byte[] btdatabuf) {
						processData(btdatabuf);
					}
				});
		mFuelCar.setFuelcar1Call(new FuelCar60.FuelCar1Callback() {
						@Override
				public void clear() {
					SetCmdkey((byte)4,(byte)1,(byte)1);
				}
						@Override
				public void history() {
                  historyfuelpage();		
				}
			}
		);	
		mFuelCar2.setFuelcar2Call(new FuelCar60History.FuelCar2Callback() {
						@Override
				public void clear() {
					SetCmdkey((byte)4,(byte)2,(byte)1);
				}
						@Override
				public void updata() {
					SetCmdkey((byte)4,(byte)2,(byte)2);			
				}
						@Override
				public void nowfuel() {
                  acarpage();		
				}
			}
		);		
		// Starts on the current-fuel page, which also sends its data requests.
		acarpage();
	}

	/**
	 * Every command is sent under the leading byte 0x6a with length 3; nothing is sent once the
	 * serial helper is null.
	 */
	private void SetCmdkey(byte key,byte key1,byte key2) {
		byte[] datakey = new byte[3];
		datakey[0] = key;
		datakey[1] = key1;
		datakey[2] = key2;
		if (mRequestSerialData != null)
			mRequestSerialData.SendCanBusCmdData2((byte) 0x6a,datakey,3);
	}	
	@Override
	protected void onDestroy() {
		if (mRequestSerialData != null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();
	}
   
	private void acarpage() {
		FragmentManager fragmentManage = getFragmentManager();
		FragmentTransaction transaction = fragmentManage.beginTransaction();
		transaction.replace(R.id.canbusLayout,mFuelCar,null);
		transaction.commitAllowingStateLoss();
		// These request codes match the 0x17 and 0x13 frames that processData routes to mFuelCar.
		SetCmdkey((byte)5,(byte)1,(byte)0x17);	
		SetCmdkey((byte)5,(byte)1,(byte)0x13);	
	}
	private void historyfuelpage() {
		FragmentManager fragmentManage = getFragmentManager();
		FragmentTransaction transaction = fragmentManage.beginTransaction();
		transaction.replace(R.id.canbusLayout,mFuelCar2);
		transaction.commitAllowingStateLoss();	
		SetCmdkey((byte)5,(byte)1,(byte)0x16);			
	}

	private void processData(byte[] syncdata) {
		int i;
		byte cmd = syncdata[0];
		int alen = syncdata.length;		
		// Only frames of 3 to 64 bytes are handled, so the payload of at most 62 bytes fits the
		// buffer; other frames are ignored.
		if (alen > 2 && alen <= 64) {	
           if (cmd==0x13) {
			for (i = 2; i < alen; i++) {
				setData[i - 2] = syncdata[i];
			}
			if(mFuelCar!= null) {
			mFuelCar.setBaseinfo(setData);	
								  }
           }
		   else if (cmd==0x17) {
			for (i = 2; i < alen; i++) {
				setData[i - 2] = syncdata[i];
			}
			if(mFuelCar!= null) {
			mFuelCar.set15info(setData);	
								  }		
		   }
		   else if (cmd==0x16) {
			for (i = 2; i < alen; i++) {
				setData[i - 2] = syncdata[i];
			}
			if(mFuelCar2 != null) {
			mFuelCar2.setinfo(setData);	
								  }		
		   }		   		   	   		   		   
		}
	}
}
