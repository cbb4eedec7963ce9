/*
 * A stand-in for the SDK's HTTP API server, for the tests and the example. It is written from the
 * SDK's callers only (the paths they request and the classes they parse the answers with) and is
 * not a copy of any real server. What a portal would configure comes from stubs/seed.json; what
 * clients do (users, sessions, events, push registrations, links, used codes, referral discounts
 * and rewards, sent conversations) is kept in memory and can be read back in-process.
 */
package com.fendavan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiStandIn {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Path STUBS = Path.of(System.getProperty("user.dir"), "stubs");

    private final HttpServer server;
    private final JsonObject seed;
    private final String base;
    private long nextId = 10001;
    private static final long DEFAULT_SESSION_LIFETIME = 60 * 60 * 1000;
    private long sessionLifetime = DEFAULT_SESSION_LIFETIME;
    private int failingEvents;
    private int failingEventsStatus;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>(); // key -> {username, expiry millis}
    private final Map<String, String> boundApplicationSessions = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();
    private final List<JsonObject> links = new ArrayList<>();
    private final List<JsonObject> promoCodeUses = new ArrayList<>();
    private final List<JsonObject> referralDiscounts = new ArrayList<>();
    private final List<JsonObject> rewards = new ArrayList<>();
    private final List<JsonObject> sentConversations = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();

    private ApiStandIn() throws IOException {
        seed = JsonParser.parseString(Files.readString(STUBS.resolve("seed.json"))).getAsJsonObject();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            user.add("customProperties", seed.getAsJsonObject("userCustomProperties").deepCopy());
            users.put(user.get("username").getAsString(), user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ApiStandIn start() {
        try {
            ApiStandIn standIn = new ApiStandIn();
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in could not start", e);
        }
    }

    public String apiUrl() {
        return base + "/v1";
    }

    public String apiToken() {
        return seed.get("apiToken").getAsString();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what tests and the example can ask ----

    public synchronized List<JsonObject> events() {
        return copies(events);
    }

    public synchronized List<String> eventNames() {
        return events.stream().map(e -> e.get("name").getAsString()).collect(Collectors.toList());
    }

    public synchronized JsonObject pushRegistration(String deviceId) {
        JsonObject registration = pushRegistrations.get(deviceId);
        return registration == null ? null : registration.deepCopy();
    }

    /** The user as the API shows it (no password), or null. */
    public synchronized JsonObject user(String username) {
        return users.containsKey(username) ? publicUser(users.get(username)) : null;
    }

    public synchronized String userOfApplicationSession(String applicationSessionUUID) {
        return boundApplicationSessions.get(applicationSessionUUID);
    }

    public synchronized boolean sessionValid(String sessionKey) {
        return userOfSession(sessionKey) != null;
    }

    public synchronized List<JsonObject> links() {
        return copies(links);
    }

    /** One entry per use: promoCode, username (null when anonymous), date. */
    public synchronized List<JsonObject> promoCodeUses() {
        return copies(promoCodeUses);
    }

    /** Referral discounts: referralCode, referrer, username, state (activated/completed), used, rewardIssued... */
    public synchronized List<JsonObject> referralDiscounts() {
        return copies(referralDiscounts);
    }

    public synchronized List<JsonObject> rewards() {
        return copies(rewards);
    }

    /** conversationId, applicationSessionUUID, eventActionId (or null), date. */
    public synchronized List<JsonObject> sentConversations() {
        return copies(sentConversations);
    }

    /** Every request: method, path, query, apiToken, sessionKey, body. */
    public synchronized List<JsonObject> requests() {
        return copies(requests);
    }

    /** The next count POST /events answer status (and keep nothing). */
    public synchronized void failNextEvents(int count, int status) {
        failingEvents = count;
        failingEventsStatus = status;
    }

    /** Lifetime of the next session created; the ones after it last an hour again. */
    public synchronized void setNextSessionLifetime(long millis) {
        sessionLifetime = millis;
    }

    /** Waits until condition holds (checked after each request) or the timeout passes. */
    public synchronized boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    // ---- HTTP ----

    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.matches("/img/[\\w-]+\\.png") && Files.exists(STUBS.resolve(path.substring(1)))) {
            // Sent as plain bytes: on the JVM, URL.getContent() of an image/png answer is no InputStream.
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(STUBS.resolve(path.substring(1))));
            return;
        }
        int status = 200;
        JsonObject answer = new JsonObject();
        synchronized (this) {
            String token = exchange.getRequestHeaders().getFirst("X-Api-Token");
            String sessionKey = exchange.getRequestHeaders().getFirst("X-Session-Key");
            JsonObject request = new JsonObject();
            request.addProperty("method", method);
            request.addProperty("path", path);
            request.addProperty("query", exchange.getRequestURI().getRawQuery());
            request.addProperty("apiToken", token);
            request.addProperty("sessionKey", sessionKey);
            request.addProperty("body", body);
            requests.add(request);
            try {
                if (!path.startsWith("/v1/")) {
                    throw new Refusal(404, "NotFound", "no such path: " + path);
                }
                if (!apiToken().equals(token)) {
                    throw new Refusal(401, "Unauthorized", "missing or unknown API token");
                }
                JsonElement data = route(method + " " + path.substring(3), query(exchange.getRequestURI().getRawQuery()),
                        parse(body), sessionKey);
                answer.addProperty("apiStatusCode", "Success");
                if (data != null) {
                    answer.add("data", absolute(data));
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer.addProperty("apiStatusCode", refusal.code);
                answer.addProperty("errorMessage", refusal.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                answer.addProperty("apiStatusCode", "ServerError");
                answer.addProperty("errorMessage", e.toString());
            }
            notifyAll();
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String route, Map<String, String> q, JsonObject body, String sessionKey) {
        JsonObject user = userOfSession(sessionKey);
        String[] g;
        if (route.equals("POST /users/actions/register")) {
            return register(body);
        } else if (route.equals("POST /usersession")) {
            JsonObject known = users.get(string(body, "login"));
            if (known == null || string(known, "password") == null || !string(known, "password").equals(string(body, "password"))) {
                throw new Refusal(401, "InvalidCredentials", "wrong user name or password");
            }
            return loginData(known, q);
        } else if (route.equals("DELETE /usersession")) {
            need(user);
            sessions.remove(sessionKey);
            return null;
        } else if (route.equals("POST /usersession/setUserCmd")) {
            return setUser(body, q);
        } else if (route.equals("PUT /usersession/user")) {
            JsonObject properties = need(user).getAsJsonObject("customProperties");
            if (body.has("customProperties") && body.get("customProperties").isJsonObject()) {
                for (Map.Entry<String, JsonElement> p : body.getAsJsonObject("customProperties").entrySet()) {
                    properties.addProperty(p.getKey(), p.getValue().isJsonNull() ? "" : p.getValue().getAsString());
                }
            }
            return publicUser(user);
        } else if (route.equals("POST /usersession/actions/bindApplicationSession")) {
            need(user);
            boundApplicationSessions.put(required(body, "applicationSessionUUID"), string(user, "username"));
            return null;
        } else if (route.matches("GET /eventactions/?")) {
            return eventActions(q);
        } else if (route.equals("POST /events")) {
            return receiveEvents(body);
        } else if ((g = match(route, "GET /notifications/(\\d+)")) != null) {
            return notification(Long.parseLong(g[0]));
        } else if ((g = match(route, "GET /overlays/(\\d+)")) != null) {
            return overlay(Long.parseLong(g[0])).deepCopy();
        } else if ((g = match(route, "GET /instabot/conversations/(\\d+)")) != null) {
            Set<String> resolve = resolve(q);
            return conversation(Long.parseLong(g[0]), q.get("applicationSessionUUID"),
                    resolve.contains("conversationtree"), resolve.contains("messagestyle"));
        } else if ((g = match(route, "POST /instabot/conversations/(\\d+)/markAsSentCmd")) != null) {
            return markConversationSent(Long.parseLong(g[0]), q);
        } else if ((g = match(route, "POST /push/registrations/([^/]+)")) != null) {
            return registerPush(g[0], body);
        } else if (route.equals("POST /deeplinking/links/generateLinkCmd")) {
            return generateLink(body);
        } else if (route.equals("GET /deeplinking/links/getByVanityLinkCmd")) {
            String vanity = required(q, "link").replaceFirst("^/", "");
            return linkView(findLink(l -> string(l, "vanityLink").equals(vanity), vanity), resolve(q).contains("channel"));
        } else if ((g = match(route, "GET /deeplinking/links/(\\d+)")) != null) {
            long id = Long.parseLong(g[0]);
            return linkView(findLink(l -> l.get("objectId").getAsLong() == id, g[0]), resolve(q).contains("channel"));
        } else if ((g = match(route, "GET /promo/campaigns/(\\d+)")) != null) {
            JsonObject campaign = find("promoCampaigns", Long.parseLong(g[0])).deepCopy();
            campaign.addProperty("status", campaignStatus(campaign));
            return campaign;
        } else if ((g = match(route, "GET /promo/discounts/([^/]+)")) != null) {
            return promoCode(findPromoCode(g[0], 404), user);
        } else if (route.equals("GET /promo/promoCodes")) {
            need(user);
            JsonArray codes = new JsonArray();
            for (JsonElement code : seed.getAsJsonArray("promoCodes")) {
                JsonObject view = promoCode(code.getAsJsonObject(), user);
                if (view.get("canBeUsed").getAsBoolean()) {
                    codes.add(view);
                }
            }
            return codes;
        } else if ((g = match(route, "POST /promo/discounts/([^/]+)/setUsedCmd")) != null) {
            return usePromoCode(findPromoCode(g[0], 404), user);
        }
        return shareReferralsAndStickers(route, q, user);
    }

    // ---- users and sessions ----

    private JsonObject register(JsonObject body) {
        String username = required(body, "username");
        required(body, "password");
        if (users.containsKey(username)) {
            throw new Refusal(409, "UserExists", "user " + username + " already exists");
        }
        JsonObject referrer = body.has("referralCode") ? referrer(string(body, "referralCode"), 400) : null;
        JsonObject user = newUser(username, string(body, "password"), string(body, "email"));
        if (referrer != null) {
            activateDiscount(referrer, user, true, null);
        }
        return publicUser(user);
    }

    private JsonObject setUser(JsonObject body, Map<String, String> q) {
        String username = required(body, "UserName");
        JsonObject user = users.get(username);
        if (user == null) {
            JsonObject referrer = body.has("ReferralCode") ? referrer(string(body, "ReferralCode"), 400) : null;
            user = newUser(username, null, null);
            if (referrer != null) {
                activateDiscount(referrer, user, true, string(body, "RokoShareChannel"));
            }
        }
        return loginData(user, q);
    }

    private JsonObject newUser(String username, String password, String email) {
        JsonObject user = new JsonObject();
        long id = nextId++;
        user.addProperty("objectId", id);
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("email", email);
        user.addProperty("referralCode", username.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "") + id);
        user.add("customProperties", seed.getAsJsonObject("userCustomProperties").deepCopy());
        users.put(username, user);
        return user;
    }

    private JsonObject loginData(JsonObject user, Map<String, String> q) {
        String key = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + sessionLifetime;
        sessionLifetime = DEFAULT_SESSION_LIFETIME;
        sessions.put(key, new Object[]{string(user, "username"), expiry});
        JsonObject data = new JsonObject();
        data.addProperty("sessionKey", key);
        data.addProperty("sessionExpirationDate", iso(expiry));
        data.add("user", publicUser(user));
        if (resolve(q).contains("referralprogram")) {
            data.add("referralProgram", referralProgram(firstDiscount(user, null, false, false)));
        }
        return data;
    }

    private JsonObject userOfSession(String sessionKey) {
        Object[] session = sessionKey == null ? null : sessions.get(sessionKey);
        return session == null || (Long) session[1] <= System.currentTimeMillis() ? null : users.get((String) session[0]);
    }

    private static JsonObject need(JsonObject user) {
        if (user == null) {
            throw new Refusal(401, "Unauthorized", "a valid user session is needed");
        }
        return user;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        return view;
    }

    // ---- events, event actions, notifications, conversations, push ----

    private JsonElement receiveEvents(JsonObject body) {
        if (failingEvents > 0) {
            failingEvents--;
            throw new Refusal(failingEventsStatus, "Failure", "failure asked for by the test");
        }
        if (!body.has("events") || !body.get("events").isJsonArray()) {
            throw new Refusal(400, "InvalidParameters", "events must be a list");
        }
        List<JsonObject> batch = new ArrayList<>();
        for (JsonElement event : body.getAsJsonArray("events")) {
            if (!event.isJsonObject() || string(event.getAsJsonObject(), "name") == null || string(event.getAsJsonObject(), "name").isEmpty()) {
                throw new Refusal(400, "InvalidParameters", "every event needs a name");
            }
            batch.add(event.getAsJsonObject());
        }
        events.addAll(batch);
        return null;
    }

    private JsonArray eventActions(Map<String, String> q) {
        Set<String> resolve = resolve(q);
        JsonArray actions = new JsonArray();
        for (JsonElement a : seed.getAsJsonArray("eventActions")) {
            JsonObject action = a.getAsJsonObject().deepCopy();
            if (action.has("conversation")) {
                long id = action.get("conversation").getAsLong();
                action.add("conversation", resolve.contains("conversation")
                        ? conversation(id, q.get("applicationSessionUUID"), resolve.contains("conversation.conversationtree"), resolve.contains("conversation.messagestyle"))
                        : idObject(id));
            }
            if (action.has("notification")) {
                action.add("notification", notification(action.get("notification").getAsLong()));
            }
            actions.add(action);
        }
        return actions;
    }

    private JsonObject notification(long id) {
        JsonObject notification = find("notifications", id).deepCopy();
        notification.add("overlay", idObject(notification.get("overlay").getAsLong()));
        return notification;
    }

    /** isSentToUser and isSentLimitReached count the sends to this application session. */
    private JsonObject conversation(long id, String applicationSession, boolean tree, boolean style) {
        JsonObject conversation = find("conversations", id).deepCopy();
        int limit = conversation.remove("sendLimit").getAsInt();
        long sent = sentConversations.stream().filter(s -> s.get("conversationId").getAsLong() == id
                && Objects.equals(string(s, "applicationSessionUUID"), applicationSession)).count();
        conversation.addProperty("isSentToUser", sent > 0);
        conversation.addProperty("isSentLimitReached", limit > 0 && sent >= limit);
        if (!tree) {
            conversation.remove("conversationTree");
        }
        if (!style) {
            conversation.remove("messageStyle");
        }
        return conversation;
    }

    private JsonElement markConversationSent(long id, Map<String, String> q) {
        String applicationSession = required(q, "applicationSessionUUID");
        if (conversation(id, applicationSession, false, false).get("isSentLimitReached").getAsBoolean()) {
            throw new Refusal(409, "SentLimitReached", "conversation " + id + " reached its send limit");
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("conversationId", id);
        sent.addProperty("applicationSessionUUID", applicationSession);
        sent.addProperty("eventActionId", q.containsKey("eventActionId") ? Long.valueOf(q.get("eventActionId")) : null);
        sent.addProperty("date", iso(System.currentTimeMillis()));
        sentConversations.add(sent);
        return null;
    }

    private JsonObject registerPush(String deviceId, JsonObject body) {
        required(body, "deviceToken");
        JsonObject registration = body.deepCopy();
        JsonObject earlier = pushRegistrations.get(deviceId);
        registration.addProperty("objectId", earlier == null ? nextId++ : earlier.get("objectId").getAsLong());
        registration.addProperty("deviceId", deviceId);
        registration.addProperty("updateDate", iso(System.currentTimeMillis()));
        pushRegistrations.put(deviceId, registration);
        return registration.deepCopy();
    }

    // ---- deep links ----

    private JsonObject generateLink(JsonObject body) {
        String type = required(body, "linkType");
        if (!Arrays.asList("share", "referral", "promo").contains(type)) {
            throw new Refusal(400, "InvalidParameters", "unknown linkType " + type);
        }
        if (type.equals("referral")) {
            referrer(required(body, "referralCode"), 400);
        } else if (type.equals("promo")) {
            findPromoCode(required(body, "promoCode"), 400);
        }
        JsonObject link = body.deepCopy();
        long id = nextId++;
        String name = string(body, "Name");
        String vanity = (name == null ? type : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")) + "-" + id;
        link.remove("Name");
        link.addProperty("objectId", id);
        link.addProperty("name", name == null ? vanity : name);
        link.addProperty("isAutogenerated", Boolean.parseBoolean(string(body, "isAutogenerated")));
        link.addProperty("vanityLink", vanity);
        link.addProperty("link", base + "/" + vanity);
        link.addProperty("createDate", iso(System.currentTimeMillis()));
        links.add(link);
        return linkView(link, true);
    }

    private JsonObject findLink(Predicate<JsonObject> test, String what) {
        return links.stream().filter(test).findFirst()
                .orElseThrow(() -> new Refusal(404, "NotFound", "no link " + what));
    }

    private static JsonObject linkView(JsonObject link, boolean withChannel) {
        JsonObject view = link.deepCopy();
        if (withChannel) {
            JsonObject channel = new JsonObject();
            channel.addProperty("name", string(link, "channelName"));
            view.add("channel", channel);
        }
        return view;
    }

    // ---- promo ----

    private JsonObject findPromoCode(String code, int statusIfUnknown) {
        for (JsonElement c : seed.getAsJsonArray("promoCodes")) {
            if (code.equals(string(c.getAsJsonObject(), "promoCode"))) {
                return c.getAsJsonObject();
            }
        }
        throw new Refusal(statusIfUnknown, "NotFound", "no promo code " + code);
    }

    private String campaignStatus(JsonObject campaign) {
        long now = System.currentTimeMillis();
        return now < millis(string(campaign, "startDate")) ? "scheduled" : now > millis(string(campaign, "endDate")) ? "expired" : "active";
    }

    /** A code can be used while its campaign is active, under its usage limit (0: none), once per user. */
    private JsonObject promoCode(JsonObject code, JsonObject user) {
        JsonObject view = code.deepCopy();
        String promoCode = string(code, "promoCode");
        long uses = promoCodeUses.stream().filter(u -> promoCode.equals(string(u, "promoCode"))).count();
        boolean usedByUser = user != null && promoCodeUses.stream().anyMatch(u -> promoCode.equals(string(u, "promoCode"))
                && string(user, "username").equals(string(u, "username")));
        int limit = code.get("usageLimit").getAsInt();
        String status = campaignStatus(find("promoCampaigns", code.get("campaignId").getAsLong()));
        view.addProperty("campaignStatus", status);
        view.addProperty("usedCount", uses);
        view.addProperty("isUsedByUser", usedByUser);
        view.addProperty("canBeUsed", status.equals("active") && (limit == 0 || uses < limit) && !usedByUser);
        return view;
    }

    private JsonElement usePromoCode(JsonObject code, JsonObject user) {
        if (!promoCode(code, user).get("canBeUsed").getAsBoolean()) {
            throw new Refusal(409, "CannotBeUsed", "promo code " + string(code, "promoCode") + " cannot be used");
        }
        JsonObject use = new JsonObject();
        use.addProperty("promoCode", string(code, "promoCode"));
        use.addProperty("username", user == null ? null : string(user, "username"));
        use.addProperty("date", iso(System.currentTimeMillis()));
        promoCodeUses.add(use);
        return null;
    }

    // ---- referrals and stickers ----

    private JsonElement shareReferralsAndStickers(String route, Map<String, String> q, JsonObject user) {
        String[] g;
        JsonObject program = seed.getAsJsonObject("referralProgram");
        if (route.matches("GET /stickers/stickerpacks/?")) {
            return seed.getAsJsonArray("stickerPacks").deepCopy();
        } else if ((g = match(route, "GET /stickers/stickerpacks/(\\d+)")) != null) {
            return find("stickerPacks", Long.parseLong(g[0])).deepCopy();
        } else if (route.matches("GET /stickers/?|GET /stickers/(\\d+)")) {
            JsonArray stickers = new JsonArray();
            for (JsonElement pack : seed.getAsJsonArray("stickerPacks")) {
                for (JsonElement sticker : pack.getAsJsonObject().getAsJsonArray("stickers")) {
                    if (route.matches("GET /stickers/?") || route.endsWith("/" + string(sticker.getAsJsonObject(), "objectId"))) {
                        stickers.add(sticker.deepCopy());
                    }
                }
            }
            if (route.matches("GET /stickers/?")) {
                return stickers;
            } else if (stickers.size() == 0) {
                throw new Refusal(404, "NotFound", "no sticker at " + route);
            }
            return stickers.get(0);
        } else if (route.equals("GET /share/settings")) {
            return seed.getAsJsonObject("share").deepCopy();
        } else if (route.equals("GET /referrals/settings/share")) {
            return seed.getAsJsonObject("referralShare").deepCopy();
        } else if (route.equals("GET /referrals/settings/invite")) {
            return seed.getAsJsonObject("referralInvite").deepCopy();
        } else if ((g = match(route, "GET /referrals/referralCodes/([^/]+)")) != null) {
            JsonObject data = new JsonObject();
            data.addProperty("isIncentiveActive", incentiveActive());
            data.addProperty("incentiveName", string(program, "name"));
            data.add("recipientDiscount", program.get("recipientDiscount").deepCopy());
            data.add("referralDiscount", program.get("referralDiscount").deepCopy());
            data.add("referrerUser", idObject(referrer(g[0], 404).get("objectId").getAsLong()));
            data.addProperty("incentiveActivateDate", string(program, "activateDate"));
            return data;
        } else if (route.equals("GET /referrals/discounts")) {
            JsonArray list = new JsonArray();
            for (JsonObject d : referralDiscounts) {
                if (string(d, "username").equals(string(need(user), "username"))) {
                    list.add(discountView(d));
                }
            }
            return list;
        } else if ((g = match(route, "POST /referrals/referralCodes/([^/]+)/activateReferralCmd")) != null) {
            JsonObject referrer = referrer(g[0], 404);
            if (referrer == need(user)) {
                throw new Refusal(400, "InvalidParameters", "a user cannot use their own referral code");
            } else if (!incentiveActive()) {
                throw new Refusal(409, "IncentiveNotActive", "the referral incentive is not active");
            } else if (discountOf(user, g[0]) != null) {
                throw new Refusal(409, "AlreadyActivated", "referral code " + g[0] + " was already activated");
            }
            JsonObject data = new JsonObject();
            data.add("discount", idObject(activateDiscount(referrer, user, false, null).get("objectId").getAsLong()));
            return data;
        } else if ((g = match(route, "POST /referrals/referralCodes/([^/]+)/completeReferralCmd")) != null) {
            JsonObject referrer = referrer(g[0], 404);
            JsonObject discount = discountOf(need(user), g[0]);
            if (discount == null) {
                throw new Refusal(404, "NotFound", "referral code " + g[0] + " was not activated by this user");
            } else if (string(discount, "state").equals("completed")) {
                throw new Refusal(409, "AlreadyCompleted", "referral " + g[0] + " is already completed");
            }
            discount.addProperty("state", "completed");
            JsonObject data = new JsonObject();
            data.add("discount", idObject(discount.get("objectId").getAsLong()));
            data.add("referrerUser", idObject(referrer.get("objectId").getAsLong()));
            return data;
        } else if ((g = match(route, "POST /referrals/discounts/(\\d+)/setUsedCmd")) != null) {
            useDiscount(ownDiscount(need(user), Long.parseLong(g[0]), false), false);
            return null;
        } else if (route.equals("POST /usersession/user/referral/getDiscountCmd")) {
            JsonObject data = new JsonObject();
            String code = required(q, "referralCode");
            if (users.values().stream().noneMatch(u -> code.equals(string(u, "referralCode")))) {
                data.addProperty("errorMessage", "unknown referral code " + code);
            } else {
                data.add("referralProgram", referralProgram(firstDiscount(need(user), code,
                        Boolean.parseBoolean(q.get("activeOnly")), Boolean.parseBoolean(q.get("unusedOnly")))));
            }
            return data;
        } else if (route.matches("GET /usersession/user/referral/rewards/?")) {
            JsonArray list = new JsonArray();
            boolean active = !Boolean.parseBoolean(q.get("activeOnly")) || rewardEnabled();
            for (JsonObject r : rewards) {
                if (active && string(r, "username").equals(string(need(user), "username"))
                        && !(Boolean.parseBoolean(q.get("unusedOnly")) && r.get("isRedeemed").getAsBoolean())) {
                    JsonObject view = r.deepCopy();
                    view.remove("username");
                    list.add(view);
                }
            }
            return list;
        } else if ((g = match(route, "POST /usersession/user/referral/rewards/(\\d+)/redeemRewardCmd")) != null) {
            long id = Long.parseLong(g[0]);
            JsonObject reward = rewards.stream().filter(r -> r.get("objectId").getAsLong() == id
                    && string(r, "username").equals(string(need(user), "username"))).findFirst()
                    .orElseThrow(() -> new Refusal(404, "NotFound", "no reward " + id + " for this user"));
            if (reward.get("isRedeemed").getAsBoolean()) {
                throw new Refusal(409, "AlreadyRedeemed", "reward " + id + " was already redeemed");
            }
            reward.addProperty("isRedeemed", true);
            return null;
        } else if ((g = match(route, "POST /usersession/user/referral/discounts/(\\d+)/redeemDiscountCmd")) != null) {
            useDiscount(ownDiscount(need(user), Long.parseLong(g[0]), false), Boolean.parseBoolean(q.get("issueReward")));
            return null;
        } else if ((g = match(route, "POST /usersession/user/referral/discounts/(\\d+)/issueRewardCmd")) != null) {
            JsonObject discount = ownDiscount(need(user), Long.parseLong(g[0]), true);
            if (!string(discount, "state").equals("completed")) {
                throw new Refusal(409, "NotCompleted", "referral discount " + g[0] + " is not completed");
            }
            issueReward(discount);
            return null;
        }
        throw new Refusal(404, "NotFound", "no such path: " + route);
    }

    private JsonObject referrer(String code, int statusIfUnknown) {
        return users.values().stream().filter(u -> code.equals(string(u, "referralCode"))).findFirst()
                .orElseThrow(() -> new Refusal(statusIfUnknown, "NotFound", "unknown referral code " + code));
    }

    private boolean incentiveActive() {
        JsonObject program = seed.getAsJsonObject("referralProgram");
        return program.getAsJsonObject("recipientDiscount").get("isDiscountEnabled").getAsBoolean()
                && millis(string(program, "activateDate")) <= System.currentTimeMillis();
    }

    private boolean rewardEnabled() {
        return seed.getAsJsonObject("referralProgram").getAsJsonObject("referralDiscount").get("isDiscountEnabled").getAsBoolean();
    }

    private JsonObject activateDiscount(JsonObject referrer, JsonObject user, boolean registration, String channel) {
        JsonObject terms = seed.getAsJsonObject("referralProgram").getAsJsonObject("recipientDiscount");
        JsonObject discount = new JsonObject();
        discount.addProperty("objectId", nextId++);
        discount.addProperty("referralCode", string(referrer, "referralCode"));
        discount.addProperty("referrer", string(referrer, "username"));
        discount.addProperty("username", string(user, "username"));
        discount.addProperty("value", terms.get("discountValue").getAsDouble());
        discount.addProperty("type", string(terms, "discountType"));
        discount.addProperty("limit", terms.get("limit").getAsDouble());
        discount.addProperty("isRegistrationUser", registration);
        discount.addProperty("channel", channel);
        discount.addProperty("createDate", iso(System.currentTimeMillis()));
        discount.addProperty("state", "activated");
        discount.addProperty("used", false);
        discount.addProperty("rewardIssued", false);
        referralDiscounts.add(discount);
        return discount;
    }

    private JsonObject discountOf(JsonObject user, String code) {
        return firstDiscount(user, code, false, false);
    }

    /** The user's first discount (from code, when given); every activated discount counts as active. */
    private JsonObject firstDiscount(JsonObject user, String code, boolean activeOnly, boolean unusedOnly) {
        return referralDiscounts.stream().filter(d -> string(d, "username").equals(string(user, "username"))
                && (code == null || code.equals(string(d, "referralCode")))
                && (!activeOnly || incentiveActive())
                && (!unusedOnly || !d.get("used").getAsBoolean())).findFirst().orElse(null);
    }

    /** A discount the user received; with asReferrer also one the user's code gave. */
    private JsonObject ownDiscount(JsonObject user, long id, boolean asReferrer) {
        String name = string(user, "username");
        return referralDiscounts.stream().filter(d -> d.get("objectId").getAsLong() == id
                && (name.equals(string(d, "username")) || asReferrer && name.equals(string(d, "referrer")))).findFirst()
                .orElseThrow(() -> new Refusal(404, "NotFound", "no referral discount " + id + " for this user"));
    }

    /** Redeeming with issueReward also completes the referral and rewards the referrer, once. */
    private void useDiscount(JsonObject discount, boolean issueReward) {
        if (discount.get("used").getAsBoolean()) {
            throw new Refusal(409, "AlreadyUsed", "referral discount " + string(discount, "objectId") + " was already used");
        }
        if (issueReward && !discount.get("rewardIssued").getAsBoolean()) {
            issueReward(discount);
            discount.addProperty("state", "completed");
        }
        discount.addProperty("used", true);
    }

    /** The referrer gets the program's reward, at most limit rewards per referrer. */
    private void issueReward(JsonObject discount) {
        JsonObject terms = seed.getAsJsonObject("referralProgram").getAsJsonObject("referralDiscount");
        String referrer = string(discount, "referrer");
        if (discount.get("rewardIssued").getAsBoolean()) {
            throw new Refusal(409, "RewardAlreadyIssued", "the reward for discount " + string(discount, "objectId") + " was already issued");
        } else if (!rewardEnabled() || rewards.stream().filter(r -> referrer.equals(string(r, "username"))).count() >= terms.get("limit").getAsDouble()) {
            throw new Refusal(409, "RewardNotAvailable", "no reward can be issued to " + referrer);
        }
        JsonObject reward = new JsonObject();
        reward.addProperty("objectId", nextId++);
        reward.addProperty("username", referrer);
        reward.addProperty("discountId", discount.get("objectId").getAsLong());
        reward.addProperty("value", terms.get("discountValue").getAsDouble());
        reward.addProperty("type", string(terms, "discountType"));
        reward.addProperty("isRedeemed", false);
        reward.addProperty("createDate", iso(System.currentTimeMillis()));
        rewards.add(reward);
        discount.addProperty("rewardIssued", true);
    }

    private JsonObject discountView(JsonObject discount) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"objectId", "value", "limit", "type", "isRegistrationUser", "createDate", "state"}) {
            view.add(key, discount.get(key));
        }
        view.addProperty("canBeUsed", !discount.get("used").getAsBoolean());
        view.add("user", idObject(users.get(string(discount, "username")).get("objectId").getAsLong()));
        view.add("ambassadorUser", idObject(users.get(string(discount, "referrer")).get("objectId").getAsLong()));
        return view;
    }

    /** The program's terms, with the user's discount when there is one. */
    private JsonObject referralProgram(JsonObject discount) {
        JsonObject program = seed.getAsJsonObject("referralProgram");
        JsonObject info = new JsonObject();
        info.addProperty("name", string(program, "name"));
        info.add("discount", terms(program.getAsJsonObject("recipientDiscount")));
        info.add("reward", terms(program.getAsJsonObject("referralDiscount")));
        JsonObject result = new JsonObject();
        result.add("info", info);
        if (discount != null) {
            JsonObject d = new JsonObject();
            d.addProperty("objectId", discount.get("objectId").getAsLong());
            d.addProperty("isDiscountEnabled", !discount.get("used").getAsBoolean());
            d.add("discountValue", discount.get("value"));
            d.add("discountType", discount.get("type"));
            d.add("limit", discount.get("limit"));
            result.add("discount", d);
        }
        return result;
    }

    private static JsonObject terms(JsonObject discount) {
        JsonObject terms = new JsonObject();
        terms.add("enabled", discount.get("isDiscountEnabled"));
        terms.add("value", discount.get("discountValue"));
        terms.add("type", discount.get("discountType"));
        return terms;
    }

    // ---- helpers ----

    private JsonObject find(String collection, long id) {
        for (JsonElement e : seed.getAsJsonArray(collection)) {
            if (e.getAsJsonObject().get("objectId").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "NotFound", "no " + collection + " " + id);
    }

    /** An overlay by its id, or else (a promo campaign's in-app) the overlay that names that campaign. */
    private JsonObject overlay(long id) {
        for (String key : new String[]{"objectId", "campaignId"}) {
            for (JsonElement e : seed.getAsJsonArray("overlays")) {
                if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsLong() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new Refusal(404, "NotFound", "no overlays " + id);
    }

    private static JsonObject idObject(long id) {
        JsonObject object = new JsonObject();
        object.addProperty("objectId", id);
        return object;
    }

    /** Seed URLs are relative ("/img/x.png"); answers carry them absolute, on this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                absolute(e);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                if ((e.getKey().equals("url") || e.getKey().equals("externalUrl")) && e.getValue().isJsonPrimitive()
                        && e.getValue().getAsString().startsWith("/")) {
                    e.setValue(new JsonPrimitive(base + e.getValue().getAsString()));
                } else {
                    absolute(e.getValue());
                }
            }
        }
        return element;
    }

    private static String[] match(String route, String regex) {
        Matcher m = Pattern.compile(regex).matcher(route);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The lower-cased names listed in the resolve parameter. */
    private static Set<String> resolve(Map<String, String> q) {
        return Arrays.stream(q.getOrDefault("resolve", "").toLowerCase(Locale.ROOT).split(","))
                .map(String::trim).collect(Collectors.toSet());
    }

    private static JsonObject parse(String body) {
        if (body.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Refusal(400, "InvalidParameters", "the body is not a JSON object");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject object, String key) {
        String value = string(object, key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "InvalidParameters", key + " is required");
        }
        return value;
    }

    private static String required(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "InvalidParameters", key + " is required");
        }
        return value;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(ISO, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    private static long millis(String iso) {
        SimpleDateFormat format = new SimpleDateFormat(ISO, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("bad date in seed.json: " + iso, e);
        }
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        return list.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }
}
