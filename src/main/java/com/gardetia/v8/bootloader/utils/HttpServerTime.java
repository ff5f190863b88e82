/*
 * Fetches the current time as JSON from a remote time service and turns it into a millisecond
 * timestamp, a compact yyyyMMddHHmmss string or a shifted expiry time. Each public getter makes
 * its own GET through makeServiceCall, reads one field, and falls back to the device clock when
 * the request fails, the body is not JSON or the field is absent. dateToTimestamp and offsetTime
 * read the service's yyyy-MM-dd HH:mm:ss text in the device's default time zone.
 */
package com.gardetia.v8.bootloader.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpServerTime
{
    private static final String TAG = "HttpServerTime";
    public static String ServerTimeUrl = "http://quan.suning.com/getSysTime.do";
    /**
     * Returns the whole body, or null on any failure, including an error status, which makes
     * getInputStream throw. Connecting and reading may each block for up to ten seconds, and
     * Android rejects network calls on the main thread.
     */
    public String makeServiceCall(String reqUrl)
    {
        String response = null;
        try
        {
            URL url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        catch (ProtocolException e)
        {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return response;
    }

    private String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            // Every line gets a trailing newline, so the text always ends with one; the JSON
            // parser ignores it.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append('\n');
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closing in finally releases the stream both after a full read and after a read
                // error.
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static final String getServerTimestamp()
    {
        Log.d(TAG,"getServerTimestamp start");
        HttpServerTime sh = new HttpServerTime();
        String jsonStr = sh.makeServiceCall(ServerTimeUrl);
        if (jsonStr != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.has("sysTime2"))
                {
                    return dateToTimestamp(jsonObj.getString("sysTime2"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The fallback is the device clock in epoch milliseconds, the same unit dateToTimestamp
        // returns.
        return "" + new Date().getTime();
    }
    public static final String getServerTime()
    {
        Log.d(TAG,"getServerTime start");
        HttpServerTime sh = new HttpServerTime();
        String jsonStr = sh.makeServiceCall(ServerTimeUrl);
        if(jsonStr != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if(jsonObj.has("sysTime1"))
                {
                    // sysTime1 is passed on exactly as sent; only the fallback below is formatted
                    // as yyyyMMddHHmmss.
                    String time = jsonObj.getString("sysTime1");
                    Log.d(TAG,"getServerTime sysTime1="+time);
                    return time;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }
    /**
     * second is added directly to milliseconds, so it acts as a millisecond offset: 60000 adds one
     * minute. An unparseable sysTime2 makes offsetTime return an empty string, which drops through
     * to the device clock.
     */
    public static final String getExpireTime(Long second)
    {
        Log.d(TAG,"getExpireTime start");
        HttpServerTime sh = new HttpServerTime();
        String jsonStr = sh.makeServiceCall(ServerTimeUrl);
        if(jsonStr != null)
        {
            try
            {
                String time;
                JSONObject jsonObj = new JSONObject(jsonStr);
                if(jsonObj.has("sysTime2"))
                {
                    time = offsetTime(jsonObj.getString("sysTime2"),second);
                    Log.d(TAG,"getExpireTime time="+time);
                    if(!time.isEmpty())
                    {
                        return time;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        Date incrDate = new Date(date.getTime()+second);
        return sdf.format(incrDate);
    }
    /**
     * Returns epoch milliseconds as text, e.g. a time one second after the epoch, read in a UTC
     * zone, gives "1000"; unparseable input gives "0", not the device clock.
     */
    public static final String dateToTimestamp(String dateStr)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try
        {
            date = sdf.parse(dateStr);
        }
        catch (ParseException e)
        {
            return "0";
        }
        return ""+date.getTime();
    }
    /**
     * Parses str, adds second milliseconds and reformats, so a time of 10:00:00 plus 90000 comes
     * out ending in 100130; an empty result signals a parse failure.
     */
    public static final String offsetTime(String str,Long second)
    {
        Log.d(TAG,"offsetTime: time="+str);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try
        {
            date = sdf.parse(str);
        }
        catch (ParseException e)
        {
            return "";
        }
        Date increaseDate = new Date(date.getTime()+second);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String newDate = sdf1.format(increaseDate);
        return newDate;
    }
}
