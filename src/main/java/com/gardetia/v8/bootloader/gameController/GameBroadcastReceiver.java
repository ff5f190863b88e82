/*
 * Receives in-app game broadcasts for payment, login, logout, quit, command and analytics, and
 * hands most of them to one static HandleReceiveListener. A receiver must have Register called
 * with a context before onReceive sees these actions, and the listener must be set through
 * setHandleReceiveListener, or every intent is dropped. Replies go the other way: the Reply
 * methods pass results to a GardetiaGameReplyManager, which is built when the receiver is
 * constructed.
 */
package com.gardetia.v8.bootloader.gameController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.ui.GardetiaPaymentActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaCommand;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.gardetia.v8.gamesdk.data.GardetiaUmeng;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.base.IPC;

public class GameBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GameBroadcastReceiver";

	/**
	 * Created in the constructor, so the reply methods can be used whether or not Register has
	 * been called.
	 */
	private GardetiaGameReplyManager mManager = null;

	/**
	 * Static, so every receiver instance shares the listener most recently set, and setting it
	 * again replaces the earlier one.
	 */
	private static HandleReceiveListener mListener = null;

	public GameBroadcastReceiver() {
		super();
		mManager = new GardetiaGameReplyManager();
	}

	/**
	 * Any failure during registration is swallowed, so a receiver that could not register stays
	 * silent and no error is reported.
	 */
	public void Register(Context context) {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST);
			filter.addAction(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST);
			filter.addAction(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE);
			filter.addAction(Constants.COM_GARDETIA_V8_LOGIN);
			filter.addAction(Constants.COM_GARDETIA_V8_LOGOUT);
			filter.addAction(Constants.COM_GARDETIA_V8_QUIT_HOST);
			filter.addAction(Constants.COM_GARDETIA_V8_COMMAND);
			filter.addAction(Constants.COM_GARDETIA_V8_UMENG);
			// Only this app and its plugins, which run under its uid, may send these actions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(this, filter, context.getPackageName() + ".permission.GAME_BROADCAST", null);
		} catch (Exception e) { /* 忽略异常 */
		}
	}

	/**
	 * Unregistering a receiver that was never registered throws inside the platform, and the catch
	 * ignores that, so this may be called more than once.
	 */
	public void UnRegister(Context context) {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) { /* 忽略异常 */
		}
	}

	public static void setHandleReceiveListener(HandleReceiveListener p_listener) {
		mListener = p_listener;
	}

	/**
	 * Logs the command id and data at error level before sending, so replies show up in logs
	 * filtered to errors.
	 */
	public void ReplyGardetiaCommand(GardetiaCommand cmdData) {
		Log.e(TAG, "ReplyGardetiaCommand " + cmdData.mCmd_id + " " + cmdData.mCmd_data);
		mManager.SendCommandReply(cmdData);
	}

	public void ReplyGardetiaLogin(GardetiaLoginInfo loginInfo) {
		mManager.SendLoginReply(loginInfo);
	}

	public void ReplyGardetiaPayment(GardetiaPaymentOrder order) {
		mManager.SendPaymentReply(order);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Even the analytics action, which does not use the listener, is ignored while no listener
		// is set.
		if (action == null || mListener == null)
			return;

		Log.i(TAG, "onReceive action: " + action);
		// Matching ignores case, so an action whose name differs only in letter case takes the
		// same branch.
		if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST)) { // 普通支付请求不处理

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST)) {
			// A host setting decides the route. If the info exists and the channel payment flag is
			// set, the listener handles the order; otherwise, including when the info is null, the
			// built-in payment screen opens.
			PluginUpdateInfo hostInfo = CommonUtil.getHostUpdateInfo();
			Log.i(TAG, "onReceive COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST hostInfo.autoUpdate: " + (hostInfo != null ? hostInfo.isAutoUpdate() : " null "));
			// The order is read from the "order" extra and may be null when the sender left it
			// out. It is passed on as it is.
			GardetiaPaymentOrder order = (GardetiaPaymentOrder) intent.getSerializableExtra("order");
			if (hostInfo != null && hostInfo.isUseChannelPayment()) {
				mListener.handleOrderRequest(context, order);
			} else {
				startGardetiaPaymentActivity(context, order);
			}
		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE)) {
			GardetiaPaymentOrder order = (GardetiaPaymentOrder) intent.getSerializableExtra("order");
			mListener.handleOrderGetQRCODE(context, order);

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_LOGIN)) {
			GardetiaLoginInfo info = (GardetiaLoginInfo) intent.getSerializableExtra("loginInfo");
			mListener.handleRequestLogin(context, info);

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_LOGOUT)) {
			 GardetiaLoginInfo info = (GardetiaLoginInfo) intent.getSerializableExtra("loginInfo");
			 mListener.handleRequestLogout(context, info);

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_QUIT_HOST)) {
			// The listener gets its exit callback first, and only then does CommonUtil end the
			// process, so its cleanup runs before shutdown.
			mListener.handleExitGame();
			CommonUtil.SystemExit(context);

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_COMMAND)) {
			GardetiaCommand command = (GardetiaCommand) intent.getSerializableExtra("command");
			Log.i(TAG, "onReceive cmd: " + command.toString() + " pid: " + android.os.Process.myPid());
			mListener.handleCommand(context, command);

		} else if (action.equalsIgnoreCase(Constants.COM_GARDETIA_V8_UMENG)) {
			// Analytics events go straight to CommonUtil and are sent only when the "umeng" extra
			// is present.
			GardetiaUmeng umeng = (GardetiaUmeng) intent.getSerializableExtra("umeng");
			if (umeng != null) {
				Log.e(TAG, "umlog " + umeng.mKey + " " + umeng.mValue);
				CommonUtil.UMengEvent(context, umeng.mKey, umeng.mValue);
			}
		}

	}

	/**
	 * A broadcast receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
	 * start an activity from it. The order travels under the same "order" key it arrived with.
	 */
	private void startGardetiaPaymentActivity(Context context, GardetiaPaymentOrder orderData) {
		Intent intent = new Intent(context, GardetiaPaymentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", orderData);
		intent.putExtras(bundle);
		context.startActivity(intent);

	}

	/**
	 * Stops the channel helper first. A background thread then kills every process that each
	 * running plugin uses, and finally exits the current process.
	 */
	private void exitHost() {
		ChannelHelper.getInstance().exit();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String name : RePlugin.getRunningPlugins()) {
					Log.i(TAG, "force quit host: " + name);
					String[] processNames = RePlugin.getRunningProcessesByPlugin(name);
					for (String processName : processNames) {
						int pid = IPC.getPidByProcessName(processName);
						// The current process is skipped here so that the loop is not killed
						// partway through; it ends only through System.exit below.
						if (pid != android.os.Process.myPid()) {
							Log.i(TAG, "force quit plugin: " + name + " pid: " + pid);
							android.os.Process.killProcess(pid);
						}
					}
					try {
						// Pauses ten milliseconds between plugins, so three plugins add about
						// thirty milliseconds before the exit.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, " exitHost");
				System.exit(0);
			}
		});
		t.start();
	}
}
