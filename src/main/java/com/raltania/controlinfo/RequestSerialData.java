/*
 * Sends framed commands to a control module and receives its data. Each outgoing command is built
 * in one of three byte layouts, checksummed, turned into comma-separated decimal text and passed
 * to the audio service as a "canbus_rsp=" parameter. Incoming "com.raltania.sync" broadcasts hand
 * their "syncdata" bytes to the SerialData callback. The constructor registers the receiver, so
 * closeSerialData must be called before the context is gone.
 */
package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class RequestSerialData {
	/**
	 * Static, so one switch turns hex logging of both directions on or off for every instance.
	 */
	public static boolean log = false;
	private IntentFilter filter = null;
	private String TAG = "controlinfo";
	private SerialData mData = null;
	private Context mContext;

	public RequestSerialData(Context context, SerialData sd) {
		mContext = context;
		mData = sd;
		filter = new IntentFilter();
		filter.addAction("com.raltania.sync");
		mContext.registerReceiver(SyncReceiver, filter);
	}
	private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.raltania.sync")) {
				byte[] SyncData = intent.getByteArrayExtra("syncdata");
				if (SyncData != null) {
					if (log)
						dbug("read:",SyncData);
					if(mData != null) {
						mData.openSerialData(SyncData);
					}
				}
			}
		}
	};
	/**
	 * Logs the prefix and then each byte as two lowercase hex digits, separated by commas; for
	 * example {0x2E,0x0A} logs as "read:2e,0a".
	 */
	private void dbug(String inout,byte[] dat) {
		int i = 0;
		String dinfo = inout;
		int len = dat.length;
		for(i = 0 ; i < len ; i++) {
			dinfo = dinfo + getHexNumberValue(dat[i]&0xff);
			if(i < len - 1)
				dinfo = dinfo + ",";
		}
		Log.i(TAG,dinfo);
	}
	private String getHexNumberValue(int i) {
		int m = (i / 16);
		int s = (i % 16);
		return Integer.toHexString(m) + Integer.toHexString(s);
	}
	public void closeSerialData()
	{
		if(filter != null) 
			mContext.unregisterReceiver(SyncReceiver);
	}
	
	//控制模块发送
	public void SendCmdData(byte cmd,byte[] dat, int len)
	{
		// The frame is header, cmd, length, data and checksum. The length byte keeps only len
		// modulo 256, and dat must hold at least len bytes.
		byte[] cmddata = new byte[len + 4];
		cmddata[0] = (byte) 0x2E;  //帧头
		cmddata[1] = cmd;  //命令
		cmddata[2] = (byte) (len & 0xff);  //数据长度
		// Bytes are summed signed, but only the low eight bits are used later. For cmd 0x01, len 1
		// and data 0x02 the sum is 4, so the checksum is 4^0xff = 0xFB.
		short tmp = (short) (cmddata[1] + cmddata[2]);
		for(int i = 0 ; i < len ; i++) {
			cmddata[i + 3] = dat[i];
			tmp = (short)(tmp + cmddata[i + 3]);
		}
		cmddata[len + 3] = (byte) ((tmp&0xff)^0xff); // 校验
		
		WritePort(cmddata);
		
		if (log)
			dbug("write:",cmddata);
	}
	
	//传给CanBus，可带多个数据
	public void SendCanBusCmdData2(byte cmd,byte[] dat, int len)
	{
		byte[] cmddata = new byte[len + 5];
		cmddata[0] = (byte) 0x5A;
		cmddata[1] = (byte) 0xA5;
		cmddata[2] = (byte) (len & 0xff);
		cmddata[3] = cmd;
		short tmp = (short) (cmddata[2] + cmddata[3]);
		
		for(int i = 0 ; i < len ; i++) {
			cmddata[i + 4] = dat[i];
			tmp = (short)(tmp + cmddata[i + 4]);
		}
		// The checksum is the low byte of length+cmd+data minus one. For len 1, cmd 0x10 and data
		// 0x20 that is 49-1 = 0x30.
		cmddata[len + 4] = (byte) (((tmp - 1)&0xff));
		WritePort(cmddata);
		
		if (log)
			dbug("write:",cmddata);
	}
	
	//传给CanBus
	public void SendCanBusCmdData3(byte cmd,byte[] dat, int len)
	{
		byte[] cmddata = new byte[len + 4];
		cmddata[0] = (byte) 0xFD;
		// The length byte counts len+3, and the checksum is the plain low byte of that length byte
		// plus cmd and data.
		cmddata[1] = (byte) ((len + 3)&0xff);
		cmddata[2] = (byte) (cmd&0xff);
		short tmp = (short) (cmddata[1] + cmddata[2]);
		
		for(int i = 0 ; i < len ; i++) {
			cmddata[i + 3] = dat[i];
			tmp = (short)(tmp + cmddata[i + 3]);
		}
		cmddata[len + 3] = (byte) (((tmp)&0xff));
		WritePort(cmddata);
		
		if (log)
			dbug("write:",cmddata);
	}
	
	private void WritePort(byte[] dat)
	{
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		String dinfo = "";
		int len = dat.length;
		// Each byte is written as its unsigned decimal value, so 0xFB becomes "251".
		for(int i = 0 ; i < len ; i++) {
			dinfo = dinfo + getNumberValue(dat[i]&0xff);
			if(i < len - 1)
				dinfo = dinfo + ",";
		}
		String value = "canbus_rsp="+dinfo;
		am.setParameters(value);
	}
	
	private String getNumberValue(int i) {
		String r = "";
		int g = 0;
		// Decimal with no leading zero: 7 gives "7", and 251 gives g=25 and s=1, so "251".
		int s = (i % 10);  //个位 
		g = (i / 10);
		if(g == 0) {
			r = r + s;
		}else {
			r = r + g + s;
		}
		return r;		
	}
	
	public interface SerialData
	{
		public void openSerialData(byte[] dat);
	}
}
