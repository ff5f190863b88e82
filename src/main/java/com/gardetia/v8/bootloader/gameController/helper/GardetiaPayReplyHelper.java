/*
 * Broadcasts payment results to receivers inside this app's package, with a GardetiaPaymentOrder
 * in the "order" extra. ReplyPayment uses the payment order action and ReplyQRCODE the QR code
 * action, so receivers tell the two kinds of reply apart by action while reading the same extra
 * key.
 */
package com.gardetia.v8.bootloader.gameController.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

public class GardetiaPayReplyHelper {
    private static final String TAG = "GardetiaPayReplyHelper";

    public void ReplyPayment(Context context, GardetiaPaymentOrder order){
        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_ACTION);
        intent.putExtra("order", order);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.i(TAG, "ReplyPayment order: " + order.toString());
    }

    /**
     * Carries the same order payload as ReplyPayment and differs only in its action.
     */
    public void ReplyQRCODE(Context context, GardetiaPaymentOrder order){
        Intent intent = new Intent();
        intent.setAction(Constants.COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION);
        intent.putExtra("order", order);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.i(TAG, "ReplyQRCODE order: " + order.toString());
    }
}
