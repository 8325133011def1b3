/*
 * Shows a preference screen whose layout is chosen from the static MainActivity.canbustype read in
 * onCreate, and closes the host activity for any type without a layout. For types 8, 33 and 42 it
 * also shows or hides the "hybrid" and "tireinfo" sub-screens. initViewDis first applies flags
 * cached in SharedPreferences, then registers SyncReceiver for "com.raltania.sync" broadcasts and
 * sends a request through WritePort. Replies reach processData_am, which updates both the cache
 * and the screen. onDestroy unregisters the receiver for the same three types.
 */
package com.raltania.controlinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class ActivityPreFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{
    /**
     * Set in onAttach, which runs before onCreate, so it is ready for initViewDis, WritePort and
     * the receiver registration.
     */
    private Context mContext;
    private int canbustype = 0;
    private SharedPreferences sp;
    private PreferenceScreen hybrid_can33, tireinfo_can33;
    private byte[] setData = new byte[20];

    @Override
    public void onAttach(Activity activity)
    {
        this.mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Read once here; onDestroy tests the same field, so its receiver check matches the branch
        // taken below.
        canbustype = MainActivity.canbustype;
        if(canbustype == 1)
        {
            addPreferencesFromResource(R.xml.pref_darion);
        }
        else if(canbustype == 8||canbustype == 33||canbustype == 42)
        {
            addPreferencesFromResource(R.xml.pref_can33);
            // Must follow addPreferencesFromResource, because it looks up the "hybrid" and
            // "tireinfo" screens that this layout supplies.
            initViewDis();
        }
        else if(canbustype == 19)
        {
            addPreferencesFromResource(R.xml.pref_hond);
        }
        else if(canbustype == 21||canbustype == 36||canbustype == 76)
        {
            addPreferencesFromResource(R.xml.pref_buick_gl82);
        }
        else if(canbustype == 26)
            addPreferencesFromResource(R.xml.prb_dj);
		else if(canbustype == 27)
            addPreferencesFromResource(R.xml.prb_dj_an);
        else if(canbustype == 30)
            addPreferencesFromResource(R.xml.pref_dienak);
        else if(canbustype == 24)
            addPreferencesFromResource(R.xml.pref_haval);
        else if(canbustype == 41)
            addPreferencesFromResource(R.xml.pref_vw);
        else if(canbustype == 17||canbustype == 35)
            addPreferencesFromResource(R.xml.pref_mgd90);
        else if(canbustype == 47)
            addPreferencesFromResource(R.xml.pref_mazda6);
        else if(canbustype == 55)
            addPreferencesFromResource(R.xml.pref_toyota);
        else if(canbustype == 58)
            addPreferencesFromResource(R.xml.prefs_toyota14);
        else if(canbustype == 60)
            addPreferencesFromResource(R.xml.pref_mgs);
        else if(canbustype == 61||canbustype == 50)
            addPreferencesFromResource(R.xml.mg6_19b);	
	else if(canbustype == 64)
            addPreferencesFromResource(R.xml.mg6_19g);
        else if(canbustype == 80)
            addPreferencesFromResource(R.xml.pref_honadisp_2014);
	else if(canbustype == 81)
            addPreferencesFromResource(R.xml.mg6_19dispb);
        else
        {
            // Any unlisted type, including the default 0, has no layout, so the host activity is
            // closed.
            getActivity().finish();
        }
    }

    private void initViewDis()
    {
        hybrid_can33 = (PreferenceScreen) this.findPreference("hybrid");
        tireinfo_can33 = (PreferenceScreen) this.findPreference("tireinfo");
        // The cached flags let the screen open with the last reported availability before any
        // reply arrives; with no cached flag both screens start hidden.
        sp = mContext.getSharedPreferences("sysccanbus33", 0);
        if(!sp.getBoolean("hybrid_can33", false))
            getPreferenceScreen().removePreference(hybrid_can33);
        if(!sp.getBoolean("tireinfo_can33", false))
            getPreferenceScreen().removePreference(tireinfo_can33);
        IntentFilter itfl = new IntentFilter();
        itfl.addAction("com.raltania.sync");
        // Registered on mContext, so it must be unregistered in onDestroy under the same type
        // check.
        mContext.registerReceiver(SyncReceiver, itfl);
        // ask the canbus which optional pages (hybrid, tire info) are available
        WritePort(new byte[]{0x2e, (byte) 0x90, 0x02, 0x1f, 0, 0x4e});
    }

    /**
     * Only a byte array under the "syncdata" extra is handled; a missing extra is ignored.
     */
    private BroadcastReceiver SyncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.raltania.sync"))
            {
                byte[] SyncData = intent.getByteArrayExtra("syncdata");
                if(SyncData != null)
                    processData_am(SyncData);
            }
        }
    };

    @Override
    public void onDestroy()
    {
        // Same condition as the initViewDis branch in onCreate; unregistering a receiver that was
        // never registered throws, so the two type lists must stay equal.
        if(canbustype == 8||canbustype == 33||canbustype == 42)
            mContext.unregisterReceiver(SyncReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
    {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Returning false tells the framework not to store the new value for any preference that
        // uses this listener.
        return false;
    }

    /**
     * Sends the bytes as one audio parameter string, "canbus_rsp=" followed by decimal values
     * joined by commas; for example {0x2e, 0x90} becomes "canbus_rsp=46,144".
     */
    private void WritePort(byte[] data)
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        String dinfo = "";
        int length = data.length;
        for(int i=0; i<length; i++) {
            // Masking with 0xff turns negative bytes into 0..255 before formatting.
            dinfo += getNumberValue(data[i]&0xff);
            if(i<length-1)
                dinfo += ",";
        }
        am.setParameters("canbus_rsp=" + dinfo);
    }

    /**
     * Builds the decimal text from tens and units: 144 gives m=14, s=4 and "144", while 7 gives
     * m=0 and just "7".
     */
    private String getNumberValue(int number)
    {
        int m = number/10;
        int s = number%10;
        if(m==0)
            return "" + s;
        else
            return ""+m+s;
    }

    private void processData_am(byte[] syncdata)
    {
        byte cmd = syncdata[0];
        int alen = syncdata.length;
        // Needs at least four bytes so that indexes 2 and 3 exist; shorter arrays are dropped.
        if(alen > 3)
        {
            if(cmd == 0x1f)
            {
                for(int i=0; i<2; i++)
                    setData[i] = syncdata[i+2];

                // Bit 7 of byte 2 decides whether the hybrid screen is shown, and the choice is
                // committed so the next onCreate starts from it.
                if((setData[0]&0x80) == 0x80)
                {
                    sp.edit().putBoolean("hybrid_can33", true).commit();
                    getPreferenceScreen().addPreference(hybrid_can33);
                }
                else
                {
                    sp.edit().putBoolean("hybrid_can33", false).commit();
                    getPreferenceScreen().removePreference(hybrid_can33);
                }
            }
            else if(cmd == 0x25)
            {
                // Same decoding as the branch above, applied to the tire screen for command 0x25.
                for(int i=0; i<2; i++)
                    setData[i] = syncdata[i+2];

                if((setData[0]&0x80) == 0x80)
                {
                    getPreferenceScreen().addPreference(tireinfo_can33);
                    sp.edit().putBoolean("tireinfo_can33", true).commit();
                }
                else
                {
                    sp.edit().putBoolean("tireinfo_can33", false).commit();
                    getPreferenceScreen().removePreference(tireinfo_can33);
                }
            }
        }
    }
}
