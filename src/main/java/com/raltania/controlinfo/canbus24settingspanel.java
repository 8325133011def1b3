/*
 * Turns presses on four on-screen buttons into key command frames and hands them to the audio
 * service as a parameter string. A touch down stores the button's key code and posts a handler
 * message that sends a press event. Lifting or cancelling sends a release event for that code and
 * clears it. Each frame gets a header, length and checksum, then is written as comma-separated
 * decimal byte values.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class canbus24settingspanel extends Activity implements View.OnClickListener,View.OnTouchListener  {
	/**
	 * Key code currently held, 1 to 4, or 0 when no button is down; onTouch and the handler share
	 * it, so a release is only sent for a key that was pressed.
	 */
	private byte  keycmd=0;
	
	private void WritePort(byte []Data) {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    	String dinfo="";
    	int j=Data.length;
    	for(int i=0;i<j;i++) {
    		// Bytes are masked to 0..255, so 0x85 is written as 133 rather than -123.
    		int dm=Data[i]&0xff;
    		dinfo=dinfo+this.getNumberValue(dm);
    		if(i<(j-1))dinfo=dinfo+",";
    	}
    	
    	mAudioManager.setParameters("canbus_rsp="+dinfo);
	}
	private String getNumberValue(int data) {
		int H,L;
		String tmp="";
		// Splitting into tens and units still gives the full decimal text for any non-negative
		// value, e.g. 133 gives 13 and 3, joined as 133.
		H=data/10;
		L=data%10;
		if(H==0) {
			tmp=tmp+L;
		} else {
			tmp=tmp+H+L;
		}
		return tmp;
	}
	private void RequestCmdkey(byte key,byte event) {
		byte []datakey=new byte[2];
		datakey[0]=key;
		datakey[1]=event;
		SendCmdData((byte) 0x85,datakey,2);
	}
	private void SendCmdData(byte cmd,byte []data,int datalen) {
		byte []cmddata=new byte[datalen+4];
		
		cmddata[0]=0x2e;
		cmddata[1]=cmd;
		cmddata[2]=(byte)(datalen&0xff);
		// The checksum is the ones' complement of the low byte of cmd+length+payload, e.g. cmd
		// 0x85, length 2, payload 1,1 sums to 0x89, giving 0x76; summing signed bytes leaves that
		// low byte unchanged.
		short cs=(short)(cmddata[1]+cmddata[2]);
		for(int i=0;i<datalen;i++) {
			cmddata[3+i]=data[i];
			cs+=cmddata[3+i];
		}
		cmddata[3+datalen]=(byte)((cs&0xff)^0xff);
		WritePort(cmddata);
	}
	 private Handler handler = new Handler() {

         @Override
         public void handleMessage(Message msg) {
                 super.handleMessage(msg);
                 if(keycmd!=0) {
                	 RequestCmdkey(keycmd,(byte)1);
                 }
         }

 };
	
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		handler.removeMessages(1);
 	}
 	    
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canbus24_setting_panel);
        findViewById(R.id.vup).setOnClickListener(this);
        findViewById(R.id.vdown).setOnClickListener(this);
        findViewById(R.id.cup).setOnClickListener(this);
        findViewById(R.id.cdown).setOnClickListener(this);
        findViewById(R.id.vup).setOnTouchListener(this);
        findViewById(R.id.vdown).setOnTouchListener(this);
        findViewById(R.id.cup).setOnTouchListener(this);
        findViewById(R.id.cdown).setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

	@Override
	public void onClick(View v) {
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent e) {
		byte keycode=0;
		switch(e.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(keycmd!=0){
				handler.removeMessages(1);
				RequestCmdkey(keycmd,(byte)0);
				keycmd=0;
			}	
			break;
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.vup:keycode=1;break;
			case R.id.cup:keycode=2;break;
			case R.id.vdown:keycode=3;break;
			case R.id.cdown:keycode=4;break;
			default:return false;
			}
			if(keycmd!=keycode){
				handler.removeMessages(1);
				keycmd=keycode;
				// The message's what is the key code itself; the handler ignores it and reads
				// keycmd.
				handler.sendEmptyMessage(keycmd);
			}	
			break;
		}
		// Returning false leaves the event unconsumed, so the view still handles it normally.
		return false;
	}

}
