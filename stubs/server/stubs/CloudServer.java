/*
 * Stand-in for the cloud HTTP servers the app posts to (every host name in stubs/hosts), on
 * loopback ports 8080 and 80 (the hosts the app names without a port), in memory. Accounts,
 * bindings, the store and the product pages are in Accounts; here:
 *   POST device/getAddressAndPort.do  device, token -> the device stand-in's address and port
 *   POST service/qMemo.php            the memos (messages) stored for an SN within FromTime..ToTime,
 *                                     when Sig is the SHA-1 the client computes; the device has
 *                                     read every message uploaded for it before the query
 *                                     (msg_have_read, Url: the name the file was sent under)
 *   POST service/upload.php           multipart sn + file (a message for the device) -> the URL
 *                                     the file is served at
 *   GET  files/<name>                 a stored file
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class CloudServer {
    public static final int PORT = 8080;
    public static final String FILES_URL = "http://svr.example:8080/files/";

    private static final Map<String, List<Memo>> sMemos = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<>();
    private static final Map<String, String> sUploadedBy = new ConcurrentHashMap<>();
    /** Names of the messages uploaded for each SN that its device has not yet read. */
    private static final Map<String, List<String>> sUnread = new ConcurrentHashMap<>();

    /** A memo as the device leaves it: its type, URL (or text) and creation time in ms. */
    public static class Memo {
        public final String type;
        public final String url;
        public final long createTime;

        public Memo(String type, String url, long createTime) {
            this.type = type;
            this.url = url;
            this.createTime = createTime;
        }

        /** The memo as the app reads it: its type, URL and creation time in XML. */
        String xml() {
            return "<xml><MemoType>" + type + "</MemoType><Url>" + url + "</Url><CreateTime>" + createTime
                    + "</CreateTime></xml>";
        }
    }

    public static void addMemo(String sn, Memo memo) {
        memos(sn).add(memo);
    }

    /** Stores a file to be served and returns its URL. */
    public static String putFile(String name, byte[] content) {
        sFiles.put(name, content);
        return FILES_URL + name;
    }

    /** The SN a file was uploaded for, or null. */
    public static String uploadedBy(String name) {
        return sUploadedBy.get(name);
    }

    static void start() throws IOException {
        for (int port : new int[]{PORT, 80}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            addContexts(server);
            Accounts.addContexts(server);
            server.start();
        }
    }

    private static void addContexts(HttpServer server) {
        server.createContext("/device/getAddressAndPort.do", new Handler() {
            @Override
            String post(HttpExchange exchange, byte[] body) throws Exception {
                Map<String, String> form = form(body);
                DeviceServer.DeviceState device = DeviceServer.device(form.get("device"));
                JSONObject result = new JSONObject();
                if (device == null || !device.password.equals(form.get("token"))) {
                    return result.put("success", false).put("errMsg", "设备不存在或密码错误").toString();
                }
                JSONObject block = new JSONObject().put("address", "127.0.0.1").put("port", String.valueOf(DeviceServer.PORT));
                return result.put("success", true).put("block", block).toString();
            }
        });
        server.createContext("/service/qMemo.php", new Handler() {
            @Override
            String post(HttpExchange exchange, byte[] body) throws Exception {
                return queryMemos(exchange, new String(body, StandardCharsets.UTF_8));
            }
        });
        server.createContext("/service/upload.php", new Handler() {
            @Override
            String post(HttpExchange exchange, byte[] body) throws Exception {
                return upload(exchange, body);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                byte[] content = sFiles.get(name);
                respond(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
            }
        });
    }

    private static List<Memo> memos(String sn) {
        return sMemos.computeIfAbsent(sn, key -> new CopyOnWriteArrayList<>());
    }

    private static String queryMemos(HttpExchange exchange, String xml) throws Exception {
        String sn = element(xml, "SN");
        DeviceServer.DeviceState device = DeviceServer.device(sn);
        String[] parts = {sn, device == null ? "" : device.password, element(xml, "Nonce")};
        Arrays.sort(parts);
        if (device == null || !sha1(parts[0] + parts[1] + parts[2]).equals(element(xml, "Sig"))) {
            throw new HttpError(403, "{\"errMsg\":\"签名错误\"}");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = format.parse(element(xml, "FromTime")).getTime();
        long to = format.parse(element(xml, "ToTime")).getTime();
        int limit = Integer.parseInt(element(xml, "QueryLimit"));
        List<String> read = sUnread.remove(sn);
        for (String name : read == null ? new ArrayList<String>() : read) {
            addMemo(sn, new Memo("msg_have_read", name, to));
        }
        JSONArray data = new JSONArray();
        for (Memo memo : memos(sn)) {
            if (memo.createTime >= from && memo.createTime <= to + 999 && data.length() < limit) {
                data.put(new JSONObject().put("Xml", memo.xml()));
            }
        }
        return new JSONObject().put("Memos", new JSONObject().put("Data", data)).toString();
    }

    private static String upload(HttpExchange exchange, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one char, so file bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                fileName = between(headers, "filename=\"", "\"");
            }
            fields.put(name, value);
        }
        if (fileName == null || !fields.containsKey("file")) {
            throw new HttpError(400, "{\"errMsg\":\"没有文件\"}");
        }
        String name = System.currentTimeMillis() + "_" + fileName;
        sUploadedBy.put(name, fields.get("sn"));
        sUnread.computeIfAbsent(fields.get("sn"), key -> new CopyOnWriteArrayList<>()).add(fileName);
        return putFile(name, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
    }

    static String element(String xml, String tag) {
        String value = between(xml, "<" + tag + ">", "</" + tag + ">");
        if (value == null) {
            throw new IllegalArgumentException("no " + tag);
        }
        return value;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A POST endpoint answering JSON (or text); an HttpError answers its code. */
    abstract static class Handler implements HttpHandler {
        abstract String post(HttpExchange exchange, byte[] body) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String result = post(exchange, body.toByteArray());
                respond(exchange, 200, result.getBytes(StandardCharsets.UTF_8));
            } catch (HttpError e) {
                respond(exchange, e.code, e.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
