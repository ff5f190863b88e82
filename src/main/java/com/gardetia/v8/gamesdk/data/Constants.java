/*
 * Defines the integer command codes, an enum of command indexes and the broadcast names the SDK
 * sends and receives. The broadcast names are mutable statics so that setAddPackage can append a
 * package name to them once. Code that reads a name before that call gets the bare text, and code
 * that reads it afterwards gets the suffixed text. The quit-host and plugin-exception names are
 * never suffixed.
 */
package com.gardetia.v8.gamesdk.data;

public class Constants {

   /**
    * The command codes run from 1 to 7, and each value is distinct.
    */
   public static final int COMMAND_PAYMENT_ORDER = 1;
	public static final int COMMAND_LOGIN = 2;
	public static final int COMMAND_LOGOUT = 3;
	public static final int COMMAND_QUIT_HOST = 4;
	public static final int COMMAND_CUSTOM = 5;
	public static final int COMMAND_UMENG = 6;
	public static final int COMMAND_OPENJIA_PROXY = 7;
	
	public static final String  MIGU_SDK_CHANNEL = "40296547623";
	public static final String  MIGU_SDK_SOURCE = "14";
	public static final int MIGU_SDK_SERVER_MODE = 2;
	
	public static String COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST="COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST"; //支付命令状态同步
	public static String COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST="COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST"; //支付命令状态同步
	public static String COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE="COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE"; //微信Native支付二维码请求
	public static String COM_GARDETIA_V8_LOGIN="COM_GARDETIA_V8_LOGIN"; //登录成功后，向第三方发出的登录广播
	public static String COM_GARDETIA_V8_LOGOUT="COM_GARDETIA_V8_LOGOUT"; //退出成功后，向第三方发出的退出广播
	public static String COM_GARDETIA_V8_COMMAND="COM_GARDETIA_V8_COMMAND"; // 宿主发送给第三方的指令 
	public static String COM_GARDETIA_V8_UMENG="COM_GARDETIA_V8_UMENG";
	public static String COM_GARDETIA_V8_PAYMENT_ORDER_ACTION="COM_GARDETIA_V8_PAYMENT_ORDER_ACTION"; //针对具体包名的请求
	public static String COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION="COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION"; //针对具体包名的请求
	public static String COM_GARDETIA_V8_LOGIN_ACTION="COM_GARDETIA_V8_LOGIN_ACTION"; //针对具体包名的请求
	public static String COM_GARDETIA_V8_COMMAND_ACTION="COM_GARDETIA_V8_COMMAND_ACTION"; //针对具体包名的请求
	public static String COM_GARDETIA_V8_UMENG_ACTION="COM_GARDETIA_V8_UMENG_ACTION"; //针对具体包名的请求
	public static String COM_GARDETIA_V8_QUIT_HOST="COM_GARDETIA_V8_QUIT_HOST"; //退出宿主程序的广播
	public static String COM_GARDETIA_V8_EXCEPTION_QUIT_PLUGIN="COM_GARDETIA_V8_EXCEPTION_QUIT_PLUGIN"; //插件异常退出的广播
	
	/**
	 * getIndex returns the fixed number 0, 1, 2 or 255. This differs from ordinal() only for
	 * CMD_MAX, whose ordinal is 3.
	 */
	public enum CMD_INDEX {
		CMD_QUIT_HOST(0),
		CMD_JSON_DATA(1),
		CMD_GOTO_COOCAA_MALL(2),
		CMD_MAX(0xff);
		private int index;
		CMD_INDEX(int index) {this.index=index;}
		public int getIndex() {return index;}
	};

	/**
	 * The flag is volatile so that the unlocked check sees a true written inside the lock by
	 * another thread, together with the suffixed names written before it.
	 */
	private static volatile boolean isAddPackage = false;
	// 只在第一次调用时给各广播名加上后缀
	public static void setAddPackage(String packageName){
		// Any later call returns here, so a different package name passed after the first is ignored.
		if(isAddPackage)
			return;
		synchronized(Constants.class){
			// This is checked again under the lock because two threads can both pass the first
			// check; without it the suffix would be appended twice.
			if(isAddPackage)
				return;
			// For example "com.a" turns COM_GARDETIA_V8_LOGIN into "COM_GARDETIA_V8_LOGINcom.a"; a
			// null package name appends the text "null".
			COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST += packageName;
			COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST += packageName;
			COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE += packageName;
			COM_GARDETIA_V8_LOGIN += packageName;
			COM_GARDETIA_V8_LOGOUT += packageName;
			COM_GARDETIA_V8_COMMAND += packageName;
			COM_GARDETIA_V8_UMENG += packageName;
			COM_GARDETIA_V8_PAYMENT_ORDER_ACTION += packageName;
			COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION += packageName;
			COM_GARDETIA_V8_LOGIN_ACTION += packageName;
			COM_GARDETIA_V8_COMMAND_ACTION += packageName;
			COM_GARDETIA_V8_UMENG_ACTION += packageName;
			// The flag is set only after every append, so no thread can skip the lock while the
			// names are still half-suffixed.
			isAddPackage = true;
		}		
	}
}
