/*
 * Reports login and logout results by broadcasting a GardetiaLoginInfo to receivers inside this
 * app's package. Both methods send the same action under the same "loginInfo" extra key, so a
 * receiver can tell a login from a logout only by the contents of the info object. The two methods
 * differ only in their log text.
 */
package com.gardetia.v8.bootloader.gameController.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;

public class GardetiaLoginReplyHelper {
    private static final String TAG = "GardetiaLoginReplyHelper";
    private Context mContext;

    public void LoginInReply(Context context, GardetiaLoginInfo info){
        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_LOGIN_ACTION);
        intent.putExtra("loginInfo", info);
        // Only this app and the plugins running in it receive the login info.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.i(TAG, "LoginInReply action:" + Constants.COM_GARDETIA_V8_LOGIN_ACTION + ", info: " + info.toString());
    }

    /**
     * Builds exactly the same broadcast as LoginInReply; the logout state has to travel inside
     * info.
     */
    public void LoginOutReply(Context context, GardetiaLoginInfo info){

        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_LOGIN_ACTION);
        intent.putExtra("loginInfo", info);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.i(TAG, "LoginOutReply info: " + info.toString());
    }
}
