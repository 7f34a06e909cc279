/*
 * A small in-memory stand-in for the kit maker's HTTP server: accounts, guests, sessions,
 * SMS codes it only logs, real-name checks, game servers and roles, orders that stay unpaid,
 * coupons. Tests and the example start it on the loopback address, port 0; the kit reaches it
 * as an HTTP proxy, so requests arrive with absolute targets such as
 * "POST https://www.gamevendor.example/api/login" (see XDHTTPService.setServer).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private static final String[][] SERVERS = {
        {"jsandroid", "1", "一区"}, {"jsandroid", "2", "二区"}, {"jsandroid", "3", "三区"},
        {"jsandroid", "4", "四区"}, {"js", "101", "网页一区"},
    };
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static class Account {
        String id, name, password, phone, site, guestId;
        boolean twoAuth, verified;
        final List<String> servers = new ArrayList<String>(); // the servers the player has been on
        final List<String> roles = new ArrayList<String>();   // those where the player has a role
    }

    private static class Order {
        String id, owner, serverName, appAmount, chargeTime = "0", userChargeTime = "";
    }

    private static class Liquan {
        String id, owner, name, value;
        boolean used;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> thirdParty = new HashMap<String, String>(); // "qq:openid" -> account id
    private final Map<String, String> sessions = new HashMap<String, String>();   // token -> account id
    private final Map<String, String> sentCodes = new HashMap<String, String>();  // to -> last code sent
    private final Map<String, String> pendingCodes = new HashMap<String, String>(); // to or "uid:N" -> code
    private final List<Order> orders = new ArrayList<Order>();
    private final List<Liquan> liquans = new ArrayList<Liquan>();
    private final List<JSONObject> diagnostics = new ArrayList<JSONObject>();
    private final Random random = new Random();
    private int nextId = 1;

    private HttpServer server;
    private ExecutorService executor;

    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what tests read and set up ----

    public synchronized String lastCode(String to) {
        return sentCodes.get(to);
    }

    public synchronized void addAccount(String username, String password, String phone, boolean twoAuth) {
        Account a = newAccount(username, "1");
        a.password = password;
        a.phone = phone;
        a.twoAuth = twoAuth;
        a.verified = true;
    }

    public synchronized void setVerified(String username, boolean verified) {
        byName(username).verified = verified;
    }

    public synchronized void addRole(String username, String sid) {
        addServer(username, sid);
        byName(username).roles.add(sid);
    }

    /** The player has been on that server (without a role there, unless addRole says so). */
    public synchronized void addServer(String username, String sid) {
        byName(username).servers.add(sid);
    }

    public synchronized String addLiquan(String username, String name, String value) {
        Liquan l = new Liquan();
        l.id = String.valueOf(liquans.size() + 1);
        l.owner = byName(username).id;
        l.name = name;
        l.value = value;
        liquans.add(l);
        return l.id;
    }

    public synchronized boolean isLiquanUsed(String id) {
        Liquan l = liquan(id);
        return l != null && l.used;
    }

    public synchronized void markPaid(String orderId) {
        for (Order o : orders) {
            if (o.id.equals(orderId)) {
                long now = System.currentTimeMillis();
                o.chargeTime = String.valueOf(now / 1000);
                o.userChargeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
            }
        }
    }

    /** The ids of the user's orders, oldest first. */
    public synchronized List<String> orderIds(String username) {
        Account a = byName(username);
        List<String> ids = new ArrayList<String>();
        for (Order o : orders) {
            if (a != null && o.owner.equals(a.id)) {
                ids.add(o.id);
            }
        }
        return ids;
    }

    public synchronized List<JSONObject> diagnostics() {
        return new ArrayList<JSONObject>(diagnostics);
    }

    public synchronized String sessionUser(String token) {
        Account a = accounts.get(sessions.get(token));
        return a == null ? null : a.name;
    }

    public synchronized boolean isGuest(String username) {
        Account a = byName(username);
        return a != null && "0".equals(a.site);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath();
            Reply reply;
            synchronized (this) {
                reply = route(path, p, exchange);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.token != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "xd_session=" + reply.token + "; Path=/");
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String token; // set when the reply starts a session

        Reply(JSONObject json) throws IOException {
            body = json.toString().getBytes("UTF-8");
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private Reply route(String path, Map<String, String> p, HttpExchange exchange) throws Exception {
        if (path.equals("/m/oauth_callback")) {
            String site = p.get("site");
            String[] kinds = {"qq", "2", "wx", "3", "vc", "5"};
            for (int i = 0; i < kinds.length; i += 2) {
                if (kinds[i].equals(site) && !empty(p.get("openid"))) {
                    Reply reply = new Reply(200, "text/html; charset=utf-8", "<html>ok</html>".getBytes("UTF-8"));
                    reply.token = newSession(thirdPartyAccount(site, p.get("openid"), kinds[i + 1], null));
                    return reply;
                }
            }
            return notFound();
        }
        if (path.equals("/ucenter/avatar.php")) {
            if (p.get("uid") == null || !accounts.containsKey(p.get("uid"))) {
                return notFound();
            }
            return new Reply(200, "image/png", avatar());
        }
        if (!path.startsWith("/api/")) {
            return notFound();
        }
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        String token = p.containsKey("access_token") ? p.get("access_token") : cookie(exchange, "xd_session");
        Account me = accounts.get(sessions.get(token));
        Account guest = p.get("bind_token") == null ? null : accounts.get(sessions.get(p.get("bind_token")));
        if (guest != null && !"0".equals(guest.site)) {
            guest = null;
        }
        return api(path.substring("/api/".length()), p, me, token, guest, host);
    }

    private Reply api(String name, Map<String, String> p, Account me, String token, Account guest, String host)
            throws Exception {
        String appId = empty(p.get("app_id")) ? "game" : p.get("app_id");
        if (name.equals("login")) {
            Account a = byName(p.get("username"));
            if (a == null || a.guestId != null || a.password == null || !a.password.equals(p.get("password"))) {
                return error("用户名或密码错误");
            }
            if (a.twoAuth) {
                return new Reply(new JSONObject().put("two_auth", true).put("uid", a.id).put("phone", mask(a.phone)));
            }
            return login(merge(guest, a));
        } else if (name.equals("login/code")) {
            Account a = accounts.get(p.get("uid"));
            String code = a == null ? null : pendingCodes.get("uid:" + a.id);
            if (code == null || !code.equals(p.get("code"))) {
                return error("验证码错误");
            }
            pendingCodes.remove("uid:" + a.id);
            return login(merge(guest, a));
        } else if (name.equals("twoauth/send")) {
            Account a = accounts.get(p.get("uid"));
            if (a == null || a.phone == null) {
                return error("账号不存在");
            }
            pendingCodes.put("uid:" + a.id, sendCode(a.phone));
            return ok();
        } else if (name.equals("sms")) {
            if (empty(p.get("phone"))) {
                return error("请输入手机号码");
            }
            String to = "+" + countryCode(p) + p.get("phone");
            pendingCodes.put(to, sendCode(to));
            return ok();
        } else if (name.equals("register")) {
            return register(p, guest);
        } else if (name.equals("guest")) {
            Account a = newAccount(null, "0");
            a.name = String.format("游客%06d", Integer.parseInt(a.id));
            a.guestId = UUID.randomUUID().toString();
            a.verified = true;
            return login(a);
        } else if (name.equals("guest/login")) {
            for (Account a : accounts.values()) {
                if (a.guestId != null && a.guestId.equals(p.get("guest_id"))) {
                    return login(a);
                }
            }
            return error("游客账号不存在");
        } else if (name.matches("login/(qq|wx|taptap)")) {
            String kind = name.substring("login/".length());
            String external = p.get(kind.equals("qq") ? "openid" : kind.equals("wx") ? "code" : "kid");
            if (empty(external)) {
                return error("登录失败");
            }
            String site = kind.equals("qq") ? "2" : kind.equals("wx") ? "3" : "4";
            return login(thirdPartyAccount(kind, kind.equals("wx") ? "wx_" + external : external, site, guest));
        } else if (name.equals("game")) {
            return new Reply(new JSONObject().put("name", "游戏" + appId));
        } else if (name.equals("diagnostics")) {
            diagnostics.add(new JSONObject(p));
            return ok();
        } else if (name.equals("servers")) {
            JSONArray history = new JSONArray();
            for (String sid : me == null ? new ArrayList<String>() : me.servers) {
                JSONObject s = server(sid);
                if (s != null) {
                    history.put(s);
                }
            }
            for (int i = SERVERS.length - 1; history.length() == 0 && i >= 0; i--) {
                if (SERVERS[i][0].equals("jsandroid")) { // the current server comes first: a new player's is the newest
                    history.put(server(SERVERS[i][1]));
                }
            }
            JSONObject all = new JSONObject().put("jsandroid", new JSONArray()).put("js", new JSONArray());
            for (String[] s : SERVERS) {
                all.getJSONArray(s[0]).put(server(s[1]));
            }
            return new Reply(new JSONObject().put("history", history).put("all", all));
        } else if (name.equals("played")) {
            boolean played = me != null && me.roles.contains(p.get("sid"));
            Liquan l = liquan(p.get("liquan_id"));
            return new Reply(new JSONObject()
                    .put("isPlayed", new JSONObject().put("res", String.valueOf(played)))
                    .put("liquan", l == null ? new JSONObject() : json(l)));
        }
        // Everything below needs a session.
        if (me == null) {
            return error("未登录");
        }
        if (name.equals("user")) {
            return new Reply(user(me, token));
        } else if (name.equals("logout")) {
            sessions.remove(token);
            return ok();
        } else if (name.equals("autologin")) {
            return new Reply(new JSONObject().put("url", "https://" + host + "/m/autologin?token=" + token));
        } else if (name.equals("realname")) {
            if (empty(p.get("name"))) {
                return error("请填写真实姓名");
            }
            if (!validIdNumber(p.get("id_number"))) {
                return error("身份证号码不正确");
            }
            me.verified = true;
            return ok();
        } else if (name.equals("orders")) {
            JSONArray list = new JSONArray();
            for (Order o : orders) {
                if (o.owner.equals(me.id)) {
                    list.put(new JSONObject().put("serverName", o.serverName).put("appAmount", o.appAmount)
                            .put("paymentName", "支付宝").put("chargeTime", o.chargeTime)
                            .put("userChargeTime", o.userChargeTime)
                            .put("statusCN", o.chargeTime.equals("0") ? "未支付" : "已支付"));
                }
            }
            return new Reply(new JSONObject().put("orders", list));
        } else if (name.equals("orders/create")) {
            Order o = new Order();
            o.id = String.valueOf(orders.size() + 1);
            o.owner = me.id;
            JSONObject s = server(p.get("sid"));
            o.serverName = s == null ? "" : s.getString("sname");
            o.appAmount = p.get("fee") == null ? "" : p.get("fee");
            orders.add(o);
            return new Reply(new JSONObject().put("order_id", o.id));
        } else if (name.equals("liquans")) {
            JSONArray list = new JSONArray();
            for (Liquan l : liquans) {
                if (l.owner.equals(me.id) && !l.used) {
                    list.put(json(l));
                }
            }
            return new Reply(new JSONObject().put("liquans", list));
        } else if (name.equals("liquan/pay")) {
            Liquan l = liquan(p.get("liquan_id"));
            if (l == null || l.used || !l.owner.equals(me.id)) {
                return error("礼券不可用");
            }
            l.used = true;
            return ok();
        }
        return notFound();
    }

    private Reply register(Map<String, String> p, Account guest) throws Exception {
        String phone = empty(p.get("phone")) ? null : p.get("phone");
        String username = empty(p.get("username")) ? phone : p.get("username");
        String password = p.get("password") == null ? "" : p.get("password");
        if (username == null) {
            return error("请输入用户名");
        }
        if (password.length() < 6) {
            return error("密码至少6位");
        }
        if (p.get("confirm") != null && !p.get("confirm").equals(password)) {
            return error("确认密码不相同");
        }
        if (byName(username) != null) {
            return error("用户名已存在");
        }
        if (phone != null) {
            String to = "+" + countryCode(p) + phone;
            if (pendingCodes.get(to) == null || !pendingCodes.get(to).equals(p.get("code"))) {
                return error("验证码错误");
            }
            pendingCodes.remove(to);
        }
        Account a = guest != null ? guest : newAccount(username, "1");
        a.name = username;
        a.site = "1";
        a.guestId = null;
        a.password = password;
        a.phone = phone;
        a.verified = false;
        return login(a);
    }

    // ---- accounts and sessions ----

    private Account newAccount(String name, String site) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.site = site;
        accounts.put(a.id, a);
        return a;
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name != null && a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** The account mapped to a third-party identity; made on first sight, or taken over by the guest. */
    private Account thirdPartyAccount(String kind, String externalId, String site, Account guest) {
        String key = kind + ":" + externalId;
        Account a = accounts.get(thirdParty.get(key));
        if (a != null) {
            return merge(guest, a);
        }
        a = guest != null ? guest : newAccount(null, site);
        a.name = kind + "_" + externalId;
        a.site = site;
        a.guestId = null;
        a.verified = false;
        thirdParty.put(key, a.id);
        return a;
    }

    /** Merges the guest (if any) into the account: its roles, orders, coupons and sessions. */
    private Account merge(Account guest, Account into) {
        if (guest == null || guest == into) {
            return into;
        }
        into.servers.addAll(guest.servers);
        into.roles.addAll(guest.roles);
        for (Order o : orders) {
            if (o.owner.equals(guest.id)) {
                o.owner = into.id;
            }
        }
        for (Liquan l : liquans) {
            if (l.owner.equals(guest.id)) {
                l.owner = into.id;
            }
        }
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(guest.id)) {
                e.setValue(into.id);
            }
        }
        accounts.remove(guest.id);
        return into;
    }

    private String newSession(Account a) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.id);
        return token;
    }

    private Reply login(Account a) throws Exception {
        String token = newSession(a);
        Reply reply = new Reply(user(a, token));
        reply.token = token;
        return reply;
    }

    private JSONObject user(Account a, String token) throws JSONException {
        JSONObject u = new JSONObject().put("id", a.id).put("name", a.name).put("access_token", token)
                .put("site", a.site).put("xd_id", a.guestId != null ? "" : a.id)
                .put("authoriz_state", a.verified ? "1" : "0");
        if (a.guestId != null) {
            u.put("guest_id", a.guestId);
        }
        return u;
    }

    // ---- helpers ----

    private String sendCode(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(to, code);
        System.out.println("[stand-in] sms " + to + " code " + code);
        return code;
    }

    private static String countryCode(Map<String, String> p) {
        return empty(p.get("country_code")) ? "86" : p.get("country_code");
    }

    private static String mask(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    static boolean validIdNumber(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * ID_WEIGHTS[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static JSONObject server(String sid) throws JSONException {
        for (String[] s : SERVERS) {
            if (s[1].equals(sid)) {
                return new JSONObject().put("sid", s[1]).put("sname", s[2]).put("app", s[0]);
            }
        }
        return null;
    }

    private Liquan liquan(String id) {
        for (Liquan l : liquans) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    private static JSONObject json(Liquan l) throws JSONException {
        return new JSONObject().put("id", l.id).put("name", l.name).put("value", l.value);
    }

    private static byte[] avatar() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 16; i++) {
            image.setRGB(i % 16, i / 16, 0x4682B4); // steel blue, no AWT toolkit needed
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", new byte[0]);
    }

    private static Reply ok() throws IOException {
        return new Reply(new JSONObject());
    }

    private static Reply error(String message) throws Exception {
        return new Reply(new JSONObject().put("error", message));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? new ArrayList<String>() : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** Query string and form body parameters (the body wins). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            parseForm(body.toString("UTF-8"), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }
}
