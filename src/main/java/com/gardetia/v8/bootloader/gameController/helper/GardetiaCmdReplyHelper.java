/*
 * Sends a GardetiaCommand back as a broadcast under the command action, with the command stored in
 * the "command" extra.
 */
package com.gardetia.v8.bootloader.gameController.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaCommand;

public class GardetiaCmdReplyHelper {
    private static final String TAG = "GardetiaCmdReplyHelper";

    public  void SendCmdReply(Context context, GardetiaCommand cmd) {
        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_COMMAND_ACTION);
        intent.putExtra("command", cmd);
        // Setting the package keeps the reply inside this app, so other apps never receive the
        // command.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.i(TAG, "SendCmdReply cmd: " + cmd.toString());
    }
}
