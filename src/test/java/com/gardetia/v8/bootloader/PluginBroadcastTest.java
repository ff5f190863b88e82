/*
 * Sends the broadcasts a plugin would send to the host and checks where each one lands: the host's
 * payment screen, the channel hooks set on GameBroadcastReceiver, an analytics log entry, or
 * process exit. The send helper idles the main looper after each broadcast. Receivers have
 * therefore run before the next line, and the recorder lists hooks in send order. Whether an order
 * request reaches a hook or the payment screen depends on the configuration that readServerConfig
 * reads.
 */
package com.gardetia.v8.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardetia.v8.bootloader.gameController.GameBroadcastReceiver;
import com.gardetia.v8.bootloader.gameController.HandleReceiveListener;
import com.gardetia.v8.bootloader.ui.GardetiaPaymentActivity;
import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaCommand;
import com.gardetia.v8.gamesdk.data.GardetiaLoginInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.gardetia.v8.gamesdk.data.GardetiaUmeng;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Broadcasts that plugins send to the host. */
public class PluginBroadcastTest extends AppTest {
    /**
     * Each entry names the hook that fired and the id it received.
     */
    private final List<String> hooks = new ArrayList<>();

    /** Records which channel hook each broadcast reaches, with what. */
    private final HandleReceiveListener recorder = new HandleReceiveListener() {
        public void handleOrderRequest(Context context, GardetiaPaymentOrder order) {
            hooks.add("order " + order.m_OrderId);
        }

        public void handleOrderGetQRCODE(Context context, GardetiaPaymentOrder order) {
            hooks.add("qrcode " + order.m_OrderId);
        }

        public void handleRequestLogin(Context context, GardetiaLoginInfo info) {
            hooks.add("login " + info.mId);
        }

        public void handleRequestLogout(Context context, GardetiaLoginInfo info) {
            hooks.add("logout " + info.mId);
        }

        public void handleExitGame() {
            hooks.add("exit");
        }

        public void handleCommand(Context context, GardetiaCommand command) {
            hooks.add("command " + command.mCmd_id);
        }

        public void handleRequestUMeng(Context context, GardetiaUmeng umeng) {
            hooks.add("umeng");
        }
    };

    private void send(String action, String key, Serializable value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        // Delivers the broadcast before returning; without this the receivers would not have run
        // when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GardetiaPaymentOrder order(String id) {
        GardetiaPaymentOrder order = new GardetiaPaymentOrder();
        order.m_OrderId = id;
        order.m_Price = "600";
        return order;
    }

    @Test
    public void paymentOrderRequestOpensThePaymentScreen() throws Exception {
        readServerConfig();
        // With the default configuration, an order request opens GardetiaPaymentActivity carrying
        // the same order.
        send(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST, "order", order("A1"));
        Intent payment = nextStarted();
        assertEquals(GardetiaPaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("A1", ((GardetiaPaymentOrder) payment.getSerializableExtra("order")).m_OrderId);
    }

    @Test
    public void channelPaymentAndOtherRequestsReachTheChannelHooks() throws Exception {
        // Set before readServerConfig so the configuration read selects channel payment.
        server.useChannelPayment = true;
        readServerConfig();
        GameBroadcastReceiver.setHandleReceiveListener(recorder);
        GardetiaLoginInfo login = new GardetiaLoginInfo();
        login.mId = "u1";
        GardetiaCommand command = new GardetiaCommand();
        command.mCmd_id = 2;
        send(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST, "order", order("A2"));
        send(Constants.COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE, "order", order("A3"));
        send(Constants.COM_GARDETIA_V8_LOGIN, "loginInfo", login);
        send(Constants.COM_GARDETIA_V8_LOGOUT, "loginInfo", login);
        send(Constants.COM_GARDETIA_V8_COMMAND, "command", command);
        // Each of the five broadcasts reaches its hook in send order.
        assertEquals(List.of("order A2", "qrcode A3", "login u1", "logout u1", "command 2"), hooks);
        // Under channel payment the order request opens no payment screen of the host's own.
        assertNull(nextStarted());
        // The login reply is the newest broadcast and is limited to this app's package.
        new GameBroadcastReceiver().ReplyGardetiaLogin(login);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void umengBroadcastSendsAnAnalyticsEventAsMapOrLabel() {
        ShadowLog.clear();
        GardetiaUmeng umeng = new GardetiaUmeng();
        umeng.mKey = "V8_Game_Level";
        // Four dash-separated parts pair up into a map, giving onEventObject {k1=v1, k2=v2}; the
        // three parts of a-b-c can't pair, so the whole value is sent unchanged as the label of
        // onEvent.
        umeng.mValue = "k1-v1-k2-v2";
        send(Constants.COM_GARDETIA_V8_UMENG, "umeng", umeng);
        umeng.mValue = "a-b-c";
        send(Constants.COM_GARDETIA_V8_UMENG, "umeng", umeng);
        List<String> events = new ArrayList<>();
        // The analytics calls are checked through what they log under the MobclickAgent tag.
        ShadowLog.getLogsForTag("MobclickAgent").forEach(log -> events.add(log.msg));
        assertTrue(events.toString(), events.contains("onEventObject V8_Game_Level {k1=v1, k2=v2}"));
        assertTrue(events.toString(), events.contains("onEvent V8_Game_Level label=a-b-c"));
    }

    @Test
    public void quitHostExits() {
        GameBroadcastReceiver.setHandleReceiveListener(recorder);
        // The quit broadcast calls the exit hook and ends the process with status 0; the test
        // relies on nothing in the extra.
        assertEquals(Integer.valueOf(0), exitStatus(() -> send(Constants.COM_GARDETIA_V8_QUIT_HOST, "x", "")));
        assertEquals(List.of("exit"), hooks);
    }
}
