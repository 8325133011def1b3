/*
 * Shows the four tyre values and their warning labels from the serial link. onCreate inflates the
 * layout, binds the text views in findView, and then opens RequestSerialData with processData as
 * its callback. It requests data set 0x33 with command 0x90. A 0x33 reply fills the four value
 * fields and sets each warning label from a status byte. onDestroy closes the serial link.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class canbus55tpmsinfo extends Activity {

	private TextView f_left_data, f_right_data, b_left_data, b_right_data, f_left_report, f_right_report, b_left_report, b_right_report;

	private RequestSerialData mRequestSerialData = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raltania_canbus55tpmsinfo_view);
		// The views must be bound before the serial callback is created, because processData
		// writes to them without null checks.
		findView();


		mRequestSerialData = new RequestSerialData(this, new RequestSerialData.SerialData() {
			@Override
			public void openSerialData(byte[] buf) {

				processData(buf);
			}
		});


		// Requested only once at startup; the screen changes only when the reply arrives.
		byte datakey[] = { 0x33 };
		mRequestSerialData.SendCmdData((byte) 0x90, datakey, datakey.length);
	}

	private void processData(byte[] buf) {

		// Replies with any other first byte are ignored.
		if (buf[0] == 0x33) {
			// Each tyre value is a big-endian 16-bit pair: bytes 2-3 for front left, then 4-5, 6-7
			// and 8-9 for front right, back left and back right; 0x01, 0x2C shows as 300.
			f_left_data.setText(""+((buf[2] & 255) * 256 + (buf[3] & 255)));
			f_right_data.setText(""+((buf[4] & 255) * 256 + (buf[5] & 255)));
			b_left_data.setText(""+((buf[6] & 255) * 256 + (buf[7] & 255)));
			b_right_data.setText(""+((buf[8] & 255) * 256 + (buf[9] & 255)));
			
			// Bytes 12 to 15 are per-tyre status bytes in the same tyre order; bytes 10 and 11 are
			// not read.
			setViewReport(f_left_report,buf[12]);
			setViewReport(f_right_report,buf[13]);
			setViewReport(b_left_report,buf[14]);
			setViewReport(b_right_report,buf[15]);
		}

	}

	private void findView() {
		f_left_data = (TextView)findViewById(R.id.f_left_data);
		f_right_data = (TextView)findViewById(R.id.f_right_data);
		b_left_data = (TextView)findViewById(R.id.b_left_data);
		b_right_data = (TextView)findViewById(R.id.b_right_data);

		f_left_report = (TextView)findViewById(R.id.f_left_report);
		f_right_report = (TextView)findViewById(R.id.f_right_report);
		b_left_report = (TextView)findViewById(R.id.b_left_report);
		b_right_report = (TextView)findViewById(R.id.b_right_report);

	}
	
	/**
	 * Checks bit 2, then bit 1, then bit 0 and shows only the first message found, so 0x06 shows
	 * the getQuickair text. With none of these bits set the label is hidden but keeps its space in
	 * the layout.
	 */
	private void setViewReport(TextView mView, byte bit) {
		if (mView != null) {
			if ((bit & 4) != 0) {
				mView.setText(R.string.getQuickair);
				mView.setVisibility(View.VISIBLE);
			} else if ((bit & 2) != 0) {
				mView.setText(R.string.getverylowtire);
				mView.setVisibility(View.VISIBLE);
			}else if ((bit & 1) != 0) {
				mView.setText(R.string.getlowtire);
				mView.setVisibility(View.VISIBLE);
			}else {
				mView.setVisibility(View.INVISIBLE);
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
