/*
 * Shows tyre temperature, pressure and alert state for four wheels, using frames delivered by a
 * RequestSerialData callback. It also lets the user toggle a stored alarm-prompt flag. findView
 * binds the views before the callback is created, because processData writes straight into those
 * fields. Type 0x38 frames set the values, while type 0x39 frames only recolour the pressure
 * views, so colour and value arrive separately.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class canbus81tpmsinfo extends Activity {
	private TextView f_left_data;
	private TextView f_right_data;
	private TextView b_left_data;
	private TextView b_right_data;
	private TextView f_left_temp;
	private TextView f_right_temp;
	private TextView b_left_temp;
	private TextView b_right_temp;
	private CheckBox mAlarm_prompt;
	/**
	 * Kept so onDestroy can close the serial source; it stays null until onCreate assigns it.
	 */
	private RequestSerialData mRequestSerialData=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canbus81tpmsinfo);
		findView();
		mRequestSerialData = new RequestSerialData(this, new RequestSerialData.SerialData() {
			@Override
			public void openSerialData(byte[] buf) {
				processData(buf);
			}
		});
	}
	/**
	 * Type 0x38 needs at least 10 bytes: temperatures in bytes 2 to 5, pressures in 6 to 9. Type
	 * 0x39 holds alert levels in bytes 2 to 5. Wheel order is front left, front right, back left,
	 * back right; other types, and frames too short for theirs, are ignored.
	 */
	private void processData(byte[] buf) {
		if(buf[0]==(byte)0x38 && buf.length>9) {
			setViewTemp(f_left_temp,buf[2]);
			setViewTemp(f_right_temp,buf[3]);
			setViewTemp(b_left_temp,buf[4]);
			setViewTemp(b_right_temp,buf[5]);
			
			setViewTpms(f_left_data,buf[6]);
			setViewTpms(f_right_data,buf[7]);
			setViewTpms(b_left_data,buf[8]);
			setViewTpms(b_right_data,buf[9]);
		} else if(buf[0]==(byte)0x39 && buf.length>5) {
			setViewAlert(f_left_data,buf[2]);
			setViewAlert(f_right_data,buf[3]);
			setViewAlert(b_left_data,buf[4]);
			setViewAlert(b_right_data,buf[5]);
		}
	}
	private void findView() {
		f_left_data=(TextView) findViewById(R.id.f_left_data);
		f_right_data=(TextView) findViewById(R.id.f_right_data);
		b_left_data=(TextView) findViewById(R.id.b_left_data);
		b_right_data=(TextView) findViewById(R.id.b_right_data);
		f_left_temp=(TextView) findViewById(R.id.f_left_temp);
		f_right_temp=(TextView) findViewById(R.id.f_right_temp);
		b_left_temp=(TextView) findViewById(R.id.b_left_temp);
		b_right_temp=(TextView) findViewById(R.id.b_right_temp);
		
		mAlarm_prompt =(CheckBox) findViewById(R.id.alarm_prompt);
		
		// A missing setting defaults to 1, so the box starts checked; any stored value other than
		// 1 reads as unchecked.
		int alarm_prompt = Settings.System.getInt(this.getContentResolver(),
				"tpms_alarm_prompt",1);
		mAlarm_prompt.setChecked(alarm_prompt==1);
		mAlarm_prompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, isChecked already holds the toggled state, so 1 is
				// stored when checked and 0 otherwise.
				if(mAlarm_prompt.isChecked()) {
					Settings.System.putInt(canbus81tpmsinfo.this.getContentResolver(),
							"tpms_alarm_prompt",1);
					mAlarm_prompt.setChecked(true);
				} else {
					Settings.System.putInt(canbus81tpmsinfo.this.getContentResolver(),
							"tpms_alarm_prompt",0);
					mAlarm_prompt.setChecked(false);
				}
			}
		});
	}
	private void setViewTemp(TextView mView, byte bit) {
		if(mView==null) {
			return;
		}
		// The byte is read unsigned and offset by 40, so 0x41 (65) shows 25 degrees. Raw values
		// above 165 exceed 125 and hide the view.
		int t = (bit&0xFF) - 40;
		if(t>=-40 && t<=125) {
			mView.setVisibility(View.VISIBLE);
			mView.setText(t + getString(R.string.linch_degrees));
		} else {
			mView.setVisibility(View.GONE);
		}
	}
	private void setViewTpms(TextView mView, byte bit) {
		if(mView==null) {
			return;
		}
		// Each raw unit is 0.02745 bar, so 100 gives 2.745, shown as " 2.7 Bar". Raw 163 gives
		// about 4.47 and shows; raw 164 gives about 4.50 and is hidden.
		float d = (bit&0xFF)* 0.02745f;
		if(d<=4.5f) {
			mView.setVisibility(View.VISIBLE);
			mView.setText(String.format(" %.1f",d) + " Bar");
		} else {
			mView.setVisibility(View.GONE);
		}
	}
	private void setViewAlert(TextView mView, byte bit) {
		if(mView==null) {
			return;
		}
		// Only the colour changes, so the last 0x38 value stays on screen: 3 is yellow, 1 or 2
		// red, and anything else white.
		int b = bit&0xFF;
		if(b==3) {
			mView.setTextColor(Color.YELLOW);
		} else if(b==2 || b==1) {
			mView.setTextColor(Color.RED);
		} else {
			mView.setTextColor(Color.WHITE);
		}
	}
	@Override  
	protected void onDestroy() {
		if(mRequestSerialData!=null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();  
	}  
}
