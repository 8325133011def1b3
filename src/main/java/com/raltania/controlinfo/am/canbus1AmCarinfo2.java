/*
 * Fragment that polls a CAN bus controller for three pages of car information and draws the
 * replies. While the fragment is started, the system setting "com.raltania.controlinfo.door" is 1,
 * and stopping sets it back to 0. Once the activity exists, a receiver for "com.raltania.sync"
 * broadcasts is registered and three handler loops begin, each sending a 0x90 request frame for
 * page 1, 2 or 3. Each frame goes out as comma-separated decimal bytes through
 * AudioManager.setParameters. Replies with command 0x41 are copied into setData, and updasettings
 * redraws the views for the page number in setData[2].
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

/**
 * This screen polls car info pages 1 to 3 over the canbus and shows the "com.raltania.sync"
 * replies.
 */
public class canbus1AmCarinfo2 extends Fragment{

    /**
     * Set in onAttach and used for settings writes, receiver registration and the audio service,
     * so every later lifecycle step depends on attach having run first.
     */
    private Context mContext;
     
    private LinearLayout fill_oil, fill_hand, fill_safetybelt, fill_washing, fill_battery, fill_back;
    private ImageView fleftdoor, frightdoor, bleftdoor, brightdoor, backdoor;
    private ImageView img_oil, img_hand, img_safetybelt, img_washing, img_battery, img_back;
    private ImageView img_doorstates;
   
    private TextView text_oil, text_hand, text_safetybelt, text_washing, text_battery, text_back;
    private TextView text_doorstates;
    private TextView text_speed, text_runningspeed, text_mileage, text_temp;
    
    /**
     * Copy of the latest 0x41 reply, shared by processData and updasettings: index 2 holds the
     * page number and index 3 onward the payload.
     */
    private byte setData[] = new byte[20]; 
    
    /**
     * Handler `what` codes for the three polling loops; each code matches the page number its loop
     * requests.
     */
    private final int MSG_SENDINFO_1 = 1;
    private final int MSG_SENDINFO_2 = 2;
    private final int MSG_SENDINFO_3 = 3;
    
    @Override
    public void onAttach(Activity activity) {	
	this.mContext = activity;
	super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Settings.System.putInt(mContext.getContentResolver(), "com.raltania.controlinfo.door", 1);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Inflated with no parent; the returned view is attached by the fragment machinery.
	View view = inflater.inflate(R.layout.canbus1_am_carinfo2, null);	
	findView(view);
	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	IntentFilter itfl = new IntentFilter();
	itfl.addAction("com.raltania.sync");
	// Paired with the unregister in onDestroyView; registering a second time without it would
	// deliver each broadcast twice.
	mContext.registerReceiver(SyncReceiver, itfl);	   
	// Clearing before posting keeps one pending message per loop; the 0, 20 and 40 ms delays space
	// out the first three requests.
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
	// onStart writes 1 again, so the flag is 1 only while the fragment is started.
	Settings.System.putInt(mContext.getContentResolver(), "com.raltania.controlinfo.door", 0);
	super.onStop();
    }

    @Override
    public void onDestroyView() {
	// Without these removals the loops would keep sending requests after the view is gone, and the
	// receiver would keep updating views that no longer show.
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
    
    
    private void processData(byte[] syncdata) {
	// Frames need cmd 0x41 and more than two bytes, since setData[2] picks the page. At most 20
	// bytes are copied; slots past a short frame keep values from earlier frames.
	final byte cmd = syncdata[0];
	if (syncdata.length > 2
		&& cmd == 0x41 ) {
	    // Copy length is the smaller of 20 and the frame length: a 25-byte frame fills all 20
	    // slots, a 9-byte frame fills slots 0 to 8.
	    for(int i=0; i<20 && i<syncdata.length; i++) {
		setData[i] = syncdata[i];
	    }
	    // Runs for every accepted frame; a receiver registered without a handler is called on the
	    // main thread, so view updates here are on the UI thread.
	    updasettings();
	}
    }
    
    
    /**
     * Caches every view that updasettings uses without null checks; it runs in onCreateView,
     * before onActivityCreated registers the receiver, so no reply can arrive before the
     * references exist.
     */
    private void findView(View view) {
	fleftdoor = (ImageView)view.findViewById(R.id.img_leftdoor);
	frightdoor = (ImageView)view.findViewById(R.id.img_rightdoor);
	bleftdoor = (ImageView)view.findViewById(R.id.img_backleftdoor);
	brightdoor = (ImageView)view.findViewById(R.id.img_backrightdoor);
	backdoor = (ImageView)view.findViewById(R.id.img_backdoor);
	fill_oil = (LinearLayout)view.findViewById(R.id.img_fill_oil);
	fill_hand = (LinearLayout)view.findViewById(R.id.img_fill_hand);
	fill_safetybelt = (LinearLayout)view.findViewById(R.id.img_fill_safetybelt);
	fill_washing = (LinearLayout)view.findViewById(R.id.img_fill_washing);
	fill_battery = (LinearLayout)view.findViewById(R.id.img_fill_battery);
	fill_back = (LinearLayout)view.findViewById(R.id.img_fill_back);
	img_oil = (ImageView)view.findViewById(R.id.img_oil);
	img_hand = (ImageView)view.findViewById(R.id.img_hand);
	img_safetybelt = (ImageView)view.findViewById(R.id.img_safetybelt);
	img_washing = (ImageView)view.findViewById(R.id.img_washing);
	img_battery = (ImageView)view.findViewById(R.id.img_battery);
	img_back = (ImageView)view.findViewById(R.id.img_back);
	text_oil = (TextView)view.findViewById(R.id.text_oil);
	text_hand= (TextView)view.findViewById(R.id.text_hand);
	text_safetybelt= (TextView)view.findViewById(R.id.text_safetybelt);
	text_washing= (TextView)view.findViewById(R.id.text_washing);
	text_battery= (TextView)view.findViewById(R.id.text_battery);
	text_back= (TextView)view.findViewById(R.id.text_back);
	text_doorstates = (TextView)view.findViewById(R.id.text_doorstates);
	img_doorstates = (ImageView)view.findViewById(R.id.img_doorstates);
	text_temp = (TextView)view.findViewById(R.id.car_temp);
	text_mileage = (TextView)view.findViewById(R.id.car_mileage);
	text_runningspeed = (TextView)view.findViewById(R.id.car_runningspeed);
	text_speed = (TextView)view.findViewById(R.id.car_speed);
    }
    
    private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {
	public void onReceive(Context context, Intent intent) {
	    if(intent.getAction().equals("com.raltania.sync")) {
		// Broadcasts without a "syncdata" byte array are ignored.
		final byte[] SyncData = intent.getByteArrayExtra("syncdata");
		if(SyncData != null) {
		    processData(SyncData);
		}
	    }
	}
    };
    
    /**
     * Wraps a two-byte payload in a command 0x90 frame; the polling loops pass key 0x41 and the
     * page number, e.g. {0x41, 0x02} for page 2.
     */
    private void RequestCmdkey(byte key, byte dat) {
	byte[] datakey = new byte[]{key, dat};
	SendCmdData((byte)0x90, datakey, 2);
    }
     
    // Frame: 0x2E, cmd, length, data..., checksum (inverted low byte of cmd + length + data)
    private void SendCmdData(byte cmd, byte[] data, int datalen) {	
	// Worked example for cmd 0x90, data {0x41, 0x02}: 0x90+0x02+0x41+0x02 = 0xD5, inverted 0x2A,
	// giving 2E 90 02 41 02 2A.
	byte [] cmddata = new byte[datalen+4];	
	cmddata[0] = 0x2e;
	cmddata[1] = cmd;
	cmddata[2] = (byte)(datalen & 0xff);
	// The sum uses signed bytes in a short, but only the low 8 bits are kept, and those match the
	// unsigned sum.
	short crc = (short)(cmddata[1] + cmddata[2]);
	for(int i=0; i<datalen; i++)
	{
	    cmddata[i+3] = data[i];
	    crc = (short) (cmddata[i+3] + crc);
	}	
	cmddata[datalen+3] = (byte)((crc & 0xff) ^ 0xff);	    
	WritePort(cmddata);
    }
    
    
    private void WritePort(byte[] data) {
	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	String dinfo ="";
	int index = 0;
	int length = data.length;
	for(byte item:data)
	{
	    // Masking turns each byte into 0 to 255, e.g. (byte)0x90 becomes 144, so the example frame
	    // becomes "46,144,2,65,2,42".
	    dinfo += getNumberValue(item & 0xff);
	    if(index < length -1) {
		dinfo += ",";
	    }
	    index++;
	}	
	// The whole frame travels as one parameter string, "canbus_rsp=" followed by the list.
	am.setParameters("canbus_rsp=" + dinfo);
    }
   
    /**
     * For non-negative input this yields plain decimal: 213 gives m=21, s=3, "213"; 7 gives m=0,
     * so only "7".
     */
    private String getNumberValue(int number) {
	int m = number / 10;
	int s = number % 10;
	return m == 0 ? (""+s) : ("" + m + s);
    }
    
    /**
     * Each case sends one request and reschedules itself, so page 1 is asked every 1000 ms, page 2
     * every 400 ms and page 3 every 1500 ms until onDestroyView removes the messages.
     */
    private Handler mHandler = new Handler() {
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case MSG_SENDINFO_1:
        	RequestCmdkey((byte)0x41, (byte)0x01);
        	mHandler.removeMessages(MSG_SENDINFO_1);
        	mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_1, 1000);
		break;
	    case MSG_SENDINFO_2:
        	RequestCmdkey((byte)0x41, (byte)0x02);
        	mHandler.removeMessages(MSG_SENDINFO_2);
        	mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_2, 400);
		break;
	    case MSG_SENDINFO_3:
        	RequestCmdkey((byte)0x41, (byte)0x03);
        	mHandler.removeMessages(MSG_SENDINFO_3);
        	mHandler.sendEmptyMessageDelayed(MSG_SENDINFO_3, 1500);
		break;
	    default:
		    break;
	    }
	}		
    };
    
    /**
     * Redraws only the views that belong to the page in setData[2]; any other page value leaves
     * the screen unchanged.
     */
    private void updasettings() {
	//汽车信息
	if(setData[2] == 1) {
	    // setData[3] is a bit set: 0x80 belt, 0x40 washer, 0x20 hand brake, and 0x01, 0x02, 0x08,
	    // 0x04, 0x10 the five door images in the order below.
	    if(((setData[3] & 0x80) == 0x80)) {
    		img_safetybelt.setBackgroundResource(R.drawable.am_t80_on);	
    		fill_safetybelt.setBackgroundResource(R.drawable.am_t80_litnew);
    		text_safetybelt.setText(R.string.carinfo_belton);
	    }else {
    		img_safetybelt.setBackgroundResource(R.drawable.am_t80_off);	
    		fill_safetybelt.setBackgroundResource(R.drawable.am_t80_litnew);
    		text_safetybelt.setText(R.string.carinfo_beltoff);
	    }
	    
	    if(((setData[3] & 0x40) == 0x40)) {
    		text_washing.setText(R.string.carinfo_washingenough);
    		img_washing.setBackgroundResource(R.drawable.am_t80_on);
    		fill_washing.setBackgroundResource(R.drawable.am_t80_litnew);
	    }else {
    		text_washing.setText(R.string.txt_offb_normal);
    		img_washing.setBackgroundResource(R.drawable.am_t80_off);
    		fill_washing.setBackgroundResource(R.drawable.am_t80_litnew);
	    }
	    
	    if(((setData[3] & 0x20) != 0x20)) {
    		text_hand.setText(R.string.carinfo_handoff);
    		img_hand.setBackgroundResource(R.drawable.am_t80_off);
    		fill_hand.setBackgroundResource(R.drawable.am_t80_litnew);
	    }else {
    		text_hand.setText(R.string.carinfo_handon);
    		img_hand.setBackgroundResource(R.drawable.am_t80_on);
    		fill_hand.setBackgroundResource(R.drawable.am_t80_litnew);
	    }
	    
	    if(((setData[3] & 0x01) == 0x01)) {
    		fleftdoor.setVisibility(View.VISIBLE);
	    }else {
    		fleftdoor.setVisibility(View.GONE);
	    }
	    
	    if(((setData[3] & 0x02) == 0x02)) {
    		frightdoor.setVisibility(View.VISIBLE);
	    }else {
    		frightdoor.setVisibility(View.GONE);
	    }
	    
	    if(((setData[3] & 0x08) == 0x08)) {
    		bleftdoor.setVisibility(View.VISIBLE);
	    }else {
    		bleftdoor.setVisibility(View.GONE);
	    }
	    
	    if(((setData[3] & 0x04) == 0x04)) {
    		brightdoor.setVisibility(View.VISIBLE);
	    }else {
    		brightdoor.setVisibility(View.GONE);
	    }
	    
	    if(((setData[3] & 0x10) == 0x10)) {
    		backdoor.setVisibility(View.VISIBLE);
	    }else {
    		backdoor.setVisibility(View.GONE);
	    }
	    
	    // Bit 0x10 drives both the rear door image above and this status row.
	    if(((setData[3] & 0x10) == 0x10)) {
    		fill_back.setBackgroundResource(R.drawable.am_t80_litnew);
    		img_back.setBackgroundResource(R.drawable.am_t80_on);
    		text_back.setText(R.string.carinfo_backcaron);
	    }else {
    		fill_back.setBackgroundResource(R.drawable.am_t80_litnew);
    		img_back.setBackgroundResource(R.drawable.am_t80_off);
    		text_back.setText(R.string.carinfo_backcaroff);
	    }

	    // Mask 31 (0x1F) covers the five door bits; any one set shows the unlocked state, e.g.
	    // 0x90 & 31 = 0x10 reads as unlocked.
	    if((setData[3] & 31) >  0) {
    		img_doorstates.setImageResource(R.drawable.am_t80_doorunlock);
    		text_doorstates.setText(R.string.carinfo_doorunlock);
	    }else {
    		img_doorstates.setImageResource(R.drawable.am_t80_off);
    		text_doorstates.setText(R.string.carinfo_doorlock);
	    }
	}
	else if( setData[2] == 2)
	{
	    // Bytes 3 and 4 form a big-endian 16-bit value, e.g. 0x01, 0x2C gives 300.
	    int data3 = (setData[3] & 0xff);
	    int data4 = (setData[4] & 0xff);
	    int dataALL = data3 * 256;
	    text_speed.setText(""+(dataALL + data4));
	    
	    // Hundredths: 0x04, 0xD2 = 1234 is shown as "12.34".
	    int data5 = (setData[5] & 0xff);
	    int data6 = (setData[6] & 0xff);
	    float dataALL1 = data5 * 256;
	    String str = String.format("%.2f",((dataALL1 + data6)*0.01)); 
	    text_runningspeed.setText(str);
	    
	    // Same scaling for battery voltage: 0x04, 0xB0 = 1200 shows "12.00V".
	    int data7 = (setData[7] & 0xff);
	    int data8 = (setData[8] & 0xff);
	    float dataALL2 = data7 * 256;
	    String str1 = String.format("%.2f",((dataALL2 + data8)*0.01)); 
	    text_battery.setText(str1+"V");
	    
	    int data9 = (setData[9] & 0xff);
	    int data10 = (setData[10] & 0xff);
	    
	    // signed 16-bit temperature in 0.1 units
	    int dataALL3 = data9 * 256 + data10;
	    // Values of 32768 and above are negative: 0xFF, 0x9C = 65436 becomes -100 and shows
	    // "-10.0".
	    if(dataALL3 >= 32768) {
		dataALL3 = dataALL3 - 65536;
	    }
	    String str2 = String.format("%.1f",((float) dataALL3 * 0.1)); 
	    text_temp.setText(str2);
	    
	    int data11 = (setData[11] & 0xff);
	    int data12 = (setData[12] & 0xff);
	    int data13 = (setData[13] & 0xff);
	    
	    // Three bytes form a 24-bit big-endian count, e.g. 0x01, 0x00, 0x00 gives 65536; a float
	    // holds every value up to 16777215 exactly.
	    float dataALL4 = (data11 * 256 * 256) + (data12 * 256) + data13;
	    
	    String str3 = String.format("%.0f",(dataALL4)); 
	    text_mileage.setText(str3);
	    
	    int data14 = (setData[14] & 0xff);
	    
	    // One unsigned byte shown as whole litres, e.g. 45 gives "45L".
	    String str4 = String.format("%.0f",(data14*1.0));
	    
	    text_oil.setText(str4+"L");
	    
	} else if(setData[2] == 3) {
	    // Page 3 changes only the oil (bit 0x80) and battery (bit 0x40) icons; their texts are
	    // left as set by other pages.
	    if(((setData[3] & 0x80) == 0x80)) {
    		img_oil.setBackgroundResource(R.drawable.am_t80_on);	
    		fill_oil.setBackgroundResource(R.drawable.am_t80_litnew);
	    }else {
    		img_oil.setBackgroundResource(R.drawable.am_t80_off);
    		fill_oil.setBackgroundResource(R.drawable.am_t80_litnew);
	    }
	    
	    if(((setData[3] & 0x40) == 0x40)) {
    		img_battery.setBackgroundResource(R.drawable.am_t80_on);
    		fill_battery.setBackgroundResource(R.drawable.am_t80_litnew);
	    }else {
    		img_battery.setBackgroundResource(R.drawable.am_t80_off);
    		fill_battery.setBackgroundResource(R.drawable.am_t80_litnew);
	    }
	}
    }
    
}
