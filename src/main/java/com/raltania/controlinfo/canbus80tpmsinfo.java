/*
 * Shows tyre temperature and pressure for four wheels and colours the pressure readings by alarm
 * state. onCreate binds the views, opens RequestSerialData with processData as its callback, and
 * then replays the frames stored in the system settings "Canbus80Data38" and "Canbus80Data39".
 * This shows the stored readings before any new frame arrives. Frame 0x38 fills the temperature
 * and pressure texts, and frame 0x39 sets their colours. The checkbox writes the
 * "tpms_alarm_prompt" setting as 1 or 0.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class canbus80tpmsinfo extends Activity {
	private RequestSerialData mRequestSerialData = null;
	private TextView f_left_data;
	private TextView f_right_data;
	private TextView b_right_data;
	private TextView b_left_data;
	private TextView f_left_temp;
	private TextView f_right_temp;
	private TextView b_right_temp;
	private TextView b_left_temp;
	private CheckBox mAlarm_prompt;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.canbus80tpmsinfo);
		findView();
		mRequestSerialData = new RequestSerialData(canbus80tpmsinfo.this, new RequestSerialData.SerialData() {
					public void openSerialData(byte[] syncdata) {
						processData(syncdata);
					}
				});
		// The stored frame is a comma-separated list of decimal byte values.
		String mStr=Settings.System.getString(getContentResolver(), "Canbus80Data38");
		if(mStr!=null){
			processData(getData(mStr.split(",")));
		}
		mStr=Settings.System.getString(getContentResolver(), "Canbus80Data39");
		if(mStr!=null){
			processData(getData(mStr.split(",")));
		}	
		
	}
	/**
	 * Each field is parsed as decimal and cut to a byte: "200" becomes −56, which the setters mask
	 * back to 200. A non-numeric field makes parseInt throw.
	 */
	private byte[] getData(String[]str){
		byte[] info=new byte[str.length];
		for(int i=0;i<info.length;i++){
			info[i]=(byte)Integer.parseInt(str[i]);
		}
		return info;
	}
	
	private void processData(byte[] info){
		// Frame 0x38 reads indexes 2 to 9 and frame 0x39 reads indexes 2 and 3; a shorter frame
		// is ignored.
		if(info.length>2){
			if(info[0]==0x38 && info.length>9){
				setViewTemp(f_left_temp, info[2]);
				setViewTemp(f_right_temp, info[3]);
				setViewTemp(b_left_temp, info[4]);
				setViewTemp(b_right_temp, info[5]);
				
				setViewTpms(f_left_data, info[6]);
				setViewTpms(f_right_data, info[7]);
				setViewTpms(b_left_data, info[8]);
				setViewTpms(b_right_data, info[9]);
				
			}else if(info[0]==0x39 && info.length>3){
				// Each byte carries two wheel codes, in bits 5–7 and bits 2–4. For example, 0x1C
				// gives 0 (white) for the first and 7 (red) for the second. The shift on the
				// signed byte can give a negative value, such as −3 for 0xA0, but that is still
				// nonzero and shows red.
				setViewAlert(f_left_data, info[2]>>5);
				setViewAlert(f_right_data, (info[2]>>2)&0x7);
				setViewAlert(b_left_data, info[3]>>5);
				setViewAlert(b_right_data, (info[3]>>2)&0x7);
			}
		}
	}
	private void findView(){
		f_left_data=(TextView)findViewById(R.id.f_left_data);
		f_right_data=(TextView)findViewById(R.id.f_right_data);
		b_left_data=(TextView)findViewById(R.id.b_left_data);
		b_right_data=(TextView)findViewById(R.id.b_right_data);

		f_left_temp=(TextView)findViewById(R.id.f_left_temp);
		f_right_temp=(TextView)findViewById(R.id.f_right_temp);
		b_left_temp=(TextView)findViewById(R.id.b_left_temp);
		b_right_temp=(TextView)findViewById(R.id.b_right_temp);

		mAlarm_prompt=(CheckBox)findViewById(R.id.alarm_prompt);
		// Defaults to 1 when the setting is absent, so the checkbox starts checked.
		int data=Settings.System.getInt(										//获得胎压报警提示开关状态
				getContentResolver(), "tpms_alarm_prompt", 1);
		mAlarm_prompt.setChecked(data==1);
		mAlarm_prompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mAlarm_prompt.isChecked()){
					Settings.System.putInt(getContentResolver(), "tpms_alarm_prompt", 1);
					mAlarm_prompt.setChecked(true);
				}else{
					Settings.System.putInt(getContentResolver(), "tpms_alarm_prompt", 0);
					mAlarm_prompt.setChecked(false);
				}
			}
		});
	}
	private void setViewTemp(TextView mView,byte bit){
		if(mView!=null){
			// Temperature is stored with an offset of 40: a raw 65 is shown as 25.
			int t=(bit & 0xFF)-40;
			mView.setVisibility(View.VISIBLE);
			mView.setText(t + getString(R.string.temp_un));
		}
	}
	private void setViewTpms(TextView mView,byte bit){
		if(mView!=null){
			// Pressure is the raw byte times 1.373 kPa, so 180 is shown as 247.1. A raw 0xFF marks
			// no reading and hides the view.
			float d=((bit & 0xFF)*1.373f);
			if((bit & 0xFF)!=0xff){
				mView.setVisibility(View.VISIBLE);
				mView.setText(String.format(" %.1f", d)+" KPa" );
			}else{
				mView.setVisibility(View.GONE);
			}
		}
	}
	
	private void setViewAlert(TextView mView,int bit){
		if(mView!=null){
			if(bit!=0){
				mView.setTextColor(Color.RED);
			}else{
				mView.setTextColor(Color.WHITE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mRequestSerialData != null) {
			mRequestSerialData.closeSerialData();
		}
		super.onDestroy();
	}

}
