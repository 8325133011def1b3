/*
 * Shows trip figures and a 15-slot fuel chart fed from "com.raltania.sync" broadcasts. onCreate
 * binds the views, registers the receiver, then sends two 0x91 requests for blocks 0x42 and 0x36.
 * Replies pass through processData to set15info or setBaseinfo. These decode big-endian 16-bit
 * values into mFuel15info or mBaseinfo, then post Handler message 2 or 0 with a 200 ms delay,
 * dropping any still pending. A burst of frames therefore produces one view update with the latest
 * data. The clear button sends command 0x8A.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;

public class fuelinfo19 extends Activity {

	private TextView mAveragespeed;
	private TextView mTraveltime;
	private TextView mMileage;
	private TextView mDan1;
	private TextView mDan2;
	private ImageView mFcurdan;	
	private ImageView mF15dan;
	/**
	 * Low two bits of the first 0x42 payload byte. Values 0, 1 and 2 each pick a unit label and
	 * background; 3 leaves the chart as it was.
	 */
	private int mDan15mode = 0;
	/**
	 * Slot 0 holds the last value pair of the 0x42 payload, and slot 14 holds the first.
	 */
	private int[] mFuel15info = new int[15];
	private fuelcarcell[] mFuelCell = new fuelcarcell[15];	
	/**
	 * Average speed, travel time and distance strings, in that order, each built by setBaseinfo.
	 */
	private String[] mBaseinfo = new String[3]; 
	private String getNumberValue(int number){
		int gw = number%10;
		int sw = number/10;
		if( sw==0)
			return "" + gw;
		return "" + sw + gw;
	}	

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
	private void RequestCmdkey(byte key,byte dat){
		byte[] datakey = new byte[2];
		datakey[0]=key;
		datakey[1]=dat;
		SendCmdData((byte)0x91,datakey,2);
	}	

	private void SetCmdkey(byte key,byte dat){
		byte[] datakey = new byte[2];
		datakey[0]=key;
		datakey[1]=dat;
		SendCmdData((byte)0x8A,datakey,2);
	}
	/**
	 * Splits seconds into minutes and remainder, each padded to at least two digits: 754 gives
	 * "12:34" and 6000 gives "100:00".
	 */
	private String getTimeFormatValue(long time){
		long min = time/60;
		long sec = time%60;
		MessageFormat formatter = new MessageFormat("{0,number,00}:{1,number,00}");			
		String str = formatter.format(new Object[] {min,sec});
		return str;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuelcar19);
		mFuelCell[0] = (fuelcarcell)findViewById(R.id.fc0); 
		mFuelCell[1] = (fuelcarcell)findViewById(R.id.fc1); 
		mFuelCell[2] = (fuelcarcell)findViewById(R.id.fc2); 
		mFuelCell[3] = (fuelcarcell)findViewById(R.id.fc3); 
		mFuelCell[4] = (fuelcarcell)findViewById(R.id.fc4); 
		mFuelCell[5] = (fuelcarcell)findViewById(R.id.fc5); 
		mFuelCell[6] = (fuelcarcell)findViewById(R.id.fc6); 
		mFuelCell[7] = (fuelcarcell)findViewById(R.id.fc7); 
		mFuelCell[8] = (fuelcarcell)findViewById(R.id.fc8); 
		mFuelCell[9] = (fuelcarcell)findViewById(R.id.fc9); 
		mFuelCell[10] = (fuelcarcell)findViewById(R.id.fc10); 
		mFuelCell[11] = (fuelcarcell)findViewById(R.id.fc11); 
		mFuelCell[12] = (fuelcarcell)findViewById(R.id.fc12); 
		mFuelCell[13] = (fuelcarcell)findViewById(R.id.fc13); 
		mFuelCell[14] = (fuelcarcell)findViewById(R.id.fc14); 
		
		mAveragespeed = (TextView)findViewById(R.id.averagespeed_id);
		mTraveltime = (TextView)findViewById(R.id.traveltime_id);
		mMileage = (TextView)findViewById(R.id.mileage_id);
		
		mDan1 = (TextView)findViewById(R.id.Fdan1);
		mDan2 = (TextView)findViewById(R.id.Fdan2);
		mFcurdan = (ImageView)findViewById(R.id.Fcur_dan);
		mF15dan = (ImageView)findViewById(R.id.F15_dan);
		Button clearwh = (Button)findViewById(R.id.Fclear);
		clearwh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends key 2 with value 1 under command 0x8A.
				SetCmdkey((byte)2,(byte)1);
			}
		});
		
		TextView textViewnum15 = (TextView) findViewById(R.id.numberF15);
		TextView textViewnum10 = (TextView) findViewById(R.id.numberF10);
		TextView textViewnum5 = (TextView) findViewById(R.id.numberF5);	
		TextView textViewnum1 = (TextView) findViewById(R.id.numberF1);	
		TextView textViewnum0 = (TextView) findViewById(R.id.numberF0);
		// Static texts shown beside the cells; only the first carries the " m" suffix.
		textViewnum15.setText(String.format("%d m",15));
		textViewnum10.setText(String.format("%d",10));
		textViewnum5.setText(String.format("%d",5));
		textViewnum1.setText(String.format("%d",1));
		textViewnum0.setText("now");	
        // The receiver is registered before the requests below are sent, so replies that arrive at
        // once are not missed.
        IntentFilter itfl = new IntentFilter();
        itfl.addAction("com.raltania.sync");
        registerReceiver(SyncReceiver,itfl);
		// Requests key 4 with the two block codes that processData handles, 0x42 first and then
		// 0x36.
		RequestCmdkey((byte)4,(byte)0x42);
		RequestCmdkey((byte)4,(byte)0x36);		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(SyncReceiver);		
		super.onDestroy();
	}

	private BroadcastReceiver SyncReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            if(intent.getAction().equals("com.raltania.sync")){
            	byte[] SyncData = intent.getByteArrayExtra("syncdata");
                if(SyncData!=null){
                	processData(SyncData);
                }
            }
        }
	};

	private void processData(byte[] syncdata) {
		if (syncdata.length > 2) {
			byte cmd = syncdata[0];
			if(cmd==(byte)0x42){
				// The 0x42 block needs 33 bytes: the command at index 0, a skipped byte, then 31
				// payload bytes made of one mode byte and 15 two-byte values.
				if(syncdata.length<33){
					return;
				}
				byte[] data = new byte[31];
				for (int i = 0; i < 31; i++) {
					data[i] = syncdata[i + 2];
				}
				set15info(data);
			}else if(cmd==(byte)0x36){
				// The 0x36 block needs 9 bytes: six for three 16-bit values plus one unit byte.
				if(syncdata.length<9){
					return;
				}
				byte[] data = new byte[7];
				for (int i = 0; i < 7; i++) {
					data[i] = syncdata[i + 2];
				}
				setBaseinfo(data);
			}
		}
	}
	/**
	 * Created along with the activity on the main thread, so its messages run there. Message 0
	 * redraws the three text fields and message 2 redraws the chart.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Skips updates until onCreate has bound the views.
			if(mAveragespeed!=null){
				if(msg.what==0){
					mAveragespeed.setText(mBaseinfo[0]);
					mTraveltime.setText(mBaseinfo[1]);
					mMileage.setText(mBaseinfo[2]);
				}else if(msg.what==2){
					if(mDan15mode==0){
						mF15dan.setBackgroundResource(R.drawable.y3);
						for(int i=0;i<15;i++){
							// Mode 0 passes 600 as the second argument to every cell; modes 1 and
							// 2 pass 300.
							mFuelCell[i].setVal(mFuel15info[i],600);	
						}				
						mDan1.setText("MPG");						
					}else if(mDan15mode==1){
						mF15dan.setBackgroundResource(R.drawable.y2);
						for(int i=0;i<15;i++){
							mFuelCell[i].setVal(mFuel15info[i],300);	
						}				
						mDan1.setText("KM/L");
					}else if(mDan15mode==2){
						mF15dan.setBackgroundResource(R.drawable.y2);
						for(int i=0;i<15;i++){
							mFuelCell[i].setVal(mFuel15info[i],300);	
						}				
						mDan1.setText("L/100KM");
					}
				}
			} 
		};
	};
	public void set15info(byte[] data){
		mDan15mode = (data[0]&0x03); 		
		for(int i=0;i<15;i++){
			// Big-endian pair, so bytes 0x01,0x2C give 300. Pair i lands in slot 14-i, which
			// reverses the order.
			int value = (data[1+i*2]&0xFF)*256+(data[1+i*2+1]&0xFF);			
			mFuel15info[14-i] = value;
		}
		// Removing the pending message first means only the last call within 200 ms reaches the
		// views.
		mHandler.removeMessages(2);
		mHandler.sendEmptyMessageDelayed(2, 200);
	}
	public void setBaseinfo(byte[] data){		
		for(int i=0;i<3;i++){
			// Same big-endian decoding. The first value is in tenths, so 300 shows "30.0"; the
			// second is seconds for getTimeFormatValue; the third is shown as is.
			int value = (data[i*2]&0xFF)*256+(data[i*2+1]&0xFF);
			if(i==0){
				mBaseinfo[i] = String.format("%.1f", value*0.1f);
			}else if(i==1){
				mBaseinfo[i] = getTimeFormatValue(value);
			}else{
				mBaseinfo[i] = String.valueOf(value);
			}
		}
		
		// Level 1 appends mile units and level 0 kilometre units to speed and distance; levels 2
		// and 3 add no unit. The time string never gets a suffix.
		int level = (data[6]&0x03); 
		if(level==1){
			mBaseinfo[0] +="MILE/H";
			mBaseinfo[2] +="MILE";
		}else if(level==0){
			mBaseinfo[0] +="KM/H";
			mBaseinfo[2] +="KM";
		}
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 200);
	}
}
