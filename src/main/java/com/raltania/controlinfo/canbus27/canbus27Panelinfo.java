/*
 * Mirrors the on-screen state of a control panel's buttons and knobs from byte frames broadcast
 * with the action "com.raltania.sync". The receiver takes the "syncdata" extra and hands it to
 * processData. processData copies the bytes after the command byte into setData, then branches:
 * command 0x21 highlights or clears a single button, and command 0x22 highlights a knob and may
 * spin the image view v. The handler stops that spin once 400 ms pass with no new knob data. The
 * receiver is registered in onCreate after the views are found, and unregistered in onDestroy.
 */
package com.raltania.controlinfo.canbus27;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import com.raltania.controlinfo.R;

public class canbus27Panelinfo extends Activity
{
	/**
	 * Payload of the latest frame, without its command byte. At most 16 bytes are copied, so a
	 * shorter frame leaves the higher slots holding values from earlier frames.
	 */
	private byte[] setData = new byte[16];
	private LinearInterpolator lin;
	private Animation operatingAnim;
	private ImageButton v;
	/**
	 * vol is the latest knob byte read as unsigned (0..255). vol2 is the previous value and is
	 * used to spot a repeated reading; both start at 0.
	 */
	private int vol=0;
	private int vol2=0;
	private ImageButton  top,ri,lf,dom;
	private Button  power, time,fav, prev, naxt, as,aux,upleft,upright,downleft,downright,
	band, cdc_aux, mute, tp, phone, media, load,rpt_nav,ok,back,
	config, eject, aud, record, tone, num1, num2, num3, num4, num5, num6,source,
	select,delete,home,play_pause,destination,info,nav;
	private Button volume_knob,choice_knob,choice_knob2;
	/**
	 * Stays true until the first changed knob value arrives. That first change only records the
	 * value and starts no animation.
	 */
	private boolean isOne = true;
	/**
	 * isOneNi and isOneSun stop the same direction's animation from restarting on every step. Each
	 * goes back to true on a direction change, a repeated value, or the handler timeout.
	 */
	private boolean isOneNi = true;
	private boolean isOneSun = true;
	/**
	 * Message 0 is the stop timeout. Senders remove any pending one before posting a new one 400
	 * ms ahead, so it only fires after 400 ms without fresh knob data.
	 */
	private Handler handler = new Handler(){//接收到消息后处理

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.what==0){
						isOneNi = true;
						isOneSun = true;
						v.clearAnimation();
					}
				}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// findView must come after setContentView, because it looks up views in this layout. The
		// receiver is registered last, so incoming frames never find the view fields unset.
		setContentView(R.layout.canbus27_panelinfo);
		findView();
		lin = new LinearInterpolator();
		IntentFilter itfl=new IntentFilter();
		itfl.addAction("com.raltania.sync");
		registerReceiver(SyncReceiver, itfl);
	}

	/**
	 * Frames shorter than 2 bytes are ignored, and so is any command other than 0x21 or 0x22. For
	 * example, the frame {0x21, 5, 1} gives count = min(2, 16) = 2, setData[0]=5 and setData[1]=1,
	 * which highlights tone.
	 */
	private void processData(byte [] syncdata)
	{
		int alen = syncdata.length;
		if(alen>1)
		{
			byte cmd = syncdata[0];
			// Capping at setData's length keeps longer frames from overrunning the array: a
			// 20-byte frame copies only bytes 1..16.
			int count = Math.min(alen-1, setData.length);
			if(cmd==0x21)
			{
				for(int i=0;i<count;i++)
				{
					setData[i] = syncdata[i+1];
				}

				updasettings21();
			}
			else if(cmd==0x22)
			{
				for(int i=0;i<count;i++)
				{
					setData[i] = syncdata[i+1];
				}
				updasettings22();
			}
		}
		
	}

	/**
	 * All three knobs are reset to bm_ani first, so at most one of them shows bm_ani2. setData[0]
	 * picks the knob: 1 is volume_knob, 2 is choice_knob and 3 is choice_knob2. Any other value
	 * highlights none and schedules the spin to stop after 400 ms.
	 */
	private void updasettings22()
	{
		choice_knob2.setBackgroundResource(R.drawable.bm_ani);
		volume_knob.setBackgroundResource(R.drawable.bm_ani);
		choice_knob.setBackgroundResource(R.drawable.bm_ani);
		if(setData[0]==3)
		{
			choice_knob2.setBackgroundResource(R.drawable.bm_ani2);
		setAnimation();}
		else if(setData[0]==2)
		{
			choice_knob.setBackgroundResource(R.drawable.bm_ani2);
		setAnimation();}
		else if(setData[0]==1)
		{
			volume_knob.setBackgroundResource(R.drawable.bm_ani2);
		setAnimation();}
		else
		{
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 400);
		}
	
		
	}
	/**
	 * setData[0] picks one of 44 buttons. setData[1]==1 sets bm_ani2 and any other value sets
	 * bm_ani. Codes outside 1..44, including negative bytes, change nothing. Only the chosen
	 * button changes; every other button keeps its last background.
	 */
	private void updasettings21()
	{
		switch(setData[0])
		{
				case 1:
				if(setData[1]==1)  power.setBackgroundResource(R.drawable.bm_ani2);
				else power.setBackgroundResource(R.drawable.bm_ani);break;
				case 2:
				if(setData[1]==1)  prev.setBackgroundResource(R.drawable.bm_ani2);
				else prev.setBackgroundResource(R.drawable.bm_ani);break;
				case 3:if(setData[1]==1)  naxt.setBackgroundResource(R.drawable.bm_ani2);
				else naxt.setBackgroundResource(R.drawable.bm_ani);break;
				case 4:if(setData[1]==1)  config.setBackgroundResource(R.drawable.bm_ani2);
				else config.setBackgroundResource(R.drawable.bm_ani);break;
				case 5:if(setData[1]==1)  tone.setBackgroundResource(R.drawable.bm_ani2);
				else tone.setBackgroundResource(R.drawable.bm_ani);break;
				case 6:if(setData[1]==1)  back.setBackgroundResource(R.drawable.bm_ani2);
				else back.setBackgroundResource(R.drawable.bm_ani);break;
				case 7:if(setData[1]==1)  band.setBackgroundResource(R.drawable.bm_ani2);
				else band.setBackgroundResource(R.drawable.bm_ani);break;
				case 8:if(setData[1]==1)  cdc_aux.setBackgroundResource(R.drawable.bm_ani2);
				else cdc_aux.setBackgroundResource(R.drawable.bm_ani);break;
				case 9:if(setData[1]==1)  mute.setBackgroundResource(R.drawable.bm_ani2);
				else mute.setBackgroundResource(R.drawable.bm_ani);break;
				case 10:if(setData[1]==1)  num1.setBackgroundResource(R.drawable.bm_ani2);
				else num1.setBackgroundResource(R.drawable.bm_ani);break;
				case 11:if(setData[1]==1)  num2.setBackgroundResource(R.drawable.bm_ani2);
				else num2.setBackgroundResource(R.drawable.bm_ani);break;
				case 12:if(setData[1]==1)  num3.setBackgroundResource(R.drawable.bm_ani2);
				else num3.setBackgroundResource(R.drawable.bm_ani);break;
				case 13:if(setData[1]==1)  num4.setBackgroundResource(R.drawable.bm_ani2);
				else num4.setBackgroundResource(R.drawable.bm_ani);break;
				case 14:if(setData[1]==1)  num5.setBackgroundResource(R.drawable.bm_ani2);
				else num5.setBackgroundResource(R.drawable.bm_ani);break;
				case 15:if(setData[1]==1)  num6.setBackgroundResource(R.drawable.bm_ani2);
				else num6.setBackgroundResource(R.drawable.bm_ani);break;
				case 16:if(setData[1]==1)  play_pause.setBackgroundResource(R.drawable.bm_ani2);
				else play_pause.setBackgroundResource(R.drawable.bm_ani);break;
				case 17:if(setData[1]==1)  eject.setBackgroundResource(R.drawable.bm_ani2);
				else eject.setBackgroundResource(R.drawable.bm_ani);break;
				case 18:if(setData[1]==1)  info.setBackgroundResource(R.drawable.bm_ani2);
				else info.setBackgroundResource(R.drawable.bm_ani);break;
				case 19:if(setData[1]==1)  time.setBackgroundResource(R.drawable.bm_ani2);
				else time.setBackgroundResource(R.drawable.bm_ani);break;
				case 20:if(setData[1]==1)  fav.setBackgroundResource(R.drawable.bm_ani2);
				else fav.setBackgroundResource(R.drawable.bm_ani);break;
				case 21:if(setData[1]==1)  as.setBackgroundResource(R.drawable.bm_ani2);
				else as.setBackgroundResource(R.drawable.bm_ani);break;
				case 22:if(setData[1]==1)  select.setBackgroundResource(R.drawable.bm_ani2);
				else select.setBackgroundResource(R.drawable.bm_ani);break;
				case 23:if(setData[1]==1)  top.setBackgroundResource(R.drawable.bm_ani2);
				else top.setBackgroundResource(R.drawable.bm_ani);break;
				case 24:if(setData[1]==1)  dom.setBackgroundResource(R.drawable.bm_ani2);
				else dom.setBackgroundResource(R.drawable.bm_ani);break;
				case 25:if(setData[1]==1)  lf.setBackgroundResource(R.drawable.bm_ani2);
				else lf.setBackgroundResource(R.drawable.bm_ani);break;
				case 26:if(setData[1]==1)  ri.setBackgroundResource(R.drawable.bm_ani2);
				else ri.setBackgroundResource(R.drawable.bm_ani);break;
				case 27:if(setData[1]==1)  upleft.setBackgroundResource(R.drawable.bm_ani2);
				else upleft.setBackgroundResource(R.drawable.bm_ani);break;
				case 28:if(setData[1]==1)  upright.setBackgroundResource(R.drawable.bm_ani2);
				else upright.setBackgroundResource(R.drawable.bm_ani);break;
				case 29:if(setData[1]==1)  downleft.setBackgroundResource(R.drawable.bm_ani2);
				else downleft.setBackgroundResource(R.drawable.bm_ani);break;
				case 30:if(setData[1]==1)  downright.setBackgroundResource(R.drawable.bm_ani2);
				else downright.setBackgroundResource(R.drawable.bm_ani);break;
				case 31:if(setData[1]==1)  aux.setBackgroundResource(R.drawable.bm_ani2);
				else aux.setBackgroundResource(R.drawable.bm_ani);break;
				case 32:if(setData[1]==1)  nav.setBackgroundResource(R.drawable.bm_ani2);
				else nav.setBackgroundResource(R.drawable.bm_ani);break;
				case 33:if(setData[1]==1)  destination.setBackgroundResource(R.drawable.bm_ani2);
				else destination.setBackgroundResource(R.drawable.bm_ani);break;
				case 34:if(setData[1]==1)  delete.setBackgroundResource(R.drawable.bm_ani2);
				else delete.setBackgroundResource(R.drawable.bm_ani);break;
				case 35:if(setData[1]==1)  record.setBackgroundResource(R.drawable.bm_ani2);
				else record.setBackgroundResource(R.drawable.bm_ani);break;
				case 36:if(setData[1]==1)  media.setBackgroundResource(R.drawable.bm_ani2);
				else media.setBackgroundResource(R.drawable.bm_ani);break;
				case 37:if(setData[1]==1)  rpt_nav.setBackgroundResource(R.drawable.bm_ani2);
				else rpt_nav.setBackgroundResource(R.drawable.bm_ani);break;
				case 38:if(setData[1]==1)  aud.setBackgroundResource(R.drawable.bm_ani2);
				else aud.setBackgroundResource(R.drawable.bm_ani);break;
				case 39:if(setData[1]==1)  load.setBackgroundResource(R.drawable.bm_ani2);
				else load.setBackgroundResource(R.drawable.bm_ani);break;
				case 40:if(setData[1]==1)  phone.setBackgroundResource(R.drawable.bm_ani2);
				else phone.setBackgroundResource(R.drawable.bm_ani);break;
				case 41:if(setData[1]==1)  tp.setBackgroundResource(R.drawable.bm_ani2);
				else tp.setBackgroundResource(R.drawable.bm_ani);break;
				case 42:if(setData[1]==1)  ok.setBackgroundResource(R.drawable.bm_ani2);
				else ok.setBackgroundResource(R.drawable.bm_ani);break;
				case 43:if(setData[1]==1)  home.setBackgroundResource(R.drawable.bm_ani2);
				else home.setBackgroundResource(R.drawable.bm_ani);break;
				case 44:if(setData[1]==1)  source.setBackgroundResource(R.drawable.bm_ani2);
				else source.setBackgroundResource(R.drawable.bm_ani);break;
		}
	}
	/**
	 * Reads setData[1] as the knob byte and uses bit 7 as the turn direction. For example, 0x85
	 * gives vol=133 and pos=0x80, which plays datu; 0x05 plays datu2. A value equal to the
	 * previous one stops the spin at once.
	 */
	private void setAnimation()
	{

		// Masking with 0xff turns the signed byte into 0..255, so 0x85 compares as 133 rather than
		// -123.
		vol = setData[1]&0xff;
		if(vol == vol2){
			v.clearAnimation();
			isOneNi = true;
			isOneSun = true;
			return ;
		}else{
			vol2 = vol;
		}
		// The first change after start only records vol2, which avoids a spin from a baseline of
		// 0.
		if(isOne){
			isOne = false;
		}else{
			// Only bit 7 is kept. It is compared as a byte because (byte)0x80 is -128.
			byte  pos = (byte) (setData[1]&0x80);

			// high bit set: knob turned the other way
			if(pos == (byte) 0x80){
				// The animation loads only if this direction is not already spinning, so steady
				// turning in one direction does not restart it each frame. Setting isOneSun lets
				// the opposite direction start fresh later.
				if(isOneNi){
					operatingAnim = AnimationUtils.loadAnimation(canbus27Panelinfo.this, R.anim.datu);
					operatingAnim.setInterpolator(lin);
					v.startAnimation(operatingAnim);
					isOneNi = false;
				}
				isOneSun = true;
			}else{


				// Mirror of the branch above for bit 7 clear, using the datu2 animation.
				if(isOneSun){
					operatingAnim = AnimationUtils.loadAnimation(canbus27Panelinfo.this, R.anim.datu2);
					operatingAnim.setInterpolator(lin);
					v.startAnimation(operatingAnim);
					isOneSun = false;
				}
				isOneNi = true;
			}

			// Each new knob step pushes the stop timeout back by 400 ms.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 400);
		}
	
	}
	/**
	 * Registered in onCreate and unregistered in onDestroy, so frames only arrive while the
	 * activity exists.
	 */
	private BroadcastReceiver	SyncReceiver=new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			// The filter carries only this action, so the check always passes for registered
			// deliveries.
			if(intent.getAction().equals("com.raltania.sync"))
			{
			 // A broadcast without the "syncdata" extra gives null and is skipped.
			 byte [] SyncData = intent.getByteArrayExtra("syncdata");
				if(SyncData != null)
					processData(SyncData);
			}

		}
	};

	@Override
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(SyncReceiver);
		super.onDestroy();
	}

	/**
	 * Caches every view by id. The casts assume the layout declares these view types, and it must
	 * run after setContentView, or the lookups return null.
	 */
	public void findView()
	{
		v=(ImageButton)this.findViewById(R.id.v);
		top=(ImageButton)this.findViewById(R.id.top);
		ri=(ImageButton)this.findViewById(R.id.ri);
		lf=(ImageButton)this.findViewById(R.id.lf);
		dom=(ImageButton)this.findViewById(R.id.dom);
		band=(Button)this.findViewById(R.id.band);
		cdc_aux=(Button)this.findViewById(R.id.cdc_aux);
		aux=(Button)this.findViewById(R.id.aux);
		mute=(Button)this.findViewById(R.id.mute);
		media=(Button)this.findViewById(R.id.media);
		prev=(Button)this.findViewById(R.id.prev);
		tone=(Button)this.findViewById(R.id.tone);
		back=(Button)this.findViewById(R.id.back);
		num1=(Button)this.findViewById(R.id.num1);
		num2=(Button)this.findViewById(R.id.num2);
		num3=(Button)this.findViewById(R.id.num3);
		num4=(Button)this.findViewById(R.id.num4);
		num5=(Button)this.findViewById(R.id.num5);
		num6=(Button)this.findViewById(R.id.num6);
		power=(Button)this.findViewById(R.id.power);
		aud=(Button)this.findViewById(R.id.aud);
		nav=(Button)this.findViewById(R.id.nav);
		phone=(Button)this.findViewById(R.id.phone);
		load=(Button)this.findViewById(R.id.load);
		naxt=(Button)this.findViewById(R.id.naxt);
		config=(Button)this.findViewById(R.id.config);
		info=(Button)this.findViewById(R.id.info);
		upleft=(Button)this.findViewById(R.id.upleft);
		downleft=(Button)this.findViewById(R.id.downleft);
		select=(Button)this.findViewById(R.id.select);
		upright=(Button)this.findViewById(R.id.upright);
		downright=(Button)this.findViewById(R.id.downright);
		fav=(Button)this.findViewById(R.id.fav);
		as=(Button)this.findViewById(R.id.as);
		time=(Button)this.findViewById(R.id.time);
		eject=(Button)this.findViewById(R.id.eject);
		rpt_nav=(Button)this.findViewById(R.id.rpt_nav);
		destination=(Button)this.findViewById(R.id.destination);
		play_pause=(Button)this.findViewById(R.id.play_pause);
		delete=(Button)this.findViewById(R.id.delete);
		record=(Button)this.findViewById(R.id.record);
		tp=(Button)this.findViewById(R.id.tp);
		ok=(Button)this.findViewById(R.id.ok);
		home=(Button)this.findViewById(R.id.home);
		source=(Button)this.findViewById(R.id.source);
		volume_knob=(Button)this.findViewById(R.id.volume_knob);
		choice_knob=(Button)this.findViewById(R.id.choice_knob);
		choice_knob2=(Button)this.findViewById(R.id.choice_knob2);
	}
}
