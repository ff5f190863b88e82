/*
 * A serializable payment order with order, user, item, price and callback URL fields. Every field
 * is a string that defaults to empty. toString prints all twelve fields in declaration order
 * inside one angle-bracketed line.
 */
package com.gardetia.v8.gamesdk.data;

import java.io.Serializable;

public class GardetiaPaymentOrder implements Serializable {
	public String m_OrderId = ""; //订单号
	public String m_UserId = ""; //云端用户id
	public String m_ItemName = ""; //商品的名称
	public String m_ItemDescribe = ""; //商品的详情描述
	public String m_HttpCallback = ""; //订单支付成功后回调第三方的接口
	/**
	 * The price is kept as text, so no number parsing or formatting happens here.
	 */
	public String m_Price = ""; //商品的价格
	public String m_GoodsId = ""; //第三方不用填写
	public String m_SkuId = ""; //第三方不用填写
	public String m_Status = ""; //第三方不用填写
	public String m_AlipayNotifyUrl = ""; // 支付宝 异步回调第三方的 URL
	public String m_AlipayReturnUrl = ""; // 支付宝 同步回调第三方的 URL
	public String m_WXpayNotifyUrl = ""; // 微信 异步回调第三方的 URL
	
	@Override
	public String toString() {
		return "GardetiaPaymentOrder: < m_OrderId: "+m_OrderId
				+" m_UserId: "+ m_UserId
				+" m_ItemName: "+ m_ItemName
				+" m_ItemDescribe: "+ m_ItemDescribe
				+" m_HttpCallback: "+ m_HttpCallback
				+" m_Price: "+m_Price
				+" m_GoodsId: "+ m_GoodsId
				+" m_SkuId: "+ m_SkuId
				+" m_Status: "+ m_Status
				+" m_AlipayNotifyUrl: "+ m_AlipayNotifyUrl
				+" m_AlipayReturnUrl: "+ m_AlipayReturnUrl
				+" m_WXpayNotifyUrl: "+ m_WXpayNotifyUrl
				+" >";
	}
	
}
