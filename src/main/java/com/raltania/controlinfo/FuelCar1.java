/*
 * Displays three summary values, a current fuel reading and a row of fifteen earlier readings, all
 * parsed from raw byte arrays. Callers hand frames to setBaseinfo, setCurinfo and set15info. These
 * decode each frame into fields and post a delayed message to mHandler. handleMessage later copies
 * those fields into the views, and skips the update if onCreateView has not run yet. Clear and
 * history clicks go to the FuelCar1Callback set through setFuelcar1Call, and are ignored while
 * none is set.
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

/**
 * 油耗界面1
 *
 */
public class FuelCar1 extends Fragment{
    private TextView mAveragespeed;//平均车速
    private TextView mTraveltime;//行车时间
    private TextView mMileage;//里程
    private TextView mDan1;//15分钟油耗单位
    private TextView mDan2;//当前油耗单位

    private ImageView mFcurdan;
    private fuelcarcell mCurcell;

    private ImageView mF15dan;
    /**
     * Index 0 is the cell with id earth14 and index 14 is earth0, so the array runs opposite to
     * the id numbering.
     */
    private fuelcarcell[] mFuelCell = new fuelcarcell[15];

    /**
     * Texts for mAveragespeed, mTraveltime and mMileage, built in setBaseinfo and shown by message
     * 0.
     */
    private String[] mBaseinfo = new String[3];
    /**
     * Low two bits of a unit byte; 0, 1 and 2 select the MPG, KM/L and L/100KM displays, while 3
     * matches no branch and leaves the display unchanged.
     */
    private int mDanmode = 0;
    private int mDan15mode = 0;
    private int curfuel = 0;
    /**
     * Stored in reverse of arrival order; see set15info.
     */
    private int[] mFuel15info = new int[15];
    private FuelCar1Callback mCallback = null;

    public interface FuelCar1Callback
    {
        void clear();
        void history();
    }

    public void setFuelcar1Call(FuelCar1Callback callBack)
    {
        mCallback = callBack;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fuelcar1, container, false);

        mAveragespeed = (TextView)v.findViewById(R.id.pingjunchesu);
        mTraveltime = (TextView)v.findViewById(R.id.xingchehsishi);
        mMileage = (TextView)v.findViewById(R.id.licheng);
        mDan1 = (TextView)v.findViewById(R.id.dan1);
        mDan2 = (TextView)v.findViewById(R.id.dan2);

        mFcurdan = (ImageView)v.findViewById(R.id.curfueldanwei);
        mCurcell = (fuelcarcell)v.findViewById(R.id.cur);

        mF15dan = (ImageView)v.findViewById(R.id.curfuel15danwei);
        mFuelCell[0] = (fuelcarcell)v.findViewById(R.id.earth14);
        mFuelCell[1] = (fuelcarcell)v.findViewById(R.id.earth13);
        mFuelCell[2] = (fuelcarcell)v.findViewById(R.id.earth12);
        mFuelCell[3] = (fuelcarcell)v.findViewById(R.id.earth11);
        mFuelCell[4] = (fuelcarcell)v.findViewById(R.id.earth10);

        mFuelCell[5] = (fuelcarcell)v.findViewById(R.id.earth9);
        mFuelCell[6] = (fuelcarcell)v.findViewById(R.id.earth8);
        mFuelCell[7] = (fuelcarcell)v.findViewById(R.id.earth7);
        mFuelCell[8] = (fuelcarcell)v.findViewById(R.id.earth6);
        mFuelCell[9] = (fuelcarcell)v.findViewById(R.id.earth5);

        mFuelCell[10] = (fuelcarcell)v.findViewById(R.id.earth4);
        mFuelCell[11] = (fuelcarcell)v.findViewById(R.id.earth3);
        mFuelCell[12] = (fuelcarcell)v.findViewById(R.id.earth2);
        mFuelCell[13] = (fuelcarcell)v.findViewById(R.id.earth1);
        mFuelCell[14] = (fuelcarcell)v.findViewById(R.id.earth0);

        Button clearButton = (Button)v.findViewById(R.id.clear);
        Button historyButton = (Button)v.findViewById(R.id.history);

        TextView textViewnum15 = (TextView)v.findViewById(R.id.fuelcartag15);
        TextView textViewnum10 = (TextView)v.findViewById(R.id.fuelcartag10);
        TextView textViewnum5 = (TextView)v.findViewById(R.id.fuelcartag5);
        TextView textViewnum1 = (TextView)v.findViewById(R.id.fuelcartag1);
        TextView textViewnum0 = (TextView)v.findViewById(R.id.fuelcartag0);

        textViewnum15.setText(String.format("%d m", 15));
        textViewnum10.setText(String.format("%d", 10));
        textViewnum5.setText(String.format("%d", 5));
        textViewnum1.setText(String.format("%d", 1));
        textViewnum0.setText("now");

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, the click does nothing.
                if(mCallback != null)
                    mCallback.clear();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null)
                    mCallback.history();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private String getTimeFormatValue(long time)
    {
        // Splits a count by 60 into two zero-padded fields, so 125 gives "02:05".
        return MessageFormat.format("{0,number,00}:{1,number,00}", time/60, time%60);
    }

    /**
     * Needs at least seven bytes: three big-endian 16-bit values in bytes 0..5 and a unit byte at
     * 6.
     */
    public void setBaseinfo(byte[] dat)
    {
        for(int i=0; i<3; i++)
        {
            // Big-endian pair: 0x01, 0x2C gives 300, which for i==0 becomes "30.0" after scaling
            // by 0.1.
            int mm = (dat[i*2]&0xff)*256+(dat[i*2+1]&0xff);
            if(i==0)
                mBaseinfo[i] = String.format("%.1f", mm*0.1f);
            else if(i==1)
                mBaseinfo[i] = getTimeFormatValue(mm);
            else
                mBaseinfo[i] = String.valueOf(mm);
        }
        //unit
        int level = dat[6]&0x03;
        // Only unit codes 1 and 2 keep the numbers; 0 or 3 replace all three texts with dashes.
        if(level==1)
        {
            mBaseinfo[0] +="MILE/H";
            mBaseinfo[2] +="MILE";
        }
        else if(level==2)
        {
            mBaseinfo[0] +="KM/H";
            mBaseinfo[2] +="KM";
        }
        else
        {
            mBaseinfo[0] ="--";
            mBaseinfo[1] ="--:--";
            mBaseinfo[2] ="--";
        }
        // Dropping any pending message before posting a new one collapses frames that arrive
        // within 200 ms into a single view update with the latest values.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * Expects three bytes: unit code in the low bits of byte 0 and a big-endian value in bytes 1
     * and 2, so {0x02, 0x01, 0x2C} gives mode 2 and 300.
     */
    public void setCurinfo(byte[] dat)
    {
        mDanmode = dat[0]&0x03;
        curfuel = dat[1]&0xff;
        curfuel= curfuel*256+(dat[2]&0xff);
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Expects at least 31 bytes: a unit byte, then fifteen big-endian pairs.
     */
    public void set15info(byte[] dat)
    {
        mDan15mode = dat[0]&0x03;
        for(int i=0; i<15; i++)
        {
            int mm = (dat[i*2+1]&0xff)*256+(dat[i*2+2]&0xff);
            // The first pair lands at index 14, which the earth0 cell draws; the last pair lands
            // at index 0, drawn in earth14.
            mFuel15info[14-i] = mm;
        }
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessageDelayed(2, 200);
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the fragment
     * and reads fields the setters wrote earlier.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Before onCreateView the views are null; the message is consumed and nothing is drawn
            // until the next frame arrives.
            if(mAveragespeed == null)
                return;

            if(msg.what == 0)
            {
                mAveragespeed.setText(mBaseinfo[0]);
                mTraveltime.setText(mBaseinfo[1]);
                mMileage.setText(mBaseinfo[2]);
            }
            else if(msg.what == 1)
            {
                if(mDanmode == 0)
                {
                    mFcurdan.setBackgroundResource(R.drawable.mel0_m);
                    // Unit mode 0 passes 600 as the second setVal argument, while modes 1 and 2
                    // pass 300.
                    mCurcell.setVal(curfuel, 600);
                    mDan2.setText("MPG");
                }
                else if(mDanmode == 1)
                {
                    mFcurdan.setBackgroundResource(R.drawable.fue00_l);
                    mCurcell.setVal(curfuel, 300);
                    mDan2.setText("KM/L");
                }
                else if(mDanmode == 2)
                {
                    mFcurdan.setBackgroundResource(R.drawable.fue00_l);
                    mCurcell.setVal(curfuel, 300);
                    mDan2.setText("L/100KM");
                }
            }
            else if(msg.what == 2)
            {
                if(mDan15mode == 0)
                {
                    mF15dan.setBackgroundResource(R.drawable.mel0_m);
                    for(int i=0; i<15; i++)
                    {
                        // Every history cell gets the same second argument as the current reading
                        // does in this mode.
                        mFuelCell[i].setVal(mFuel15info[i], 600);
                    }
                    mDan1.setText("MPG");
                }
                else if(mDan15mode == 1)
                {
                    mF15dan.setBackgroundResource(R.drawable.fue00_l);
                    for(int i=0; i<15; i++)
                    {
                        mFuelCell[i].setVal(mFuel15info[i], 300);
                    }
                    mDan1.setText("KM/L");
                }
                else if(mDan15mode == 2)
                {
                    mF15dan.setBackgroundResource(R.drawable.fue00_l);
                    for(int i=0; i<15; i++)
                    {
                        mFuelCell[i].setVal(mFuel15info[i], 300);
                    }
                    mDan1.setText("L/100KM");
                }
            }
        }
    };

}
