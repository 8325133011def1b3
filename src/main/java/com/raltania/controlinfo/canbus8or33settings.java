/*
 * Shows the car's body and lighting settings, sends each change to the CAN bus controller, and
 * fills the controls from the controller's status replies. Outgoing frames start in SetCmdkey or
 * RequestCmdkey. SendCmdData wraps them with a header, a length and a checksum, and WritePort
 * hands them to the audio service as a decimal list. List-style settings send from
 * onPreferenceChange and checkboxes from onPreferenceTreeClick. onCreate registers SyncReceiver
 * and then asks for status 0x26. Each reply broadcast goes through processData into setData, and
 * updasettings or updasettings50 unpack its bits into the controls.
 */
package com.raltania.controlinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Settings screen that sends each changed option as a 0x83 frame and fills the controls from the
 * bit-packed status bytes in "com.raltania.sync" broadcasts.
 */
public class canbus8or33settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /**
     * List-style controls hold a numeric string and report through onPreferenceChange, while the
     * HCheckBoxPreference fields are handled in onPreferenceTreeClick; any of them is null when
     * its key is absent from the layout.
     */
    private SwitchboxPreference  mLockvol;
    private SwitchboxPreference  mSmartDoor;
    private HCheckBoxPreference  mCardoorspeed;
    private HCheckBoxPreference  mCardoorautomatic;
    private HCheckBoxPreference  mPlinkage;
    private HCheckBoxPreference  mRemoteunlock;
    private SwitchboxPreference  mAutolight;
    private HCheckBoxPreference  mDaylight;
    private SwitchboxPreference  mTimeSwitchLight;
    private SwitchboxPreference  mLightingTime;
    private SwitchboxPreference  mLightingTime_wai;
    private HCheckBoxPreference  mLockakey;
    private HCheckBoxPreference  mTwokeyunlock;
    private HCheckBoxPreference  mLinkagedoorlock;
    private SwitchboxPreference  mCloseDoorTime;
    private HCheckBoxPreference  mOpendoorflash;
    private HCheckBoxPreference  mAirautokey;
    private HCheckBoxPreference  mAirswitchautokey;

    /**
     * Holds the last four status bytes from a 0x26 reply; a 0x50 reply overwrites only index 0, so
     * the two readers share this buffer.
     */
    private byte[] setData = new byte[4];
    private AudioManager am;
    /**
     * Read from the audio service's cfg_canbus parameter in onCreate; it stays 0 when the
     * parameter does not parse and is raised to 0 when negative.
     */
    private int canbustype = 0;
    /**
     * Builds the decimal text of 0..255 from the tens part and the last digit, so 131 gives m=13
     * and s=1, which concatenate to "131"; a single digit such as 7 gives "7" with no leading
     * zero.
     */
    private String getNumberValue(int number){
        int m = number/10;
        int s = number%10;
        if(m==0)return "" + s;
        return "" + m + s;
    }
    /**
     * Masking with 0xFF sends each byte unsigned, so the command byte 0x83 goes out as 131 rather
     * than -125.
     */
    private void WritePort(byte[] data) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String dinfo = "";
        int i;
        for (i = 0; i < data.length; i++) {
            dinfo = dinfo + getNumberValue(data[i] & 0xFF);
            if (i < data.length - 1)
                dinfo = dinfo + ",";
        }
        am.setParameters("canbus_rsp=" + dinfo);
    }
    /**
     * Frame layout is 46, cmd, datalen, the data bytes, then a checksum, so the array is datalen+4
     * long; datalen must not exceed data.length.
     */
    private void SendCmdData(byte cmd, byte[] data, int datalen){
        byte[] cmddata = new byte[datalen+4];
        short crc = 0;
        cmddata[0]=46;
        cmddata[1]=cmd;
        cmddata[2]=(byte)(datalen&0xFF);
        // The checksum covers cmd, length and data but not the leading 46; signed bytes add into a
        // short, and only the low byte is kept, which matches the unsigned sum.
        crc = (short)(cmddata[1]+cmddata[2]);
        int i;
        for(i=0;i<datalen;i++){
            cmddata[i+3] = data[i];
            crc =  (short)(cmddata[i+3]+crc);
        }
        // Worked example: SetCmdkey(0x05, 3) sums 131+2+5+3 = 141 = 0x8D, and inverting gives
        // 0x72, so the line written is canbus_rsp=46,131,2,5,3,114.
        cmddata[datalen+3]= (byte)((crc&0xFF)^0xFF);
        WritePort(cmddata);
    }
    /**
     * Sends a two-byte 0x83 frame of setting key and value; every control on this screen goes out
     * this way.
     */
    private void SetCmdkey(byte key, byte dat){
        byte[] datakey = new byte[2];
        datakey[0] = key;
        datakey[1] = dat;
        SendCmdData((byte)0x83, datakey, datakey.length);
    }
    /**
     * Sends a one-byte 0x90 frame; onCreate uses it to ask for status 0x26, whose reply
     * processData decodes.
     */
    private void RequestCmdkey(byte key){
        byte[] datakey = new byte[1];
        datakey[0] = key;
        SendCmdData((byte)0x90,datakey,datakey.length);
    }
    public boolean onPreferenceChange(Preference preference, Object newValue){
        boolean parsed = false;
        final int value;
        try{
            // A new value that is not numeric makes the catch return false, so the change is
            // rejected.
            value = Integer.parseInt((String) newValue);
            parsed = true;
            // Comparing with the stored value skips resending when the same entry is chosen again.
            final int valueOld = Integer.parseInt(((SwitchboxPreference) preference).getValue());
            if (value == valueOld)return true;
        } catch (Exception e){
            // the new value was accepted once it parsed, even if the old one did not
            return parsed;
        }
        // Each list setting maps to its own key, with the chosen index sent unchanged as the value
        // byte.
        if (preference == mLockvol) {
            SetCmdkey((byte)0x05,(byte)value);
        } else if (preference == mSmartDoor) {
            SetCmdkey((byte)0x0F,(byte)value);
        } else if (preference == mAutolight) {
            SetCmdkey((byte)0x06,(byte)value);
        } else if (preference == mTimeSwitchLight) {
            SetCmdkey((byte)0x07,(byte)value);
        } else if (preference == mLightingTime) {
            SetCmdkey((byte)0x0C,(byte)value);
        } else if (preference == mCloseDoorTime) {
            SetCmdkey((byte)0x14,(byte)value);
        } else if(preference == mLightingTime_wai) {
            SetCmdkey((byte)0x0C,(byte)(value+0x04));
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
        // Each checkbox maps to one key and sends 1 or 0 from its checked state as read at this
        // point; the click is then passed on to the superclass.
        if (preference == mCardoorspeed) {
            if (mCardoorspeed.isChecked())
                SetCmdkey((byte)0x00,(byte)0x01);
            else
                SetCmdkey((byte)0x00,(byte)0x00);
        } else if (preference == mCardoorautomatic) {
            if (mCardoorautomatic.isChecked())
                SetCmdkey((byte)0x01,(byte)0x01);
            else
                SetCmdkey((byte)0x01,(byte)0x00);
        } else if (preference == mPlinkage) {
            if (mPlinkage.isChecked())
                SetCmdkey((byte)0x02,(byte)0x01);
            else
                SetCmdkey((byte)0x02,(byte)0x00);
        } else if (preference == mRemoteunlock) {
            if (mRemoteunlock.isChecked())
                SetCmdkey((byte)0x03,(byte)0x01);
            else
                SetCmdkey((byte)0x03,(byte)0x00);
        } else if (preference == mLockakey) {
            if (mLockakey.isChecked())
                SetCmdkey((byte)0x10,(byte)0x01);
            else
                SetCmdkey((byte)0x10,(byte)0x00);
        } else if (preference == mTwokeyunlock) {
            if (mTwokeyunlock.isChecked())
                SetCmdkey((byte)0x0D,(byte)0x01);
            else
                SetCmdkey((byte)0x0D,(byte)0x00);
        } else if (preference == mLinkagedoorlock) {
            if (mLinkagedoorlock.isChecked())
                SetCmdkey((byte)0x0E,(byte)0x01);
            else
                SetCmdkey((byte)0x0E,(byte)0x00);
        } else if (preference == mOpendoorflash) {
            if (mOpendoorflash.isChecked())
                SetCmdkey((byte)0x11,(byte)0x01);
            else
                SetCmdkey((byte)0x11,(byte)0x00);
        } else if (preference == mAirautokey) {
            if (mAirautokey.isChecked())
                SetCmdkey((byte)0x12,(byte)0x01);
            else
                SetCmdkey((byte)0x12,(byte)0x00);
        } else if (preference == mAirswitchautokey) {
            if (mAirswitchautokey.isChecked())
                SetCmdkey((byte)0x13,(byte)0x01);
            else
                SetCmdkey((byte)0x13,(byte)0x00);
        } else if (preference == mDaylight) {
            if (mDaylight.isChecked())
                SetCmdkey((byte)0x04,(byte)0x01);
            else
                SetCmdkey((byte)0x04,(byte)0x00);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        String strValue ;
        // The controls must be inflated from the layout before any of the findPreference lookups
        // below can succeed.
        addPreferencesFromResource(R.xml.canbus8or33settings);
        mLockvol = (SwitchboxPreference) findPreference("doorlockvol"); {
            if (mLockvol != null) {
                mLockvol.setOnPreferenceChangeListener(this);
                // Restores the saved choice under the same key, defaulting to "0", before any
                // status reply arrives.
                strValue = mLockvol.getSharedPreferences().getString("doorlockvol", "0");
                mLockvol.setValue(strValue);
            }
        }
        mSmartDoor = (SwitchboxPreference) findPreference("smartdoorlock"); {
            if (mSmartDoor != null) {
                mSmartDoor.setOnPreferenceChangeListener(this);
                strValue = mSmartDoor.getSharedPreferences().getString("smartdoorlock", "0");
                mSmartDoor.setValue(strValue);
            }
        }
        mAutolight = (SwitchboxPreference) findPreference("autolight"); {
            if (mAutolight != null) {
                mAutolight.setOnPreferenceChangeListener(this);
                strValue = mAutolight.getSharedPreferences().getString("autolight", "0");
                mAutolight.setValue(strValue);
            }
        }
        mTimeSwitchLight = (SwitchboxPreference) findPreference("timeswitchlight"); {
            if (mTimeSwitchLight != null) {
                mTimeSwitchLight.setOnPreferenceChangeListener(this);
                strValue = mTimeSwitchLight.getSharedPreferences().getString("timeswitchlight", "0");
                mTimeSwitchLight.setValue(strValue);
            }
        }
        mLightingTime = (SwitchboxPreference) findPreference("lightingtime"); {
            if (mLightingTime != null) {
                mLightingTime.setOnPreferenceChangeListener(this);
                strValue = mLightingTime.getSharedPreferences().getString("lightingtime", "0");
                mLightingTime.setValue(strValue);
            }
        }
        mLightingTime_wai = (SwitchboxPreference) findPreference("lightingtime_wai"); {
            if (mLightingTime_wai != null) {
                mLightingTime_wai.setOnPreferenceChangeListener(this);
                strValue = mLightingTime_wai.getSharedPreferences().getString("lightingtime_wai", "0");
                mLightingTime_wai.setValue(strValue);
            }
        }
        mCloseDoorTime = (SwitchboxPreference) findPreference("closedoortime"); {
            if (mCloseDoorTime != null){
                mCloseDoorTime.setOnPreferenceChangeListener(this);
                strValue = mCloseDoorTime.getSharedPreferences().getString("closedoortime", "0");
                mCloseDoorTime.setValue(strValue);
            }
        }
        // Checkboxes get no change listener because their clicks are caught in
        // onPreferenceTreeClick.
        mCardoorspeed = (HCheckBoxPreference) findPreference("cardoorspeed");
        mCardoorautomatic = (HCheckBoxPreference) findPreference("cardoorautomatic");
        mPlinkage = (HCheckBoxPreference) findPreference("plinkage");
        mRemoteunlock = (HCheckBoxPreference) findPreference("remoteunlock");
        mLockakey = (HCheckBoxPreference) findPreference("lockakey");
        mTwokeyunlock =(HCheckBoxPreference) findPreference("twokeyunlock");
        mLinkagedoorlock = (HCheckBoxPreference) findPreference("linkagedoorlock");
        mOpendoorflash = (HCheckBoxPreference) findPreference("opendoorflash");
        mAirautokey = (HCheckBoxPreference) findPreference("airautokey");
        mAirswitchautokey = (HCheckBoxPreference) findPreference("airswitchautokey");
        mDaylight = (HCheckBoxPreference) findPreference("daylight");
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A non-numeric parameter leaves canbustype at 0 because the exception is swallowed.
        String canbus = am.getParameters("cfg_canbus=");
        try{
            canbustype = Integer.parseInt(canbus);
        } catch (Exception e){

        }
        if (canbustype<0) canbustype = 0;
        // Bus type 8 drops the lightingtime_wai entry from the screen; every other type keeps it.
        if (canbustype == 8){
            getPreferenceScreen().removePreference(mLightingTime_wai);
        }
        IntentFilter itfl = new IntentFilter();
        itfl.addAction("com.raltania.sync");
        // The receiver is registered before the 0x26 request goes out, so a quick reply is not
        // lost.
        this.registerReceiver(SyncReceiver, itfl);
        RequestCmdkey((byte)0x26);
    }
    protected void onDestroy(){
        // Unregisters the receiver registered in onCreate so it stops calling into this finished
        // screen.
        this.unregisterReceiver(SyncReceiver);
        super.onDestroy();
    }
    private BroadcastReceiver SyncReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying a syncdata byte array reach processData; those without one
            // are ignored.
            if (intent.getAction().equals("com.raltania.sync")) {
                byte[] SyncData = intent.getByteArrayExtra("syncdata");
                if (SyncData != null) {
                    processData(SyncData);
                }
            }
        }
    };
    /**
     * The first byte selects the reply type; empty arrays and any other type are ignored.
     */
    private void processData(byte[] syncdata) {
        int alen = syncdata.length;
        if (alen == 0)return;
        byte cmd = syncdata[0];
        if (cmd == (byte)0x26){
            // A 0x26 reply needs at least six bytes because the status bytes start at offset 2,
            // after a byte this code skips.
            if (alen < setData.length + 2)return;
            for (int i = 0; i < 4; i++){
                setData[i] = syncdata[i + 2];
            }
            updasettings();
        } else if (cmd == (byte)0x50){
            // A 0x50 reply carries its one status byte right after the type byte.
            if (alen < 2)return;
            setData[0] = syncdata[1];
            updasettings50();
        }
    }
    private void updasettings50(){
        // Only the low two bits are used, giving an index from 0 to 3.
        int Level = setData[0] & 0x03;
        if (Level > 4)Level = 4;
        mLightingTime_wai.setValue("" + Level);
    }
    private void updasettings() {
        int Level;

        // A negative byte means bit 7 is set, which is how every top-bit flag in this method is
        // tested.
        if (setData[0] < 0)
            mDaylight.setChecked(true);
        else
            mDaylight.setChecked(false);
        // Byte 0 packs daylight in bit 7, autolight in bits 6-4, lighting time in bits 3-2 and the
        // time-switch light in bits 1-0; for example 0xB6 gives daylight on with autolight 3,
        // lighting time 1 and time-switch 2.
        Level = setData[0] & 0x70;
        Level = (Level>>4)&0x0F;
        if (Level>4)Level=4;
        mAutolight.setValue(""+Level);
        Level = (setData[0] & 0x0C)>>2;
        Level = Level&0x03;
        if (Level>4)Level=4;
        mLightingTime.setValue(""+Level);
        Level = setData[0] & 0x03;
        if (Level>4)Level=4;
        mTimeSwitchLight.setValue(""+Level);

        // Byte 1 holds four flags in bits 7-4 and the door lock volume in bits 2-0.
        if (setData[1] < 0)
            mCardoorspeed.setChecked(true);
        else
            mCardoorspeed.setChecked(false);
        if ((setData[1] & 0x40)==0x40)
            mCardoorautomatic.setChecked(true);
        else
            mCardoorautomatic.setChecked(false);
        if ((setData[1] & 0x20)==0x20)
            mPlinkage.setChecked(true);
        else
            mPlinkage.setChecked(false);
        if ((setData[1] & 0x10)==0x10)
            mRemoteunlock.setChecked(true);
        else
            mRemoteunlock.setChecked(false);
        Level = setData[1]&0x07;
        // A raw level of 7 is shown as 6, the highest index this screen uses.
        if (Level > 6)Level=6;
        mLockvol.setValue(""+Level);

        // Byte 2 holds flags in bits 7-3, where bit 5 sets the smart door list to "1" or "0"
        // instead of a checkbox.
        if (setData[2] < 0)
            mTwokeyunlock.setChecked(true);
        else
            mTwokeyunlock.setChecked(false);
        if ((setData[2] & 0x40)==0x40)
            mLinkagedoorlock.setChecked(true);
        else
            mLinkagedoorlock.setChecked(false);
        if ((setData[2] & 0x20)==0x20)
            mSmartDoor.setValue("1");
        else
            mSmartDoor.setValue("0");
        if ((setData[2] & 0x10)==0x10)
            mLockakey.setChecked(true);
        else
            mLockakey.setChecked(false);
        if ((setData[2] & 0x08)==0x08)
            mOpendoorflash.setChecked(true);
        else
            mOpendoorflash.setChecked(false);

        // Byte 3 holds two flags in bits 7-6 and the close-door time in bits 1-0, which already
        // limits it to 0..3.
        if (setData[3] < 0)
            mAirautokey.setChecked(true);
        else
            mAirautokey.setChecked(false);
        if ((setData[3] & 0x40)==0x40)
            mAirswitchautokey.setChecked(true);
        else
            mAirswitchautokey.setChecked(false);
        Level = setData[3] & 0x03;
        if (Level > 3)Level = 3;
        mCloseDoorTime.setValue(""+Level);
    }
}
