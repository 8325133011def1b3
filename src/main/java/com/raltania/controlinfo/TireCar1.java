/*
 * Fragment that shows five tire readings and one extra text line. setDat and setDan store new text
 * and schedule a delayed Handler message, and handleMessage then copies the stored text into the
 * views. Calls that repeat within the delay collapse into a single redraw.
 */
package com.raltania.controlinfo;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TireCar1 extends Fragment {

	private TextView[] mTextTire = new TextView[6];
	private String[] mTiredat = new String[5];
	private String mTiredan = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tirecar1, container, false);
				
		mTextTire[0] = (TextView) v.findViewById(R.id.tire1_1);
		mTextTire[1] = (TextView) v.findViewById(R.id.tire1_2);
		// Indexes 2 and 3 are bound to tire1_4 and tire1_3, so data slot 2 shows on the view with
		// id tire1_4.
		mTextTire[2] = (TextView) v.findViewById(R.id.tire1_4);
		mTextTire[3] = (TextView) v.findViewById(R.id.tire1_3);
		mTextTire[4] = (TextView) v.findViewById(R.id.tire1_5);
		mTextTire[5] = (TextView) v.findViewById(R.id.tire1_6);
		
		int i = 0;
		for(i = 0 ; i < 5 ; i++) {
			mTextTire[i].setText("--");
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	public void setDat(byte[] dat,int mode,boolean hasAIR) {
		int i = 0;
		for(i = 0 ; i < 5 ; i++) {
			// 0xff means no reading. Mode 0 shows tenths (30 gives "3.0"), mode 1 the raw value,
			// and mode 2 the value times 2.5 (30 gives "75.0"). Any other mode leaves the slot's
			// earlier string in place.
			int m = (dat[i]&0xff);
			if(m == 0xff)
				mTiredat[i] = "--";
			else if(mode == 0) 
				mTiredat[i] = String.format ("%.1f",(m*0.1f));
			else if(mode == 1)
				mTiredat[i] = String.valueOf(m);
			else if(mode == 2)
				mTiredat[i] = String.format ("%.1f",(m*2.5f));
			
		}
		if(!hasAIR){
			mTiredat[4] = "--";
		}
		// Removing the pending message restarts the 300 ms wait, so only the latest values are
		// drawn.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 300);
	}
	
	public void setDan(String str) {
		mTiredan = str;
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1, 200);
	}
	
	/**
	 * Built without a Looper, so it runs on the thread that created the fragment, where the views
	 * are updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0) {
				for(int i = 0 ; i < 5 ; i++) {
					mTextTire[i].setText(mTiredat[i]);
				}
			}else if(msg.what == 1) {	
				mTextTire[5].setText(mTiredan);	
			}
		}
	};
}
