/*
 * Stands in for the app's own REST/sync server (not available). A small working replacement that keeps accounts
 * and their synced data in memory and answers every call of
 * com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface (same paths), plus the
 * password-breach range service (GET pwned/range/{prefix}) used by HaveIBeenPwnedRestInterface.
 *
 * Listens on the loopback interface only. Port: first argument, else the setting "sync.server.port" (default 8089;
 * 0 picks a free one). Minimum client version: setting "sync.server.min.version" (default 1.0); an older
 * "X-App-Version" gets 490. It grants no paid plan or trial: every account is and stays on the free plan.
 *
 * Run: in-process with new SyncServer(0, "1.0").start(), or from the shell with
 *   mvn -q -o exec:java -Dexec.mainClass=syncserver.SyncServer -Dexec.args=8089
 */
package syncserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyncServer {

    /** The bulk sets, parents before children. */
    public static final String[] SETS = {
            "sshkeycrypt_set", "identity_set", "proxycommand_set", "snippet_set", "sshconfig_set",
            "telnetconfig_set", "group_set", "host_set", "tag_set", "taghost_set", "hostsnippet_set",
            "pfrule_set", "portknocking_set", "knownhost_set", "hostchain_set"};

    /** Fields that hold a reference to another item; downloaded as {"id": n}. */
    private static final String[] REFERENCE_FIELDS = {
            "ssh_config", "telnet_config", "parent_group", "group", "identity", "proxycommand",
            "startup_snippet", "ssh_key", "tag", "host", "snippet"};

    private static final String[] SHARED_DATA_SETS = {
            "group_set", "host_set", "sshconfig_set", "snippet_set", "proxycommand_set", "identity_set", "tag_set"};

    private static final Pattern LOCAL_REFERENCE = Pattern.compile("^([a-z]+_set)/(\\d+)$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] BREACHED_PASSWORDS = {"password", "123456", "12345678", "qwerty", "111111", "letmein"};
    private static final long CODE_RETRY_SECONDS = 60;

    /** One account and everything the server keeps for it. */
    public static final class Account {
        public String username;
        String password;
        String key;
        String salt;
        String hmacSalt;
        JsonObject personalKeySet;
        public String twoFactorCode;
        public boolean blocked;
        Team team;
        long nextCodeAllowedAt;
        /** The last verification code "mailed" for the new-crypto migration, and until when it holds. */
        String verificationCode;
        long verificationCodeExpiresAt;
        public boolean newCrypto;
        /** Set by a test or the operator when the account's trial has run out (e.g. "TRIAL_PERSONAL"). */
        public String expiredScreenType;
        final List<JsonObject> notifications = new ArrayList<>();
        /** The push token of the device last signed in, or sent since; null when none came. */
        public String pushToken;
        /** set name -> server id -> item as last uploaded (references as server ids). */
        final Map<String, Map<Long, JsonObject>> data = new LinkedHashMap<>();
        /** Items deleted by a client: {"type": set, "id", "_seq"}. */
        final List<JsonObject> deleted = new ArrayList<>();

        /** The name of the account's team, null when it has none. */
        public synchronized String teamName() {
            return team == null ? null : team.name;
        }

        /** The emails invited to the account's team. */
        public synchronized List<String> teamInvites() {
            return team == null ? new ArrayList<>() : new ArrayList<>(team.invites);
        }
    }

    static final class Team {
        int id;
        String name;
        String owner;
        final List<String> invites = new ArrayList<>();
        final List<String> members = new ArrayList<>();
        /** username -> {encrypted_key, encrypted_with{public_key}} */
        final Map<String, JsonObject> keys = new HashMap<>();
        /** id of the team key record, given when its first encrypted copy arrives */
        long keyId;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final int requestedPort;
    private volatile String minVersion;
    private HttpServer server;
    private long nextId = 1;
    private long sequence = 0;
    private int nextTeamId = 1;

    public SyncServer(int port, String minVersion) {
        this.requestedPort = port;
        this.minVersion = minVersion;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sync.server.port", 8089);
        SyncServer server = new SyncServer(port, System.getProperty("sync.server.min.version", "1.0"));
        server.start();
        System.out.println("Sync server listening on " + server.getBaseUrl());
    }

    /** Starts listening and returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Raises (or lowers) the oldest client version the server still serves. */
    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for the client setting "sync.server.url". */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + getPort() + "/";
    }

    // ---- set-up and inspection, for tests and the start command ----

    /** Creates an account as registration would; password is what the client sends (hex of the password). */
    public synchronized Account addAccount(String username, String password) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.key = randomToken(20);
        account.salt = Base64.getEncoder().encodeToString(randomBytes(16));
        account.hmacSalt = Base64.getEncoder().encodeToString(randomBytes(16));
        accounts.put(username, account);
        return account;
    }

    public synchronized Account getAccount(String username) {
        return accounts.get(username);
    }

    /** Gives the account a team of its own, as creating one does. */
    public synchronized void createTeam(String owner, String name) {
        Team team = new Team();
        team.id = nextTeamId++;
        team.name = name;
        team.owner = owner;
        team.members.add(owner);
        accounts.get(owner).team = team;
    }

    /** Makes the invited user a member of the owner's team, as accepting the invite does. */
    public synchronized void joinTeam(String owner, String member) {
        Team team = accounts.get(owner).team;
        team.invites.remove(member);
        if (!team.members.contains(member)) {
            team.members.add(member);
        }
        accounts.get(member).team = team;
    }

    public synchronized void addNotification(String username, String title, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("id", (int) nextId++);
        message.addProperty("type", "info");
        message.addProperty("title", title);
        message.addProperty("body", body);
        message.addProperty("button_name", "OK");
        message.addProperty("action", "");
        message.addProperty("created_at", Instant.now().toString());
        message.addProperty("force_to_do_action", false);
        message.addProperty("is_dismissible", true);
        message.addProperty("is_seen", false);
        accounts.get(username).notifications.add(message);
    }

    /** The items of one set as stored for the account (copies). */
    public synchronized List<JsonObject> getItems(String username, String set) {
        List<JsonObject> items = new ArrayList<>();
        Map<Long, JsonObject> stored = accounts.get(username).data.get(set);
        if (stored != null) {
            for (JsonObject item : stored.values()) {
                items.add(item.deepCopy());
            }
        }
        return items;
    }

    // ---- dispatch ----

    private static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, gson.toJson(body), "application/json");
    }

    private Reply detail(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", message);
        return json(status, body);
    }

    private Reply fieldError(String field, String message) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        body.add(field, messages);
        return json(400, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = readBody(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = detail(400, "Malformed request: " + e.getMessage());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A form body (name=value&...) as a JSON object of strings. */
    private static JsonObject form(String body) {
        JsonObject in = new JsonObject();
        for (Map.Entry<String, String> field : parseQuery(body).entrySet()) {
            in.addProperty(field.getKey(), field.getValue());
        }
        return in;
    }

    private Reply route(HttpExchange exchange, String body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        // The public range service runs on a host of its own; here it is served by this same
        // server under /pwned/range/.
        if (path.startsWith("/pwned/range/") && method.equals("GET")) {
            return pwnedRange(path.substring("/pwned/range/".length()));
        }
        if (!path.startsWith("/api/v1/")) {
            return detail(404, "Not found.");
        }
        String version = exchange.getRequestHeaders().getFirst("X-App-Version");
        if (version == null || compareVersions(version, minVersion) < 0) {
            JsonObject tooOld = new JsonObject();
            tooOld.addProperty("required", minVersion);
            JsonArray error = new JsonArray();
            error.add("This version of the app is no longer supported. Please update the app.");
            tooOld.add("error", error);
            return json(490, tooOld);
        }
        String route = method + " " + path.substring("/api/v1/".length());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject in = body.isEmpty() ? new JsonObject()
                : contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? form(body)
                : JsonParser.parseString(body).getAsJsonObject();

        switch (route) {
            case "POST account/login/":
                return login(in);
            case "POST account/register/":
                return register(in);
            case "POST account/check-username/":
                return checkUsername(in);
            case "POST account/reset-password/":
                return json(201, new JsonObject());
            case "POST account/team-membership/":
                return teamMembership(in);
            default:
                break;
        }

        Account account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            return detail(401, "Invalid API key.");
        }
        switch (route) {
            case "POST account/logout/":
                return json(200, new JsonObject());
            case "PUT account/change-email/":
                return changeEmail(account, in);
            case "POST account/change-password/":
                return changePassword(account, in);
            case "GET account/":
                return json(200, accountBody(account));
            case "PUT account/push-token/":
                account.pushToken = string(in, "push_token");
                return json(200, new JsonObject());
            case "GET account/notifications/":
                return notifications(account, query);
            case "POST crypto/verification-code/":
                return verificationCode(account);
            case "POST crypto/migrate/":
                return migrate(account, in);
            case "POST crypto/personal-keyset/":
                return postPersonalKeySet(account, in);
            case "GET crypto/personal-keyset/":
                return account.personalKeySet == null ? detail(404, "Not found.") : json(200, account.personalKeySet);
            case "GET team/encryption-key/":
                return getTeamKey(account);
            case "POST team/encryption-key/":
                return postTeamKey(account, in);
            case "GET team/encryption-keys/":
                return teamKeys(account);
            case "GET team/member-public-keys/":
                return memberPublicKeys(account);
            case "GET team/members/":
                return teamMembers(account);
            case "POST team/trial/":
                return createTeam(account, in);
            case "POST team/creation-instructions/":
                return EMAIL.matcher(string(in, "email")).matches()
                        ? json(201, new JsonObject()) : fieldError("email", "Enter a valid email address.");
            case "GET team/shared-data/":
                return sharedData(account);
            case "POST team/deactivate/":
                return deactivateTeam(account, in);
            case "POST sync/bulk/":
                return postBulk(account, in);
            case "GET sync/bulk/":
                return getBulk(account, query.get("since"));
            default:
                return detail(404, "Not found.");
        }
    }

    // ---- account ----

    private Account authenticate(String header) {
        if (header == null || !header.startsWith("ApiKey ")) {
            return null;
        }
        String credentials = header.substring("ApiKey ".length());
        int colon = credentials.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        Account account = accounts.get(credentials.substring(0, colon));
        return account != null && account.key.equals(credentials.substring(colon + 1)) ? account : null;
    }

    /** null when the credentials and two-factor code are right, else the error reply. */
    private Reply checkCredentials(Account account, String password, String authyToken) {
        if (account == null || !account.password.equals(password)) {
            return detail(401, "Wrong username or password.");
        }
        if (account.blocked) {
            JsonObject blocked = new JsonObject();
            blocked.addProperty("auth_blocked", true);
            blocked.addProperty("detail", "This account is blocked.");
            return json(401, blocked);
        }
        if (account.twoFactorCode != null) {
            JsonObject twoFactor = new JsonObject();
            if (authyToken == null || authyToken.isEmpty()) {
                twoFactor.addProperty("authy_code_required", true);
                return json(487, twoFactor);
            }
            if (!account.twoFactorCode.equals(authyToken)) {
                twoFactor.addProperty("authy_error", "Wrong two-factor authentication code.");
                return json(487, twoFactor);
            }
        }
        return null;
    }

    private Reply login(JsonObject in) {
        Account account = accounts.get(string(in, "username"));
        Reply error = checkCredentials(account, string(in, "password"), string(in, "authy_token"));
        if (error != null) {
            return error;
        }
        if (!string(in, "push_token").isEmpty()) {
            account.pushToken = string(in, "push_token");
        }
        return json(200, apiKey(account));
    }

    private JsonObject apiKey(Account account) {
        JsonObject key = new JsonObject();
        key.addProperty("username", account.username);
        key.addProperty("key", account.key);
        key.addProperty("salt", account.salt);
        key.addProperty("hmac_salt", account.hmacSalt);
        if (account.personalKeySet != null) {
            key.add("personal_keyset", account.personalKeySet);
        }
        return key;
    }

    private Reply register(JsonObject in) {
        String email = string(in, "email");
        if (!EMAIL.matcher(email).matches()) {
            return fieldError("email", "Enter a valid email address.");
        }
        if (accounts.containsKey(email)) {
            return fieldError("email", "A user with that email already exists.");
        }
        String password = string(in, "password");
        if (password.isEmpty()) {
            return fieldError("password", "This field may not be blank.");
        }
        if (!password.equals(string(in, "password2"))) {
            return fieldError("password", "The two passwords do not match.");
        }
        addAccount(email, password);
        return json(201, new JsonObject());
    }

    private Reply checkUsername(JsonObject in) {
        String username = string(in, "username");
        if (username.isEmpty()) {
            return fieldError("username", "This field may not be blank.");
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", !accounts.containsKey(username));
        return json(200, result);
    }

    private Reply teamMembership(JsonObject in) {
        Account account = accounts.get(string(in, "username"));
        Reply error = checkCredentials(account, string(in, "password"), string(in, "authy_token"));
        if (error != null) {
            return error;
        }
        JsonObject result = new JsonObject();
        result.addProperty("is_team_member", account.team != null);
        return json(200, result);
    }

    private Reply changeEmail(Account account, JsonObject in) {
        if (!account.password.equals(string(in, "password"))) {
            return fieldError("password", "Wrong password.");
        }
        Reply twoFactor = checkCredentials(account, account.password, string(in, "authy_token"));
        if (twoFactor != null) {
            return twoFactor;
        }
        String email = string(in, "email");
        if (!EMAIL.matcher(email).matches()) {
            return fieldError("email", "Enter a valid email address.");
        }
        if (accounts.containsKey(email)) {
            return fieldError("email", "A user with that email already exists.");
        }
        accounts.remove(account.username);
        account.username = email;
        accounts.put(email, account);
        return json(200, new JsonObject());
    }

    private Reply changePassword(Account account, JsonObject in) {
        if (!account.password.equals(string(in, "old_password"))) {
            return fieldError("old_password", "Wrong password.");
        }
        Reply twoFactor = checkCredentials(account, account.password, string(in, "authy_token"));
        if (twoFactor != null) {
            return twoFactor;
        }
        account.password = string(in, "new_password");
        if (in.has("salt")) {
            account.salt = string(in, "salt");
        }
        if (in.has("hmac_salt")) {
            account.hmacSalt = string(in, "hmac_salt");
        }
        if (in.has("personal_keyset") && account.personalKeySet != null) {
            account.personalKeySet.add("encrypted_private_key",
                    in.getAsJsonObject("personal_keyset").get("encrypted_private_key"));
        }
        account.key = randomToken(20);
        return json(200, apiKey(account));
    }

    /** The account is always on the free plan: the server grants no plan or trial. */
    private JsonObject accountBody(Account account) {
        JsonObject body = new JsonObject();
        JsonObject details = new JsonObject();
        details.addProperty("plan_type", "Free");
        details.addProperty("now", Instant.now().toString());
        details.addProperty("user_type", "free");
        JsonObject features = new JsonObject();
        features.addProperty("show_create_team_promotions", account.team == null);
        details.add("authorized_features", features);
        details.addProperty("pro_mode", false);
        if (account.expiredScreenType != null) {
            details.addProperty("expired_screen_type", account.expiredScreenType);
        }
        body.add("account", details);
        if (account.team != null) {
            JsonObject team = new JsonObject();
            team.addProperty("id", account.team.id);
            team.addProperty("name", account.team.name);
            team.addProperty("owner", account.team.owner);
            team.addProperty("is_owner", account.team.owner.equals(account.username));
            body.add("team", team);
        }
        return body;
    }

    private Reply notifications(Account account, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(account.notifications.size(), offset + limit); i++) {
            objects.add(account.notifications.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("meta", meta(account.notifications.size(), offset, limit));
        body.add("objects", objects);
        return json(200, body);
    }

    private JsonObject meta(int total, int offset, int limit) {
        JsonObject meta = new JsonObject();
        meta.addProperty("total_count", total);
        meta.addProperty("offset", offset);
        meta.addProperty("limit", limit);
        return meta;
    }

    // ---- crypto and team ----

    private Reply verificationCode(Account account) {
        long now = Instant.now().getEpochSecond();
        if (now < account.nextCodeAllowedAt) {
            return detail(429, "Request was throttled. Expected available in "
                    + (account.nextCodeAllowedAt - now) + " seconds.");
        }
        account.nextCodeAllowedAt = now + CODE_RETRY_SECONDS;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        account.verificationCode = code.toString();
        account.verificationCodeExpiresAt = now + 600;
        JsonObject body = new JsonObject();
        body.addProperty("now", Instant.ofEpochSecond(now).toString());
        body.addProperty("next_retry_available_at", Instant.ofEpochSecond(account.nextCodeAllowedAt).toString());
        return json(200, body);
    }

    /**
     * The new-crypto migration: the mailed code must match and be unexpired; then the new password
     * (and, when sent, the private key re-encrypted under it, as at a password change) replaces the
     * old one and a new key is issued.
     * 400 {"detail": "invalid"} or {"detail": "expired"} otherwise.
     */
    private Reply migrate(Account account, JsonObject in) {
        String code = string(in, "verification_code");
        if (account.verificationCode == null || code == null || !account.verificationCode.equals(code)) {
            return detail(400, "invalid");
        }
        if (Instant.now().getEpochSecond() > account.verificationCodeExpiresAt) {
            return detail(400, "expired");
        }
        String password = string(in, "new_password");
        if (password == null || password.isEmpty()) {
            return fieldError("new_password", "This field may not be blank.");
        }
        account.verificationCode = null;
        account.password = password;
        if (in.has("personal_keyset") && in.get("personal_keyset").isJsonObject() && account.personalKeySet != null) {
            account.personalKeySet.add("encrypted_private_key",
                    in.getAsJsonObject("personal_keyset").get("encrypted_private_key"));
        }
        account.newCrypto = true;
        account.key = randomToken(20);
        return json(200, apiKey(account));
    }

    /** The code last sent to the account's email (what the user reads in the mail). */
    public synchronized String getVerificationCode(String username) {
        return accounts.get(username).verificationCode;
    }

    public synchronized boolean checkPassword(String username, String password) {
        return accounts.get(username).password.equals(password);
    }

    private Reply postPersonalKeySet(Account account, JsonObject in) {
        if (account.personalKeySet != null) {
            return detail(400, "The personal key set already exists.");
        }
        JsonObject keySet = new JsonObject();
        keySet.addProperty("id", nextId++);
        keySet.addProperty("created_at", Instant.now().toString());
        keySet.add("encrypted_private_key", in.get("encrypted_private_key"));
        keySet.add("encrypted_personal_key", in.get("encrypted_personal_key"));
        keySet.add("public_key", in.get("public_key"));
        account.personalKeySet = keySet;
        return json(201, keySet);
    }

    private Reply getTeamKey(Account account) {
        JsonObject key = account.team == null ? null : account.team.keys.get(account.username);
        return key == null ? detail(404, "Not found.") : json(200, key);
    }

    private Reply postTeamKey(Account account, JsonObject in) {
        if (account.team == null) {
            return detail(404, "Not found.");
        }
        String encryptedFor = string(in, "encrypted_for");
        if (!account.team.members.contains(encryptedFor)) {
            return fieldError("encrypted_for", "Not a member of the team.");
        }
        if (account.team.keyId == 0) {
            account.team.keyId = nextId++;
        }
        JsonObject key = new JsonObject();
        key.addProperty("original_key", account.team.keyId);
        key.add("encrypted_key", in.get("encrypted_key"));
        JsonObject with = new JsonObject();
        with.add("public_key", account.personalKeySet == null ? null : account.personalKeySet.get("public_key"));
        key.add("encrypted_with", with);
        account.team.keys.put(encryptedFor, key);
        return json(201, new JsonObject());
    }

    private Reply teamKeys(Account account) {
        JsonArray objects = new JsonArray();
        if (account.team != null) {
            for (JsonObject key : account.team.keys.values()) {
                objects.add(key);
            }
        }
        JsonObject body = new JsonObject();
        body.add("objects", objects);
        body.add("meta", meta(objects.size(), 0, objects.size()));
        return json(200, body);
    }

    private Reply memberPublicKeys(Account account) {
        JsonArray objects = new JsonArray();
        if (account.team != null) {
            for (String member : account.team.members) {
                Account memberAccount = accounts.get(member);
                if (memberAccount == null || memberAccount.personalKeySet == null) {
                    continue;
                }
                JsonObject key = new JsonObject();
                key.add("public_key", memberAccount.personalKeySet.get("public_key"));
                key.addProperty("has_team_key", account.team.keys.containsKey(member));
                key.addProperty("user", member);
                objects.add(key);
            }
        }
        JsonObject body = new JsonObject();
        body.add("objects", objects);
        body.add("meta", meta(objects.size(), 0, objects.size()));
        return json(200, body);
    }

    private Reply teamMembers(Account account) {
        JsonArray results = new JsonArray();
        if (account.team != null) {
            int id = 1;
            for (String member : account.team.members) {
                results.add(teamMember(id++, "member", member));
            }
            for (String invite : account.team.invites) {
                results.add(teamMember(id++, "invite", invite));
            }
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        body.addProperty("count", results.size());
        return json(200, body);
    }

    private JsonObject teamMember(int id, String type, String email) {
        JsonObject member = new JsonObject();
        member.addProperty("id", id);
        member.addProperty("type", type);
        member.addProperty("email", email);
        return member;
    }

    private Reply createTeam(Account account, JsonObject in) {
        if (account.team != null) {
            return detail(400, "You are already in a team.");
        }
        String name = string(in, "team_name");
        if (name.isEmpty()) {
            return fieldError("team_name", "This field may not be blank.");
        }
        JsonArray invites = in.has("invites") ? in.getAsJsonArray("invites") : new JsonArray();
        JsonArray inviteErrors = new JsonArray();
        boolean invalid = false;
        for (JsonElement invite : invites) {
            JsonObject error = new JsonObject();
            if (!EMAIL.matcher(string(invite.getAsJsonObject(), "email")).matches()) {
                JsonArray messages = new JsonArray();
                messages.add("Enter a valid email address.");
                error.add("email", messages);
                invalid = true;
            }
            inviteErrors.add(error);
        }
        if (invalid) {
            JsonObject body = new JsonObject();
            body.add("invites", inviteErrors);
            return json(400, body);
        }
        Team team = new Team();
        team.id = nextTeamId++;
        team.name = name;
        team.owner = account.username;
        team.members.add(account.username);
        for (JsonElement invite : invites) {
            team.invites.add(string(invite.getAsJsonObject(), "email"));
        }
        account.team = team;
        return json(201, accountBody(account));
    }

    private Reply sharedData(Account account) {
        JsonObject body = new JsonObject();
        for (String set : SHARED_DATA_SETS) {
            JsonArray items = new JsonArray();
            Map<Long, JsonObject> stored = account.data.get(set);
            if (stored != null) {
                for (JsonObject item : stored.values()) {
                    if (item.has("is_shared") && item.get("is_shared").getAsBoolean()) {
                        items.add(fullForm(item));
                    }
                }
            }
            body.add(set, items);
        }
        return json(200, body);
    }

    /** Leaves the team: the team goes, the items sent back are stored as the account's own (unshared). */
    private Reply deactivateTeam(Account account, JsonObject in) {
        if (account.team == null) {
            return detail(404, "Not found.");
        }
        for (String set : SETS) {
            if (!in.has(set)) {
                continue;
            }
            Map<Long, JsonObject> stored = account.data.computeIfAbsent(set, s -> new LinkedHashMap<>());
            for (JsonElement element : in.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (!item.has("id")) {
                    continue;
                }
                item.addProperty("is_shared", false);
                item.addProperty("_seq", ++sequence);
                stored.put(item.get("id").getAsLong(), item);
            }
        }
        for (String member : account.team.members) {
            Account memberAccount = accounts.get(member);
            if (memberAccount != null) {
                memberAccount.team = null;
            }
        }
        account.team = null;
        return json(200, accountBody(account));
    }

    // ---- bulk sync ----

    private Reply postBulk(Account account, JsonObject in) {
        // conflicts first, so that a rejected upload changes nothing
        JsonArray errors = new JsonArray();
        for (String set : SETS) {
            if (!in.has(set)) {
                continue;
            }
            for (JsonElement element : in.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("id") && !item.get("id").isJsonNull()
                        && storeOf(account, set, item.get("id").getAsLong()) == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("object_type", set);
                    error.add("local_id", item.has("local_id") ? item.get("local_id") : null);
                    error.add("remote_id", item.get("id"));
                    error.addProperty("error_message", "The object was deleted on another device.");
                    errors.add(error);
                }
            }
        }
        if (errors.size() > 0) {
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            return json(400, body);
        }

        // every new item gets its server id before references are resolved
        Map<String, Long> localToId = new HashMap<>();
        for (String set : SETS) {
            if (!in.has(set)) {
                continue;
            }
            for (JsonElement element : in.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject();
                if (!item.has("id") && item.has("local_id")) {
                    localToId.put(set + "/" + item.get("local_id").getAsLong(), nextId++);
                }
            }
        }

        JsonObject body = new JsonObject();
        for (String set : SETS) {
            if (!in.has(set)) {
                continue;
            }
            JsonArray answers = new JsonArray();
            for (JsonElement element : in.getAsJsonArray(set)) {
                JsonObject item = resolveReferences(element.getAsJsonObject(), localToId).getAsJsonObject();
                JsonElement localId = item.remove("local_id");
                long id = item.has("id") ? item.get("id").getAsLong() : localToId.get(set + "/" + localId.getAsLong());
                item.addProperty("id", id);
                item.addProperty("_seq", ++sequence);
                Map<Long, JsonObject> stored = storeOf(account, set, id);
                if (stored == null) {
                    stored = account.data.computeIfAbsent(set, s -> new LinkedHashMap<>());
                }
                if (stored.containsKey(id) && isShared(stored.get(id)) && !isShared(item)) {
                    // No longer shared: the team mates' devices drop it as deleted.
                    JsonObject record = new JsonObject();
                    record.addProperty("type", set);
                    record.addProperty("id", id);
                    record.addProperty("_seq", ++sequence);
                    for (Account member : teamOf(account)) {
                        if (member != account) {
                            member.deleted.add(record);
                        }
                    }
                }
                stored.put(id, item);
                JsonObject answer = new JsonObject();
                answer.add("local_id", localId);
                answer.addProperty("id", id);
                answer.add("updated_at", item.get("updated_at"));
                answers.add(answer);
            }
            body.add(set, answers);
        }
        if (in.has("delete_set")) {
            for (JsonElement element : in.getAsJsonArray("delete_set")) {
                JsonObject deleted = element.getAsJsonObject();
                String set = deleted.get("type").getAsString();
                long id = deleted.get("id").getAsLong();
                Map<Long, JsonObject> stored = storeOf(account, set, id);
                if (stored != null) {
                    stored.remove(id);
                }
                JsonObject record = new JsonObject();
                record.addProperty("type", set);
                record.addProperty("id", id);
                record.addProperty("_seq", ++sequence);
                for (Account member : teamOf(account)) {
                    member.deleted.add(record);
                }
            }
        }
        body.addProperty("now", String.valueOf(sequence));
        return json(200, body);
    }

    /** The account itself, or every member of its team. */
    private List<Account> teamOf(Account account) {
        List<Account> members = new ArrayList<>();
        members.add(account);
        if (account.team != null) {
            for (String member : account.team.members) {
                Account memberAccount = accounts.get(member);
                if (memberAccount != null && memberAccount != account) {
                    members.add(memberAccount);
                }
            }
        }
        return members;
    }

    /**
     * Where the item with this id is kept: the account's own data, or a team mate's when the item is shared
     * with the team. null when the account may not see it.
     */
    private Map<Long, JsonObject> storeOf(Account account, String set, long id) {
        for (Account member : teamOf(account)) {
            Map<Long, JsonObject> stored = member.data.get(set);
            if (stored != null && stored.containsKey(id)
                    && (member == account || isShared(stored.get(id)))) {
                return stored;
            }
        }
        return null;
    }

    private static boolean isShared(JsonObject item) {
        return item.has("is_shared") && !item.get("is_shared").isJsonNull() && item.get("is_shared").getAsBoolean();
    }

    private JsonElement resolveReferences(JsonElement value, Map<String, Long> localToId) {
        if (value.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), resolveReferences(entry.getValue(), localToId));
            }
            return copy;
        }
        if (value.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement element : value.getAsJsonArray()) {
                copy.add(resolveReferences(element, localToId));
            }
            return copy;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            Matcher matcher = LOCAL_REFERENCE.matcher(value.getAsString());
            if (matcher.matches()) {
                Long id = localToId.get(value.getAsString());
                if (id == null) {
                    throw new IllegalArgumentException("unknown reference " + value.getAsString());
                }
                return new JsonPrimitive(id);
            }
        }
        return value;
    }

    private Reply getBulk(Account account, String since) {
        long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        JsonObject body = new JsonObject();
        for (String set : SETS) {
            JsonArray items = new JsonArray();
            for (Account member : teamOf(account)) {
                Map<Long, JsonObject> stored = member.data.get(set);
                if (stored == null) {
                    continue;
                }
                for (JsonObject item : stored.values()) {
                    if (item.get("_seq").getAsLong() > after && (member == account || isShared(item))) {
                        items.add(fullForm(item));
                    }
                }
            }
            body.add(set, items);
        }
        JsonArray deleted = new JsonArray();
        for (JsonObject record : account.deleted) {
            if (record.get("_seq").getAsLong() > after) {
                JsonObject copy = record.deepCopy();
                copy.remove("_seq");
                deleted.add(copy);
            }
        }
        body.add("delete_set", deleted);
        body.addProperty("now", String.valueOf(sequence));
        return json(200, body);
    }

    /** The download form of a stored item: references become {"id": n}. */
    private JsonObject fullForm(JsonObject item) {
        JsonObject full = item.deepCopy();
        full.remove("_seq");
        for (String field : REFERENCE_FIELDS) {
            JsonElement value = full.get(field);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                JsonObject reference = new JsonObject();
                reference.add("id", value);
                full.add(field, reference);
            }
        }
        return full;
    }

    // ---- password-breach range ----

    private Reply pwnedRange(String prefix) {
        // The public range service returns every breached hash suffix under the prefix and insists
        // on exactly five hex characters; here only the six built-in passwords can match, any
        // prefix is accepted, and an empty prefix returns all six.
        StringBuilder lines = new StringBuilder();
        for (String password : BREACHED_PASSWORDS) {
            String hash = sha1Hex(password);
            if (hash.startsWith(prefix.toUpperCase(Locale.ROOT))) {
                // The count is fixed at 1000 rather than a real count, and substring(5) assumes a
                // five-character prefix: with a six-character prefix the returned suffix still
                // starts at the sixth hash character.
                lines.append(hash.substring(5)).append(":").append(1000).append("\r\n");
            }
        }
        return new Reply(200, lines.toString(), "text/plain");
    }

    // ---- helpers ----

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parseInt(left[i]) : 0;
            int r = i < right.length ? parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parseInt(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomToken(int size) {
        StringBuilder token = new StringBuilder();
        for (byte b : randomBytes(size)) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static String sha1Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
