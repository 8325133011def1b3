/*
 * Shows fuel range, fuel consumption and mileage figures that arrive over a serial link, using one
 * of two protocol variants picked by the number read from the audio parameter "cfg_canbus=" (61,
 * or the 50-style path otherwise). onCreate reads that variant, binds the views and opens
 * RequestSerialData, whose callback hands each frame to processData. It then sends the page
 * request for the "cftype" extra. processData copies matching frames into setData and formats them
 * for the active variant. In non-61 mode, a 0x38 frame switches the page and re-runs canbus50.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class canbus61carinfo extends Activity {
	private TextView b_fuel;
	private TextView page;
	private TextView speed61;
	private TextView mileage61;
	private Button clear;
	/**
	 * Payload of the last accepted frame, starting at frame index 2; a 29-byte frame fills indexes
	 * 0 to 26.
	 */
	private byte[] setData = new byte[30];
	// 串口操作
	private RequestSerialData mRequestSerialData = null;
	private byte showType = 0x33;
	/**
	 * Page byte sent with command 0x82: 0x01 for type 0x34, 0x02 for 0x35, 0 otherwise; the clear
	 * button ORs 0x40 or 0x20 into it, and the flag stays set until canbus50 or canbus61 resets
	 * it.
	 */
	private byte data3 = 0x00;
	/**
	 * Stays 0 when the parameter is not numeric, which routes onCreate to canbus50, while
	 * processData updates views only for 61 or 50.
	 */
	private int canbustype=0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before the variant branch below, which depends on canbustype.
		getCanBusType();
		setContentView(R.layout.canbus61carinfo);
		b_fuel = (TextView) findViewById(R.id.b_fuel);
		page = (TextView) findViewById(R.id.page);
		speed61 = (TextView) findViewById(R.id.speed61);
		mileage61 = (TextView) findViewById(R.id.mileage61);
		clear = (Button) findViewById(R.id.clear);
		// Created before canbus61/canbus50 run, because every send helper skips sending while this
		// is null.
		mRequestSerialData = new RequestSerialData(canbus61carinfo.this,
				new RequestSerialData.SerialData() {
					public void openSerialData(byte[] syncdata) {
						processData(syncdata);
					}
				});
		// A missing extra gives 0, which matches none of 0x33 to 0x35, so data3 stays 0 and the
		// clear button sends nothing.
		showType = (byte) getIntent().getIntExtra("cftype", 0);
		if(canbustype==61){
			canbus61();
		}else{
			canbus50();
		}
		Log.i("canbus61carinfo", "canbus61carinfo || 50 >>>>"+showType);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	/**
	 * Can be called again from processData when a 0x38 frame changes the page; each call sends the
	 * 0x8f type request, resets data3 and replaces the click listener.
	 */
	private void canbus50(){
		sendCmd_Can50(showType);
		data3 = 0x00;
		if (showType == 0x35) {
			data3 |= 0x02;
		} else if (showType == 0x34) {
			data3 |= 0x01;
		} else {
			data3 = 0x00;
		}
		// Shows the page bits, e.g. type 0x34 gives "Page1" and 0x35 gives "Page2".
		page.setText("Page" + data3);
		if (showType == 0x33) {
			clear.setVisibility(View.GONE);
		}else{
			clear.setVisibility(View.VISIBLE);
		}
		clear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showType == 0x35) {
					data3 |= 0x20;
					sendCmd82_Can50(data3);
				} else if (showType == 0x34) {
					data3 |= 0x40;
					sendCmd82_Can50(data3);
				}
			}
		});
		sendCmd82_Can50(data3);
	}
	/**
	 * The 61 variant sends the type through command 0x90, hides the mileage row and clear button
	 * for 0x33, and then sends the page byte with 0x82.
	 */
	private void canbus61(){
		sendCmd(showType);
		data3 = 0x00;
		if (showType == 0x35) {
			data3 |= 0x02;
		} else if (showType == 0x34) {
			data3 |= 0x01;
		} else {
			data3 = 0x00;
		}
		page.setText("Page" + data3);
		if (showType == 0x33) {
			findViewById(R.id.mileage_label).setVisibility(View.GONE);
			findViewById(R.id.mileage61).setVisibility(View.GONE);
			clear.setVisibility(View.GONE);
			findViewById(R.id.can_reset_w).setBackgroundResource(
					R.drawable.can_reset_no);
		}
		clear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showType == 0x35) {
					data3 |= 0x20;
					sendCmd82(data3);
				} else if (showType == 0x34) {
					data3|= 0x40;
					sendCmd82(data3);
				}

			}
		});
		sendCmd82(data3);
	}

	private void getCanBusType() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		String value = audioManager.getParameters("cfg_canbus=");

		try {
			canbustype = Integer.parseInt(value);
		} catch (Exception e) {
		}
	}

	/**
	 * Six-byte payload that is zero except index 3, which carries the page byte.
	 */
	private void sendCmd82(byte alarmtype) {
		byte[] datakey = new byte[6];
		datakey[3] = alarmtype;
		if (mRequestSerialData != null) {
			mRequestSerialData.SendCmdData((byte) 0x82, datakey, 6);
		}
		
	}

	private void sendCmd(byte alarmtype) {
		byte[] datakey = new byte[4];
		datakey[0] = alarmtype;
		if (mRequestSerialData != null) {
			mRequestSerialData.SendCmdData((byte) 0x90, datakey, 4);
		}
	}

	/**
	 * The 50 variant puts the page byte first in a three-byte payload and sends it through
	 * SendCanBusCmdData3.
	 */
	private void sendCmd82_Can50(byte alarmtype) {
		byte[] datakey = new byte[3];
		datakey[0] = alarmtype;
		if (mRequestSerialData != null) {
			mRequestSerialData.SendCanBusCmdData3((byte) 0x82, datakey, 3);
		}
	}

	private void sendCmd_Can50(byte alarmtype) {
		byte[] datakey = new byte[1];
		datakey[0] = alarmtype;
		if (mRequestSerialData != null) {
			mRequestSerialData.SendCanBusCmdData3((byte) 0x8f, datakey, 1);
		}
	}

	@Override
	protected void onDestroy() {
		if (mRequestSerialData != null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();
	}

	/**
	 * Accepts frames of 3 to 29 bytes: index 0 is the command, index 1 is skipped, and the rest
	 * goes into setData.
	 */
	private void processData(byte[] syncdata) {
		int command = syncdata[0];
		int dataLength = syncdata.length;
		if (dataLength > 2 && dataLength <= 29) {
			if (command == showType) {
				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = syncdata[i];
				}
				if(canbustype==61){
					updataSettings_Can61();
				}else if(canbustype==50){
					updataSettings_Can50();
				}
				
			}else if(command ==0x38){
				for (int i = 2; i < dataLength; i++) {
					setData[i - 2] = syncdata[i];
				}
				if(canbustype!=61){
					// The low two bits of frame byte 3 pick the page: 2 gives 0x35, 1 gives 0x34,
					// anything else gives 0x33.
					int data= setData[1] & 0x3;
					if (data == 2) {
						showType = 0x35;
					} else if (data == 1) {
						showType = 0x34;
					} else {
						showType = 0x33;
					}
					canbus50();
				}
			}
			
		}
	}

	private void updataSettings_Can50() {
		// Each value is 16-bit big-endian, e.g. bytes 0x01,0x2C give 300.
		int data = ((setData[4] & 0xff) << 8) + (setData[5] & 0xff);
		b_fuel.setText(getData(data) + "\n KM");
		data = ((setData[0] & 0xff) << 8) + (setData[1] & 0xff);
		if (data == 0xFFFF) {
			speed61.setText(getData(data) + "\n L/100");
		} else {
			// Integer division drops the tenth, so 123 is shown as 12.
			speed61.setText(data/10 + "\n L/100");
		}
		
		data = ((setData[2] & 0xff) << 8) + (setData[3] & 0xff);
		if (showType == 0x33) {
			mileage61.setText(getData(data) + "\n KM");
		} else {
			mileage61.setText(getData(data) + "\n KM/H");
		}
	}

	/**
	 * 0xFFFF marks a missing value and is shown as the no-value string.
	 */
	private String getData(int d) {
		if (d == 0xFFFF) {
			return getString(R.string.novalue);
		} else {
			return "" + d;
		}
	}

	private void updataSettings_Can61() {
		int data = 0;
		// Range comes from bytes 2–3 on page 0x33 and bytes 4–5 otherwise; no 0xFFFF check is made
		// in this variant.
		if (showType == 0x33) {
			data = ((setData[2] & 0xff) << 8) + (setData[3] & 0xff);
		} else {
			data = ((setData[4] & 0xff) << 8) + (setData[5] & 0xff);
		}
		b_fuel.setText(data + "\n KM");
		data = (((setData[0] & 0xff) << 8) + (setData[1] & 0xff)) / 10;
		speed61.setText(data + "\n L/100");
		data = ((setData[2] & 0xff) << 8) + (setData[3] & 0xff);
		mileage61.setText(data + "\n KM/H");

	}
}
