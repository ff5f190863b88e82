/*
 * Keeps the context it is built with, and StartGetUrlThread returns null for every order, so
 * callers receive no QR bitmap.
 */
package com.gardetia.v8.bootloader.aliPay;

import android.content.Context;
import android.graphics.Bitmap;

import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

public class AlipayQRManager {

	public static final String TAG = "X++Alipay";

	private Context mContext;

	public AlipayQRManager(Context mContext) {
		this.mContext = mContext;
	}

	public Bitmap StartGetUrlThread(GardetiaPaymentOrder order) {
		return null;
	}

}
