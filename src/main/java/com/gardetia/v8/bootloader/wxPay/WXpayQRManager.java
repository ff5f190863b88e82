/*
 * Places a native-mode order with a payment server and turns the returned code URL into a QR
 * bitmap. Callers can then poll the order's trade state and check whether the code has lapsed.
 * Start stores the expiry string in mTimeExpire before it posts, and IsExpire compares that string
 * with the server time, so IsExpire stays false until Start has run. Both calls go through post,
 * which writes the parameters as an XML body, sends it on one shared client with 10 s connect and
 * read timeouts, and reads one element's text from the reply.
 */
package com.gardetia.v8.bootloader.wxPay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.HttpServerTime;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.NodeList;

/**
 * 微信Native支付：向支付服务器统一下单，把code_url生成二维码，并查询订单状态
 */
public class WXpayQRManager {

	public static final String TAG = "X++WXpay";

	private static final int QR_SIZE = 400;

	// 二维码两小时后失效；getExpireTime按毫秒偏移
	private static final long EXPIRE_TIME = 2 * 60 * 60 * 1000L;

	private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
			.connectTimeout(10L, TimeUnit.SECONDS)
			.readTimeout(10L, TimeUnit.SECONDS)
			.build();

	private Context mContext;

	/**
	 * It is volatile so that a value written by Start is seen by IsExpire on another thread. Null
	 * means no order has been placed yet.
	 */
	private volatile String mTimeExpire = null;

	public WXpayQRManager(Context mContext) {
		this.mContext = mContext;
	}

	public Bitmap Start(GardetiaPaymentOrder order) {
		mTimeExpire = HttpServerTime.getExpireTime(EXPIRE_TIME);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("mch_id", CommonUtil.PayAccount);
		params.put("notify_url", CommonUtil.PaymentCallbackUrl);
		params.put("out_trade_no", order.m_OrderId);
		params.put("total_fee", order.m_Price);
		params.put("body", order.m_ItemName);
		params.put("trade_type", "NATIVE");
		params.put("time_expire", mTimeExpire);
		// A null code URL ends Start with null and no bitmap. This happens on an HTTP error, a
		// parse error or a reply without code_url.
		String codeUrl = post("pay/unifiedorder", params, "code_url");
		Log.i(TAG, "Start order: " + order.m_OrderId + " code_url: " + codeUrl);
		if (codeUrl == null) {
			return null;
		}
		try {
			BitMatrix matrix = new QRCodeWriter().encode(codeUrl, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					// Each module maps to one pixel in row-major order; for example, x=3, y=2
					// lands at index 2*400+3 = 803.
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 返回订单的trade_state（SUCCESS、NOTPAY、CLOSED……），失败时返回null
	public static String orderQuery(GardetiaPaymentOrder order) {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("mch_id", CommonUtil.PayAccount);
		params.put("out_trade_no", order.m_OrderId);
		return post("pay/orderquery", params, "trade_state");
	}

	public boolean IsExpire() {
		String timeExpire = mTimeExpire;
		// The time strings are compared as text, and a server time equal to or past the expiry
		// counts as expired.
		return timeExpire != null && HttpServerTime.getServerTime().compareTo(timeExpire) >= 0;
	}

	// 以微信支付的XML格式请求支付服务器，返回应答中key的值
	private static String post(String api, Map<String, String> params, String key) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Each value is wrapped in CDATA; for example, mch_id=acc becomes
			// <mch_id><![CDATA[acc]]></mch_id>.
			xml.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append('>');
		}
		xml.append("</xml>");
		Request request = new Request.Builder()
				.url(CommonUtil.PaymentRequestUrl + api)
				.post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), xml.toString()))
				.build();
		try (Response response = okHttpClient.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				return null;
			}
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.body().byteStream()).getElementsByTagName(key);
			// Only the first element with that tag is read, and a reply without it yields null,
			// the same as a failed call.
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
		} catch (Exception e) {
			Log.e(TAG, api + " failed: " + e);
			return null;
		}
	}
}
