/*
 * Stand-in for the app's sync server, which can't be had here: a small working replacement that
 * keeps users and their tokens, groups with members, roles and invitation keys, decks with their
 * revisions and content, and images, in memory, and answers the app's requests (under /dss/fpdss/)
 * from what it holds, in the shapes the app's readers parse. It speaks HTTPS on 127.0.0.1 with a
 * self-signed certificate made at start.
 * Sign-in by e-mail (mailauth) is a plain stand-in: it makes the user and a token and prints the
 * link it would mail. It grants no licence: quota_expires is always 0 and no productId is given.
 * A class (a group of type Class) is made by the school, not by the app: createClass does that.
 *
 * Run: java -cp target/test-classes syncserver.SyncServer [port]
 */
package syncserver;

import static syncserver.Json.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {

    static final String PATH = "/dss/fpdss/";
    private static final String APP_SCHEME = "com.lorvavo.flashcards";
    private static final String PASSWORD = "syncserver";
    private static final String INVALID_TOKEN = "Invalid access token";

    static class User {
        final long id;
        String name, email;
        final List<String> tokens = new ArrayList<>();

        User(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static class Group {
        final long key, owner;
        String title, type;
        long usersRevision = 1, decksRevision = 0;
        final Map<Long, String> roles = new LinkedHashMap<>();
        final Map<Long, Long> roleTimes = new HashMap<>();
        String keyAt, linkAt, classToken;
        /** For a student's group inside a class: the class key and the student. */
        long pck, stid;
        boolean deleted;

        Group(long key, long owner, String title, String type) {
            this.key = key;
            this.owner = owner;
            this.title = title;
            this.type = type;
        }
    }

    static class StoredDeck {
        final long key;
        long group, owner, revision, removedRev, size, cardsNumber;
        String path;
        byte[] content;

        StoredDeck(long key) {
            this.key = key;
        }
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, StoredDeck> decks = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    /** The server's certificate alone, as a PKCS12 trust store (password "syncserver") for javax.net.ssl.trustStore. */
    public final Path trustStore;
    /** The log-in links mailauth would have mailed, newest last. */
    public final List<String> mailedLinks = new ArrayList<>();

    public SyncServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        trustStore = Files.createTempDirectory("syncserver").resolve("trust.p12");
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(trustStore)));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Sync server on https://127.0.0.1:" + server.port() + PATH
                + " (start the app with -Dflashcards.server=127.0.0.1:" + server.port() + "/dss/fpdss"
                + " -Djavax.net.ssl.trustStore=" + server.trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + ")");
    }

    /** A certificate for 127.0.0.1 and localhost, made by the JDK's keytool, and the trust store that holds it. */
    private static SSLContext selfSignedContext(Path trustStore) throws Exception {
        Path store = trustStore.resolveSibling("server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
        trust.load(null, null);
        trust.setCertificateEntry("server", keyStore.getCertificate("server"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        // The first TLS provider of the JVM, as the app's own connections use.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private static class Request {
        final Map<String, List<String>> params = new HashMap<>();
        byte[] body;

        String get(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(values.size() - 1);
        }

        long number(String name) {
            String value = get(name);
            return value.isEmpty() ? 0 : Long.parseLong(value);
        }

        void parse(String encoded) {
            if (encoded == null) return;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.computeIfAbsent(name, n -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** A reply: JSON text, or bytes of a content type, or a status with no body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.parse(exchange.getRequestURI().getRawQuery());
            request.body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                request.parse(new String(request.body, StandardCharsets.UTF_8));
            }
            String method = exchange.getRequestURI().getPath().substring(PATH.length());
            synchronized (this) {
                reply = answer(method, request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(map("error_message", "Bad request: " + e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply answer(String method, Request request) {
        if (method.equals("mailauth")) return mailAuth(request);
        if (method.equals("delta")) return delta(request);
        User user = users.get(request.number("userID"));
        if (user == null || !user.tokens.contains(request.get("access_token"))) {
            return method.equals("image_get") ? new Reply(403, "text/plain", new byte[0])
                    : Reply.json(map("error_message", INVALID_TOKEN));
        }
        switch (method) {
            case "deck_get": return deckGet(user, request);
            case "deck_put": return deckPut(user, request);
            case "deck_remove": return deckRemove(user, request);
            case "image_put": return imagePut(request);
            case "image_get": return imageGet(request);
            case "image_remove": return imageRemove(request);
            case "group_create": return groupCreate(user, request);
            case "group_forget": return groupForget(user, request);
            case "reset_classTokens": return resetTokens(user, request);
            case "group_attachedcreate": return attachedCreate(user, request);
            default: return new Reply(404, "application/json", Json.write(map("error_message", "Unknown request " + method)).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    private Reply mailAuth(Request request) {
        String email = request.get("email").trim();
        String name = request.get("name").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || name.isEmpty()) {
            return Reply.json(map("error_message", "Please enter a valid e-mail and name"));
        }
        User user = userByEmail(email, name);
        user.name = name;
        String token = newToken();
        user.tokens.add(token);
        String link = APP_SCHEME + "://auth?uid=" + user.id + "&access_token=" + token;
        mailedLinks.add(link);
        System.out.println("Log-in link for " + email + ": " + link);
        return Reply.json(map("message", "A log-in link has been sent to " + email));
    }

    private Reply delta(Request request) {
        String token = request.get("access_token");
        User user = users.get(request.number("userID"));
        if (user != null && !user.tokens.contains(token)) user = null;
        if (request.params.containsKey("authParams")) {
            return signIn(user, token, request);
        }
        if (user == null) return Reply.json(map("error_message", INVALID_TOKEN));
        return Reply.json(map("ok", 1, "delta", delta(user, Json.object(request.get("groups")))));
    }

    /**
     * The sign-in delta: a log-in link's token, a group's invitation key, or a class's token for
     * a student who gave a name.
     */
    private Reply signIn(User user, String token, Request request) {
        Group joined = null;
        String role = null;
        if (user == null) {
            for (Group g : groups.values()) {
                if (g.deleted) continue;
                if (token.equals(g.keyAt)) {
                    if ("Class".equals(g.type)) {
                        return Reply.json(map("ok", 1, "ClassInvitation", map("grpKey", g.key, "title", g.title,
                                "owner", users.get(g.owner).name, "at", g.classToken)));
                    }
                    joined = g;
                    role = "Writer";
                } else if (token.equals(g.classToken)) {
                    joined = g;
                    role = "Reader";
                }
            }
            if (joined == null) return Reply.json(map("error_message", INVALID_TOKEN));
            user = signedInUser(Json.object(request.get("authParams")));
            if (user == null) {
                String name = request.get("name");
                user = newUser(name.isEmpty() ? "Guest" : name);
            }
            if (!joined.roles.containsKey(user.id) || !"Owner".equals(joined.roles.get(user.id))) {
                setRole(joined, user.id, role);
            }
        }
        String session = user.tokens.contains(token) ? token : newToken();
        if (!user.tokens.contains(session)) user.tokens.add(session);
        Map<String, Object> delta = delta(user, new LinkedHashMap<>());
        Map<String, Object> reauthenticate = map("userID", user.id, "userName", user.name);
        if (joined != null) reauthenticate.put("groupOfInterest", joined.key);
        delta.put("reauthenticate", reauthenticate);
        return Reply.json(map("ok", 1, "reauthenticate", 1, "userID", user.id, "newat", session,
                "userName", user.name, "quota_expires", 0, "delta", delta));
    }

    /** The user the app says is signed in on it, if its token is right. */
    @SuppressWarnings("unchecked")
    private User signedInUser(Map<String, Object> authParams) {
        Object signedIn = authParams.get("authenticatedUser");
        if (!(signedIn instanceof Map)) return null;
        Map<String, Object> m = (Map<String, Object>) signedIn;
        User user = m.get("userID") == null ? null : users.get(Json.number(m.get("userID")));
        return user != null && user.tokens.contains(String.valueOf(m.get("access_token"))) ? user : null;
    }

    // ---------------------------------------------------------------------------------------
    // The delta: what the user's groups hold that the app does not have yet

    private static boolean isMember(Group g, long userId) {
        String role = g.roles.get(userId);
        return !g.deleted && ("Owner".equals(role) || "Writer".equals(role) || "Reader".equals(role));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> delta(User user, Map<String, Object> known) {
        List<Object> newGroups = new ArrayList<>();
        List<Object> forget = new ArrayList<>();
        Map<String, Object> settings = new LinkedHashMap<>(), titles = new LinkedHashMap<>(), tokens = new LinkedHashMap<>(),
                members = new LinkedHashMap<>(), groupDecks = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            String key = String.valueOf(g.key);
            Map<String, Object> revisions = (Map<String, Object>) known.get(key);
            if (!isMember(g, user.id)) {
                if (revisions != null) forget.add(g.key);
                continue;
            }
            long usersRevision = revisions == null ? -1 : Json.number(revisions.get("usersRevision"));
            long decksRevision = revisions == null ? -1 : Json.number(revisions.get("decksRevision"));
            if (revisions == null && g.pck > 0) {
                settings.put(key, map("pck", g.pck, "stid", g.stid));
            } else if (revisions == null) {
                User owner = users.get(g.owner);
                newGroups.add(map("userID", owner.id, "userName", owner.name, "quota_expires", 0, "grpKey", g.key,
                        "type", g.type, "title", g.title, "usersRevision", g.usersRevision, "decksRevision", 0));
            } else if (usersRevision != g.usersRevision && g.pck == 0) {
                titles.put(key, List.of(g.title, g.usersRevision, g.type));
            }
            if (usersRevision != g.usersRevision) {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Long, String> member : g.roles.entrySet()) {
                    list.add(map("userID", member.getKey(), "userName", users.get(member.getKey()).name,
                            "role", member.getValue(), "role_ts", g.roleTimes.get(member.getKey())));
                }
                members.put(key, list);
                if (g.owner == user.id && g.keyAt != null) tokens.put(key, map("link_at", g.linkAt, "key_at", g.keyAt));
            }
            if (decksRevision != g.decksRevision) {
                List<Object> list = new ArrayList<>();
                for (StoredDeck d : decks.values()) {
                    if (d.group != g.key) continue;
                    if (d.removedRev > 0) {
                        list.add(map("deckKey", d.key, "removedRev", d.removedRev));
                    } else {
                        list.add(map("deckKey", d.key, "userID", d.owner, "userName", users.get(d.owner).name,
                                "revision", d.revision, "size", d.size, "path", d.path, "cardsNumber", d.cardsNumber));
                    }
                }
                groupDecks.put(key, map("decks", list, "usersRevision", g.usersRevision, "decksRevision", g.decksRevision));
            }
        }
        Map<String, Object> delta = new LinkedHashMap<>();
        if (!newGroups.isEmpty()) delta.put("NewGroups", newGroups);
        if (!settings.isEmpty()) delta.put("Settings", settings);
        if (!titles.isEmpty()) delta.put("Titles", titles);
        if (!tokens.isEmpty()) delta.put("Tokens", tokens);
        if (!members.isEmpty()) delta.put("Users", members);
        if (!groupDecks.isEmpty()) delta.put("groups", groupDecks);
        if (!forget.isEmpty()) delta.put("groupsForget", forget);
        return delta;
    }

    // ---------------------------------------------------------------------------------------
    // Decks and images

    private Reply deckGet(User user, Request request) {
        StoredDeck deck = decks.get(request.number("deckKey"));
        if (deck == null || deck.removedRev > 0) {
            return Reply.json(map("ok", 1, "rev", deck == null ? 1 : deck.removedRev));
        }
        if (!isMember(groups.get(deck.group), user.id)) return Reply.json(map("error_message", "Not a member of this group"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(deck.content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    private Reply deckPut(User user, Request request) {
        Group group = groups.get(request.number("grpKey"));
        if (group == null || !isMember(group, user.id) || "Reader".equals(group.roles.get(user.id))) {
            return Reply.json(map("ok", 0, "error_message", "You can't change the decks of this group"));
        }
        StoredDeck deck = decks.get(request.number("deckKey"));
        if (deck == null) {
            deck = new StoredDeck(nextId++);
            deck.owner = user.id;
            decks.put(deck.key, deck);
        }
        deck.group = group.key;
        deck.revision = Math.max(deck.revision, request.number("rev")) + 1;
        deck.removedRev = 0;
        deck.path = request.get("path");
        deck.cardsNumber = request.number("cardsNumber");
        deck.content = gunzip(request.body);
        deck.size = request.body.length;
        group.decksRevision++;
        return Reply.json(map("ok", 1, "deckKey", deck.key, "userid", deck.owner, "size", deck.size,
                "revision", deck.revision, "grpKey", group.key, "tr", transaction(request), "quota_expires", 0));
    }

    private Reply deckRemove(User user, Request request) {
        Group group = groups.get(request.number("grpKey"));
        List<Object> removed = new ArrayList<>();
        for (Object item : Json.array(request.get("decks"))) {
            long key = Json.number(((Map<?, ?>) item).get("deckKey"));
            StoredDeck deck = decks.get(key);
            if (deck != null && group != null && deck.group == group.key && isMember(group, user.id)) {
                deck.removedRev = deck.revision + 1;
                deck.content = null;
                group.decksRevision++;
            }
            removed.add(map("deckKey", key));
        }
        return Reply.json(map("removedDecks", removed));
    }

    private Reply imagePut(Request request) {
        String name = "nko.flashcardsImages_" + nextId++ + ".jpg";
        images.put(name, request.body);
        return Reply.json(map("ok", 1, "imageURL", name, "tr", transaction(request)));
    }

    private Reply imageGet(Request request) {
        byte[] image = images.get(request.get("image"));
        return image == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "application/octet-stream", image);
    }

    private Reply imageRemove(Request request) {
        for (Object name : Json.array(request.get("images"))) images.remove(String.valueOf(name));
        return Reply.json(map("ok", "1", "tr", transaction(request)));
    }

    /** The upload transaction a deck's requests share: the one the app sends, or a new one. */
    private String transaction(Request request) {
        String tr = request.get("tr");
        return tr.isEmpty() || tr.equals("0") ? String.valueOf(nextId++) : tr;
    }

    private static byte[] gunzip(byte[] zipped) {
        try (InputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("the deck is not gzipped", e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Groups

    private Reply groupCreate(User user, Request request) {
        String type = request.get("type");
        Group group = newGroup(user, request.get("groupTitle"), type.isEmpty() ? "Default" : type);
        return Reply.json(map("ok", 1, "grpKey", group.key, "usersRevision", group.usersRevision, "quota_expires", 0));
    }

    /** A class the school makes for a teacher, who then logs in by that e-mail; students join it by its key. */
    public synchronized long createClass(String teacherEmail, String teacherName, String title) {
        Group group = newGroup(userByEmail(teacherEmail, teacherName), title, "Class");
        group.classToken = newToken();
        return group.key;
    }

    private Group newGroup(User owner, String title, String type) {
        Group group = new Group(nextId++, owner.id, title, type);
        groups.put(group.key, group);
        setRole(group, owner.id, "Owner");
        newInvitation(group);
        return group;
    }

    private void newInvitation(Group group) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) key.append((char) ('A' + random.nextInt(26)));
        group.keyAt = key.toString();
        group.linkAt = "https://127.0.0.1:" + port() + "/join?key=" + group.keyAt;
    }

    private void setRole(Group group, long userId, String role) {
        group.roles.put(userId, role);
        group.roleTimes.put(userId, System.currentTimeMillis() / 1000);
        group.usersRevision++;
    }

    private Reply groupForget(User user, Request request) {
        for (Object key : Json.array(request.get("groups"))) {
            Group group = groups.get(Json.number(key));
            if (group == null) continue;
            if (group.owner == user.id) {
                group.deleted = true;
            } else if (isMember(group, user.id)) {
                setRole(group, user.id, "Left");
            }
        }
        return Reply.json(map("ok", 1));
    }

    private Reply resetTokens(User user, Request request) {
        Group group = groups.get(request.number("grpKey"));
        if (group == null || group.owner != user.id) return Reply.json(map("error_message", "Only the owner can reset the key"));
        newInvitation(group);
        group.usersRevision++;
        return Reply.json(map("ok", 1, "key_at", group.keyAt, "link_at", group.linkAt));
    }

    /** A student's own group inside a class, shared by the teacher and that student. */
    private Reply attachedCreate(User user, Request request) {
        List<Object> created = new ArrayList<>();
        for (Object item : Json.array(request.get("stdgrp"))) {
            List<?> entry = (List<?>) item;
            Group cls = groups.get(Json.number(entry.get(0)));
            long student = entry.size() > 1 ? Json.number(entry.get(1)) : user.id;
            if (cls == null || !isMember(cls, user.id) || !isMember(cls, student)) {
                created.add(List.of(entry.get(0)));
                continue;
            }
            Group attached = null;
            for (Group g : groups.values()) if (g.pck == cls.key && g.stid == student && !g.deleted) attached = g;
            if (attached == null) {
                attached = new Group(nextId++, cls.owner, users.get(student).name, "Default");
                attached.pck = cls.key;
                attached.stid = student;
                groups.put(attached.key, attached);
                setRole(attached, cls.owner, "Owner");
                setRole(attached, student, "Writer");
            }
            created.add(List.of(cls.key, student, attached.key));
        }
        return Reply.json(map("ok", 1, "created", created, "quota_expires", 0));
    }

    // ---------------------------------------------------------------------------------------

    private User userByEmail(String email, String name) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        User user = newUser(name);
        user.email = email;
        return user;
    }

    private User newUser(String name) {
        User user = new User(nextId++, name);
        users.put(user.id, user);
        return user;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }
}
