/*
 * Shows trip data and fuel-consumption bars decoded from raw byte frames. setBaseinfo and
 * set15info decode big-endian 16-bit values into fields, then post a delayed Handler message (what
 * 0, 1 or 2); drawing happens later in handleMessage. Each setter first removes its pending
 * message, so several frames within 200 ms lead to one redraw with the latest values. The handler
 * draws nothing until the views are inflated and onActivityCreated has run. The low two bits of a
 * mode byte pick the bar drawable, the setVal scale (600 or 300) and the unit label; the two
 * buttons forward to an optional callback.
 */
package com.raltania.controlinfo;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;

public class FuelCar60 extends Fragment {


	/**
	 * Preformatted text for message 0: [0] average speed, [1] travel time as "aa:bb", [2] mileage
	 * with one decimal, [3] distance unit label.
	 */
	private String[] mBaseinfo = new String[4];
	/**
	 * Taken from the low two bits of dat[10]; value 3 matches no branch in the handler, so the
	 * bars and labels keep their previous state.
	 */
	private int mDanmode = 0;
	private int mDan15mode = 0;
	private TextView mAveragespeed;
	private TextView mTraveltime;
	private TextView mMileage;
	private TextView mUnit_speed;
	private TextView mUnit_mileage;
	private int avgFuel = 0;
	private int optimalFuel = 0;
	private TextView mDan1;
	private TextView mDan2;
	private ImageView mFcurdan;

	private fuelcarcell mAvgFuel;
	private fuelcarcell mOptimalFuel;
	private ImageView mF15dan;	
	/**
	 * Raw 16-bit values, one per cell in mFuelCell at the same index.
	 */
	private int[] mFuel15info = new int[15];
	private fuelcarcell[] mFuelCell = new fuelcarcell[15];
	/**
	 * Set only in onActivityCreated; the handler returns early until then, so messages posted
	 * earlier are dropped rather than redrawn later.
	 */
	private boolean onCreateViewEnd = false; 
	
	/**
	 * Null until setFuelcar1Call is called; both button listeners check for null, so clicks before
	 * then do nothing.
	 */
	private FuelCar1Callback mCallback = null;
	
	public interface FuelCar1Callback{
        public void history();
        public void clear();
	}
	
	public void setFuelcar1Call(FuelCar1Callback callBack) {
		mCallback = callBack;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fuel_car1, container, false);

        mAveragespeed = (TextView) v.findViewById(R.id.avg_speed);
        mTraveltime = (TextView) v.findViewById(R.id.travel_time);
        mMileage = (TextView) v.findViewById(R.id.mileage);
        
        mUnit_speed = (TextView) v.findViewById(R.id.unit_kmph);
        mUnit_mileage = (TextView) v.findViewById(R.id.mileage_unit);
        
        mDan1 = (TextView) v.findViewById(R.id.fuel15_dan);
        mDan2 = (TextView) v.findViewById(R.id.fuelinstant_dan);
        
        mFcurdan = (ImageView) v.findViewById(R.id.fuel_bar_dan);
        
        mAvgFuel = (fuelcarcell) v.findViewById(R.id.fuel_col_avg);
        mOptimalFuel = (fuelcarcell) v.findViewById(R.id.fuel_col_optimal);
        
        mF15dan = (ImageView) v.findViewById(R.id.fuel15_dan1);
       
        // Cell order matters: mFuel15info[i] is drawn into mFuelCell[i], so byte pair i goes to
        // index i of this list (fuel_instant_10 first, fuel_instant_b7 last).
        mFuelCell[0] = (fuelcarcell) v.findViewById(R.id.fuel_instant_10);
        mFuelCell[1] = (fuelcarcell) v.findViewById(R.id.fuel_instant_9);
        mFuelCell[2] = (fuelcarcell) v.findViewById(R.id.fuel_instant_8);
        mFuelCell[3] = (fuelcarcell) v.findViewById(R.id.fuel_instant_7);
        mFuelCell[4] = (fuelcarcell) v.findViewById(R.id.fuel_instant_6);
        mFuelCell[5] = (fuelcarcell) v.findViewById(R.id.fuel_instant_5);
        mFuelCell[6] = (fuelcarcell) v.findViewById(R.id.fuel_instant_4);
        mFuelCell[7] = (fuelcarcell) v.findViewById(R.id.fuel_instant_3);
        mFuelCell[8] = (fuelcarcell) v.findViewById(R.id.fuel_instant_2);
        mFuelCell[9] = (fuelcarcell) v.findViewById(R.id.fuel_instant_1);
        mFuelCell[10] = (fuelcarcell) v.findViewById(R.id.fuel_instant);
        mFuelCell[11] = (fuelcarcell) v.findViewById(R.id.fuel_instant_b10);
        mFuelCell[12] = (fuelcarcell) v.findViewById(R.id.fuel_instant_b9);
        mFuelCell[13] = (fuelcarcell) v.findViewById(R.id.fuel_instant_b8);
        mFuelCell[14] = (fuelcarcell) v.findViewById(R.id.fuel_instant_b7);
        
        Button clearButton = (Button) v.findViewById(R.id.button_clear);        
        Button historyButton = (Button) v.findViewById(R.id.button_history);
        
        TextView mavg = (TextView) v.findViewById(R.id.m_avg);
        TextView mb10 = (TextView) v.findViewById(R.id.m_b10);
        TextView mb5 = (TextView) v.findViewById(R.id.m_b5);
        TextView mb1 = (TextView) v.findViewById(R.id.m_b1);
        TextView m0 = (TextView) v.findViewById(R.id.m_0);
        TextView m_optimal = (TextView) v.findViewById(R.id.m_optimal);
        
        // Fixed axis labels; they are not changed by any decoded frame.
        mavg.setText(String.format("%d m", 15));
        mb10.setText(String.format("%d", 10));
        mb5.setText(String.format("%d", 5));
        mb1.setText(String.format("%d", 1));
        m0.setText("avg");
        m_optimal.setText("optimal");
 
      
        clearButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (mCallback  != null) {
        			mCallback.clear();
                }
        		}
        });
        
        historyButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (mCallback  != null) {
        			mCallback.history();
                }
        		}
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onCreateViewEnd = true;
    }
    
    private String getTimeFormatValue(long time)
    {
    	// MessageFormat pads each part to at least two digits, e.g. time 125 gives "02:05" and
    	// time 6005 gives "100:05".
    	return MessageFormat.format("{0,number,00}:{1,number,00}", (time/60), (time%60));
    }
    
    /**
     * Needs at least 12 bytes: 0-1 average fuel, 2-3 mileage in tenths, 4-5 optimal fuel, 6-7
     * time, 8-9 speed, byte 10 mode, bit 0 of byte 11 distance unit.
     */
    public void setBaseinfo(byte[] dat) {
    	int mm = 0;
    	
    	// High byte first, each masked to 0..255, e.g. 0x01, 0x2C gives 300.
    	mm = (dat[8] & 0xff) * 256 + (dat[9] & 0xff);
    	mBaseinfo[0] = String.valueOf(mm);

    	mm = (dat[6] & 0xff) * 256 + (dat[7] & 0xff);
    	mBaseinfo[1] = getTimeFormatValue(mm);

    	mm = (dat[2] & 0xff) * 256 + (dat[3] & 0xff);
    	// Stored in tenths, e.g. 1234 becomes "123.4".
    	mBaseinfo[2] = String.format("%.1f", mm * 0.1f);

    	if ((dat[11] & 1) != 0) {
    		mBaseinfo[3] = "mile";
    	}
    	else {
    		mBaseinfo[3] = "km";
    	}
    	
    	// Removing the pending message before re-posting makes bursts of frames coalesce into one
    	// update 200 ms after the last one.
    	mHandler.removeMessages(0);
    	mHandler.sendEmptyMessageDelayed(0, 200);

    	mDanmode = (dat[10] & 3);
    	avgFuel = (dat[0] & 0xff);
    	avgFuel = avgFuel * 256 + (dat[1] & 0xff);

    	optimalFuel = (dat[4] & 0xff);
    	optimalFuel = optimalFuel * 256 + (dat[5] & 0xff);
    	
    	// 0xffff means no optimal value is available
    	if (optimalFuel == 0xffff) {
    		optimalFuel = 0;
    	}
    	// Message 1 is scheduled separately from message 0, so text and bars refresh
    	// independently.
    	mHandler.removeMessages(1);
    	mHandler.sendEmptyMessageDelayed(1, 200);
    };

    /**
     * Needs at least 61 bytes: 15 big-endian pairs in bytes 0-29 and the mode in the low two bits
     * of byte 60.
     */
    public void set15info(byte[] dat) {
    	mDan15mode = (dat[60] & 3);
    	for (int i = 0; i < 15; i++) {
    		int mm = (dat[i * 2] & 0xff) * 256 + (dat[i * 2 + 1] & 0xff);
    		mFuel15info[i] = mm;
    	}
    	mHandler.removeMessages(2);
    	mHandler.sendEmptyMessageDelayed(2, 200);

    }

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment; values written by the setters are read here up to 200 ms later.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    		
    		// Guards against messages that arrive before onCreateView has found the views.
    		if (mAveragespeed == null) return;
    		if (!onCreateViewEnd) return;
    		
    		if (msg.what == 0) {
    			mAveragespeed.setText(mBaseinfo[0]);
    			mTraveltime.setText(mBaseinfo[1]);
    			mMileage.setText(mBaseinfo[2]);
    			// The speed unit is always "KM/h", even when byte 11 selects "mile" for the
    			// distance.
    			mUnit_speed.setText("KM/h");
    			mUnit_mileage.setText(mBaseinfo[3]);
    		}
    		else if (msg.what == 1) {
    			if (mDanmode == 0) {
    				mFcurdan.setBackgroundResource(R.drawable.leadfuel);
    				// Mode 0 uses scale 600 for both bars; modes 1 and 2 use 300 and differ only
    				// in the label.
    				mAvgFuel.setVal(avgFuel, 600);
    				mOptimalFuel.setVal(optimalFuel, 600);
    				mDan2.setText("MPG");
    			}
    			else if (mDanmode == 1) {
    				mFcurdan.setBackgroundResource(R.drawable.hostfuel);
    				mAvgFuel.setVal(avgFuel, 300);
    				mOptimalFuel.setVal(optimalFuel, 300);
    				mDan2.setText("KM/L");
    			}
    			else if (mDanmode == 2) {
    				mFcurdan.setBackgroundResource(R.drawable.hostfuel);
    				mAvgFuel.setVal(avgFuel, 300);
    				mOptimalFuel.setVal(optimalFuel, 300);
    				mDan2.setText("L/100KM");
    			}
    		}
    		else if (msg.what == 2) {
    			// Same mode scheme as message 1, applied to all 15 cells with the mode from
    			// set15info.
    			if (mDan15mode == 0) {
    				mF15dan.setBackgroundResource(R.drawable.leadfuel);
    				for (int i = 0; i < 15; i++)
    					mFuelCell[i].setVal(mFuel15info[i], 600);
    				mDan1.setText("MPG");
    			}
    			else if (mDan15mode == 1) {
    				mF15dan.setBackgroundResource(R.drawable.hostfuel);
    				for (int i = 0; i < 15; i++)
    					mFuelCell[i].setVal(mFuel15info[i], 300);
    				mDan1.setText("KM/L");
    			}
    			else if (mDan15mode == 2) {
    				mF15dan.setBackgroundResource(R.drawable.hostfuel);
    				for (int i = 0; i < 15; i++)
    					mFuelCell[i].setVal(mFuel15info[i], 300);
    				mDan1.setText("L/100KM");
    			}
    		}
        }
    };
}
