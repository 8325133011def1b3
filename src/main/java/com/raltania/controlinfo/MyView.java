/*
 * Draws two pie-shaped parts of bitmaps as a gauge. Each pass draws a filled wedge into an
 * offscreen layer, then draws a bitmap with SRC_IN, so only the bitmap pixels inside the wedge
 * remain. onDraw draws the economy wedge with ic_nopres, then onGreen draws the green wedge with
 * ic_press on top. setData turns inputs into sweep angles, caps them at 365 and calls invalidate
 * to redraw.
 */
package com.raltania.controlinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class MyView extends View {

    public MyView(Context context) {
        super(context);
        initView(context);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private Bitmap bmpBg;
    private Bitmap bmpBg_green;
    private Bitmap bmpForbg_yellow;
    private PorterDuffXfermode mMode;
    private Paint mXferPaint;
    private RectF mOval;
    private Context mContext;
    private int mEconomy;
    private int mGreen;
    /**
     * 1.25 when the display width in pixels is anything other than 1024, otherwise 1.0.
     */
    private float mScal = 1.0f;
    

    void initView(Context context) {
    	mContext = context;
        setFocusable(true);
        bmpBg = BitmapFactory.decodeResource(getResources(),R.drawable.ic_press);
        bmpBg_green = BitmapFactory.decodeResource(getResources(),R.drawable.ic_press);
        bmpForbg_yellow = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nopres);
        
        mMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        mXferPaint = new Paint();
        mXferPaint.setColor(Color.RED);
        mXferPaint.setXfermode(mMode);
        

        mOval = new RectF();
        mOval.left = 0;
        mOval.top = 0;
        // Starting sweep angles in degrees, used until setData is first called.
        mEconomy = 320;
        mGreen = 330;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();	
        if (dm.widthPixels != 1024) {
        	mScal = 1.25f;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.save();
    	mXferPaint.setXfermode(null);
    	// An offscreen layer is needed so that SRC_IN blends only against the wedge drawn in it,
    	// not against what is already on the view.
    	int saveCount = canvas.saveLayer(0, 0, bmpBg.getWidth()
             , bmpBg.getWidth(), null,
             Canvas.MATRIX_SAVE_FLAG |
             Canvas.CLIP_SAVE_FLAG |
                 Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                 Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                 Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mOval.left = 0;
        mOval.top = 0;
    	mOval.right = bmpBg.getWidth();
    	mOval.bottom = bmpBg.getHeight();
        mXferPaint.setXfermode(null);

        // Starts 4 degrees clockwise from three o'clock; useCenter true fills a pie wedge, and the
        // null xfermode makes it the mask.
        canvas.drawArc(mOval, 4, mEconomy, true, mXferPaint);
    	mXferPaint.setXfermode(mMode);
        // SRC_IN keeps bitmap pixels only where the wedge has alpha, so the red paint color never
        // appears.
        canvas.drawBitmap(bmpForbg_yellow, 0, 0, mXferPaint);
        // restoreToCount composites the layer onto the view; the next restore pops the save() made
        // at the start.
        canvas.restoreToCount(saveCount);
        //another canvas.restore
        canvas.restore();
        
        // Drawn second, so the green wedge covers the economy wedge wherever they overlap.
        onGreen(canvas);
    }

    protected void onGreen(Canvas canvas) {
    	canvas.save();
    	mXferPaint.setXfermode(null);
    	// This layer is fixed at 300×300 px, so with CLIP_TO_LAYER nothing outside that square is
    	// drawn.
    	int saveCount = canvas.saveLayer(0, 0, 300
             , 300, null,
             Canvas.MATRIX_SAVE_FLAG |
             Canvas.CLIP_SAVE_FLAG |
                 Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                 Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                 Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mOval.left = 0;
        mOval.top = 0;
    	mOval.right = bmpBg.getWidth();
    	mOval.bottom = bmpBg.getHeight();
        mXferPaint.setXfermode(null);

        canvas.drawArc(mOval, 4, mGreen, true, mXferPaint);
    	mXferPaint.setXfermode(mMode);
        canvas.drawBitmap(bmpBg_green, 0, 0, mXferPaint);
        canvas.restoreToCount(saveCount);
        //another canvas.restore
        canvas.restore();
        
    }
    
    public void setData(int green, int economy)
    {
    	// Offsets map inputs to sweeps, e.g. economy 100 gives 272 degrees; economy 200 gives 372,
    	// which is capped at 365 (a full circle).
    	mEconomy = economy + 172;
    	if (mEconomy >= 365) {
    		mEconomy = 365;
    	}
    	mGreen = green + 173;
    	if (mGreen >= 365) {
    		mGreen = 365;
    	}
    	// Asks for a redraw so that onDraw and onGreen use the new sweeps.
    	invalidate();
    }
}
