/*
 * Shows vehicle status on a fragment: door images, warning lights, speed, voltage, temperature,
 * mileage and fuel, all taken from byte frames that arrive by broadcast. Once its activity is
 * created, it registers a receiver for "com.raltania.sync" and starts three Handler loops that
 * re-post themselves. Each loop sends a request frame with sub-key 1, 2 or 3 through
 * AudioManager.setParameters. Incoming frames whose first byte is 0x41 are copied into the shared
 * setData buffer, and updasettings redraws the widget group chosen by byte 2. A system setting
 * flag is 1 while the fragment is started and 0 after it stops.
 */
package com.raltania.controlinfo.am;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltania.controlinfo.R;

public class canbus1AmCarinfo extends Fragment{
	private Context mContext;
	/**
	 * Holds the latest 0x41 frame, keeping at most 20 bytes. A shorter frame overwrites only its
	 * own length, so later bytes keep values from earlier frames. updasettings reads indices 2
	 * through 14.
	 */
	private byte[] setData = new byte[20];
	private ImageView fleftdoor;   
	private ImageView frightdoor; 
	private ImageView bleftdoor;
	private ImageView brightdoor;
	private ImageView backdoor;
	private LinearLayout fill_oil;
	private LinearLayout fill_hand;
	private LinearLayout fill_safetybelt;
	private LinearLayout fill_washing;
	private LinearLayout fill_battery;
	private LinearLayout fill_back;
    private ImageView img_oil;
    private ImageView img_hand;
    private ImageView img_safetybelt;
    private ImageView img_washing;
    private ImageView img_battery;
    private ImageView img_back;
    private TextView text_oil;
    private TextView text_hand;
    private TextView text_safetybelt;
    private TextView text_washing;
    private TextView text_battery;
    private TextView text_back;
    private TextView text_doorstates;
    private ImageView img_doorstates;
    private TextView text_temp;
    private TextView text_mileage;
    private TextView text_runningspeed;
    private TextView text_speed;
	/**
	 * Message codes for the three polling loops, one per request sub-key.
	 */
	private final int MSG_SENDINFO_1 = 1;
	private final int MSG_SENDINFO_2 = 2;
	private final int MSG_SENDINFO_3 = 3;
    @Override
	public void onAttach(Activity activity) {
    	mContext = activity;
		super.onAttach(activity);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Sets the flag to 1. onStart writes it again and onStop resets it to 0, so it stays 1
        // only while the fragment is started.
        Settings.System.putInt(mContext.getContentResolver(), "com.raltania.controlinfo.door", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// findView must bind every field here, before the receiver is registered in
		// onActivityCreated, because updasettings uses the views directly.
		View view = inflater.inflate(R.layout.carinfo, null);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter itfl = new IntentFilter();
		itfl.addAction("com.raltania.sync");
		// Paired with the unregister in onDestroyView. Without a handler argument, onReceive runs
		// on the main thread, so updasettings can change views directly.
		mContext.registerReceiver(SyncReceiver, itfl);
		// Each loop is removed before it is posted, so a repeated call never runs two copies of
		// the same loop. The 0, 20 and 40 ms offsets keep the first three requests from going out
		// at once.
		mHandler.removeMessages(MSG_SENDINFO_1);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_1, 0);
		mHandler.removeMessages(MSG_SENDINFO_2);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_2, 20);
		mHandler.removeMessages(MSG_SENDINFO_3);
		mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_3, 40);
	}

	@Override
	public void onStart() {
        Settings.System.putInt(mContext.getContentResolver(), "com.raltania.controlinfo.door", 1);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
        Settings.System.putInt(mContext.getContentResolver(), "com.raltania.controlinfo.door", 0);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Stops all three loops before the receiver is removed, so no request is sent and no view
		// is touched after the view is torn down.
		mHandler.removeMessages(MSG_SENDINFO_1);
		mHandler.removeMessages(MSG_SENDINFO_2);
		mHandler.removeMessages(MSG_SENDINFO_3);
		mContext.unregisterReceiver(SyncReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "syncdata" byte array are ignored.
			if (intent.getAction().equals("com.raltania.sync")) {
				byte[] SyncData = intent.getByteArrayExtra("syncdata");
				if(SyncData != null){
					processData(SyncData);
				}
			}
		}
	};

	private void processData(byte[] syncdata) {
		// Frames of three bytes or fewer are dropped, because byte 2 selects the display group.
		// The 0x41 check matches the key the polling loops send.
		if (syncdata.length > 2) {
			byte cmd = syncdata[0];
			if (cmd == 0x41) {
				for (int i = 0; i < 20 && i < syncdata.length; i++) {
					setData[i] = syncdata[i];
				}
				updasettings();
			}
		}	
	}
    
	private void findView(View view) {
		fleftdoor = (ImageView) view.findViewById(R.id.img_info_fleftdoor);
		frightdoor = (ImageView) view.findViewById(R.id.img_info_frightdoor);
		bleftdoor = (ImageView) view.findViewById(R.id.img_info_bleftdoor);
		brightdoor = (ImageView) view.findViewById(R.id.img_info_brightdoor);
		backdoor = (ImageView) view.findViewById(R.id.img_info_backdoor);
		fill_oil = (LinearLayout) view.findViewById(R.id.fill_oil);
		fill_hand = (LinearLayout) view.findViewById(R.id.fill_hand);
		fill_safetybelt = (LinearLayout) view.findViewById(R.id.fill_safetybelt);
		fill_washing = (LinearLayout) view.findViewById(R.id.fill_washing);
		fill_battery = (LinearLayout) view.findViewById(R.id.fill_battery);
		fill_back = (LinearLayout) view.findViewById(R.id.fill_back);
		img_oil = (ImageView) view.findViewById(R.id.img_oil);
		img_hand = (ImageView) view.findViewById(R.id.img_hand);
		img_safetybelt = (ImageView) view.findViewById(R.id.img_safetybelt);
		img_washing = (ImageView) view.findViewById(R.id.img_washing);
		img_battery = (ImageView) view.findViewById(R.id.img_battery);
		img_back = (ImageView) view.findViewById(R.id.img_back);
		text_oil = (TextView) view.findViewById(R.id.text_oil);
		text_hand = (TextView) view.findViewById(R.id.text_hand);
		text_safetybelt = (TextView) view.findViewById(R.id.text_safetybelt);
		text_washing = (TextView) view.findViewById(R.id.text_washing);
		text_battery = (TextView) view.findViewById(R.id.text_battery);
		text_back = (TextView) view.findViewById(R.id.text_back);
		text_doorstates = (TextView) view.findViewById(R.id.text_doorstates);
		img_doorstates = (ImageView) view.findViewById(R.id.img_doorstates);
		text_temp = (TextView) view.findViewById(R.id.text_temp);
		text_mileage = (TextView) view.findViewById(R.id.text_mileage);
		text_runningspeed = (TextView) view.findViewById(R.id.text_runningspeed);
		text_speed = (TextView) view.findViewById(R.id.text_speed);
	}
    /**
     * Sends a two-byte payload under command 0x90. For example, key 0x41 with dat 0x02 gives the
     * payload {0x41, 0x02}.
     */
    private void RequestCmdkey(byte key, byte dat) {
    	byte[] datakey = {key, dat};
        SendCmdData((byte) 0x90, datakey, 2);
    }
    
    // Frame: 0x2E, cmd, length, data..., inverted low byte of the sum of cmd, length and data
    private void SendCmdData(byte cmd, byte[] data, int datalen) {
    	// The frame is four bytes longer than the data: header, command, length and checksum. For
    	// cmd 0x90 with data {0x41, 0x01}, the sum is 0x90+0x02+0x41+0x01 = 0xD4, and 0xD4 ^ 0xFF
    	// = 0x2B, so the frame is 2E 90 02 41 01 2B.
    	byte[] cmddata = new byte[datalen + 4];
    	cmddata[0] = 0x2E;
    	cmddata[1] = cmd;
    	cmddata[2] = (byte) (datalen & 0xFF);
    	// The bytes add as signed values, but the low eight bits match the unsigned sum, and only
    	// the low byte is used.
    	short crc = (short) (cmddata[1] + cmddata[2]);
		for (int i = 0; i < datalen; i++) {
			cmddata[i + 3] = data[i];
			crc += cmddata[i + 3];
		}
		cmddata[datalen + 3] = (byte) ((crc & 0xFF) ^ 0xFF);
    	WritePort(cmddata);
    }
	
    /**
     * Writes the frame as comma-separated unsigned decimals under the key "canbus_rsp". The
     * example frame becomes "46,144,2,65,1,43".
     */
    private void WritePort(byte[] data) {
    	AudioManager am = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	    String dinfo = "";
		int length = data.length;
		for (int i = 0; i < length; i++) {
			dinfo += getNumberValue(data[i] & 0xff);
			if (i < length - 1)
				dinfo += ",";
		}
    	am.setParameters("canbus_rsp=" + dinfo);
    }

    /**
     * Builds decimal text for a non-negative number from its tens part and last digit. For 144, m
     * is 14 and s is 4, giving "144". For 7, m is 0, giving "7".
     */
    private String getNumberValue(int number) {
		int m = number / 10;
		int s = number % 10;
		if (m == 0)
			return "" + s;
		return "" + m + "" + s;
    }
    
    /**
     * Each case sends its request and then re-posts itself. Sub-key 1 repeats every 1000 ms,
     * sub-key 2 every 400 ms and sub-key 3 every 1500 ms, until onDestroyView removes them.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SENDINFO_1:
				RequestCmdkey((byte) 0x41, (byte) 0x01);
				mHandler.removeMessages(MSG_SENDINFO_1);
				mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_1, 1000);
				break;
			case MSG_SENDINFO_2:
				RequestCmdkey((byte) 0x41, (byte) 0x02);
				mHandler.removeMessages(MSG_SENDINFO_2);
				mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_2, 400);
				break;
			case MSG_SENDINFO_3:
				RequestCmdkey((byte) 0x41, (byte) 0x03);
				mHandler.removeMessages(MSG_SENDINFO_3);
				mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_3, 1500);
				break;
			}
		}
	};

	private void updasettings() {
		// Group 1 reads the bits of byte 3. 0x80 drives the safety-belt light, 0x40 the washing
		// light, 0x20 the hand light, and the low five bits drive the door images.
		if (setData[2] == 0x01) {
			if ((setData[3] & 0x80) == 0x80) {
				img_safetybelt.setBackgroundResource(R.drawable.light_on);
				fill_safetybelt.setBackgroundResource(R.drawable.light_view_on);
				text_safetybelt.setText(R.string.txt_offb_on);
			} else {
				img_safetybelt.setBackgroundResource(R.drawable.light_off);
				fill_safetybelt.setBackgroundResource(R.drawable.light_view_off);
				text_safetybelt.setText(R.string.txt_offb_off);
			}
			if ((setData[3] & 0x40) == 0x40) {
				text_washing.setText(R.string.txt_offb_warn);
				img_washing.setBackgroundResource(R.drawable.light_on);
				fill_washing.setBackgroundResource(R.drawable.light_view_on);
			} else {
				text_washing.setText(R.string.txt_offb_normal);
				img_washing.setBackgroundResource(R.drawable.light_off);
				fill_washing.setBackgroundResource(R.drawable.light_view_off);
			}
			// The test is inverted: a clear 0x20 bit shows the off light with the uphand text.
			if ((setData[3] & 0x20) != 0x20) {
				text_hand.setText(R.string.txt_offb_uphand);
				img_hand.setBackgroundResource(R.drawable.light_off);
				fill_hand.setBackgroundResource(R.drawable.light_view_off);
			} else {
				text_hand.setText(R.string.txt_offb_downhand);
				img_hand.setBackgroundResource(R.drawable.light_on);
				fill_hand.setBackgroundResource(R.drawable.light_view_on);
			}
			if ((setData[3] & 0x01) == 0x01) {
				fleftdoor.setVisibility(View.VISIBLE);	
			} else {
	            fleftdoor.setVisibility(View.GONE);		
			}
			if ((setData[3] & 0x02) == 0x02) {
				frightdoor.setVisibility(View.VISIBLE);	
			} else {
				frightdoor.setVisibility(View.GONE);		
			}
			// 0x08 maps to bleftdoor and 0x04 to brightdoor, not in bit order.
			if ((setData[3] & 0x08) == 0x08) {
				bleftdoor.setVisibility(View.VISIBLE);	
			} else {
				bleftdoor.setVisibility(View.GONE);		
			}
			if ((setData[3] & 0x04) == 0x04) {
				brightdoor.setVisibility(View.VISIBLE);	
			} else {
				brightdoor.setVisibility(View.GONE);		
			}
			if ((setData[3] & 0x10) == 0x10) {
				backdoor.setVisibility(View.VISIBLE);	
			} else {
				backdoor.setVisibility(View.GONE);		
			}
			// Bit 0x10 drives both the backdoor image and the back indicator light.
			if ((setData[3] & 0x10) == 0x10) {
				fill_back.setBackgroundResource(R.drawable.light_view_on);
				img_back.setBackgroundResource(R.drawable.light_on);
				text_back.setText(R.string.carinfo_backcaron);
			} else {
				fill_back.setBackgroundResource(R.drawable.light_view_off);
				img_back.setBackgroundResource(R.drawable.light_off);
				text_back.setText(R.string.txt_offb_normal);
			}
			// Any of the five door bits makes the summary show open. For example, 0x12 & 0x1F =
			// 0x12 gives open, while 0xE0 & 0x1F = 0 gives closed.
			if ((setData[3] & 0x1F) > 0x00) {
				img_doorstates.setImageResource(R.drawable.doorstates_on);
				text_doorstates.setText(R.string.txt_offb_open);
			} else {
				img_doorstates.setImageResource(R.drawable.light_off);
				text_doorstates.setText(R.string.txt_offb_close);
			}
		} else if (setData[2] == (byte) 0x02) {		
			int data3 = setData[3] & 0xFF;
			int data4 = setData[4] & 0xFF;	
			int dataALL = (data3 * 256 + data4);
			text_speed.setText("" + dataALL);
			int data5 = setData[5] & 0xFF;
			int data6 = setData[6] & 0xFF;	
			// Scaled by 0.01: bytes 0x04, 0xD2 give 1234, shown as "12.34". String.format uses the
			// default locale, so the decimal separator follows it.
			double dataALL1 = (float) (data5 * 256 + data6) * 0.01;
			String runningSpeedText = String.format("%.2f", dataALL1);
			text_runningspeed.setText(runningSpeedText);
			int data7 = setData[7] & 0xFF;
			int data8 = setData[8] & 0xFF;	
			double dataALL2 = (float) (data7 * 256 + data8) * 0.01;
			String batteryText = String.format("%.2f", dataALL2);
			// Bytes 0x05, 0x14 give 1300, shown as "13.00V".
			text_battery.setText(batteryText+"V");
			int data9 = setData[9] & 0xFF;
			int data10 = setData[10] & 0xFF;	
			int dataALL3 = (data9 * 256 + data10);
			// signed 16-bit value
			int dataALL4 = dataALL3 >= 0x8000 ? (dataALL3 - 0x10000):dataALL3;
			// Bytes 0xFF, 0x9C give 65436, then -100, then -10.0, shown as "-10".
			String tempText = String.format("%.0f", (float)dataALL4 * 0.1);
			text_temp.setText(tempText);
			int data11 = setData[11] & 0xFF;
			int data12 = setData[12] & 0xFF;
			int data13 = setData[13] & 0xFF;
			// A 24-bit big-endian count from bytes 11 to 13. For example, 0x01, 0x00, 0x00 gives
			// 65536. A float holds every integer up to 2^24 exactly, so each possible value prints
			// exactly.
			float dataALL5 = (0x10000)*data11+((float) data12 * 256 )+(float)data13;
			String mileageText = String.format("%.0f",dataALL5);
			text_mileage.setText(mileageText);
			int data14 = setData[14] & 0xff;
			// Byte 14 is read unsigned, 0 to 255, and shown with an "L" suffix.
			String oilText = String.format("%.0f",(float) data14);
			text_oil.setText(oilText+"L");
		} else if (setData[2] == 0x03) {
			if ((setData[3] & 0x80) == 0x80) {
	    		img_oil.setBackgroundResource(R.drawable.light_on);
	    		fill_oil.setBackgroundResource(R.drawable.light_view_on);
	    	} else {
	    		img_oil.setBackgroundResource(R.drawable.light_off);
	    		fill_oil.setBackgroundResource(R.drawable.light_view_off);
	    	}
			if ((setData[3] & 0x40) == 0x40) {
	    		img_battery.setBackgroundResource(R.drawable.light_on);
	    		fill_battery.setBackgroundResource(R.drawable.light_view_on);
	    	} else {
	    		img_battery.setBackgroundResource(R.drawable.light_off);
	    		fill_battery.setBackgroundResource(R.drawable.light_view_off);
	    	}
		}
    }
}
