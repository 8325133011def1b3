/*
 * Shows vehicle data received by broadcast: a battery percentage drawn as a filling circle, a
 * temperature state icon, title texts, a gear image, range and economy values, and a gauge in
 * MyView. The receiver is registered once the activity exists and unregistered with the view. Each
 * message copies up to 20 bytes into setData, then updasettings reads fixed byte positions and
 * refreshes every view. initView turns a 0 to 10000 level into a clip level plus a vertical shift
 * and horizontal squeeze of the water image.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class canbus45carinfo extends Fragment {
	private  TextView upper_title,lower_title;
	private ImageView batt_color;
	private Context mContext;
	private Intent temperatureIntent;
	private ImageView stall,imageSrc,waterLevel;
	private TextView range,economy;
	private TextView batt_info;
	/**
	 * Holds the last received frame; bytes beyond a shorter message keep their earlier values.
	 */
	private byte []setData=new byte[20];
	private float radius;
	private MyView myView;
	/**
	 * Divisor for the water image shift: 1.25 on any display not 1024 pixels wide.
	 */
	private float mScal=1.0f;
	
	
	@Override
	public void onAttach(Activity activity) {
		mContext=activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.canbus45_carinfo, null);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		temperatureIntent=new Intent("com.canbus.temperature");
		IntentFilter localIntentFilter=new IntentFilter();
		localIntentFilter.addAction("com.raltania.sync");
		mContext.registerReceiver(SyncReceiver, localIntentFilter);
		// Draws an initial 60 percent level before any data arrives.
		initView(6000);
	}

	@Override
	public void onStart() {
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
		super.onStop();
	}

	@Override
	public void onDestroyView() {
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
	private void processData(byte[] data) {
		byte type=data[0];
       	int alen=data.length;
       	// Messages of two bytes or fewer are ignored, and longer ones are cut to the 20-byte
       	// buffer.
       	if(alen>2) { 
           	int clen=Math.min(alen,setData.length);
           	for(int i=0;i<clen;i++) {
           		setData[i]=data[i];
           	}
           	updasettings();
       	}
	}
	private BroadcastReceiver SyncReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action.equals("com.raltania.sync")) {
	            byte[] data = intent.getByteArrayExtra("syncdata");
	            if(data !=null){
	            	processData(data);
	            }
			}
		}
	};
	private void findView(View view) {
		batt_color=(ImageView) view.findViewById(R.id.batt_color);
		batt_info=(TextView) view.findViewById(R.id.batt_info);
		upper_title=(TextView) view.findViewById(R.id.upper_title);
		lower_title=(TextView) view.findViewById(R.id.lower_title);
		stall=(ImageView) view.findViewById(R.id.stall);
		range=(TextView) view.findViewById(R.id.range);
		economy=(TextView) view.findViewById(R.id.economy);
		imageSrc=(ImageView) view.findViewById(R.id.imageSrc);
		waterLevel=(ImageView) view.findViewById(R.id.waterLevel);
		myView=(MyView)view.findViewById(R.id.myView1);
		DisplayMetrics dm=mContext.getResources().getDisplayMetrics();
		if(dm.widthPixels!=1024) {
			mScal=1.25f;
		}
	}
	private void updasettings() {
		
		// The low two bits of byte 6 pick the temperature icons: 2 gives on, 1 gives off, and 0 or
		// 3 gives the neutral pair.
		if ((setData[6]&3)==2) {
			waterLevel.setImageResource(R.drawable.canbus45_temperature_on);
			imageSrc.setImageResource(R.drawable.canbus45_temperature_on1);
		} else {
			if ((setData[6]&3)==1) {
				imageSrc.setImageResource(R.drawable.canbus45_temperature_off1);
				waterLevel.setImageResource(R.drawable.canbus45_temperature_off);
			} else {
				waterLevel.setImageResource(R.drawable.canbus45_temperature_no);
				imageSrc.setImageResource(R.drawable.canbus45_temperature_no1);
			}
		}
		batt_info.setText(""+(setData[5]&0xff));
		// Byte 5 is treated as a percentage, so 50 becomes level 5000.
		initView((setData[5]&0xff)*100);
		int data=(setData[7]&0xff);
		// the title strings are consecutive resources, selected by offset
		if (data<10) {
			upper_title.setText(mContext.getString(R.string.upper_title+data));
		} else {
			upper_title.setText(mContext.getString(R.string.upper_title_g+data%10));
		}
		data=(setData[8]&0xff);
		if (data<10) {
			lower_title.setText(mContext.getString(R.string.upper_title+data));
		} else {
			lower_title.setText(mContext.getString(R.string.upper_title_g+data%10));
		}
		stall.setBackgroundResource(R.drawable.canbus45_stall_8+(setData[4]&0xf));
		range.setText(""+(setData[0]&0xff)*2);
		economy.setText(""+(setData[1]&0xff)*2);

		// Bytes 2 and 3 form a big-endian 16-bit value scaled to 0..185, and the doubled economy
		// value, 0..510, is scaled to 0..190.
		data=((setData[2]&0xff)<<8)+(setData[3]&0xff);
		myView.setData((data*185/(0xffff)), (setData[1]&0xff)*2*190/510);
		
    }

	/**
	 * Clip-level band used for levels strictly between empty and full.
	 */
	static int starty=1200,endy=8700;

	void initView(int data) {
		int offset=0;
		// Exactly 0 and 10000 map to the clip extremes; anything else is squeezed into 1200..8700,
		// e.g. 6000 gives 1200+7500*6000/10000 = 5700.
		if (data==10000) {
			 offset=10000;
		} else if(data==0){
			offset=0;
		} else{
			offset=starty+(endy-starty)*data/10000;
		}
		int originalOffset1 = 5000 ;
		int originalOffset2 = 5000;
		int maxOffset = 10000;// 原来的级别范围是 0 - 10000
		ClipDrawable clip = (ClipDrawable) imageSrc.getDrawable();
		radius = clip.getIntrinsicHeight() / 2;
		clip.setLevel(offset);

		// The shift runs from +radius at level 0, through 0 at level 5000, to -radius at 10000.
		float translateY = (originalOffset1 - offset) * 1.f / originalOffset2 * radius;
		float scale = 1;   // 按照原高度 0 的时候，scale = 0，此时图片可见宽度是0，imagview是VISIABLE的，但此时的图片由于 但此时 scale 值是 0 imageview 其实是不可见的
		if (offset != originalOffset1) {
			// The width factor is the circle's chord at that height relative to its radius; at
			// level 5700 the shift is -0.14 radius, giving about 0.99, and at 0 or 10000 it falls
			// to 0.
			scale = (float) (Math.sqrt(radius * radius - translateY * translateY ) / radius);
		}
		
		waterLevel.setTranslationY(translateY/mScal);
		waterLevel.setScaleX(scale);
	}
}
