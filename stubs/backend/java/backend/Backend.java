// Stand-in for the app's backend server (Api.BASE_URI), which can't be had: an HTTP server on
// 127.0.0.1 at a free port that takes the app's JSON requests ({msg_type, token, ...}) and answers
// {errorCode: 0, ...} or {errorCode: N, errorMsg: "..."} from what earlier requests stored in memory.
// One class per area registers its msg_types (see AREAS). It is also the SMS gateway: the codes it
// sends are logged and read only by a test's own call (lastSms).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Backend {
    /** A refusal: answered as {errorCode, errorMsg}. */
    public static class Refused extends RuntimeException {
        final int code;

        public Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A msg_type's rule: the caller (null for the ones without a token) and the request. */
    public interface Api {
        Object answer(User me, JsonObject req);
    }

    public static class User {
        public String id, name, head = "", phone = "", pwd = "", realName = "", idcard = "", payPwd = "", wechat;
        public long money1; // in cents
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Api> apis = new ConcurrentHashMap<>();
    private final java.util.Set<String> open = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastSms = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(10000);
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Answer nothing at all, as a server that is down does. */
    public volatile boolean silent;
    public Groups groups;
    /** The account area (askWeChatBind) and the wallet (markPaid) for a test's own calls. */
    public Account account;
    public Wallet wallet;
    RedPackets redPackets;
    /** The time the money areas go by (red packets expire after 24 h); a test may set it. */
    public volatile java.util.function.LongSupplier clock = System::currentTimeMillis;
    public OtherApps otherApps;
    /** The friends area: request, befriend, applyList and blacklist for a test's own calls. */
    public Friends friends;
    /** The settings area: publishVersion for a test's own call. */
    public Settings settings;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        account = new Account(this);
        wallet = new Wallet(this);
        redPackets = new RedPackets(this);
        friends = new Friends(this);
        groups = new Groups(this);
        otherApps = new OtherApps(this);
        settings = new Settings(this);
    }

    public static Backend start() {
        try {
            Backend backend = new Backend();
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's Api.BASE_URI points at. */
    public String baseUri() {
        return "http://127.0.0.1:" + port() + "/app?";
    }

    public void on(String msgType, Api api) {
        apis.put(msgType, api);
    }

    /** A msg_type that is answered without a token. */
    public void onOpen(String msgType, Api api) {
        open.add(msgType);
        apis.put(msgType, api);
    }

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public User newUser(String phone) {
        User user = new User();
        user.id = newId();
        user.name = "用户" + user.id;
        user.phone = phone == null ? "" : phone;
        users.put(user.id, user);
        return user;
    }

    public User userByPhone(String phone) {
        for (User user : users.values()) {
            if (!phone.isEmpty() && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        // the IM server learns the app server's tokens: the app connects to the IM with the same token
        io.rong.imlib.RongIMClient.registerToken(token, user.id);
        return token;
    }

    /** The SMS gateway: a random 6-digit code for that phone. */
    public String sendSms(String phone) {
        if (phone == null || phone.isEmpty()) {
            throw new Refused(1, "手机号不能为空");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        lastSms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    /** The last code sent to that phone: read by a test's own call only. */
    public String lastSms(String phone) {
        return lastSms.get(phone);
    }

    /** Refuses a code that is not the last one sent to that phone; a code serves once. */
    public void checkSms(String phone, String code) {
        if (code == null || !code.equals(lastSms.get(phone))) {
            throw new Refused(1, "验证码错误");
        }
        lastSms.remove(phone);
    }

    /** Stores a "data:<type>;base64,..." image and answers the URL it is served at. */
    public String storeImage(String dataUri) {
        if (dataUri == null || !dataUri.startsWith("data:") || dataUri.indexOf(',') < 0) {
            throw new Refused(1, "图片无效");
        }
        byte[] bytes = Base64.getMimeDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1));
        String name = "img/" + UUID.randomUUID() + ".jpg";
        files.put(name, bytes);
        return "http://127.0.0.1:" + port() + "/" + name;
    }

    public static String str(JsonObject req, String key) {
        JsonElement value = req.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Money as the app sends and reads it ("12.34") to cents and back. */
    public static long cents(String money) {
        try {
            return new java.math.BigDecimal(money).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            throw new Refused(1, "金额无效");
        }
    }

    public static String money(long cents) {
        return java.math.BigDecimal.valueOf(cents, 2).toPlainString();
    }

    public static Map<String, Object> answer(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        String path = exchange.getRequestURI().getPath().substring(1);
        if (files.containsKey(path)) {
            body = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "image/jpeg");
        } else {
            String text = silent ? "" : handle(exchange);
            body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            JsonObject req = request(exchange);
            String msgType = str(req, "msg_type");
            User me = null;
            if (!open.contains(msgType)) {
                String uid = tokens.get(str(req, "token"));
                if (uid == null) {
                    throw new Refused(999, "登录已过期");
                }
                me = users.get(uid);
            }
            Api api = apis.get(msgType);
            if (api == null) {
                throw new Refused(404, "未知请求 " + msgType);
            }
            Object result;
            synchronized (this) {
                result = api.answer(me, req);
            }
            reply = answer("errorCode", 0);
            if (result instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) result).entrySet()) {
                    reply.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else if (result != null) {
                reply.put("data", result);
            }
        } catch (Refused e) {
            reply = answer("errorCode", e.code, "errorMsg", e.getMessage());
        }
        return GSON.toJson(reply);
    }

    /** The JSON body of a POST; for a GET its query parameters as one object. */
    private static JsonObject request(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonObject req = new JsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                req.addProperty(java.net.URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            // a GET is routed by its path and grant_type, e.g. "sns?authorization_app"
            req.addProperty("msg_type", exchange.getRequestURI().getPath().substring(1) + "?" + str(req, "grant_type"));
            return req;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        try {
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(400, "请求无效");
        }
    }
}
