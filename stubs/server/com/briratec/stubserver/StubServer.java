// Stand-in for the app's servers: the plist URL map, the REST routes the app calls through
// BriratecRESTService/PublicRESTService, the weather service and the Parse REST API (SDK 1.13.1).
// State lives in memory while it runs; features, forecasts, alert messages and firmware files are
// read from the data folder beside it. Start: java -cp <gson jar> StubServer.java [port]
package com.briratec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    /** System properties the app reads (RootUrlConstants.PLIST_URL, BriratecApplication). */
    public static final String PLIST_PROPERTY = "briratec.plist_url";
    public static final String PARSE_PROPERTY = "briratec.parse_server";

    /** AuthorizationHeaderUtil.SHARED_SECRET: user requests are signed with it. */
    static final String SECRET = "YOUR_SHARED_SECRET";

    /** Every key of RootUrlConstants; the plist route maps each one to a route of this server. */
    static final String[] KEYS = ("post_minute_activity post_sleep post_serial post_auth_user post_register "
            + "post_login_auth post_facebook_auth post_alarms post_activity_AWS post_activity_GAE post_profile "
            + "post_myland post_gems post_goals post_deregistration post_RK_unlink post_MFP_unlink post_EM_unlink "
            + "post_device_info post_device_settings post_download_OTA post_friends_search post_friends_request "
            + "post_friends_verification post_friends_action post_unfriend post_general_notifications post_logout "
            + "post_tiles_config post_change_pw post_registration post_registration_email post_minute_error "
            + "post_message_log post_message post_WG_unlink post_generic_file post_profile_picture get_MFP_status "
            + "get_alarms get_charts get_sleep get_serial get_RK_status get_EM_status get_WG_status "
            + "get_EM_availability get_stats get_user_state get_IAP get_MFP_availability get_RK_availability "
            + "get_profile get_device_settings get_enabled_features get_download_OTA get_friends get_friends_search "
            + "get_friends_request get_message_board get_gems get_general_notifications get_alerts get_conversation "
            + "get_weather get_leaderboard get_myland get_FB_pictures WG_redirect third_party_redirect").split(" ");

    /** Motion fields of a day, in the order they are kept; steps are walk + run + stairs. */
    static final String[] MOTION = {"walkCount", "runCount", "stairCount", "calories", "distance", "activitySeconds"};

    /** Profile keys kept from sign-up and post_profile and sent back in user state. */
    static final String[] PROFILE = {"firstName", "lastName", "gender", "height", "weight", "strideLength", "units",
            "birthday", "peripheralAddress"};

    /** Linked app code (route names) and the key its link token goes under (ServerConstants.getAccessTokenKey). */
    static final Map<String, String> LINK_KEYS = Map.of("WG", "briratec_wg_transaction_id",
            "MFP", "briratecMFPAccessToken", "RK", "briratecRKAccessToken", "EM", "briratecEveryMoveAccessToken");

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    static class Account {
        final long id;
        String email, password, facebookId, pebbleId;
        final JsonObject profile = new JsonObject();
        final Map<String, Long> tokens = new HashMap<>();               // access token -> expiry (ms)
        final TreeMap<String, double[]> days = new TreeMap<>();          // yyyy-MM-dd -> MOTION values
        final Map<String, JsonElement> minutes = new HashMap<>(), sleep = new HashMap<>(), receipts = new HashMap<>();
        final Set<Long> friends = new TreeSet<>(), requestsFrom = new TreeSet<>();
        final Map<String, String> appTokens = new HashMap<>();          // WG/MFP/RK/EM -> link token
        final Set<String> linked = new HashSet<>();
        final JsonArray files = new JsonArray();
        final Map<String, String> messageStatus = new HashMap<>();   // pushed message id -> status from the band
        JsonObject generalNotifications = obj("enabled_apps", new JsonArray());
        JsonObject energy, deviceSettings, deviceInfo, myland, registrationEmail, alarms;
        int gemsAccumulated, gemsSpent, gemsTxnId;
        long lastPost;

        Account(long id) {
            this.id = id;
        }
    }

    static class Message {
        long from, to, time, steps;
        String text;
        boolean read;
    }

    /** A refused request: its status and the text body sent with it. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;
        String token;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String need(String header) {
            String v = header(header);
            if (v == null) throw new Fail(400, "header " + header + " needed");
            return v;
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        }
    }

    private final HttpServer http;
    private final File data;
    private final long tokenLifetime;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> parseClasses = new HashMap<>();
    private final Map<String, byte[]> parseFiles = new HashMap<>();
    private long nextUserId = 1001, nextObjectId = 1;

    public StubServer(int port, File data, long tokenLifetimeMs) throws IOException {
        this.data = data;
        this.tokenLifetime = tokenLifetimeMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on the given port (0: a free one) with data from stubserver.data, tokens valid stubserver.token_ms. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("stubserver.data", "stubs/server/data")),
                Long.getLong("stubserver.token_ms", TimeUnit.DAYS.toMillis(1)));
    }

    public static StubServer start(int port, File data, long tokenLifetimeMs) throws IOException {
        StubServer server = new StubServer(port, data, tokenLifetimeMs);
        server.http.start();
        return server;
    }

    /** Base URL, ending in "/". */
    public String url() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Lets the account's access tokens run out now, as time would. */
    public synchronized void expireSessions(String email) {
        Account a = find(x -> email.equalsIgnoreCase(x.email));
        a.tokens.replaceAll((token, expires) -> System.currentTimeMillis());
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + s.url() + "  (-D" + PLIST_PROPERTY + "=" + s.url() + "plist -D"
                + PARSE_PROPERTY + "=" + s.url() + "parse/)");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            reply = route(r, r.path.substring(1));
        } catch (Fail f) {
            reply = text(f.code, f.getMessage());
        } catch (IOException e) {
            reply = text(500, "server data unreadable: " + e);
        } catch (RuntimeException e) { // malformed JSON, missing keys, wrong types
            reply = text(400, "bad request: " + e);
        }
        System.out.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(Req r, String p) throws IOException {
        if (p.startsWith("parse/")) return parse(r, p.substring(6));
        if (p.startsWith("get_weather/")) return weather(p.substring(12));
        if (p.startsWith("third_party_redirect/") || p.equals("WG_redirect")) return linkCallback(p, r.query);
        switch (p) {
            case "plist": return plist(r);
            case "post_auth_user":
            case "post_login_auth": return auth(r.json().getAsJsonObject("user"));
            case "post_generic_file": return storeFiles(account(r.json().get("user_id")), r.json());
            case "get_enabled_features": return ok(vendor(r.query.get("vendor_id")));
            case "get_serial": return ok(serial(r.query.get("device_serial")));
            case "get_alerts": return alerts(r.query);
        }
        if (!Arrays.asList(KEYS).contains(p)) throw new Fail(404, "no route /" + p);
        Account a = caller(r);
        LocalDate today = LocalDate.now();
        switch (p) {
            case "get_user_state": return ok(obj("userState", userState(a, r)));
            case "post_profile": {
                JsonObject u = r.json().getAsJsonObject("user");
                for (String k : PROFILE) if (u.has(k)) a.profile.add(k, u.get(k));
                return ok(user(a, today, true));
            }
            case "post_change_pw": {
                JsonObject pw = r.json().getAsJsonObject("password");
                if (a.password != null && !a.password.equals(str(pw, "oldPassword")))
                    throw new Fail(403, "old password does not match");
                if (str(pw, "newPassword").length() < 6) throw new Fail(400, "new password shorter than 6");
                a.password = str(pw, "newPassword");
                return text(200, "password changed");
            }
            case "post_logout":
                a.tokens.remove(r.token);
                return text(200, "signed out");
            case "post_registration": return ok(register(a, r.json()));
            case "post_deregistration":
                if (a.pebbleId == null) throw new Fail(404, "no band registered to this account");
                a.pebbleId = null;
                return text(200, "band deregistered");
            case "post_registration_email":
                a.registrationEmail = r.json();
                return text(200, "registration e-mail sent to " + str(a.registrationEmail, "email"));
            case "post_device_info":
                a.deviceInfo = r.json();
                return text(200, "device info saved");
            case "post_download_OTA": return firmware(r.json());
            case "get_device_settings":
                if (a.deviceSettings == null) throw new Fail(404, "no device settings saved yet");
                return ok(a.deviceSettings);
            case "post_device_settings": {
                JsonObject settings = r.json().getAsJsonObject("notification_settings");
                if (settings == null) throw new Fail(400, "notification_settings missing");
                a.deviceSettings = obj("notification_settings", settings);
                return ok(a.deviceSettings);
            }
            case "get_general_notifications": return ok(a.generalNotifications);
            case "post_general_notifications": {
                JsonArray apps = r.json().getAsJsonArray("enabled_apps");
                if (apps == null) throw new Fail(400, "enabled_apps missing");
                a.generalNotifications = obj("enabled_apps", apps);
                return text(200, apps.size() + " apps get notifications");
            }
            case "post_activity_AWS":
            case "post_activity_GAE": return postActivity(a, r.json());
            case "post_minute_activity": {
                JsonArray m = r.json().getAsJsonArray("minuteActivityData");
                for (JsonElement e : m) a.minutes.put(str(e.getAsJsonObject(), "timeCounter"), e);
                return ok(obj("saved", new JsonPrimitive(m.size())));
            }
            case "post_sleep": {
                int n = 0;
                for (JsonElement e : r.json().getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (u.get("userID").getAsLong() != a.id) throw new Fail(403, "sleep of another user");
                    for (JsonElement s : u.getAsJsonArray("sleep")) {
                        a.sleep.put(str(s.getAsJsonObject(), "startTime"), s);
                        n++;
                    }
                }
                return ok(obj("saved", new JsonPrimitive(n)));
            }
            case "post_message_log": return storeFiles(a, r.json());
            case "get_charts": return charts(a, r);
            case "get_friends": return ok(obj("friends", users(a.friends, today)));
            case "get_friends_request": return ok(obj("result", users(a.requestsFrom, today)));
            case "post_friends_request":
                for (JsonElement e : r.json().getAsJsonArray("userIds")) {
                    Account o = account(e);
                    if (o == a) throw new Fail(400, "cannot befriend yourself");
                    if (!a.friends.contains(o.id)) o.requestsFrom.add(a.id);
                }
                return text(200, "friend requests sent");
            case "post_friends_action": {
                JsonObject b = r.json();
                Account o = account(b.get("userId"));
                String action = str(b, "action");
                if (!action.equals("ACCEPT") && !action.equals("REJECT")) throw new Fail(400, "action must be ACCEPT or REJECT");
                if (!a.requestsFrom.remove(o.id)) throw new Fail(404, "no friend request from " + o.id);
                if (action.equals("ACCEPT")) {
                    a.friends.add(o.id);
                    o.friends.add(a.id);
                    o.requestsFrom.remove(a.id);
                }
                return text(200, "friend request " + action.toLowerCase());
            }
            case "post_unfriend":
                for (JsonElement e : r.json().getAsJsonObject("friends").getAsJsonArray("delink")) {
                    Account o = account(e);
                    a.friends.remove(o.id);
                    o.friends.remove(a.id);
                }
                return text(200, "unfriended");
            case "post_friends_search": {
                String term = str(r.json().getAsJsonObject("searchTerm"), "name").trim().toLowerCase();
                if (term.isEmpty()) throw new Fail(400, "empty search term");
                JsonArray found = new JsonArray();
                for (Account o : accounts.values()) {
                    String name = (str(o.profile, "firstName") + " " + str(o.profile, "lastName")).toLowerCase();
                    if (o != a && name.contains(term)) found.add(found(a, o, today));
                }
                return ok(obj("result", found));
            }
            case "post_friends_verification": {
                JsonArray found = new JsonArray();
                for (JsonElement e : r.json().getAsJsonArray("emails")) {
                    Account o = find(x -> e.getAsString().equalsIgnoreCase(x.email));
                    JsonObject u = o != null ? found(a, o, today) : obj("email", e);
                    if (o == null) u.addProperty("status", "NOT_FOUND");
                    found.add(u);
                }
                return ok(obj("result", found));
            }
            case "get_leaderboard": return ok(obj("leaderBoard", leaderboard(a, date(r.header("activityDate")))));
            case "get_message_board": return ok(obj("messageBoard", messageBoard(a)));
            case "get_conversation": {
                long other = Long.parseLong(r.need("briratecUserId"));
                JsonArray list = new JsonArray();
                for (Message m : messages) {
                    if (m.from == a.id && m.to == other || m.from == other && m.to == a.id) list.add(message(m));
                    if (m.from == other && m.to == a.id) m.read = true;
                }
                return ok(obj("messages", list));
            }
            case "post_message": {
                JsonObject b = r.json(), c = b.getAsJsonObject("cheer");
                if (c == null) { // NotificationStatusSubmitter: {"status":"SENT","messages":[ids]}
                    for (JsonElement id : b.getAsJsonArray("messages")) a.messageStatus.put(id.getAsString(), str(b, "status"));
                    return text(200, b.getAsJsonArray("messages").size() + " messages marked " + str(b, "status"));
                }
                Account to = account(c.get("briratecUserId"));
                if (!a.friends.contains(to.id)) throw new Fail(403, "user " + to.id + " is not a friend");
                Message m = new Message();
                m.from = a.id;
                m.to = to.id;
                m.text = str(c, "message");
                m.steps = c.has("steps") ? c.get("steps").getAsLong() : 0;
                m.time = System.currentTimeMillis();
                if (m.text.isEmpty()) throw new Fail(400, "empty message");
                messages.add(m);
                return ok(message(m));
            }
            case "get_alarms": return ok(a.alarms != null ? a.alarms : obj("Alarms", new JsonArray()));
            case "post_alarms": {
                JsonObject b = r.json();
                int n = b.getAsJsonArray("Alarms").size();
                a.alarms = b; // the full list replaces the saved one
                return text(200, n + " alarms saved");
            }
            case "get_IAP": {
                for (JsonElement e : r.json().getAsJsonArray("receipts")) a.receipts.put(str(e.getAsJsonObject(), "order_id"), e);
                return ok(obj("receipts", new JsonPrimitive(a.receipts.size())));
            }
            case "get_myland":
                if (a.myland == null) throw new Fail(404, "no My Land save yet");
                return ok(a.myland);
            case "post_myland": {
                JsonObject m = r.json().getAsJsonObject("myland");
                if (m == null) throw new Fail(400, "no My Land save in the request");
                a.myland = m;
                return text(200, "My Land saved");
            }
            case "get_gems": return ok(gems(a));
            case "post_gems": {
                // transactions at or below the last one applied were already counted
                int last = a.gemsTxnId;
                for (JsonElement e : r.json().getAsJsonObject("currency").getAsJsonObject("gems").getAsJsonArray("sources")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("txnId").getAsInt() <= last) continue;
                    a.gemsAccumulated += t.get("accumulated").getAsInt();
                    a.gemsSpent += t.get("spent").getAsInt();
                    a.gemsTxnId = Math.max(a.gemsTxnId, t.get("txnId").getAsInt());
                }
                return ok(gems(a));
            }
        }
        String[] parts = p.split("_");
        if (parts.length == 3 && LINK_KEYS.containsKey(parts[1])) {
            String app = parts[1];
            switch (parts[0] + "_" + parts[2]) {
                case "get_availability": {
                    JsonArray apps = vendor(vendorOf(a)).getAsJsonArray("apps");
                    return ok(obj("available", new JsonPrimitive(apps != null && apps.contains(new JsonPrimitive(app)))));
                }
                case "get_status": {
                    JsonObject o = obj("linked", new JsonPrimitive(a.linked.contains(app)));
                    o.addProperty(LINK_KEYS.get(app), a.appTokens.computeIfAbsent(app, k -> newToken()));
                    return ok(o);
                }
                case "post_unlink":
                    if (!a.linked.remove(app)) throw new Fail(404, app + " is not linked");
                    return text(200, app + " unlinked");
            }
        }
        throw new Fail(404, "no route /" + p);
    }

    // ---- accounts and access tokens

    private Reply auth(JsonObject u) {
        String email = str(u, "username"), password = str(u, "password");
        Account a = find(x -> email.equalsIgnoreCase(x.email));
        JsonObject fb = u.getAsJsonObject("facebook");
        if (fb != null) {
            String fid = str(fb, "facebookId");
            Account f = find(x -> fid.equals(x.facebookId));
            if (f != null) return ok(session(f, "login"));
            if (fid.isEmpty() || email.isEmpty() || a != null)
                throw new Fail(203, "Facebook sign-in refused: no Facebook id or e-mail, or e-mail taken");
            return ok(session(create(email, null, fid, u), "create"));
        }
        if (u.has("accountCreationMethod")) {
            if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "e-mail and password needed");
            if (a != null) throw new Fail(203, "e-mail already signed up");
            return ok(session(create(email, password, null, u), "create"));
        }
        if (a == null || a.password == null || !a.password.equals(password)) throw new Fail(203, "wrong e-mail or password");
        return ok(session(a, "login"));
    }

    private Account create(String email, String password, String facebookId, JsonObject u) {
        Account a = new Account(nextUserId++);
        a.email = email;
        a.password = password;
        a.facebookId = facebookId;
        if (u.has("birthDay")) u.add("birthday", u.get("birthDay")); // sign-up sends birthDay, profiles read birthday
        for (String k : PROFILE) if (u.has(k) && !u.get(k).isJsonNull()) a.profile.add(k, u.get(k));
        accounts.put(a.id, a);
        return a;
    }

    /** A new access token for the account: the user JSON with userAccessToken, expires (ms) and the flag. */
    private JsonObject session(Account a, String flag) {
        String token = newToken();
        long expires = System.currentTimeMillis() + tokenLifetime;
        a.tokens.put(token, expires);
        JsonObject o = user(a, LocalDate.now(), true);
        o.addProperty(flag, true);
        o.addProperty("userAccessToken", token);
        o.addProperty("expires", expires);
        return o;
    }

    /**
     * The account that signed the request: Authorization is "<scheme> 1.0:<userId>:<sha1 hex of
     * userId + 1.0 + access token + secret + body>". No header or an expired token: 400 "1500"
     * (the app signs in again); a signature that fits no token of the account: 400 "1600".
     */
    private Account caller(Req r) {
        String h = r.header("Authorization");
        if (h == null) throw new Fail(400, "1500: no access token sent, sign in again");
        String[] f = h.substring(h.indexOf(' ') + 1).split(":");
        Account a = f.length == 3 && f[1].matches("\\d+") ? accounts.get(Long.parseLong(f[1])) : null;
        if (a != null) {
            for (Map.Entry<String, Long> t : a.tokens.entrySet()) {
                if (!sha1((f[1] + f[0] + t.getKey() + SECRET).getBytes(UTF_8), r.body).equals(f[2])) continue;
                if (t.getValue() <= System.currentTimeMillis()) throw new Fail(400, "1500: access token expired");
                r.token = t.getKey();
                return a;
            }
        }
        throw new Fail(400, "1600: invalid access token");
    }

    private Account find(Predicate<Account> test) {
        for (Account a : accounts.values()) if (test.test(a)) return a;
        return null;
    }

    private Account account(JsonElement id) {
        Account a = id == null ? null : accounts.get(id.getAsLong());
        if (a == null) throw new Fail(404, "no user " + id);
        return a;
    }

    /** User JSON as User(JSONObject) reads it, with the steps of day d; own account also with profile. */
    private JsonObject user(Account a, LocalDate d, boolean self) {
        JsonObject o = new JsonObject();
        o.addProperty("briratecUserId", a.id);
        o.addProperty("firstName", str(a.profile, "firstName"));
        o.addProperty("lastName", str(a.profile, "lastName"));
        if (a.facebookId != null) o.addProperty("facebookId", a.facebookId);
        o.add("steps", n(steps(a.days.get(d.toString()))));
        o.addProperty("timeCounter", a.lastPost / 1000);
        if (self) {
            o.addProperty("email", a.email);
            for (String k : PROFILE) if (a.profile.has(k)) o.add(k, a.profile.get(k));
            if (a.pebbleId != null) o.addProperty("pebbleId", a.pebbleId);
        }
        return o;
    }

    private JsonObject userState(Account a, Req r) {
        String want = r.header("requestParam") != null ? r.header("requestParam") : "PROFILE,STATS";
        LocalDate d = date(r.header("activityDate"));
        JsonObject s = new JsonObject();
        if (want.contains("PROFILE")) s.add("user", user(a, d, true));
        if (want.contains("STATS")) s.add("stats", stats(a, d, false));
        return s;
    }

    // ---- band

    private JsonObject register(Account a, JsonObject b) {
        String id = str(b, "pebbleId");
        String[] t = str(b, "encryptedToken").split(":");
        JsonObject o = new JsonObject();
        if (a.pebbleId != null && !a.pebbleId.equals(id)) {
            o.addProperty("status", "ALREADY_HAS_ACTIVE_PEBBLE");
        } else if (id.isEmpty() || t.length != 2 || t[0].isEmpty() || t[1].isEmpty()) {
            o.addProperty("status", "invalid");
        } else {
            for (Account x : accounts.values()) if (id.equals(x.pebbleId)) x.pebbleId = null; // the band moves here
            a.pebbleId = id;
            o.addProperty("status", "valid");
            // the band's answer token, derived from the pair it sent
            o.addProperty("encryptedToken", sha1((id + ":" + str(b, "authVersion") + ":" + t[1] + ":" + t[0]).getBytes(UTF_8)));
            return o;
        }
        o.addProperty("encryptedToken", "");
        return o;
    }

    private JsonObject vendor(String id) throws IOException {
        JsonObject v = data("features.json").getAsJsonObject("vendors").getAsJsonObject(String.valueOf(id));
        if (v == null) throw new Fail(404, "unknown vendor " + id);
        v.addProperty("vendor_id", id);
        return v;
    }

    private JsonObject serial(String serial) throws IOException {
        for (JsonElement e : data("features.json").getAsJsonArray("serials")) {
            JsonObject s = e.getAsJsonObject();
            if (serial != null && serial.matches(str(s, "pattern"))) {
                JsonObject v = vendor(str(s, "vendor_id"));
                v.addProperty("device_type", str(s, "device_type"));
                return v;
            }
        }
        throw new Fail(404, "unknown device serial " + serial);
    }

    private String vendorOf(Account a) throws IOException {
        try {
            return a.pebbleId == null ? "default" : str(serial(a.pebbleId), "vendor_id");
        } catch (Fail unknownSerial) {
            return "default";
        }
    }

    /** The file named fileType in the newest firmware/<version>/ folder above the version sent; 203 when none. */
    private Reply firmware(JsonObject b) throws IOException {
        String have = str(b, "fileVersion"), type = str(b, "fileType");
        if (!type.matches("[\\w.-]+") || type.startsWith(".")) throw new Fail(400, "bad fileType " + type);
        File[] versions = new File(data, "firmware").listFiles();
        File best = null;
        String bestVersion = have;
        for (File v : versions == null ? new File[0] : versions) {
            if (new File(v, type).isFile() && newer(v.getName(), bestVersion)) {
                best = new File(v, type);
                bestVersion = v.getName();
            }
        }
        if (best == null) throw new Fail(203, "no " + type + " firmware newer than " + have);
        return new Reply(200, "application/octet-stream", Files.readAllBytes(best.toPath()));
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c > 0;
        }
        return false;
    }

    /**
     * Unexpired messages of the type asked for that are new to the app: firmware (0) or app (1)
     * messages of a version above the last one and up to the current one, global (2) messages
     * created after the last fetch (ms). Times are "yyyy-MM-dd HH:mm:ss" UTC, as AlertMessageUtil reads them.
     */
    private Reply alerts(Map<String, String> q) throws IOException {
        int type = Integer.parseInt(String.valueOf(q.get("type")));
        String kind = type == 0 ? "firmware" : "app";
        JsonArray list = new JsonArray();
        for (JsonElement e : data("alerts.json").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("message_type").getAsInt() != type || utcMillis(str(m, "expiration")) < System.currentTimeMillis()) continue;
            String v = str(m, kind + "_version");
            if (type < 2 && (!newer(v, q.getOrDefault("last-" + kind + "-versions", "")) || newer(v, q.getOrDefault("current-" + kind + "-versions", ""))))
                continue;
            if (type == 2 && utcMillis(str(m, "created")) <= Long.parseLong(q.getOrDefault("last-fetched", "0"))) continue;
            list.add(m);
        }
        return ok(obj("messages", list));
    }

    static long utcMillis(String dateTime) {
        return java.time.LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    // ---- activity, stats and charts

    private Reply postActivity(Account a, JsonObject b) {
        JsonArray list = b.getAsJsonArray("activityData");
        for (JsonElement e : list) {
            JsonObject d = e.getAsJsonObject();
            double[] v = new double[MOTION.length];
            for (int i = 0; i < v.length; i++) v[i] = d.has(MOTION[i]) ? d.get(MOTION[i]).getAsDouble() : 0;
            a.days.put(LocalDate.parse(str(d, "activityDate")).toString(), v); // a day's totals replace what it had
        }
        if (b.has("energy")) a.energy = b.getAsJsonObject("energy");
        a.lastPost = System.currentTimeMillis();
        return ok(obj("saved", new JsonPrimitive(list.size())));
    }

    /**
     * Stats of day d from the days posted: that day, its week from Monday, all time, the best day
     * and week with each motion's maximum, and the totals over the finished days with steps (for
     * averages) with their count, or (user state) the count of days each motion was above 0.
     */
    private JsonObject stats(Account a, LocalDate d, boolean dayCount) {
        String day = d.toString();
        SortedMap<String, double[]> upTo = a.days.headMap(day, true);
        JsonObject s = new JsonObject();
        s.add("dailyMotions", motion(day, a.days.get(day)));
        s.add("weeklyMotions", motion(null, sum(a.days.subMap(d.with(DayOfWeek.MONDAY).toString(), true, day, true).values())));
        s.add("totalMotions", motion(null, sum(upTo.values())));
        Map<String, double[]> weeks = new TreeMap<>();
        for (Map.Entry<String, double[]> e : upTo.entrySet()) {
            String monday = LocalDate.parse(e.getKey()).with(DayOfWeek.MONDAY).toString();
            weeks.put(monday, sum(Arrays.asList(weeks.get(monday), e.getValue())));
        }
        best(s, "bestMotions", "bestIndividualMotions", upTo);
        best(s, "bestWeeklyMotions", "bestIndividualWeeklyMotions", weeks);
        List<double[]> active = new ArrayList<>();
        for (double[] v : a.days.headMap(day, false).values()) if (steps(v) > 0) active.add(v);
        s.add("totalMotionsForAverage", motion(null, sum(active)));
        if (dayCount) {
            s.addProperty("numAvgDays", active.size());
        } else {
            JsonObject n = obj("totalSteps", new JsonPrimitive(active.size()));
            for (int i = 0; i < MOTION.length; i++) {
                int c = 0;
                for (double[] v : active) if (v[i] > 0) c++;
                n.addProperty(MOTION[i], c);
            }
            s.add("numAvgDays", n);
        }
        if (a.energy != null) {
            for (String k : new String[]{"created", "consumed", "earned"})
                s.add("energy" + Character.toUpperCase(k.charAt(0)) + k.substring(1), a.energy.get(k));
        }
        return s;
    }

    private static void best(JsonObject s, String bestKey, String eachKey, Map<String, double[]> periods) {
        String best = null;
        double[] max = new double[MOTION.length];
        for (Map.Entry<String, double[]> e : periods.entrySet()) {
            if (best == null || steps(e.getValue()) > steps(periods.get(best))) best = e.getKey();
            for (int i = 0; i < max.length; i++) max[i] = Math.max(max[i], e.getValue()[i]);
        }
        double[] bestValues = best == null ? null : periods.get(best);
        JsonObject b = motion(best, bestValues);
        b.add("personalBestSteps", n(steps(bestValues)));
        b.add("personalBestStairs", n(max[2]));
        b.add("personalBestActivitySeconds", n(max[5]));
        s.add(bestKey, b);
        JsonObject each = motion(null, max);
        each.add("totalSteps", n(steps(bestValues)));
        s.add(eachKey, each);
    }

    private Reply charts(Account a, Req r) {
        if (!"true".equals(r.header("charts"))) return ok(obj("stats", stats(a, date(r.header("activityDate")), true)));
        LocalDate from = LocalDate.parse(r.need("startDate")), to = LocalDate.parse(r.need("endDate"));
        if (from.isAfter(to) || from.plusYears(1).isBefore(to)) throw new Fail(400, "startDate to endDate: at most a year, in order");
        JsonArray list = new JsonArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) list.add(motion(d.toString(), a.days.get(d.toString())));
        JsonObject o = obj("startDate", new JsonPrimitive(from.toString()));
        o.addProperty("endDate", to.toString());
        o.add("dailyMotions", list);
        return ok(o);
    }

    static double steps(double[] v) {
        return v == null ? 0 : v[0] + v[1] + v[2];
    }

    static double[] sum(Iterable<double[]> values) {
        double[] s = new double[MOTION.length];
        for (double[] v : values) if (v != null) for (int i = 0; i < s.length; i++) s[i] += v[i];
        return s;
    }

    static JsonObject motion(String date, double[] v) {
        v = v == null ? new double[MOTION.length] : v;
        JsonObject o = new JsonObject();
        if (date != null) o.addProperty("activityDate", date);
        for (int i = 0; i < v.length; i++) o.add(MOTION[i], n(v[i]));
        o.add("totalSteps", n(steps(v)));
        return o;
    }

    // ---- social

    private JsonArray users(Set<Long> ids, LocalDate d) {
        JsonArray list = new JsonArray();
        for (long id : ids) list.add(user(accounts.get(id), d, false));
        return list;
    }

    private JsonObject found(Account me, Account o, LocalDate d) {
        JsonObject u = user(o, d, false);
        if (me.friends.contains(o.id)) u.addProperty("status", "ALREADY_FRIENDS");
        else if (me.requestsFrom.contains(o.id) || o.requestsFrom.contains(me.id)) u.addProperty("status", "PENDING");
        return u;
    }

    /** The caller and friends, most steps on day d first; the caller's entry has "you". */
    private JsonArray leaderboard(Account a, LocalDate d) {
        List<Account> list = new ArrayList<>();
        list.add(a);
        for (long id : a.friends) list.add(accounts.get(id));
        list.sort(Comparator.comparingDouble((Account x) -> -steps(x.days.get(d.toString()))).thenComparingLong(x -> x.id));
        JsonArray board = new JsonArray();
        for (Account x : list) {
            JsonObject u = user(x, d, false);
            if (x == a) u.addProperty("you", true);
            board.add(u);
        }
        return board;
    }

    /** One thread per partner: its latest message, newest first; unread if sent to the caller and not yet read. */
    private JsonArray messageBoard(Account a) {
        Map<Long, Message> last = new HashMap<>();
        for (Message m : messages) {
            if (m.from == a.id) last.put(m.to, m);
            else if (m.to == a.id) last.put(m.from, m);
        }
        List<Message> threads = new ArrayList<>(last.values());
        threads.sort(Comparator.comparingLong((Message m) -> -m.time));
        JsonArray list = new JsonArray();
        for (Message m : threads) {
            JsonObject t = message(m);
            t.addProperty("chat_thread", Math.min(m.from, m.to) << 32 | Math.max(m.from, m.to));
            t.addProperty("unread", m.to == a.id && !m.read);
            list.add(t);
        }
        return list;
    }

    static JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("fromBriratecUserId", m.from);
        o.addProperty("toBriratecUserId", m.to);
        o.addProperty("message", m.text);
        o.addProperty("timeCounter", m.time);
        o.addProperty("steps", m.steps);
        return o;
    }

    // ---- files, gems, linked apps, weather, plist

    private static Reply storeFiles(Account a, JsonObject b) {
        JsonArray files = b.getAsJsonArray("files");
        if (files == null) throw new Fail(400, "no files in the request");
        a.files.addAll(files);
        return ok(obj("saved", new JsonPrimitive(files.size())));
    }

    static JsonObject gems(Account a) {
        JsonObject g = new JsonObject();
        g.addProperty("accumulated", a.gemsAccumulated);
        g.addProperty("spent", a.gemsSpent);
        g.addProperty("txnId", a.gemsTxnId);
        return obj("gems", g);
    }

    /** OAuth return pages: WG_redirect?state=<userId>, third_party_redirect/...?state=<link token>. */
    private Reply linkCallback(String p, Map<String, String> q) {
        String state = String.valueOf(q.get("state"));
        for (Account a : accounts.values()) {
            for (String app : LINK_KEYS.keySet()) {
                boolean match = p.equals("WG_redirect") ? app.equals("WG") && state.equals(String.valueOf(a.id))
                        : !app.equals("WG") && state.equals(a.appTokens.get(app));
                if (match) {
                    a.linked.add(app);
                    return new Reply(200, "text/html; charset=utf-8",
                            ("<html><body>" + app + " is linked. You can close this page.</body></html>").getBytes(UTF_8));
                }
            }
        }
        throw new Fail(404, "no link request with state " + state);
    }

    /** The forecast of the nearest place within 100 km, its days dated from today. */
    private Reply weather(String rest) throws IOException {
        String[] at = rest.substring(rest.indexOf('/') + 1).replaceFirst("\\.json$", "").split(",");
        double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]), nearest = 100;
        JsonObject place = null;
        for (JsonElement e : data("forecasts.json").getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double km = km(lat, lon, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            if (km < nearest) {
                nearest = km;
                place = p;
            }
        }
        if (place == null) throw new Fail(404, "no forecast within 100 km of " + lat + "," + lon);
        JsonObject forecast = place.getAsJsonObject("forecast");
        JsonArray days = forecast.getAsJsonObject("simpleforecast").getAsJsonArray("forecastday");
        for (int i = 0; i < days.size(); i++) {
            LocalDate d = LocalDate.now().plusDays(i);
            JsonObject date = new JsonObject();
            date.addProperty("epoch", String.valueOf(d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
            date.addProperty("day", d.getDayOfMonth());
            date.addProperty("month", d.getMonthValue());
            date.addProperty("year", d.getYear());
            date.addProperty("weekday", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
            days.get(i).getAsJsonObject().add("date", date);
        }
        JsonObject o = obj("forecast", forecast);
        o.addProperty("place", str(place, "name"));
        return ok(o);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Every key of the map points back at this server; get_weather is the pattern (key, lat, lon) the app fills. */
    private Reply plist(Req r) {
        if (!"URL".equals(r.query.get("type"))) throw new Fail(400, "plist: type=URL expected");
        String base = base(r);
        JsonObject map = new JsonObject();
        for (String k : KEYS) map.addProperty(k, base + k);
        map.addProperty("get_weather", base + "get_weather/%s/%.6f,%.6f.json");
        return ok(map);
    }

    private String base(Req r) {
        return r.header("Host") != null ? "http://" + r.header("Host") + "/" : url();
    }

    // ---- Parse REST API: classes/<Class>[/<objectId>], files/<name>

    private Reply parse(Req r, String p) {
        if (p.startsWith("files/")) {
            String name = p.substring(6);
            if (r.method.equals("POST")) {
                String stored = newToken().substring(0, 8) + "-" + name;
                parseFiles.put(stored, r.body);
                JsonObject o = obj("name", new JsonPrimitive(stored));
                o.addProperty("url", base(r) + "parse/files/" + stored);
                return json(201, o);
            }
            if (!parseFiles.containsKey(name)) return parseError(404, 122, "no file " + name);
            return new Reply(200, "application/octet-stream", parseFiles.get(name));
        }
        String[] s = p.split("/");
        if (s.length < 2 || s.length > 3 || !s[0].equals("classes")) return parseError(404, 119, "no route " + p);
        Map<String, JsonObject> objects = parseClasses.computeIfAbsent(s[1], k -> new LinkedHashMap<>());
        JsonObject b = r.body.length > 0 ? r.json() : new JsonObject();
        r.query.forEach(b::addProperty);
        String method = b.has("_method") ? b.remove("_method").getAsString() : r.method;
        String now = ISO.format(Instant.now());
        if (s.length == 2 && method.equals("GET")) return ok(find(objects.values(), b));
        if (s.length == 2 && method.equals("POST")) {
            JsonObject o = null;
            if (s[1].equals("_Installation") && b.has("installationId")) // one row per installation
                for (JsonObject x : objects.values()) if (b.get("installationId").equals(x.get("installationId"))) o = x;
            boolean created = o == null;
            if (created) {
                o = obj("objectId", new JsonPrimitive("obj" + nextObjectId++));
                o.addProperty("createdAt", now);
                objects.put(o.get("objectId").getAsString(), o);
            }
            change(o, b, now);
            JsonObject answer = obj("objectId", o.get("objectId"));
            answer.add("createdAt", o.get("createdAt"));
            return json(created ? 201 : 200, answer);
        }
        JsonObject o = s.length == 3 ? objects.get(s[2]) : null;
        if (o == null) return parseError(404, 101, "Object not found.");
        switch (method) {
            case "GET": return ok(o);
            case "PUT":
                change(o, b, now);
                return ok(obj("updatedAt", new JsonPrimitive(now)));
            case "DELETE":
                objects.remove(s[2]);
                return ok(new JsonObject());
        }
        return parseError(400, 107, "unsupported method " + method);
    }

    private static void change(JsonObject o, JsonObject fields, String now) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt")) continue;
            if (v.isJsonObject() && str(v.getAsJsonObject(), "__op").equals("Delete")) o.remove(k);
            else if (v.isJsonObject() && v.getAsJsonObject().has("__op")) throw new Fail(400, "unsupported operation on " + k);
            else o.add(k, v);
        }
        o.addProperty("updatedAt", now);
    }

    /** A query: where (equality, $gt, $gte, $lt, $in), order (keys, "-" descending), skip, limit, count. */
    static JsonObject find(Iterable<JsonObject> objects, JsonObject q) {
        JsonObject where = q.has("where") ? JsonParser.parseString(q.get("where").getAsString()).getAsJsonObject() : new JsonObject();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : objects) if (matches(o, where)) hits.add(o);
        if (q.has("order")) {
            Comparator<JsonObject> order = null;
            for (String k : q.get("order").getAsString().split(",")) {
                String key = k.startsWith("-") ? k.substring(1) : k;
                Comparator<JsonObject> one = (x, y) -> cmp(x.get(key), y.get(key));
                if (k.startsWith("-")) one = one.reversed();
                order = order == null ? one : order.thenComparing(one);
            }
            hits.sort(order);
        }
        int skip = q.has("skip") ? q.get("skip").getAsInt() : 0, limit = q.has("limit") ? q.get("limit").getAsInt() : 100;
        JsonArray results = new JsonArray();
        for (int i = skip; i < hits.size() && i < skip + limit; i++) results.add(hits.get(i));
        JsonObject answer = obj("results", results);
        if (q.has("count")) answer.addProperty("count", hits.size());
        return answer;
    }

    static boolean matches(JsonObject o, JsonObject where) {
        for (Map.Entry<String, JsonElement> c : where.entrySet()) {
            JsonElement v = o.get(c.getKey()), want = c.getValue();
            if (!want.isJsonObject() || want.getAsJsonObject().keySet().stream().noneMatch(k -> k.startsWith("$"))) {
                if (v == null || cmp(v, want) != 0) return false;
                continue;
            }
            for (Map.Entry<String, JsonElement> op : want.getAsJsonObject().entrySet()) {
                if (v == null) return false;
                JsonElement x = op.getValue();
                boolean ok;
                switch (op.getKey()) {
                    case "$gt": ok = cmp(v, x) > 0; break;
                    case "$gte": ok = cmp(v, x) >= 0; break;
                    case "$lt": ok = cmp(v, x) < 0; break;
                    case "$in": {
                        ok = false;
                        for (JsonElement y : x.getAsJsonArray()) ok |= cmp(v, y) == 0;
                        break;
                    }
                    default: throw new Fail(400, "unsupported query operator " + op.getKey());
                }
                if (!ok) return false;
            }
        }
        return true;
    }

    /** Numbers by value, Parse dates by their ISO text, the rest by JSON text; missing first. */
    static int cmp(JsonElement a, JsonElement b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        a = a.isJsonObject() && a.getAsJsonObject().has("iso") ? a.getAsJsonObject().get("iso") : a;
        b = b.isJsonObject() && b.getAsJsonObject().has("iso") ? b.getAsJsonObject().get("iso") : b;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        return a.toString().compareTo(b.toString());
    }

    static Reply parseError(int status, int code, String error) {
        JsonObject o = obj("code", new JsonPrimitive(code));
        o.addProperty("error", error);
        return json(status, o);
    }

    // ---- helpers

    private JsonObject data(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(data, name).toPath())).getAsJsonObject();
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return sha1(b);
    }

    static String sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static LocalDate date(String s) {
        return s == null ? LocalDate.now() : LocalDate.parse(s);
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** A whole number as an integer, else as it is. */
    static JsonPrimitive n(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? new JsonPrimitive((long) v) : new JsonPrimitive(v);
    }

    static JsonObject obj(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    static Reply ok(JsonElement e) {
        return json(200, e);
    }

    static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(UTF_8));
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(UTF_8));
    }
}
