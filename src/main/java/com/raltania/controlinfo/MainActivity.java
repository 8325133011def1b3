/*
 * Chooses which car-info screen to show. It reads a CAN bus type from an audio parameter, then
 * uses the system property ro.product.customer with that type to add one fragment into id_content
 * or to replace the content with ActivityPreFragment. The activity finishes at once when the type
 * is 0.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;

import com.raltania.controlinfo.am.canbus1AmCarinfo;
import com.raltania.controlinfo.am.canbus1AmCarinfo2;

public class MainActivity extends Activity{
	/**
	 * Static, so it keeps its value for the life of the process; it stays 0 when the parameter
	 * cannot be parsed.
	 */
	public static int canbustype = 0;
	private final String TAG = "MainActivity";
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private String customer;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);
	
	getCanBusType();
	
	// The two customer branches apply only with bus type 1; any other customer with type 1 falls
	// through to the generic branch.
	customer = SystemProperties.get("ro.product.customer");
    if (customer != null && customer.equals("TZY") && canbustype == 1) {
    	manager = getFragmentManager();
                //开启事务
        transaction = manager.beginTransaction();

        canbus1AmCarinfo fragment = new canbus1AmCarinfo();
        transaction.add(R.id.id_content, fragment);
        //提交事务
        transaction.commit();
    }
    else if (customer != null && customer.equals("TZY2") && canbustype == 1) {
    	manager = getFragmentManager();
                //开启事务
        transaction = manager.beginTransaction();

        canbus1AmCarinfo2 fragment = new canbus1AmCarinfo2();
        transaction.add(R.id.id_content, fragment);
        //提交事务
        transaction.commit();
    }
    else if (canbustype == 45) {
    	manager = getFragmentManager();
                //开启事务
        transaction = manager.beginTransaction();

        canbus45carinfo fragment = new canbus45carinfo();
        transaction.add(R.id.id_content, fragment);
        //提交事务
        transaction.commit();
    }
    else {
    	// Type 0 means no bus was configured or parsing failed, so there is nothing to show.
    	if (canbustype != 0) {
		    // Unlike the branches above, this one replaces the whole window content
		    // (android.R.id.content), not the id_content container.
		    getFragmentManager().beginTransaction()
		    .replace(android.R.id.content, new ActivityPreFragment())
		    .commit();
    	} else
      	  finish();
    }
}

private void getCanBusType()
{
	AudioManager mAudioManager;
	mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	// Any parse failure, such as a non-numeric reply, is caught and ignored, leaving canbustype
	// unchanged.
	String canbus = mAudioManager.getParameters("cfg_canbus=");
	try {
		canbustype = Integer.parseInt(canbus);
  	} catch (Exception e) {
  	}
}

}
