/*
 * Shows six fuel bars decoded from one byte frame, using the same deferred-draw pattern as the
 * trip page. setinfo decodes six big-endian values and a mode, then posts a Handler message 0
 * after 200 ms; the handler picks the drawable, scale and unit label from the mode and fills every
 * cell. Three buttons forward to an optional callback, which can be null.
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

public class FuelCar60History extends Fragment {

	private int mDanmode = 0;
	
	private fuelcarcell[] mFuelCell = new fuelcarcell[6];
	/**
	 * Raw 16-bit values; entry i is drawn into mFuelCell[i].
	 */
	private int[] mFuelinfo = new int[6];
	private ImageView mImageViewdan;
	/**
	 * Becomes true in onActivityCreated; until then the handler drops its messages.
	 */
	private boolean onCreateViewEnd = false; 
	private Button fuelupdateButton;
	private Button fuelclearButton;
	private Button nowfuelButton;
	private TextView mDan;
	
	/**
	 * Null until setFuelcar2Call is called; each listener checks it, so earlier clicks are
	 * ignored.
	 */
	private FuelCar2Callback mCallback = null;
	
	public interface FuelCar2Callback{
        public void updata();
        public void clear();
        public void nowfuel();
	}
	
	public void setFuelcar2Call(FuelCar2Callback callBack) {
		mCallback = callBack;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fuel_car2, container, false);

        fuelupdateButton = (Button) v.findViewById(R.id.button_update);
        fuelclearButton = (Button) v.findViewById(R.id.button_clear2);
        nowfuelButton = (Button) v.findViewById(R.id.button_now);
        
        mImageViewdan = (ImageView) v.findViewById(R.id.image_fuelins2_dan);
        mDan = (TextView) v.findViewById(R.id.fuel_instant_dan);
        
        // mFuelinfo[i] is drawn into mFuelCell[i], so byte pair 0 goes to fuel_instant2_5 and pair
        // 5 to fuel_instant2.
        mFuelCell[0] = (fuelcarcell) v.findViewById(R.id.fuel_instant2_5);
        mFuelCell[1] = (fuelcarcell) v.findViewById(R.id.fuel_instant2_4);
        mFuelCell[2] = (fuelcarcell) v.findViewById(R.id.fuel_instant2_3);
        mFuelCell[3] = (fuelcarcell) v.findViewById(R.id.fuel_instant2_2);
        mFuelCell[4] = (fuelcarcell) v.findViewById(R.id.fuel_instant2_1);
        mFuelCell[5] = (fuelcarcell) v.findViewById(R.id.fuel_instant2);
        
        fuelupdateButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (mCallback  != null) {
        			mCallback.updata();
                }
        		}
        });
        
        fuelclearButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (mCallback  != null) {
        			mCallback.clear();
                }
        		}
        });
                
        nowfuelButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (mCallback  != null) {
        			mCallback.nowfuel();
                }
        		}
        });
        
        TextView m_now = (TextView) v.findViewById(R.id.m_now);
        m_now.setText("now");

        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onCreateViewEnd = true;
    }
    
    /**
     * Needs at least 13 bytes: six pairs in bytes 0-11 (high byte first) and the mode in the low
     * two bits of byte 12.
     */
    public void setinfo(byte[] dat) {
    	mDanmode = (dat[12] & 3);
    	for (int i = 0; i < 6; i++) {
    		// E.g. bytes 0x02, 0x58 give 600.
    		int mm = (dat[i * 2] & 0xff) * 256 + (dat[i * 2 + 1] & 0xff);
    		mFuelinfo[i] = mm;
    	}
    	
    	// Dropping the pending message before re-posting coalesces frames that arrive within 200
    	// ms into one redraw.
    	mHandler.removeMessages(0);
    	mHandler.sendEmptyMessageDelayed(0, 200);
    	
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    		
    		// Both checks keep views from being touched before they are inflated and the activity
    		// exists.
    		if (mImageViewdan == null) return;
    		if (!onCreateViewEnd) return;
    		if (msg.what == 0) {
    			// Mode 0 scales all six cells by 600, modes 1 and 2 by 300; mode 3 matches no
    			// branch, so nothing changes.
    			if (mDanmode == 0) {
    				mImageViewdan.setBackgroundResource(R.drawable.leadfuel);
    				mFuelCell[0].setVal(mFuelinfo[0], 600);
    				for (int j = 1; j < 6; j++)
    					mFuelCell[j].setVal(mFuelinfo[j], 600);
    				mDan.setText("MPG");
    			}
    			else if (mDanmode == 1) {
    				mImageViewdan.setBackgroundResource(R.drawable.hostfuel);
    				mFuelCell[0].setVal(mFuelinfo[0], 300);
    				for (int j = 1; j < 6; j++)
    					mFuelCell[j].setVal(mFuelinfo[j], 300);
    				mDan.setText("KM/L");
    			}
    			else if (mDanmode == 2) {
    				mImageViewdan.setBackgroundResource(R.drawable.hostfuel);
    				mFuelCell[0].setVal(mFuelinfo[0], 300);
    				for (int j = 1; j < 6; j++)
    					mFuelCell[j].setVal(mFuelinfo[j], 300);
    				mDan.setText("L/100KM");
    			}
    		}

        }
    };
}
