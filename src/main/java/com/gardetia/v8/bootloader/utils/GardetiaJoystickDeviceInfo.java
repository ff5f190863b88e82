/*
 * Holds a USB device name with its vendor and product ids parsed from hexadecimal text, so "0079"
 * becomes 121; a malformed id is logged and leaves that id, and any id after it, at zero.
 */
package com.gardetia.v8.bootloader.utils;

public class GardetiaJoystickDeviceInfo {
    public String DevName;
    public int Vid;
    public int Pid;
    public GardetiaJoystickDeviceInfo(String devName, String vid, String pid)
    {
        try
        {
            DevName = devName;
            Vid = Integer.parseInt(vid,16);
            Pid = Integer.parseInt(pid,16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
