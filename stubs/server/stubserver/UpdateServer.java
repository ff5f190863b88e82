/*
 * Stand-in for the maker's update, download and WeChat-pay servers, which can't be had here: a small
 * HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) whose answers point back at itself.
 * It serves update_config.xml, the plugin and host APKs that the build makes with aapt
 * (target/stub-apks), the privacy and agreement pages, a maintenance mode (403 with <h4> lines),
 * the payment server (orders stay NOTPAY until a test's own call marks them paid) and
 * getSysTime.do from this machine's clock.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateServer {
    /** The manifest's UMENG_CHANNEL: the config's host element is named after it. */
    public static final String CHANNEL = "V8-dangbei";
    public static final String PLUGIN = "LobbyV8";
    public static final String PLUGIN_ACTIVITY = "com.stub.lobby.MainActivity";

    public volatile int hostVersion = 2;
    public volatile boolean autoUpdate = true;
    public volatile boolean useChannelPayment = false;
    public volatile boolean withPlugin = true;
    public volatile int pluginVersion = 1;
    /** The file under files/ that the config names as the plugin's APK. */
    public volatile String pluginApk = PLUGIN + ".apk";
    public volatile int testMode = 0;
    /** Every request answers 403 with the maintenance page. */
    public volatile boolean maintenance = false;
    /** Files under files/ that answer 404. */
    public final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Added to this machine's clock in getSysTime.do, in ms. */
    public volatile long clockOffset = 0;

    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;
    private final File apks = new File(System.getProperty("stub.apks", "target/stub-apks"));

    public UpdateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String url(String path) {
        return base + path;
    }

    public static String codeUrl(String orderId) {
        return "weixin://wxpay/bizpayurl?pr=stub-" + orderId;
    }

    public void markPaid(String orderId) {
        orders.put(orderId, "SUCCESS");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int code = 200;
        byte[] body;
        if (maintenance) {
            code = 403;
            body = text("<html><body>\n<h4>亲爱的用户：</h4>\n<h4>服务器正在维护，请稍后再试。</h4>\n</body></html>\n");
        } else if (path.equals("update_config.xml")) {
            body = text(config());
        } else if (path.equals("getSysTime.do")) {
            Date now = new Date(System.currentTimeMillis() + clockOffset);
            body = text("{\"sysTime2\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)
                    + "\",\"sysTime1\":\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + "\"}");
        } else if (path.equals("pay/unifiedorder") || path.equals("pay/orderquery")) {
            body = text(pay(path, exchange.getRequestBody()));
        } else if (path.startsWith("files/") && !missing.contains(path.substring(6))) {
            body = file(path.substring(6));
        } else {
            body = null;
        }
        if (body == null) {
            code = 404;
            body = text("<html><body>404 Not Found</body></html>");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String config() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n")
                .append("  <HTTP_ROOT value=\"").append(base).append("\"/>\n")
                .append("  <HttpSubDir value=\"files/\"/>\n")
                .append("  <").append(CHANNEL).append(" ApkVersion=\"").append(hostVersion)
                .append("\" ApkSize=\"").append(file("host.apk").length)
                .append("\" AutoUpdate=\"").append(autoUpdate)
                .append("\" UseChannelPayment=\"").append(useChannelPayment)
                .append("\" ApkUrl=\"host.apk\" PayRequestUrl=\"").append(base)
                .append("\" PayNotifyUrl=\"").append(base).append("pay/notify\" PayAccount=\"1900000109\"/>\n")
                .append("  <plugins>\n");
        if (withPlugin) {
            xml.append("    <").append(PLUGIN).append(" ApkVersion=\"").append(pluginVersion)
                    .append("\" ApkLauncherActivity=\"").append(PLUGIN_ACTIVITY)
                    .append("\" ApkUrl=\"").append(pluginApk).append("\" ApkSize=\"")
                    .append(file(PLUGIN + ".apk").length).append("\" TestMode=\"").append(testMode).append("\"/>\n");
        }
        return xml.append("  </plugins>\n")
                .append("  <GardetiaJoystick>\n    <pad vid=\"2dc8\" pid=\"3016\"/>\n  </GardetiaJoystick>\n")
                .append("  <Privacy url=\"privacy.html\"/>\n  <Agreement url=\"agreement.html\"/>\n</config>\n")
                .toString();
    }

    private byte[] file(String name) throws IOException {
        switch (name) {
            case "privacy.html":
                return text("<html><body><h3>隐私政策</h3><p>本应用仅在本机保存启动配置。</p></body></html>");
            case "agreement.html":
                return text("<html><body><h3>用户协议</h3><p>使用本应用即表示同意本协议。</p></body></html>");
            default:
                File apk = new File(apks, name);
                return apk.isFile() ? Files.readAllBytes(apk.toPath()) : null;
        }
    }

    /** WeChat Pay's unifiedorder and orderquery, in its XML fields. */
    private String pay(String path, InputStream request) throws IOException {
        String orderId;
        try {
            // Only out_trade_no is read; the stub checks no sign field and none of the other
            // required fields such as total_fee, unlike WeChat Pay, which rejects a request whose
            // signature or required fields are absent or wrong.
            orderId = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request)
                    .getElementsByTagName("out_trade_no").item(0).getTextContent();
        } catch (Exception e) {
            return "<xml><return_code>FAIL</return_code><return_msg>bad request</return_msg></xml>";
        }
        if (path.equals("pay/unifiedorder")) {
            orders.putIfAbsent(orderId, "NOTPAY");
            // The answer carries no sign, nonce_str or prepay_id, unlike WeChat Pay's unifiedorder
            // response, which includes them. The code_url has any ampersand escaped so that it
            // stays well-formed XML.
            return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
                    + "<trade_type>NATIVE</trade_type><code_url>" + codeUrl(orderId).replace("&", "&amp;") + "</code_url></xml>";
        }
        String state = orders.get(orderId);
        if (state == null) {
            return "<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code><err_code>ORDERNOTEXIST</err_code></xml>";
        }
        return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><trade_state>" + state + "</trade_state></xml>";
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
