/*
 * Part of the cloud stand-in (CloudServer): accounts, their sessions and device bindings, in
 * memory.
 *   customer/sendCheckCode.do  mobile -> makes a random code and prints it (standing in for the SMS)
 *   customer/register.do       mobile, password, checkCode -> a new account
 *   customer/modify.do         mobile, password, checkCode -> a new password
 *   customer/login.do          mobile, password -> sessionId (header JSESSIONID on later calls)
 *   version/lastVersion.do     the newest app version and where its APK is
 *   mobile/list.do[?size=N]    the session's bound devices with their state from DeviceServer
 *   mobile/bind.do             binding-device [+ describe]: bind as master; with binding-mobile: share
 *   mobile/unbind.do           binding-device [+ binding-mobile]: unbind (self, or a share by the master)
 *   mobile/describe.do         device, describe: the device's name for this account
 *   mobile/subscribe.do        device: this account gets the device's pushes (refresh.do renews it and is counted)
 *   device/list.do             device -> the mobiles bound to it
 * and on port 80 a plain store (login.do sets a cookie, / shows the store page) and the product
 * pages under content/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Accounts {
    public static final String MOBILE = "13800000000";
    public static final String PASSWORD = "abc123";

    private static final Map<String, String> sPasswords = new ConcurrentHashMap<>();
    private static final Map<String, String> sCodes = new ConcurrentHashMap<>();
    private static final Map<String, String> sSessions = new ConcurrentHashMap<>();
    private static final Map<String, String> sLastLogin = new ConcurrentHashMap<>();
    private static final Map<String, String> sStoreSessions = new ConcurrentHashMap<>();
    private static final List<Binding> sBindings = new CopyOnWriteArrayList<>();
    private static final SecureRandom sRandom = new SecureRandom();

    /** The newest app version the version check answers, and its change log. */
    public static volatile String sCurrentVersion = "1.0";
    public static volatile String sUpdateLog = "修复问题，提升稳定性";

    /** One account's binding to a device: as its master, or shared by the master. */
    public static class Binding {
        public final String mobile;
        public final String sn;
        public final boolean master;
        public final String bindingType;
        public volatile String describe;
        /** When this account last subscribed to the device's pushes (0: never). */
        public volatile long subscribed;
        /** How many times the subscription was renewed (refresh.do). */
        public volatile int refreshes;

        Binding(String mobile, String sn, boolean master, String bindingType, String describe) {
            this.mobile = mobile;
            this.sn = sn;
            this.master = master;
            this.bindingType = bindingType;
            this.describe = describe;
        }
    }

    public static void addAccount(String mobile, String password) {
        sPasswords.put(mobile, password);
    }

    public static String password(String mobile) {
        return sPasswords.get(mobile);
    }

    /** The last code sent to a mobile (what the SMS would carry), or null. */
    public static String code(String mobile) {
        return sCodes.get(mobile);
    }

    public static void bind(String mobile, String sn, boolean master, String describe) {
        sBindings.add(new Binding(mobile, sn, master, master ? "N" : "Normal", describe));
    }

    public static Binding binding(String mobile, String sn) {
        for (Binding binding : sBindings) {
            if (binding.mobile.equals(mobile) && binding.sn.equals(sn)) {
                return binding;
            }
        }
        return null;
    }

    private static String master(String sn) {
        for (Binding binding : sBindings) {
            if (binding.master && binding.sn.equals(sn)) {
                return binding.mobile;
            }
        }
        return null;
    }

    static void addContexts(HttpServer server) {
        post(server, "/customer/sendCheckCode.do", (exchange, form) -> {
            String mobile = form.get("mobile");
            if (mobile == null || mobile.length() != 11) {
                return fail("手机号码不正确");
            }
            String code = String.format("%06d", sRandom.nextInt(1000000));
            sCodes.put(mobile, code);
            System.out.println("[cloud stand-in] 验证码 " + mobile + ": " + code);
            return ok();
        });
        post(server, "/customer/register.do", (exchange, form) -> {
            String mobile = form.get("mobile");
            if (sPasswords.containsKey(mobile)) {
                return fail("该手机号已注册");
            }
            if (!checkCode(mobile, form.get("checkCode"))) {
                return fail("验证码错误");
            }
            sPasswords.put(mobile, form.get("password"));
            return ok();
        });
        post(server, "/customer/modify.do", (exchange, form) -> {
            String mobile = form.get("mobile");
            if (!sPasswords.containsKey(mobile)) {
                return fail("该手机号未注册");
            }
            if (!checkCode(mobile, form.get("checkCode"))) {
                return fail("验证码错误");
            }
            sPasswords.put(mobile, form.get("password"));
            return ok();
        });
        post(server, "/customer/login.do", (exchange, form) -> {
            String mobile = form.get("mobile");
            String password = sPasswords.get(mobile);
            if (password == null || !password.equals(form.get("password"))) {
                return new JSONObject().put("errMsg", "手机号或密码错误");
            }
            String session = UUID.randomUUID().toString();
            sSessions.put(session, mobile);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String last = sLastLogin.put(mobile, now);
            int online = 0;
            for (String m : sSessions.values()) {
                online += m.equals(mobile) ? 1 : 0;
            }
            return new JSONObject().put("lastLoginLog", new JSONObject().put("loginTime", last == null ? now : last))
                    .put("concurrentAccess", online).put("sessionId", session);
        });
        post(server, "/version/lastVersion.do", (exchange, form) -> new JSONObject()
                .put("currentVersion", sCurrentVersion)
                .put("updateLink", CloudServer.putFile("S09.apk", "PK stand-in apk".getBytes(StandardCharsets.UTF_8)))
                .put("updateLog", sUpdateLog));
        post(server, "/mobile/list.do", (exchange, form) -> {
            String mobile = session(exchange);
            String query = exchange.getRequestURI().getQuery();
            int size = query != null && query.startsWith("size=") ? Integer.parseInt(query.substring(5)) : 10;
            JSONArray block = new JSONArray();
            int count = 0;
            for (Binding binding : sBindings) {
                if (binding.mobile.equals(mobile)) {
                    if (count++ < size) {
                        block.put(device(binding));
                    }
                }
            }
            return new JSONObject().put("count", count).put("mobile", mobile).put("block", block);
        });
        post(server, "/mobile/bind.do", (exchange, form) -> {
            String mobile = session(exchange);
            String sn = form.get("binding-device");
            String sharee = form.get("binding-mobile");
            if (sharee != null) {
                if (!mobile.equals(master(sn))) {
                    return fail(4, "只有管理员可以分享设备");
                }
                if (!sPasswords.containsKey(sharee)) {
                    return fail(5, "该用户未注册");
                }
                if (binding(sharee, sn) == null) {
                    bind(sharee, sn, false, null);
                }
                return ok();
            }
            DeviceServer.DeviceState device = DeviceServer.device(sn);
            if (device == null) {
                return fail(1, "设备不存在");
            }
            String master = master(sn);
            if (master != null && !master.equals(mobile)) {
                return fail(2, "设备已被其他用户绑定");
            }
            if (!device.online) {
                return fail(3, "主机不在线");
            }
            if (master == null) {
                bind(mobile, sn, true, form.get("describe"));
            }
            return ok();
        });
        post(server, "/mobile/unbind.do", (exchange, form) -> {
            String mobile = session(exchange);
            String sn = form.get("binding-device");
            String target = form.containsKey("binding-mobile") ? form.get("binding-mobile") : mobile;
            Binding binding = binding(target, sn);
            if (binding == null) {
                return fail("没有该绑定");
            }
            if (!target.equals(mobile) && !mobile.equals(master(sn))) {
                return fail("只有管理员可以删除分享");
            }
            sBindings.remove(binding);
            return ok();
        });
        post(server, "/mobile/describe.do", (exchange, form) -> {
            Binding binding = binding(session(exchange), form.get("device"));
            if (binding == null) {
                return fail("没有该绑定");
            }
            binding.describe = form.get("describe");
            return ok();
        });
        for (String path : new String[]{"/mobile/subscribe.do", "/mobile/refresh.do"}) {
            post(server, path, (exchange, form) -> {
                Binding binding = binding(session(exchange), form.get("device"));
                if (binding == null) {
                    return fail("没有该绑定");
                }
                binding.subscribed = System.currentTimeMillis();
                if (path.endsWith("refresh.do")) {
                    binding.refreshes++;
                }
                return ok();
            });
        }
        post(server, "/device/list.do", (exchange, form) -> {
            JSONArray block = new JSONArray();
            for (Binding binding : sBindings) {
                if (binding.sn.equals(form.get("device"))) {
                    block.put(new JSONObject().put("mobile", binding.mobile));
                }
            }
            return ok().put("block", block);
        });
        post(server, "/login.do", (exchange, form) -> {
            String token = exchange.getRequestHeaders().getFirst("token");
            String password = sPasswords.get(form.get("username"));
            if (token == null || token.isEmpty() || password == null || !password.equals(form.get("password"))) {
                throw new CloudServer.HttpError(600, "{\"message\":\"用户名或密码错误\"}");
            }
            String session = UUID.randomUUID().toString();
            sStoreSessions.put(session, form.get("username"));
            exchange.getResponseHeaders().add("Set-Cookie", "STORE_SESSION=" + session + "; Path=/");
            return ok();
        });
        page(server, "/content/", exchange -> "<h1>产品介绍</h1><p>S09 家庭看护主机</p>");
        page(server, "/", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String user = null;
            if (cookie != null && cookie.contains("STORE_SESSION=")) {
                user = sStoreSessions.get(cookie.substring(cookie.indexOf("STORE_SESSION=") + 14).split(";")[0]);
            }
            return "<h1>商城</h1><p>" + (user == null ? "请先登录" : "欢迎 " + user) + "</p>";
        });
    }

    private static JSONObject device(Binding binding) throws Exception {
        DeviceServer.DeviceState device = DeviceServer.device(binding.sn);
        JSONObject json = new JSONObject()
                .put("isOnline", device != null && device.online)
                .put("describe", binding.describe == null ? "" : binding.describe)
                .put("deviceType", device == null ? "N" : device.deviceType)
                .put("isMaster", binding.master)
                .put("bindingType", binding.bindingType)
                .put("model", "S09")
                .put("token", device == null ? "" : device.password)
                .put("device", binding.sn)
                .put("address", "127.0.0.1")
                .put("port", String.valueOf(DeviceServer.PORT));
        if (device != null && device.online) {
            byte[] status = device.status;
            json.put("state", new JSONObject()
                    .put("state", status[0])
                    .put("power", status[1])
                    .put("signal", status[4] * 10)
                    .put("network", status[3] == 1 ? 1 : 0)
                    .put("activities", ((status[12] & 0xFF) << 8) + (status[10] & 0xFF))
                    .put("messages", status[11])
                    .put("mode", status[13])
                    .put("charging", status[2] == 1));
        }
        return json;
    }

    private static boolean checkCode(String mobile, String code) {
        return code != null && code.equals(sCodes.get(mobile)) && sCodes.remove(mobile) != null;
    }

    private static String session(HttpExchange exchange) throws CloudServer.HttpError {
        String session = exchange.getRequestHeaders().getFirst("JSESSIONID");
        String mobile = session == null ? null : sSessions.get(session);
        if (mobile == null) {
            throw new CloudServer.HttpError(401, "{\"errMsg\":\"请先登录\"}");
        }
        return mobile;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("errMsg", message);
    }

    private static JSONObject fail(int code, String message) throws Exception {
        return fail(message).put("errCode", code);
    }

    interface FormHandler {
        JSONObject handle(HttpExchange exchange, Map<String, String> form) throws Exception;
    }

    interface PageHandler {
        String handle(HttpExchange exchange) throws Exception;
    }

    private static void post(HttpServer server, String path, final FormHandler handler) {
        server.createContext(path, new CloudServer.Handler() {
            @Override
            String post(HttpExchange exchange, byte[] body) throws Exception {
                return handler.handle(exchange, CloudServer.form(body)).toString();
            }
        });
    }

    private static void page(HttpServer server, String path, final PageHandler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    CloudServer.respond(exchange, 200, ("<html><body>" + handler.handle(exchange)
                            + "</body></html>").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    CloudServer.respond(exchange, 500, new byte[0]);
                }
            }
        });
    }
}
