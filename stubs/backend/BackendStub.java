/*
 * A stand-in for the app's backend, which can't be had here: a small working replacement that
 * keeps accounts, sessions, orders and balances in memory and answers the requests that
 * com.cyderex.dk.api.ApiClient sends. Movie sessions, parcel channels and seed accounts come from
 * data.json beside this file, the update check from version.json.
 *
 * Alone: mvn -q test-compile exec:java (see the README); the tests start it in-process.
 */
package backend;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendStub extends NanoHTTPD {

    /** Share of a purchase credited to the buyer's inviter. */
    static final BigDecimal COMMISSION_RATE = new BigDecimal("0.05");

    static final class User {
        String username, password, nickname, phone, inviteCode, inviter;
        BigDecimal balance = BigDecimal.ZERO;
        final List<JSONObject> movieOrders = new ArrayList<>(), expressOrders = new ArrayList<>(), logs = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final JSONArray movies, channels;
    /** The update check's reply, read from version.json. */
    public volatile String version;
    private int orderSeq;

    public BackendStub(int port) throws Exception {
        super("127.0.0.1", port);
        JSONObject data = new JSONObject(resource("data.json"));
        movies = data.getJSONArray("movies");
        channels = data.getJSONArray("channels");
        version = resource("version.json");
        JSONArray seed = data.getJSONArray("users");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            User u = new User();
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.nickname = o.getString("nickname");
            u.phone = o.optString("phone");
            u.inviteCode = o.getString("inviteCode");
            u.inviter = o.optString("inviter", null);
            u.balance = new BigDecimal(o.getString("balance"));
            users.put(u.username, u);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("backend stand-in on http://127.0.0.1:" + stub.getListeningPort());
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = BackendStub.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A refused request: its status and the text the app shows. */
    private static final class Refused extends Exception {
        final Response.Status status;
        Refused(Response.Status status, String error) { super(error); this.status = status; }
    }

    private static Refused bad(String error) { return new Refused(Response.Status.BAD_REQUEST, error); }

    @Override
    public synchronized Response serve(IHTTPSession s) {
        try {
            String path = s.getUri();
            if (path.equals("/app/version.json")) return json(Response.Status.OK, version);
            JSONObject body = new JSONObject();
            if (s.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                s.parseBody(files);
                if (files.get("postData") != null) body = new JSONObject(files.get("postData"));
            }
            switch (path) {
                case "/api/register": return ok(register(body));
                case "/api/login": return login(body);
                case "/api/movies": return ok(new JSONObject().put("rows", movies));
            }
            if (!path.startsWith("/api/")) throw new Refused(Response.Status.NOT_FOUND, "接口不存在");
            String token = s.getCookies().read("JSESSIONID");
            User u = token == null ? null : users.get(sessions.get(token));
            if (u == null) throw new Refused(Response.Status.UNAUTHORIZED, "未登录");
            switch (path) {
                case "/api/logout": sessions.remove(token); return ok(new JSONObject());
                case "/api/me": return ok(me(u));
                case "/api/movie/buy": return ok(buy(u, body));
                case "/api/express/quote": return ok(new JSONObject().put("rows", quote(body)));
                case "/api/express/order": return ok(sendParcel(u, body));
                case "/api/orders": return ok(new JSONObject().put("movie", newestFirst(u.movieOrders))
                        .put("express", newestFirst(u.expressOrders)));
                case "/api/balance/logs": return ok(new JSONObject().put("rows", newestFirst(u.logs)));
            }
            throw new Refused(Response.Status.NOT_FOUND, "接口不存在");
        } catch (Refused e) {
            return json(e.status, "{\"ok\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"请求有误\"}");
        }
    }

    private static Response json(Response.Status status, String text) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", text);
    }

    private static Response ok(JSONObject reply) throws Exception {
        return json(Response.Status.OK, reply.put("ok", true).toString());
    }

    private JSONObject register(JSONObject b) throws Exception {
        String name = b.optString("username").trim(), pwd = b.optString("password"), invite = b.optString("invite").trim();
        if (name.length() < 3 || name.length() > 20) throw bad("用户名需 3-20 位");
        if (users.containsKey(name)) throw bad("用户名已被注册");
        if (pwd.length() < 6) throw bad("密码至少 6 位");
        User inviter = invite.isEmpty() ? null : userByInviteCode(invite);
        if (!invite.isEmpty() && inviter == null) throw bad("邀请码不存在");
        User u = new User();
        u.username = name;
        u.password = pwd;
        u.nickname = b.optString("nickname", name);
        u.phone = b.optString("phone");
        u.inviter = inviter == null ? null : inviter.username;
        do u.inviteCode = code(6); while (userByInviteCode(u.inviteCode) != null);
        users.put(name, u);
        return new JSONObject();
    }

    private User userByInviteCode(String code) {
        for (User u : users.values()) if (u.inviteCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    private Response login(JSONObject b) throws Exception {
        User u = users.get(b.optString("username"));
        if (u == null || !u.password.equals(b.optString("password"))) throw bad("账号或密码错误");
        String token = code(32);
        sessions.put(token, u.username);
        Response r = ok(new JSONObject());
        r.addHeader("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
        return r;
    }

    private JSONObject me(User u) throws Exception {
        BigDecimal spent = BigDecimal.ZERO, commission = BigDecimal.ZERO;
        for (JSONObject o : u.movieOrders) spent = spent.add(new BigDecimal(o.getString("sale_price")));
        for (JSONObject o : u.expressOrders) spent = spent.add(new BigDecimal(o.getString("sale_price")));
        for (JSONObject o : u.logs) if (o.getString("type").equals("佣金")) commission = commission.add(new BigDecimal(o.getString("amount")));
        return new JSONObject().put("name", u.nickname).put("balance", u.balance)
                .put("totalSpent", spent).put("totalCommission", commission)
                .put("inviteCode", u.inviteCode);
    }

    private JSONObject buy(User u, JSONObject b) throws Exception {
        JSONObject mv = null;
        for (int i = 0; i < movies.length(); i++) if (movies.getJSONObject(i).getLong("id") == b.optLong("productId")) mv = movies.getJSONObject(i);
        if (mv == null) throw bad("场次不存在");
        int qty = b.optInt("qty");
        if (qty < 1 || qty > 8) throw bad("张数须为 1-8");
        BigDecimal paid = new BigDecimal(mv.getString("salePrice")).multiply(BigDecimal.valueOf(qty));
        pay(u, paid, "购票", mv.getString("filmName") + " ×" + qty);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < qty; i++) codes.add(code(8));
        String ticketCodes = String.join(",", codes);
        u.movieOrders.add(new JSONObject().put("film_name", mv.getString("filmName")).put("qty", qty)
                .put("cinema_name", mv.getString("cinemaName")).put("session_time", mv.getString("sessionTime"))
                .put("ticket_codes", ticketCodes).put("order_no", orderNo("M")).put("sale_price", paid)
                .put("status", "已出票"));
        return new JSONObject().put("ticketCodes", ticketCodes).put("salePrice", paid);
    }

    /** Checks the parcel form as ExpressActivity does and prices every channel, cheapest first. */
    private JSONArray quote(JSONObject b) throws Exception {
        if (b.optString("fromCity").isEmpty() || b.optString("toCity").isEmpty()) throw bad("请填写寄件/收件城市");
        double w;
        try { w = Double.parseDouble(b.optString("weight")); } catch (NumberFormatException e) { throw bad("重量须为大于 0 的数字"); }
        if (w <= 0 || w > 100) throw bad("重量须在 0-100kg 之间");
        if (b.optString("sName").isEmpty() || b.optString("sPhone").isEmpty() || b.optString("sAddr").isEmpty()) throw bad("请填写完整寄件人信息");
        if (b.optString("rName").isEmpty() || b.optString("rPhone").isEmpty() || b.optString("rAddr").isEmpty()) throw bad("请填写完整收件人信息");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            // The first kilogram costs "first", each further kilogram begun costs "perKg".
            BigDecimal price = new BigDecimal(c.getString("first")).add(new BigDecimal(c.getString("perKg"))
                    .multiply(BigDecimal.valueOf(Math.max(0, (long) Math.ceil(w) - 1))));
            rows.add(new JSONObject().put("company", c.getString("company")).put("channelCode", c.getString("channelCode"))
                    .put("expTime", c.getString("expTime")).put("salePrice", price.setScale(2, RoundingMode.HALF_UP)));
        }
        rows.sort((x, y) -> new BigDecimal(x.optString("salePrice")).compareTo(new BigDecimal(y.optString("salePrice"))));
        return new JSONArray(rows);
    }

    private JSONObject sendParcel(User u, JSONObject b) throws Exception {
        JSONObject chosen = null;
        JSONArray rows = quote(b);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("channelCode").equals(b.optString("channelCode"))) chosen = rows.getJSONObject(i);
        if (chosen == null) throw bad("渠道不存在");
        BigDecimal paid = new BigDecimal(chosen.getString("salePrice"));
        pay(u, paid, "寄件", chosen.getString("company") + " " + b.getString("fromCity") + "→" + b.getString("toCity"));
        String waybill = chosen.getString("channelCode") + code(10);
        u.expressOrders.add(new JSONObject().put("company", chosen.getString("company")).put("waybill_no", waybill)
                .put("sender_name", b.getString("sName")).put("receiver_name", b.getString("rName"))
                .put("weight", b.getString("weight")).put("order_no", orderNo("E")).put("sale_price", paid)
                .put("status", "待揽收"));
        return new JSONObject().put("waybillNo", waybill).put("salePrice", paid);
    }

    /** Deducts a purchase from the balance and credits the buyer's inviter the commission. */
    private void pay(User u, BigDecimal amount, String type, String remark) throws Exception {
        if (u.balance.compareTo(amount) < 0) throw bad("余额不足");
        u.balance = u.balance.subtract(amount);
        u.logs.add(new JSONObject().put("type", type).put("amount", amount.negate()).put("remark", remark));
        User inviter = u.inviter == null ? null : users.get(u.inviter);
        if (inviter == null) return;
        BigDecimal commission = amount.multiply(COMMISSION_RATE).setScale(2, RoundingMode.HALF_UP);
        inviter.balance = inviter.balance.add(commission);
        inviter.logs.add(new JSONObject().put("type", "佣金").put("amount", commission)
                .put("remark", "好友 " + u.nickname + " " + type));
    }

    private String orderNo(String prefix) {
        return prefix + System.currentTimeMillis() + String.format("%04d", ++orderSeq);
    }

    private String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static JSONArray newestFirst(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) a.put(rows.get(i));
        return a;
    }
}
