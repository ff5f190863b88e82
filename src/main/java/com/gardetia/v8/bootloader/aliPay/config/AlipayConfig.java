package com.gardetia.v8.bootloader.aliPay.config;

public class AlipayConfig {

	// 合作身份者ID，签约账号
	public static String partner = "YOUR_PARTNER_ID";

	// 商户的签名密钥
	public static String key = "YOUR_MD5_KEY";

	// 参数编码， 固定值
	public static String input_charset = "utf-8";

	//签名方式 不需修改
	public static String sign_type = "MD5";

	// 调试用，日志文件夹路径
	public static String log_path = "D:\\";

}
