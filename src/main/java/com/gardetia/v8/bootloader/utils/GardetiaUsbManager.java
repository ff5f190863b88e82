/*
 * Finds an attached USB device whose vendor and product ids match an entry in
 * CommonUtil.GardetiaJoystickDeviceInfoList, asks the user for permission to use it, then posts a
 * start-game message to the caller's Handler. One shared instance registers a receiver for a
 * package-specific permission action when it is built, and the permission request replies with
 * that action, so the receiver posts the message once the user answers. When no device matches or
 * the request throws, TryRequestPermission posts the message itself. Destroy unregisters the
 * receiver and drops the instance, so the next GetInstance builds a new one.
 */
package com.gardetia.v8.bootloader.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.gardetia.v8.bootloader.ui.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;

public class GardetiaUsbManager {
    private static GardetiaUsbManager instance = null;
    private Context mContext;
    private Handler mHandler;
    private String mActionUsbPermission;
    private UsbDevice Dongle;

    /**
     * The context and handler are used only on the first call; later calls return the existing
     * instance with its original handler until Destroy resets it.
     */
    public static GardetiaUsbManager GetInstance(Context context, Handler handler){
        if (instance == null) {
            instance = new GardetiaUsbManager(context, handler);
        }
        return instance;
    }

    /**
     * Returns true once a request is sent, leaving the start message to mUsbReceiver; returns
     * false after posting the start message directly.
     */
    public boolean TryRequestPermission(){
        try{
            Dongle = GetGardetiaDongleDevice();
            Log.e("GardetiaUsbManager", "TryRequestPermission dev=" + Dongle);
            if(Dongle != null){
                PendingIntent mPermissionIntent;
                // The reply intent carries mActionUsbPermission, the action the receiver was
                // registered for, which is how the user's answer reaches onReceive.
                mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mActionUsbPermission), 0);
                UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                mUsbManager.requestPermission(Dongle, mPermissionIntent);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        NotifyStartGame();
        return false;
    }

    public static void Destroy(){
        try{
            if(instance != null){
                instance.mContext.unregisterReceiver(instance.mUsbReceiver);
            }
            instance = null;
        }catch (Exception e){}
    }
    private GardetiaUsbManager(Context context, Handler handler){
        try{
            mContext = context;
            mHandler = handler;
            // Prefixing the package name makes the action specific to this app, e.g. package a.b
            // yields a.b.USB_PERMISSION.
            mActionUsbPermission = mContext.getPackageName() + ".USB_PERMISSION";
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(mActionUsbPermission));
        }catch (Exception e){}
    }
    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (mActionUsbPermission.equals(action))
            {
                boolean permission = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.e("GardetiaUsbManager", "BroadcastReceiver " + permission);
                // A refusal starts the game without the dongle rather than asking again.
                NotifyStartGame();
            }
        }
    };

    private void NotifyStartGame(){
        try{
            if(mHandler != null){
                mHandler.sendEmptyMessage(BaseActivity.UPDATE_DOWNLOAD_STARTGAME_MSG);
            }
        }catch (Exception e){}
    }
    /**
     * Both vendor and product id must match; any exception counts as no match.
     */
    private boolean CheckDeviceValid(UsbDevice usbDev){
        try{
            for(GardetiaJoystickDeviceInfo dev : CommonUtil.GardetiaJoystickDeviceInfoList) {
                if(dev.Vid == usbDev.getVendorId() && dev.Pid == usbDev.getProductId())
                    return true;
            }
        }catch (Exception e){
        }
        return false;
    }
    /**
     * Returns the first device, in the device map's iteration order, that CheckDeviceValid
     * accepts, or null when none does.
     */
    private UsbDevice GetGardetiaDongleDevice(){
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        UsbDevice dev;
        HashMap<String, UsbDevice> lists = mUsbManager.getDeviceList();
        for (Iterator<UsbDevice> i = lists.values().iterator(); i.hasNext();) {
            dev = i.next();
            Log.e("GardetiaUsbManager", "GetGardetiaDongleDevice " + dev.getVendorId() + " " + dev.getProductId() + " " + dev.getDeviceName());
            if(CheckDeviceValid(dev)){
                return dev;
            }
        }
        return null;
    }
}
