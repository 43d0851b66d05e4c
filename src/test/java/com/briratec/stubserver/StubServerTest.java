package com.briratec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The stub server's rules, through HTTP as the app sends them. */
public class StubServerTest {

    private StubServer server;
    private String userId, token; // the session that signs the calls, as AuthorizationHeaderUtil does

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signUpAndSignInCheckCredentials() throws IOException {
        String signUp = "{\"user\":{\"username\":\"ann@example.com\",\"password\":\"secret1\",\"firstName\":\"Ann\","
                + "\"lastName\":\"Lee\",\"height\":170,\"weight\":60,\"accountCreationMethod\":\"EMAIL\"}}";
        assertTrue(json(call("post_auth_user", signUp, 200)).get("create").getAsBoolean());
        assertEquals("e-mail already signed up", call("post_auth_user", signUp, 203));
        assertEquals("wrong e-mail or password", call("post_auth_user", login("ann@example.com", "secret2"), 203));
        call("post_auth_user", login("bob@example.com", "secret1"), 203);
        JsonObject in = json(call("post_auth_user", login("ANN@example.com", "secret1"), 200));
        assertTrue(in.get("login").getAsBoolean());
        assertEquals("Ann", in.get("firstName").getAsString());
        assertTrue(in.get("expires").getAsLong() > System.currentTimeMillis());
    }

    @Test
    public void accessTokensExpireAndEnd() throws Exception {
        server.stop();
        server = StubServer.start(0, new File("stubs/server/data"), 500);
        signUp("ann@example.com", "Ann");
        call("get_friends", null, 200);
        String good = token;
        token = "not-the-token";
        assertTrue(call("get_friends", null, 400).contains("1600"));
        token = null;
        assertTrue(call("get_friends", null, 400).contains("1500"));
        token = good;
        Thread.sleep(600);
        assertTrue(call("get_friends", null, 400).contains("1500"));
        JsonObject again = json(call("post_login_auth", login("ann@example.com", "secret1"), 200));
        token = again.get("userAccessToken").getAsString();
        assertNotEquals(good, token);
        call("post_logout", "", 200);
        assertTrue(call("get_friends", null, 400).contains("1600"));
    }

    @Test
    public void statsSumThePostedDays() throws IOException {
        signUp("ann@example.com", "Ann");
        // Sunday of the week before, then Monday to Wednesday
        call("post_activity_AWS", activity(day("2024-03-03", 1000, 0, 10, 60), day("2024-03-04", 5000, 1000, 40, 3600),
                day("2024-03-05", 8000, 0, 60, 4000)), 200);
        call("post_activity_GAE", activity(day("2024-03-05", 7000, 0, 50, 3000), day("2024-03-06", 2000, 0, 10, 900)), 200);
        JsonObject stats = json(call("get_charts", null, 200, "activityDate", "2024-03-06")).getAsJsonObject("stats");
        assertEquals(2010, stats.getAsJsonObject("dailyMotions").get("totalSteps").getAsInt());
        JsonObject week = stats.getAsJsonObject("weeklyMotions");
        assertEquals(6040 + 7050 + 2010, week.get("totalSteps").getAsInt());
        assertEquals(3600 + 3000 + 900, week.get("activitySeconds").getAsInt());
        assertEquals(1010 + 6040 + 7050 + 2010, stats.getAsJsonObject("totalMotions").get("totalSteps").getAsInt());
        assertEquals("2024-03-05", stats.getAsJsonObject("bestMotions").get("activityDate").getAsString());
        assertEquals(1000, stats.getAsJsonObject("bestIndividualMotions").get("runCount").getAsInt());
        assertEquals(3, stats.get("numAvgDays").getAsInt());
        assertEquals(1010 + 6040 + 7050, stats.getAsJsonObject("totalMotionsForAverage").get("totalSteps").getAsInt());
        JsonArray days = json(call("get_charts", null, 200, "startDate", "2024-03-02", "endDate", "2024-03-05",
                "charts", "true")).getAsJsonArray("dailyMotions");
        assertEquals(4, days.size());
        assertEquals(0, days.get(0).getAsJsonObject().get("totalSteps").getAsInt());
        assertEquals(7050, days.get(3).getAsJsonObject().get("totalSteps").getAsInt());
    }

    @Test
    public void leaderboardRanksFriendsBySteps() throws IOException {
        String[] ann = signUp("ann@example.com", "Ann");
        String[] bob = signUp("bob@example.com", "Bob");
        String[] cat = signUp("cat@example.com", "Cat");
        call("post_activity_AWS", activity(day("2024-03-04", 3000, 0, 0, 0)), 200);
        use(ann);
        call("post_activity_AWS", activity(day("2024-03-04", 500, 0, 0, 0)), 200);
        call("post_friends_request", "{\"userIds\":[" + bob[0] + "," + cat[0] + "]}", 200);
        for (String[] friend : new String[][]{bob, cat}) {
            use(friend);
            call("post_friends_action", "{\"action\":\"ACCEPT\",\"userId\":" + ann[0] + "}", 200);
        }
        use(bob);
        call("post_activity_GAE", activity(day("2024-03-04", 4000, 2000, 0, 0)), 200);
        use(ann);
        JsonArray board = json(call("get_leaderboard", null, 200, "activityDate", "2024-03-04")).getAsJsonArray("leaderBoard");
        assertEquals(3, board.size());
        assertEquals(bob[0], board.get(0).getAsJsonObject().get("briratecUserId").getAsString());
        assertEquals(6000, board.get(0).getAsJsonObject().get("steps").getAsInt());
        assertEquals(cat[0], board.get(1).getAsJsonObject().get("briratecUserId").getAsString());
        assertTrue(board.get(2).getAsJsonObject().get("you").getAsBoolean());
    }

    @Test
    public void parseQueriesApplyTheOperators() throws IOException {
        String[] dates = {"2024-03-01", "2024-03-02", "2024-03-03", "2024-03-04"};
        for (int i = 0; i < dates.length; i++) {
            assertTrue(parse("classes/SleepData", "{\"userId\":" + (i < 3 ? 7 : 8) + ",\"totalMinutes\":" + (400 + 10 * i)
                    + ",\"date\":{\"__type\":\"Date\",\"iso\":\"" + dates[i] + "T06:00:00.000Z\"}}", 201).contains("objectId"));
        }
        assertEquals("[420, 410, 400]", minutes("{\"userId\":7}", "-date", null));
        assertEquals("[410, 420]", minutes("{\"userId\":7,\"date\":{\"$gt\":{\"__type\":\"Date\",\"iso\":\"2024-03-01T06:00:00.000Z\"}}}", "date", null));
        assertEquals("[420, 430]", minutes("{\"date\":{\"$gte\":{\"__type\":\"Date\",\"iso\":\"2024-03-03T06:00:00.000Z\"}}}", "date", null));
        assertEquals("[400]", minutes("{\"totalMinutes\":{\"$lt\":410}}", null, null));
        assertEquals("[430]", minutes("{\"userId\":{\"$in\":[8,9]}}", null, null));
        assertEquals("[430, 400]", minutes("{\"totalMinutes\":{\"$in\":[400,430,999]}}", "-totalMinutes", null));
        assertEquals("[400, 410]", minutes("{\"userId\":{\"$in\":[7]}}", "totalMinutes", "2"));
    }

    // ---- helpers

    private String[] signUp(String email, String name) throws IOException {
        token = null;
        JsonObject o = json(call("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"secret1\","
                + "\"firstName\":\"" + name + "\",\"lastName\":\"Test\",\"accountCreationMethod\":\"EMAIL\"}}", 200));
        String[] session = {o.get("briratecUserId").getAsString(), o.get("userAccessToken").getAsString()};
        use(session);
        return session;
    }

    private void use(String[] session) {
        userId = session[0];
        token = session[1];
    }

    private static String login(String email, String password) {
        return "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + password + "\",\"appBundleId\":\"x\"}}";
    }

    private static String day(String date, int walk, int run, int stairs, int seconds) {
        return "{\"walkCount\":" + walk + ",\"runCount\":" + run + ",\"stairCount\":" + stairs + ",\"activitySeconds\":" + seconds
                + ",\"calories\":1.5,\"distance\":0.25,\"activityDate\":\"" + date + "\",\"fullDay\":true}";
    }

    private static String activity(String... days) {
        return "{\"activityData\":[" + String.join(",", days) + "]}";
    }

    private String minutes(String where, String order, String limit) throws IOException {
        JsonObject q = new JsonObject();
        q.addProperty("where", where);
        q.addProperty("_method", "GET");
        if (order != null) q.addProperty("order", order);
        if (limit != null) q.addProperty("limit", limit);
        StringBuilder found = new StringBuilder();
        for (var e : json(parse("classes/SleepData", q.toString(), 200)).getAsJsonArray("results"))
            found.append(found.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get("totalMinutes").getAsInt());
        return "[" + found + "]";
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private String parse(String path, String body, int expected) throws IOException {
        return send(server.url() + "parse/" + path, body, "application/json", null, expected);
    }

    /** A call as BriratecRESTService makes it: signed with the session (if any), headers in pairs. */
    private String call(String route, String body, int expected, String... headers) throws IOException {
        String auth = null;
        if (token != null) {
            String signed = userId + "1.0" + token + StubServer.SECRET + (body == null ? "" : body);
            auth = "SCHEME 1.0:" + userId + ":" + StubServer.sha1(signed.getBytes(UTF_8));
        }
        return send(server.url() + route, body, "text/plain; charset=UTF-8", auth, expected, headers);
    }

    private static String send(String url, String body, String type, String auth, int expected, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Content-Type", type);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        assertEquals(url, expected, c.getResponseCode());
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
