/*
 * Sends results back to the game by passing each login, logout, payment or command reply to its
 * own helper. All of them use the application context that is captured once at construction.
 */
package com.gardetia.v8.bootloader.gameController;

import android.content.Context;

import com.gardetia.v8.bootloader.Application;
import com.gardetia.v8.bootloader.gameController.helper.GardetiaCmdReplyHelper;
import com.gardetia.v8.bootloader.gameController.helper.GardetiaLoginReplyHelper;
import com.gardetia.v8.bootloader.gameController.helper.GardetiaPayReplyHelper;
import com.gardetia.v8.gamesdk.data.GardetiaCommand;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

public class GardetiaGameReplyManager {
	private static final String TAG = "GardetiaGameReplyManager";
	private GardetiaLoginReplyHelper loginHelper = null;
	private GardetiaPayReplyHelper payHelper = null;
	private GardetiaCmdReplyHelper cmdHelper = null;

	private Context mContext = null;

	/**
	 * Application.getContext() is read at construction time, so the application context must
	 * already be set before a manager is built, or the helpers receive whatever value it holds
	 * then.
	 */
	public GardetiaGameReplyManager() {
		mContext = Application.getContext();

		loginHelper = new GardetiaLoginReplyHelper();
		payHelper = new GardetiaPayReplyHelper();
		cmdHelper = new GardetiaCmdReplyHelper();
	}

	public void SendPaymentReply(GardetiaPaymentOrder order) {
		payHelper.ReplyPayment(mContext, order);
	}

	public void SendLoginReply(GardetiaLoginInfo loginInfo) {
		loginHelper.LoginInReply(mContext, loginInfo);
	}

	/**
	 * Shares the same login helper as SendLoginReply and only calls a different method on it.
	 */
	public void SendLogoutReply(GardetiaLoginInfo loginInfo) {
		loginHelper.LoginOutReply(mContext, loginInfo);
	}

	public void SendCommandReply(GardetiaCommand cmdData) {
		cmdHelper.SendCmdReply(mContext, cmdData);
	}
}
