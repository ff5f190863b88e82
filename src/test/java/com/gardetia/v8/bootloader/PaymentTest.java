/*
 * Drives the payment screen for one sample order. It checks the shown price and item, decodes the
 * QR image and compares it with the server's code URL, then checks how the screen reacts to
 * payment, expiry and the back key. Each test opens the screen through open(), which waits until
 * the QR image is drawn.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.gardetia.v8.bootloader.ui.GardetiaPaymentActivity;
import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * Native graphics give the bitmap real pixels, which ZXing needs in order to decode the code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest extends AppTest {
    private GardetiaPaymentOrder order;

    @Before
    public void order() throws Exception {
        readServerConfig();
        order = new GardetiaPaymentOrder();
        order.m_OrderId = "PAY20261217001";
        // The price is in cents: 600 is shown as ¥ 6.00.
        order.m_Price = "600";
        order.m_ItemName = "金币";
        order.m_ItemDescribe = "600金币礼包";
    }

    private GardetiaPaymentActivity open() throws Exception {
        GardetiaPaymentActivity payment = Robolectric.buildActivity(GardetiaPaymentActivity.class,
                new Intent().putExtra("order", order)).setup().get();
        // The QR image appears some time after setup, so the test waits for a drawable before
        // checking anything.
        waitUntil(() -> ((ImageView) payment.findViewById(R.id.qrcodeImg)).getDrawable() != null);
        return payment;
    }

    private static Drawable qr(GardetiaPaymentActivity payment) {
        return ((ImageView) payment.findViewById(R.id.qrcodeImg)).getDrawable();
    }

    @Test
    public void showsOrderAndQrCodeThenClosesAndRepliesWhenPaid() throws Exception {
        GardetiaPaymentActivity payment = open();
        assertEquals("¥ 6.00", text(payment, R.id.payment_price));
        assertEquals("600金币礼包", text(payment, R.id.payment_itemName));
        assertEquals("扫码支付 6.00 元", text(payment, R.id.payInfoText).trim().replaceAll("\\s+", " "));
        Bitmap bitmap = ((BitmapDrawable) qr(payment)).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, so it does not search for
        // one.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(stubserver.UpdateServer.codeUrl(order.m_OrderId), decoded);

        // After 3.5 s without payment the screen must still be open.
        Thread.sleep(3500);
        assertFalse("unpaid orders stay open", payment.isFinishing());
        // Once the server marks the order paid, the screen finishes and broadcasts the order on
        // the payment-order action, limited to this app's package.
        server.markPaid(order.m_OrderId);
        waitUntil(payment::isFinishing);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                Constants.COM_GARDETIA_V8_PAYMENT_ORDER_ACTION.equals(intent.getAction())
                        && app.getPackageName().equals(intent.getPackage())
                        && order.m_OrderId.equals(((GardetiaPaymentOrder) intent.getSerializableExtra("order")).m_OrderId)));
    }

    @Test
    public void expiredOrderShowsPaymentFailedImage() throws Exception {
        GardetiaPaymentActivity payment = open();
        // Moves the server clock three hours ahead, which this test expects to be past the order's
        // expiry; the QR image then changes to the payment-failed drawable while the screen stays
        // open.
        server.clockOffset = 3 * 60 * 60 * 1000L;
        waitUntil(() -> shadowOf(qr(payment)).getCreatedFromResId() == R.drawable.pic_zhifushibai);
        assertFalse(payment.isFinishing());
    }

    @Test
    public void backAsksToQuitOrContinue() throws Exception {
        GardetiaPaymentActivity payment = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back opens a dialog whose right button continues paying and hides it; after a
        // second back, the left button quits and finishes the screen.
        payment.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.askQuit), text(payment, R.id.dialogbody));
        assertEquals(app.getString(R.string.continuePay), text(payment, R.id.dialogbtnright));
        payment.findViewById(R.id.dialogbtnright).performClick();
        assertFalse(shown(payment, R.id.dialogbody));
        payment.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.quit), text(payment, R.id.dialogbtnleft));
        payment.findViewById(R.id.dialogbtnleft).performClick();
        assertTrue(payment.isFinishing());
    }
}
