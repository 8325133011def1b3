/*
 * Draws a vertical bar gauge: a background bitmap with a bar bitmap centred on it and clipped from
 * the top, so only the lower part in proportion to the value shows. setVal stores the value and
 * scale and redraws.
 */
package com.raltania.controlinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The field defaults are replaced in the constructor with sizes measured from the bitmaps.
 */
public class fuelcarcell extends View {
    private Bitmap mBgBitmap;
    private Bitmap mThumbBitmap;
    private int mVal = 0;
    private int mMax = 185;
    private int max = 185;
    private int left = 6;
    private int top = 7;
    private int right = 16;
    private int bottom = 192;
    public fuelcarcell(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res =  context.getResources();
        mBgBitmap = BitmapFactory.decodeResource(res, R.drawable.barbg);
        mThumbBitmap = BitmapFactory.decodeResource(res, R.drawable.bar);
        // Full bar height in pixels is the thumb bitmap's height, and the bar is centred in the
        // background.
        max = mThumbBitmap.getHeight();
        left = (mBgBitmap.getWidth()-mThumbBitmap.getWidth())/2;
        top = (mBgBitmap.getHeight()-mThumbBitmap.getHeight())/2;
        bottom = top + mThumbBitmap.getHeight();
        right = left + mThumbBitmap.getWidth();
        // Shifts the drawn bar and its clip 4 pixels to the right of centre.
        left += 4;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division happens before the float conversion: with max 185, mVal 40 and mMax
        // 100, the result is 7400/100 = 74 pixels.
        float mm = mVal * max / mMax;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.RED);
        canvas.save();
        canvas.drawBitmap(mBgBitmap, 0, 0, mPaint);
        canvas.restore();
        canvas.save();
        // The clip top sits mm pixels above the bar's bottom, so an mm of 74 with top 7 and bottom
        // 192 shows rows 118 to 192.
        canvas.clipRect(left, max - mm+top, right, bottom);
        canvas.drawBitmap(mThumbBitmap, left, top, mPaint);
        canvas.restore();

    }

    public void setVal(int val, int max){
        // 65535 is shown as an empty bar; values above max are drawn full.
        if (val==65535){
            mMax = max;
            mVal = 0;
        }else if (val > max){
            mMax = max;
            mVal = max;
        }else{
            mMax = max;
            mVal = val;
        }
        invalidate();
    }
}
