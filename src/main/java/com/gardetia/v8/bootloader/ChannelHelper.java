/*
 * Channel bridge held as a lazy singleton. init stores the context, registers a
 * GameBroadcastReceiver and hands it a listener for login, logout, payment, QR code, command and
 * exit requests. exit and DoGardetiaCommand use the receiver created in init, so init must be
 * called first. Every listener handler has an empty body, so requests that reach it are accepted
 * and nothing further happens.
 */
package com.gardetia.v8.bootloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardetia.v8.bootloader.gameController.GameBroadcastReceiver;
import com.gardetia.v8.bootloader.gameController.HandleReceiveListener;
import com.gardetia.v8.bootloader.utils.LogUtil;
import com.gardetia.v8.gamesdk.data.GardetiaCommand;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.gardetia.v8.gamesdk.data.GardetiaUmeng;

public class ChannelHelper {
    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * cannot create two instances.
     */
    private static ChannelHelper mChannelHelper = null;
    private static final String TAG = "ChannelHelper";

    /**
     * Set by init and later reused by exit to unregister the receiver.
     */
    private Context mContext = null;

    private GameBroadcastReceiver receiver = null;

    public static synchronized ChannelHelper getInstance(){
        if(mChannelHelper == null){
            mChannelHelper = new ChannelHelper();
        }
        return mChannelHelper;
    }

    private ChannelHelper(){
        Log.i(TAG, "initByChannel");
    }

    //当收到CHANNEL的广播命令时回调
    private HandleReceiveListener listener = new HandleReceiveListener() {
        public void handleRequestUMeng(Context context, GardetiaUmeng umeng) {
        }

        public void handleRequestLogin(Context context, GardetiaLoginInfo loginInfo) {
             //渠道登陆模块
        }
        public void handleRequestLogout(Context context, GardetiaLoginInfo loginInfo) {
             //渠道登出模块
        }

        public void handleOrderRequest(Context context, GardetiaPaymentOrder payment) {
            //渠道支付模块
        }
        public void  handleOrderGetQRCODE(Context context, GardetiaPaymentOrder payment){
        }

        public void handleCommand(Context context, GardetiaCommand command) {
            //其它渠道模块
        }

        public void handleExitGame() {
            //渠道退出游戏
        }
    };

    //#region CHANNEL

    public void init(Context context){
        LogUtil.i(TAG, "channelInit init");
        mContext = context;
        //NOTE 注册CHANNEL广播
        receiver = new GameBroadcastReceiver();
        // The receiver is registered before the listener is attached, and the listener goes
        // through a static setter on GameBroadcastReceiver rather than on this instance.
        receiver.Register(mContext);
        GameBroadcastReceiver.setHandleReceiveListener(listener);
    }

    public void exit() {
        LogUtil.i(TAG, "channelInit exit");
        //NOTE 注销CHANNEL广播
        receiver.UnRegister(mContext);
    }

    /**
     * Static, and it only writes a log line; no activity is started.
     */
    public static void StartPayActivity(Context context, GardetiaPaymentOrder payment) {
        Log.e(TAG, "StartPayActivity");
    }

    public void DoGardetiaCommand(Context context, Intent intent) {
        // Passes the intent straight to the receiver's onReceive, so a command is processed in the
        // calling thread without going through a broadcast.
        receiver.onReceive(context, intent);
    }

    //#endregion CHANNEL

}
