/*
 * Shows six fuel readings in one unit chosen by the frame, with buttons that forward update, clear
 * and now-fuel requests to a FuelCar2Callback. setinfo decodes a frame into mDanmode and mFuelinfo
 * and posts a delayed message. mHandler then draws the values and hides any cell whose value is
 * 0xffff. Clicks are ignored until setFuelcar2Call has supplied a callback.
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

/**
 * 油耗界面2
 *
 */
public class FuelCar2 extends Fragment{

    private ImageView mImageViewdan;
    private TextView mDan;

    private int mDanmode = 0;
    /**
     * Index 0 is the cell with id fuel10l, and the ids fall to fuel5l at index 5.
     */
    private fuelcarcell[] mFuelCell = new fuelcarcell[6];
    private int[] mFuelinfo=new int[6];
    private FuelCar2Callback mCallback = null;

    public interface FuelCar2Callback
    {
        void updata();
        void clear();
        void nowfuel();
    }

    public void setFuelcar2Call(FuelCar2Callback callBack)
    {
        mCallback = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fuelcar2, container, false);

        Button fuelupdateButton = (Button)v.findViewById(R.id.fuelupdate);
        Button fuelclearButton = (Button)v.findViewById(R.id.fuelclear);
        Button nowfuelButton = (Button)v.findViewById(R.id.nowfuel);

        mImageViewdan = (ImageView)v.findViewById(R.id.fuelcartag6danwei);
        mDan = (TextView)v.findViewById(R.id.danwei);

        mFuelCell[0] = (fuelcarcell)v.findViewById(R.id.fuel10l);
        mFuelCell[1] = (fuelcarcell)v.findViewById(R.id.fuel9l);
        mFuelCell[2] = (fuelcarcell)v.findViewById(R.id.fuel8l);
        mFuelCell[3] = (fuelcarcell)v.findViewById(R.id.fuel7l);
        mFuelCell[4] = (fuelcarcell)v.findViewById(R.id.fuel6l);
        mFuelCell[5] = (fuelcarcell)v.findViewById(R.id.fuel5l);

        fuelupdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null)
                    mCallback.updata();
            }
        });

        fuelclearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null)
                    mCallback.clear();
            }
        });

        nowfuelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null)
                    mCallback.nowfuel();
            }
        });

        TextView textView = (TextView)v.findViewById(R.id.fuelcar2tag0);
        textView.setText("now");

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Expects at least 13 bytes: unit code in the low two bits of byte 0, then six big-endian
     * pairs, where 0x00, 0x96 gives 150.
     */
    public void setinfo(byte[] dat)
    {
        mDanmode = dat[0]&0x03;
        for(int i=0; i<6; i++)
        {
            int mm = (dat[i*2+1]&0xff)*256+(dat[i*2+2]&0xff);
            mFuelinfo[i] = mm;
        }
        // Removing the pending message first means several frames within 200 ms produce one redraw
        // with the last values.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * Bound to the thread that constructs the fragment; it reads the fields that setinfo writes.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Frames received before the view exists are not drawn, and the consumed message is
            // not posted again.
            if(mImageViewdan == null)
                return;

            if(msg.what == 0)
            {
                // A unit code of 3 matches no branch and leaves the display as it was.
                if(mDanmode == 0)
                {
                    mImageViewdan.setBackgroundResource(R.drawable.mel0_m);
                    // Value 0 always goes to cell 0 and, unlike the others, is never hidden.
                    mFuelCell[0].setVal(mFuelinfo[0], 600);
                    for(int j=1; j<6; j++)
                    {
                        // Values 1..5 fill the cells in reverse: j=1 goes to cell 5 (fuel5l) and
                        // j=5 goes to cell 1 (fuel9l).
                        mFuelCell[6-j].setVal(mFuelinfo[j], 600);
                        // 0xffff hides the cell; any other value makes it visible again, so a cell
                        // hidden by one frame can reappear with the next.
                        if(mFuelinfo[j] == 0xffff)
                            mFuelCell[6-j].setVisibility(View.INVISIBLE);
                        else
                            mFuelCell[6-j].setVisibility(View.VISIBLE);
                    }
                    mDan.setText("MPG");
                }
                else if(mDanmode == 1)
                {
                    mImageViewdan.setBackgroundResource(R.drawable.fue00_l);
                    // Modes 1 and 2 pass 300 instead of 600 and differ only in the unit text.
                    mFuelCell[0].setVal(mFuelinfo[0], 300);
                    for(int j=1; j<6; j++)
                    {
                        mFuelCell[6-j].setVal(mFuelinfo[j], 300);
                        if(mFuelinfo[j] == 0xffff)
                            mFuelCell[6-j].setVisibility(View.INVISIBLE);
                        else
                            mFuelCell[6-j].setVisibility(View.VISIBLE);
                    }
                    mDan.setText("KM/L");
                }
                else if(mDanmode == 2)
                {
                    mImageViewdan.setBackgroundResource(R.drawable.fue00_l);
                    mFuelCell[0].setVal(mFuelinfo[0], 300);
                    for(int j=1; j<6; j++)
                    {
                        mFuelCell[6-j].setVal(mFuelinfo[j], 300);
                        if(mFuelinfo[j] == 0xffff)
                            mFuelCell[6-j].setVisibility(View.INVISIBLE);
                        else
                            mFuelCell[6-j].setVisibility(View.VISIBLE);
                    }
                    mDan.setText("L/100KM");
                }
            }
        }
    };
}
