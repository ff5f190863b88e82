/*
 * Checks host helpers that plugins reach: the launch-config content provider, the USB permission
 * flow, server-time formatting, signature digests, reflection helpers, and CommonUtil's parsing
 * and sizing functions. Each test drives one helper through the app that AppTest sets up. It then
 * asserts on return values, provider rows, or the messages the USB manager posts to the shared
 * handler. Static state a test depends on, such as the USB manager singleton or
 * CommonUtil.PayAccount, is reset or set inside that test.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.DownloadInfo;
import com.gardetia.v8.bootloader.utils.GardetiaUsbManager;
import com.gardetia.v8.bootloader.utils.HttpServerTime;
import com.gardetia.v8.bootloader.utils.SignaturesUtil;
import com.melrolin.ReflectUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The launch config provider, and host classes that plugins call. */
public class HostUtilitiesTest extends AppTest {
    /**
     * Collects the what code of each message the USB manager posts, in arrival order; JUnit makes
     * a new instance per test method, so the list starts empty in every test.
     */
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Bound to the main looper, so messages arrive only when a test idles that looper; asserting
     * before idling would see nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    @Test
    public void launchConfigProviderKeepsOneRowPerName() {
        ContentResolver resolver = app.getContentResolver();
        // The provider reports a directory MIME type for the whole launchConfig table.
        assertEquals("vnd.android.cursor.dir/launchConfig", resolver.getType(LAUNCH_CONFIG));
        assertTrue(CommonUtil.SaveGlobalData(app, "Arch64", "0"));
        // Saving the same name twice replaces the value instead of adding a row, so the map holds
        // one Arch64 entry with the later value 1.
        assertTrue(CommonUtil.SaveGlobalData(app, "Arch64", "1"));
        assertEquals(Map.of("Arch64", "1"), launchConfig());
        ContentValues values = new ContentValues();
        values.put("value", "2");
        // Update and delete use a name=? selection and each reports exactly one affected row,
        // which depends on saving keeping names unique.
        assertEquals(1, resolver.update(LAUNCH_CONFIG, values, "name=?", new String[]{"Arch64"}));
        assertEquals("2", launchConfig().get("Arch64"));
        assertEquals(1, resolver.delete(LAUNCH_CONFIG, "name=?", new String[]{"Arch64"}));
        assertTrue(launchConfig().isEmpty());
    }

    @Test
    public void usbManagerAsksPermissionForAConfiguredDongleThenSendsMessage5() throws Exception {
        readServerConfig();
        // The hidden IUsbSerialReader interface is loaded by name because the UsbDevice
        // constructor takes one; a proxy that returns null from every method satisfies it.
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        // Builds a device with vendor id 0x2dc8 and product id 0x3016, the pair this test expects
        // the configuration read above to treat as a dongle; the other arguments only fill the
        // constructor.
        UsbDevice dongle = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x2dc8),
                ClassParameter.from(int.class, 0x3016), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(reader, java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(),
                        new Class<?>[]{reader}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // Registers the device without permission, so the manager has to ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dongle, false);
        ReflectionHelpers.setStaticField(GardetiaUsbManager.class, "instance", null); // left by an earlier test's app
        // True means a request went out, and no message may be posted until the permission
        // broadcast answers it.
        assertTrue(GardetiaUsbManager.GetInstance(app, handler).TryRequestPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
        // Answers with the package-scoped action the manager listens for; a grant posts message 5.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5), messages);
        // a refusal starts the game too, without asking again
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5, 5), messages);
    }

    @Test
    public void usbManagerWithoutADongleSendsMessage5AtOnce() {
        ReflectionHelpers.setStaticField(GardetiaUsbManager.class, "instance", null); // left by an earlier test's app
        // With no device attached the call returns false and posts message 5 straight away,
        // without waiting for any broadcast.
        assertFalse(GardetiaUsbManager.GetInstance(app, handler).TryRequestPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5), messages);
    }

    @Test
    public void serverTimeAndExpiryFollowTheTimeServerElseTheLocalClock() throws Exception {
        long day = 24 * 60 * 60 * 1000L;
        // Moves the server's clock one day (86,400,000 ms) ahead so its answers differ from the
        // local clock.
        server.clockOffset = day;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = System.currentTimeMillis();
        // Each check allows 60 s of slack around now plus the offset, to cover request time;
        // getServerTime and getExpireTime return yyyyMMddHHmmss text, and getServerTimestamp
        // returns epoch milliseconds.
        assertTrue(Math.abs(format.parse(HttpServerTime.getServerTime()).getTime() - now - day) < 60000);
        assertTrue(Math.abs(format.parse(HttpServerTime.getExpireTime(600000L)).getTime() - now - day - 600000) < 60000);
        assertTrue(Math.abs(Long.parseLong(HttpServerTime.getServerTimestamp()) - now - day) < 60000);

        // After the time URL is pointed at gone.do, the same helpers must return values within 60
        // s of the local clock, with no day's offset.
        HttpServerTime.ServerTimeUrl = server.url("gone.do");
        assertTrue(Math.abs(format.parse(HttpServerTime.getServerTime()).getTime() - now) < 60000);
        assertTrue(Math.abs(format.parse(HttpServerTime.getExpireTime(600000L)).getTime() - now - 600000) < 60000);
        assertTrue(Math.abs(Long.parseLong(HttpServerTime.getServerTimestamp()) - now) < 60000);
    }

    @Test
    public void signatureDigestsAreHex() {
        // Wraps the bytes of "abc", so the digests below are the well-known MD5, SHA-1 and SHA-256
        // values of "abc".
        Signature[] abc = {new Signature("abc".getBytes(StandardCharsets.UTF_8))};
        // The String overload gives lowercase hex, and the Signature[] overloads give uppercase
        // hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignaturesUtil.signatureMD5("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SignaturesUtil.signatureMD5(abc));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", SignaturesUtil.signatureSHA1(abc));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", SignaturesUtil.signatureSHA256(abc));
    }

    @Test
    public void reflectUtilsReachPrivateMethodsFieldsAndConstructors() {
        String util = CommonUtil.class.getName();
        // Calls the private static ConvertStringToMap with a null target; "a-b" splits at the dash
        // into key a and value b.
        assertEquals(Map.of("a", "b"), ReflectUtils.invokeMethod(util, "ConvertStringToMap",
                new Class<?>[]{String.class}, null, new Object[]{"a-b"}));
        CommonUtil.PayAccount = "acc";
        assertEquals("acc", ReflectUtils.getFieldValue(ReflectUtils.findField(util, "PayAccount"), null));
        Object info = ReflectUtils.newInstance2(DownloadInfo.class.getName(), new Class<?>[]{String.class}, new Object[]{"u"});
        assertEquals("u", ((DownloadInfo) info).getUrl());
        // An unknown class and an unknown method both return null instead of throwing.
        assertNull(ReflectUtils.loadClass("no.such.Plugin"));
        assertNull(ReflectUtils.invokeMethod(util, "noSuchMethod", new Class<?>[0], null, new Object[0]));
    }

    @Test
    public void commonUtilHelpers() throws Exception {
        // The name is the text after the last slash, with any query string kept.
        assertEquals("c.apk", CommonUtil.getFileNameFromUrl("http://h/a/b/c.apk"));
        assertEquals("y.apk?v=1", CommonUtil.getFileNameFromUrl("x/y.apk?v=1"));
        // A trailing slash is skipped, so "a/b/" gives b, while "/" and null both give an empty
        // string.
        assertEquals("b", CommonUtil.getFileNameFromUrl("a/b/"));
        assertEquals("", CommonUtil.getFileNameFromUrl("/"));
        assertEquals("", CommonUtil.getFileNameFromUrl(null));

        File json = new File(app.getFilesDir(), "a.json");
        // The file has a newline inside the object and one at the end, and getJson returns the
        // text with both removed.
        Files.write(json.toPath(), "{\"a\":\n1}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", CommonUtil.getJson(json.getPath()));
        // A missing file reads as an empty string.
        assertEquals("", CommonUtil.getJson(new File(app.getFilesDir(), "none.json").getPath()));

        CommonUtil.copyAssetsFileToAppFiles("none.bin", "copy.bin");
        assertFalse(new File(app.getFilesDir(), "copy.bin").exists());

        // At this test runtime's SDK level, the lookup gives the fallback text unknow.
        assertEquals("unknow", CommonUtil.GetSdkLevelName());

        // The architecture comes from nativeLibraryDir: lib/arm64 reports 64, and lib/arm reports
        // 32.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/x/lib/arm64";
        assertEquals("64", CommonUtil.getProcessArch(app));
        assertTrue(CommonUtil.isArch64(app));
        app.getApplicationInfo().nativeLibraryDir = "/data/app/x/lib/arm";
        assertEquals("32", CommonUtil.getProcessArch(app));
        assertFalse(CommonUtil.isArch64(app));
    }

    @Test
    public void freeMemoryAndDiskBucketsKeepTheFraction() {
        long gb = 1024L * 1024 * 1024;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 750 MiB is about 0.73 G, which falls in the 0.5G~1G bucket.
        memory.availMem = 750L * 1024 * 1024;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setMemoryInfo(memory);
        assertEquals("0.5G~1G", CommonUtil.GetFreeMemory(app));
        // 4/10 of a gigabyte is 0.4 G, which falls in 0.3G~0.5G.
        memory.availMem = gb * 4 / 10;
        activityManager.setMemoryInfo(memory);
        assertEquals("0.3G~0.5G", CommonUtil.GetFreeMemory(app));

        String data = Environment.getDataDirectory().getAbsolutePath();
        // Sizes are given as counts of 4096-byte blocks: 64 G is 16,777,216 blocks in total, and
        // 0.75 G is 196,608 free and available blocks.
        ShadowStatFs.registerStats(data, (int) (64 * gb / 4096), (int) (gb * 3 / 4 / 4096), (int) (gb * 3 / 4 / 4096));
        assertEquals("0.5G~1G", CommonUtil.GetSDAvailableSize());
        // 0.75 G available falls in 0.5G~1G, and 64 G total falls in the top bucket, >=32G.
        assertEquals(">=32G", CommonUtil.GetSDTotalSize());
    }
}
