/*
 * Lists the callbacks through which GameBroadcastReceiver passes each broadcast it receives on to
 * the host. Implementations receive the context and the payload object taken from the intent
 * extras.
 */
package com.gardetia.v8.bootloader.gameController;

import android.content.Context;

import com.gardetia.v8.gamesdk.data.GardetiaCommand;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.gardetia.v8.gamesdk.data.GardetiaUmeng;

public interface HandleReceiveListener {
	public void handleOrderRequest(Context context, GardetiaPaymentOrder paymentOrder);

	public void handleOrderGetQRCODE(Context context, GardetiaPaymentOrder paymentOrder);

	public void handleRequestLogin(Context context, GardetiaLoginInfo loginInfo);

	public void handleRequestLogout(Context context, GardetiaLoginInfo info);

	/**
	 * The receiver calls this with no context just before the process is ended.
	 */
	public void handleExitGame();

	public void handleCommand(Context context, GardetiaCommand command);

	public void handleRequestUMeng(Context context, GardetiaUmeng umeng);
}
