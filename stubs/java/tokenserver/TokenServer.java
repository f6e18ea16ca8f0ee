/*
 * STAND-IN: the account's token server, which cannot be had here. It serves the app's requests
 * (server time, coupon redemption for TOTP/HOTP/SYNC, push registration,
 * the pending-transactions list and their validation) on 127.0.0.1, computing every answer from
 * its in-memory state with the app's own app.crypto.SimpleEncryption and
 * OtpGenerator.generateTotp. Coupons and transactions are made through /_test/ admin requests.
 * Run alone: java -Dtokenserver.port=8080 -cp <classes and dependencies> tokenserver.TokenServer
 */
package tokenserver;

import android.content.SharedPreferences;

import app.crypto.SimpleEncryption;
import app.token.OtpGenerator;

import com.drareza.mobiletoken.VuMobileTokenApp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.ServerTime;

public final class TokenServer {

    /** A coupon, which after its redemption is also the account it created. */
    static final class Token {
        String code, kind, pin, seed, sn, syncUser, userId, bank, pushToken, appPackage, label;
        long counter;
        boolean used;
    }

    static final class Tx {
        int id, type;
        long challenge;
        String syncUser, title, description, state = "pending", lastOtp;
        Integer lastStatus;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<Integer, Tx> txs = new LinkedHashMap<>();
    private volatile long skewMs;

    public TokenServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort(); }

    public static void main(String[] args) throws IOException {
        // Run alone there is no Application: OtpGenerator gets a clock with nothing stored (unused here).
        ServerTime.instance = new ServerTime(new VuMobileTokenApp() {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) { return null; }
        });
        TokenServer server = new TokenServer(Integer.getInteger("tokenserver.port", 8080));
        server.start();
        System.out.println("token server stand-in at " + server.getUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String cb = q.getOrDefault("callback", "AndroidCallback");
        try {
            if (path.startsWith("/_test/")) {
                body = admin(path.substring(7), q).toString();
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
                if (path.equals("/")) {
                    body = "ok"; // the time sync's Date request (setting google.date.url) lands here
                } else if (path.endsWith("/vuserver/a.php") && q.containsKey("timesyncmanual")) {
                    body = cb + "([" + (System.currentTimeMillis() + skewMs) + "])";
                } else if (path.endsWith("/vuserver/a.php")) {
                    body = redeem(q, "totp", cb);
                } else if (path.endsWith("/vuserver/activation.php")) {
                    body = redeem(q, "hotp", cb);
                } else if (path.endsWith("/public/s.php")) {
                    String[] answer = script(q, cb);
                    status = Integer.parseInt(answer[0]);
                    body = answer[1];
                } else {
                    status = 404;
                    body = "not found";
                }
            }
        } catch (Exception | Error e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Coupon redemption: the seed text, encrypted with the coupon's activation PIN; an unusable coupon gives an empty list. */
    private String redeem(Map<String, String> q, String kind, String cb) throws Exception {
        Token t = tokens.get(q.get("cupon"));
        if (t == null || t.used || !t.kind.equals(kind)) {
            return cb + "([])";
        }
        t.used = true;
        t.bank = q.get("bank");
        String plain = crc(t.seed) + " " + t.seed;
        if (kind.equals("hotp")) plain += " " + t.counter;
        if (kind.equals("sync")) plain += " " + t.sn + " " + t.syncUser;
        String value = SimpleEncryption.encrypt(plain, t.pin);
        if (t.userId != null) value += ",\"userID:" + t.userId;
        return cb + "([\"" + value + "\"])";
    }

    /** s.php: coupon, push, get_transactions, validate_transactions, time. */
    private String[] script(Map<String, String> q, String cb) throws Exception {
        if (q.containsKey("cupon")) {
            return new String[]{"200", redeem(q, "sync", cb)};
        }
        if (q.containsKey("push")) {
            Token t = account("userId", q.get("userid"));
            if (t == null) return new String[]{"404", cb + "([\"UNKNOWN_USER\"])"};
            t.pushToken = q.get("push");
            t.appPackage = q.get("appPackage");
            return new String[]{"200", cb + "([\"OK\"])"};
        }
        if (q.containsKey("get_transactions")) {
            Token t = account("syncUser", q.get("get_transactions"));
            if (t == null) return new String[]{"200", "unknown user"};
            JSONArray list = new JSONArray();
            for (Tx tx : txs.values()) {
                if (tx.syncUser.equals(t.syncUser) && tx.state.equals("pending")) list.put(json(tx));
            }
            return new String[]{"200", cb + "([\"" + SimpleEncryption.encrypt(list.toString(), t.seed) + "\"])"};
        }
        if (q.containsKey("validate_transactions")) {
            Token t = account("syncUser", q.get("validate_transactions"));
            Tx tx = txs.get(Integer.valueOf(q.getOrDefault("id", "-1")));
            if (t == null || tx == null || !tx.syncUser.equals(t.syncUser)) return new String[]{"404", cb + "([\"NOT_FOUND\"])"};
            if (!tx.state.equals("pending")) return new String[]{"409", cb + "([\"ALREADY_PROCESSED\"])"};
            String otp = q.get("otp");
            if (!OtpGenerator.generateTotp(t.seed.getBytes(), tx.challenge, 6).equals(otp)) {
                return new String[]{"403", cb + "([\"INVALID_OTP\"])"};
            }
            String state = Map.of("0", "cancelled", "1", "approved", "2", "denied").get(q.get("status"));
            if (state == null) return new String[]{"400", cb + "([\"BAD_STATUS\"])"};
            tx.state = state;
            tx.lastStatus = Integer.valueOf(q.get("status"));
            tx.lastOtp = otp;
            return new String[]{"200", cb + "([\"OK\"])"};
        }
        if (q.containsKey("timesyncmanual")) {
            return new String[]{"200", cb + "([" + (System.currentTimeMillis() + skewMs) + "])"};
        }
        return new String[]{"400", cb + "([\"BAD_REQUEST\"])"};
    }

    /** The admin requests the tests and the README demo use. */
    private JSONObject admin(String name, Map<String, String> q) throws Exception {
        switch (name) {
            case "coupon": {
                Token t = new Token();
                t.kind = q.getOrDefault("kind", "totp");
                t.pin = q.getOrDefault("pin", "1234");
                t.label = q.getOrDefault("label", "Test");
                t.code = chars("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
                t.seed = chars("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 20);
                t.counter = Long.parseLong(q.getOrDefault("counter", "0"));
                if (t.kind.equals("sync")) {
                    t.sn = chars("0123456789", 8);
                    t.syncUser = "u" + chars("0123456789", 8);
                    if (!q.containsKey("noUserId")) t.userId = chars("0123456789", 8);
                }
                tokens.put(t.code, t);
                return json(t).put("qr", "vuotpauth://" + t.kind + "/" + t.label + "?coupon=" + t.code
                        + "&url=" + getUrl() + "&label=" + t.label);
            }
            case "transaction": {
                Token t = q.containsKey("userId") ? account("userId", q.get("userId")) : account("syncUser", q.get("syncUser"));
                if (t == null) throw new IllegalArgumentException("unknown user");
                Tx tx = new Tx();
                tx.id = txs.size() + 1;
                tx.syncUser = t.syncUser;
                tx.challenge = System.currentTimeMillis() / 1000;
                tx.type = Integer.parseInt(q.getOrDefault("type", "1"));
                tx.title = q.getOrDefault("title", "Transfer");
                tx.description = q.getOrDefault("description", "Transfer 100.00");
                txs.put(tx.id, tx);
                JSONObject push = new JSONObject().put("username", t.syncUser).put("title", tx.title)
                        .put("body", tx.description).put("transactionId", String.valueOf(tx.id))
                        .put("transactionData", SimpleEncryption.encrypt(new JSONArray().put(json(tx)).toString(), t.seed))
                        .put("userId", t.userId == null ? "" : t.userId);
                return new JSONObject().put("tx", json(tx)).put("push", push);
            }
            case "state": {
                JSONArray coupons = new JSONArray();
                for (Token t : tokens.values()) coupons.put(json(t));
                JSONArray list = new JSONArray();
                for (Tx tx : txs.values()) list.put(json(tx));
                return new JSONObject().put("coupons", coupons).put("transactions", list).put("skew", skewMs);
            }
            case "skew":
                skewMs = Long.parseLong(q.getOrDefault("ms", "0"));
                return new JSONObject().put("skew", skewMs);
            default:
                throw new IllegalArgumentException("unknown admin request " + name);
        }
    }

    /** The sync account with this syncUser or userId, or null. */
    private Token account(String field, String value) {
        for (Token t : tokens.values()) {
            if (t.kind.equals("sync") && value != null && value.equals(field.equals("userId") ? t.userId : t.syncUser)) return t;
        }
        return null;
    }

    private static JSONObject json(Token t) throws JSONException {
        return new JSONObject().put("coupon", t.code).put("kind", t.kind).put("pin", t.pin).put("seed", t.seed)
                .put("counter", t.counter).put("sn", t.sn).put("syncUser", t.syncUser).put("userId", t.userId)
                .put("used", t.used).put("bank", t.bank).put("pushToken", t.pushToken).put("appPackage", t.appPackage);
    }

    /** A transaction under every key spelling the app's readers use, all with the same values. */
    private static JSONObject json(Tx tx) throws JSONException {
        return new JSONObject().put("id", tx.id).put("SF_SYNC_TRANSACTION_ID", tx.id).put("tokenSyncTransactionId", tx.id)
                .put("type", tx.type).put("TYPE", tx.type).put("status", tx.type).put("STATUS", tx.type)
                .put("challenge", tx.challenge).put("CHALLENGE", tx.challenge).put("timestamp", tx.challenge)
                .put("TIMESTAMP", tx.challenge).put("title", tx.title).put("description", tx.description)
                .put("DESCRIPTION", tx.description).put("state", tx.state).put("lastStatus", tx.lastStatus)
                .put("lastOtp", tx.lastOtp);
    }

    private static long crc(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        return crc.getValue();
    }

    private String chars(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** Percent-decoded, blank values kept, a "+" stays a "+" (push tokens). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
