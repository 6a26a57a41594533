/*
 * Stand-in for the zsyz shop server, which can't be had here: keeps accounts and orders in memory and answers
 * JSON, code 100 for success, else a msg. It sends no text message: sentCode(phone) tells the code it made.
 * By hand: java stubs/ShopServer.java [port] (80 by default).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ShopServer {

    private final Random random = new Random();
    // by phone: uid, password, last code sent; by uid: last order
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> pwds = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Map<String, String>> lastOrders = new HashMap<>();
    private int orderCount;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new ShopServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/zsyz/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String sentCode(String phone) {
        return codes.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        if (q.containsKey("__")) {
            q = parse(unmask(q.get("__")));
        }
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = answer(path.substring(path.lastIndexOf('/') + 1) + "?" + q.get("action"), q)
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String request, Map<String, String> q) {
        String phone = q.get("un");
        String uid = q.get("uid");
        switch (request) {
            case "smsApp?sendCode":
                if (phone == null || !phone.matches("1[0-9]{10}")) {
                    return fail("手机号格式不正确");
                }
                if (!uids.containsKey(phone)) {
                    uids.put(phone, String.valueOf(uids.size() + 1));
                    pwds.put(phone, String.format("%08d", random.nextInt(100000000)));
                }
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return "{\"code\":100,\"un\":" + json(phone) + ",\"pwd\":" + json(pwds.get(phone))
                        + ",\"sdCode\":" + json(codes.get(phone)) + ",\"msg\":\"验证码已发送\"}";
            case "loginApp?login":
                if (phone == null || !q.getOrDefault("pwd", "").equals(pwds.get(phone))) {
                    return fail("手机号或密码不正确");
                }
                return "{\"code\":100,\"msg\":\"登录成功\",\"data\":{\"uid\":" + json(uids.get(phone))
                        + ",\"un\":" + json(phone) + ",\"pwd\":" + json(pwds.get(phone)) + "}}";
            case "ndbGetData?uPoints":
                Map<String, String> order = lastOrders.get(uid);
                if (order == null || order.get("name") == null) {
                    return fail("没有收货信息");
                }
                return "{\"code\":100,\"name\":" + json(order.get("name")) + ",\"telephone\":"
                        + json(order.get("tele")) + ",\"address\":" + json(order.get("adre")) + "}";
            case "reqData?addOrd":
                if (!uids.containsValue(uid)) {
                    return fail("用户不存在");
                }
                lastOrders.put(uid, q);
                return "{\"code\":100,\"id\":" + ++orderCount + ",\"msg\":\"订单已提交\"}";
            default:
                return fail("未知请求");
        }
    }

    private static String fail(String msg) {
        return "{\"code\":101,\"msg\":" + json(msg) + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The inverse of the app's MyApp.modifyMD5 (each character XOR 't'). */
    private static String unmask(String s) {
        char[] a = s.toCharArray();
        for (int i = 0; i < a.length; i++) {
            a[i] = (char) (a[i] ^ 't');
        }
        return new String(a);
    }
}
