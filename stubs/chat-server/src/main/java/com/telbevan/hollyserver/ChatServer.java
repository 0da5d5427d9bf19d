/*
 * Stand-in for Holly's real chat server: a Socket.IO 1.x (Engine.IO v3) server on 127.0.0.1 that
 * speaks the events of the app's client (com.github.nkzawa:socket.io-client 0.6.0). All state
 * (users, conversations, messages, read and unlock marks) lives in memory and is lost on exit;
 * every reply is computed from what clients sent before. Pictures are read from the same folder
 * as the app's S3 stand-in: <folder>/hollyimages/<facebookId>/imageN.png.
 *
 * Settings: port = env HOLLY_SERVER_PORT (default 8871); folder = system property holly.s3.dir,
 * else env HOLLY_S3_DIR, else <java.io.tmpdir>/holly-s3.
 */
package com.telbevan.hollyserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.VoidAckCallback;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ChatServer {

    static final String BUCKET = "hollyimages";
    static final int PAGE = 15;

    static final class User {
        final String id;
        String firstName = "null", lastName = "null", url = "null", gender = "null", interestedBy;
        String phone = "null", token;
        int age, searchDistance = 50, ageMin = 17, ageMax = 100, visitFb;
        Double latitude, longitude;
        boolean notifMsg = true, notifConv = true;
        final Set<String> proposed = new HashSet<>();
        User(String id) { this.id = id; }
    }

    static final class Msg {
        String text, time, date, sender;
        int ack, idMessage;
        boolean delivered;
        long tick;
    }

    /** One user's side of a conversation. */
    static final class Side {
        boolean delivered;                    // the conversation has reached this user
        int blurred;
        long readTick = -1;                   // has read the other's messages up to this tick
        String readDate = "null", readTime = "null";
        final Set<String> unlocked = new HashSet<>();
    }

    static final class Conv {
        final String one, two;                // one = creator
        final double distance;
        long last;
        final List<Msg> msgs = new ArrayList<>();
        final Set<String> msgKeys = new HashSet<>();
        final Side s1 = new Side(), s2 = new Side();
        Conv(String one, String two, double distance) { this.one = one; this.two = two; this.distance = distance; }
        Side side(String id) { return id.equals(one) ? s1 : s2; }
        String other(String id) { return id.equals(one) ? two : one; }
        Msg lastMsg() { return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1); }
    }

    interface Handler { void handle(SocketIOClient c, Map<String, Object> d, AckRequest ack); }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Conv> convs = new HashMap<>();
    private final Map<String, SocketIOClient> sockets = new HashMap<>();
    private final Path pictures;
    private final SocketIOServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private long tick;

    ChatServer(int port, Path pictures) {
        this.pictures = pictures;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.setMaxFramePayloadLength(16 * 1024 * 1024);
        cfg.setMaxHttpContentLength(16 * 1024 * 1024);
        cfg.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(cfg);
        server.addConnectListener(c -> c.sendEvent("connection"));
        server.addDisconnectListener(c -> {
            synchronized (this) { sockets.values().removeIf(s -> s.getSessionId().equals(c.getSessionId())); }
        });
        // netty-socketio answers the client's upgrade probe with one NOOP on the long poll. When
        // that NOOP ends a poll that the client has already replaced with a new one, the client
        // waits for the new poll before it upgrades, and holds every emit back until then. Like
        // Engine.IO's own server, this sends a NOOP to the long poll every 100 ms until the client
        // has upgraded (5 s at most).
        server.addPingListener(c -> releasePoll(((NamespaceClient) c).getBaseClient(), 50));
        register();
    }

    public static void main(String[] args) throws InterruptedException {
        String env = System.getenv("HOLLY_SERVER_PORT");
        int port = env == null || env.isBlank() ? 8871 : Integer.parseInt(env.trim());
        String dir = System.getProperty("holly.s3.dir", System.getenv("HOLLY_S3_DIR"));
        Path pictures = dir == null || dir.isBlank() ? Paths.get(System.getProperty("java.io.tmpdir"), "holly-s3") : Paths.get(dir);
        ChatServer s = new ChatServer(port, pictures);
        s.server.start();
        System.out.println("Holly chat server (stand-in) listening on 127.0.0.1:" + port + ", pictures in " + pictures);
        Runtime.getRuntime().addShutdownHook(new Thread(s.server::stop));
        Thread.currentThread().join();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, Handler h) {
        server.addEventListener(event, Map.class, (c, d, ack) -> {
            synchronized (this) { h.handle(c, d == null ? new HashMap<>() : (Map<String, Object>) d, ack); }
        });
    }

    private void releasePoll(ClientHead client, int times) {
        if (times > 0 && client.getCurrentTransport() == Transport.POLLING) {
            client.send(new Packet(PacketType.NOOP), Transport.POLLING);
            timer.schedule(() -> releasePoll(client, times - 1), 100, TimeUnit.MILLISECONDS);
        }
    }

    private void register() {
        // --- sockets and users ---
        on("set_socket", (c, d, a) -> bind(c, str(d, "id"), true));
        on("reset_users", (c, d, a) -> { User u = user(d, "id"); if (u != null) u.proposed.clear(); });
        on("create_user_v2", (c, d, a) -> {
            String id = str(d, "id");
            if (id == null) return;
            bind(c, id, true);
            User u = users.get(id);
            boolean existed = u != null;
            if (!existed) {
                u = new User(id);
                users.put(id, u);
            }
            u.firstName = str(d, "first_name", u.firstName);
            u.lastName = str(d, "last_name", u.lastName);
            u.url = str(d, "url", u.url);
            u.gender = str(d, "gender", u.gender);
            int age = toInt(d.get("age"), 0);
            if (age > 0 || !existed) u.age = age;      // the app sends 0 when Facebook gave no birthday
            if (!existed) u.interestedBy = "male".equals(u.gender) ? "female" : "female".equals(u.gender) ? "male" : "male female";
            c.sendEvent("get_information_user", existed ? info(u)
                    : Arrays.asList(0, u.interestedBy, u.searchDistance, u.ageMin, u.ageMax, u.phone, u.longitude, u.latitude, u.age));
        });
        on("get_information_user", (c, d, a) -> {
            User u = user(d, "id");
            bind(c, str(d, "id"), false);
            c.sendEvent("get_information_user", u == null ? null : info(u));
        });
        on("update_location", (c, d, a) -> {
            User u = user(d, "id");
            if (u != null && d.get("latitude") instanceof Number && d.get("longitude") instanceof Number) {
                u.latitude = toDouble(d.get("latitude"), 0);
                u.longitude = toDouble(d.get("longitude"), 0);
            }
        });
        on("update_phone", (c, d, a) -> { User u = user(d, "id"); if (u != null) u.phone = str(d, "phone", u.phone); });
        on("update_age", (c, d, a) -> { User u = user(d, "id"); if (u != null) u.age = toInt(d.get("age"), u.age); });
        on("update_visit_fb", (c, d, a) -> { User u = user(d, "id"); if (u != null) u.visitFb = 1; });
        on("update_preferences", (c, d, a) -> {
            User u = user(d, "id");
            if (u == null) return;
            u.interestedBy = str(d, "interested_by", u.interestedBy);
            u.searchDistance = toInt(d.get("search_distance"), u.searchDistance);
            u.ageMin = toInt(d.get("search_age_min"), u.ageMin);
            u.ageMax = toInt(d.get("search_age_max"), u.ageMax);
        });
        on("token", (c, d, a) -> {
            User u = user(d, "id");
            if (u == null) return;
            u.token = str(d, "token", u.token);
            if (d.get("notif_msg") instanceof Boolean b) u.notifMsg = b;
            if (d.get("notif_conv") instanceof Boolean b) u.notifConv = b;
        });
        on("delete_user", (c, d, a) -> {
            String id = str(d, "id");
            if (id == null || users.remove(id) == null) return;
            for (Conv cv : new ArrayList<>(convs.values())) {
                if (cv.one.equals(id) || cv.two.equals(id)) {
                    convs.remove(key(cv.one, cv.two));
                    emit(cv.other(id), "delete_conversation", obj("user_one", id));
                }
            }
            sockets.remove(id);
        });

        // --- discovery ---
        on("select_users_with_filter_v2", (c, d, a) -> {
            User u = user(d, "id");
            bind(c, str(d, "id"), false);
            if (u != null) {
                u.interestedBy = str(d, "interestedby", u.interestedBy);
                u.searchDistance = toInt(d.get("search_distance"), u.searchDistance);
                u.ageMin = toInt(d.get("search_age_min"), u.ageMin);
                u.ageMax = toInt(d.get("search_age_max"), u.ageMax);
                if (d.get("latitude") instanceof Number && d.get("longitude") instanceof Number) {
                    u.latitude = toDouble(d.get("latitude"), 0);
                    u.longitude = toDouble(d.get("longitude"), 0);
                }
                u.proposed.clear();
            }
            c.sendEvent("get_users_with_timing_v2", candidates(u));
        });
        on("get_users_with_timing_v2", (c, d, a) -> {
            bind(c, str(d, "id"), false);
            c.sendEvent("get_users_with_timing_v2", candidates(user(d, "id")));
        });
        on("get_picture_conversation", (c, d, a) -> {
            String id = str(d, "id", "null");
            c.sendEvent("get_picture_conversation", obj("id", id, "picture", picture(id, 1)));
        });

        // --- conversations ---
        on("create_conversation_v2", (c, d, a) -> {
            String one = str(d, "userone"), two = str(d, "usertwo");
            if (one == null || two == null || one.equals(two) || !users.containsKey(one) || !users.containsKey(two)
                    || convs.containsKey(key(one, two))) return;
            Conv cv = new Conv(one, two, toDouble(d.get("distance"), 0));
            cv.last = ++tick;
            cv.s1.delivered = true;
            convs.put(key(one, two), cv);
            users.get(one).proposed.add(two);
            SocketIOClient rc = socketOf(two);
            if (rc != null) rc.sendEvent("create_conversation", new VoidAckCallback() {
                @Override protected void onSuccess() { synchronized (ChatServer.this) { cv.s2.delivered = true; } }
            }, convObject(cv, two));
        });
        on("load_conversation_v2", (c, d, a) -> {
            String me = str(d, "userone");
            bind(c, me, false);
            int start = Math.max(0, toInt(d.get("start"), 0));
            List<Conv> mine = convsOf(me);
            if (mine.isEmpty() && start == 0) {
                c.sendEvent("load_conversation", (Object) null);   // the app shows its empty text
                return;
            }
            User u = users.get(me);
            double lat = toDouble(d.get("latitude"), 0), lon = toDouble(d.get("longitude"), 0);
            Double myLat = lat != 0 || lon != 0 ? Double.valueOf(lat) : u == null ? null : u.latitude;
            Double myLon = lat != 0 || lon != 0 ? Double.valueOf(lon) : u == null ? null : u.longitude;
            List<Object> rows = new ArrayList<>();
            for (Conv cv : mine.subList(Math.min(start, mine.size()), Math.min(start + PAGE, mine.size()))) {
                User o = users.get(cv.other(me));
                Msg m = cv.lastMsg();
                Side s = cv.side(me);
                s.delivered = true;
                double km = myLat != null && o.latitude != null ? round1(haversine(myLat, myLon, o.latitude, o.longitude)) : cv.distance;
                rows.add(Arrays.asList(o.id, o.firstName, m == null ? "null" : m.text, checked(cv, me),
                        m == null ? "null" : m.date, m == null ? "null" : m.time, s.blurred, o.age, km));
            }
            c.sendEvent("load_conversation", rows);
        });
        on("load_new_conversation", (c, d, a) -> {
            String me = str(d, "id");
            bind(c, me, false);
            List<Object> list = new ArrayList<>();
            for (Conv cv : convsOf(me)) {
                if (cv.side(me).delivered) continue;
                cv.side(me).delivered = true;
                list.add(convObject(cv, me));
            }
            c.sendEvent("create_conversation_v2", list);
        });
        on("load_last_message", (c, d, a) -> {
            String me = str(d, "id");
            bind(c, me, false);
            List<Object> list = new ArrayList<>();
            for (Conv cv : convsOf(me)) {
                Msg m = cv.lastMsg();
                if (m != null) list.add(obj("sender", cv.other(me), "message", m.text, "timestamp", m.time,
                        "date", m.date, "checked", checked(cv, me)));
            }
            c.sendEvent("load_last_message_v2", list);
        });
        on("delete_conversation", (c, d, a) -> {
            String one = str(d, "user_one"), two = str(d, "user_two");
            if (one == null || two == null || convs.remove(key(one, two)) == null) return;
            emit(one, "delete_conversation", obj("user_one", two));
            emit(two, "delete_conversation", obj("user_one", one));
        });

        // --- messages ---
        on("message_v2", (c, d, a) -> {
            String from = str(d, "sender"), to = str(d, "receiver");
            bind(c, from, false);
            Conv cv = from == null || to == null ? null : convs.get(key(from, to));
            if (cv != null && cv.msgKeys.add(from + "#" + str(d, "id_message"))) {   // resends are acked, not stored again
                Msg m = new Msg();
                m.text = str(d, "message", "");
                m.time = str(d, "timestamp", "00:00:00");
                m.date = str(d, "date", "null");
                m.sender = from;
                m.ack = toInt(d.get("ack"), 1);
                m.idMessage = toInt(d.get("id_message"), 0);
                m.tick = cv.last = ++tick;
                cv.msgs.add(m);
                SocketIOClient rc = socketOf(to);
                if (rc != null) {
                    rc.sendEvent("message", messageObject(m));
                    rc.sendEvent("load_last_message", new VoidAckCallback() {
                        @Override protected void onSuccess() { }
                    }, obj("sender", from, "message", m.text, "timestamp", m.time, "date", m.date, "checked", 0));
                    m.delivered = true;
                }
            }
            if (a.isAckRequested()) a.sendAckData(toInt(d.get("index_message"), 0));
        });
        on("load_new_message", (c, d, a) -> {
            String me = str(d, "id");
            bind(c, me, false);
            List<Object> list = new ArrayList<>();
            for (Conv cv : convsOf(me)) {
                for (Msg m : cv.msgs) {
                    if (m.sender.equals(me) || m.delivered) continue;
                    m.delivered = true;
                    list.add(messageObject(m));
                }
            }
            c.sendEvent("load_new_message", list);
        });
        on("load_messages_v2", (c, d, a) -> {
            String me = str(d, "userone"), other = str(d, "usertwo");
            bind(c, me, false);
            Conv cv = me == null || other == null ? null : convs.get(key(me, other));
            List<Msg> all = cv == null ? List.of() : cv.msgs;
            int from = Math.max(0, all.size() - Math.max(0, toInt(d.get("end"), 20)));
            List<Object> rows = new ArrayList<>();
            int turns = 0;
            String prev = null;
            for (int i = 0; i < all.size(); i++) {
                Msg m = all.get(i);
                if (!m.sender.equals(prev)) turns++;
                prev = m.sender;
                if (!m.sender.equals(me)) m.delivered = true;
                if (i >= from) rows.add(Arrays.asList(m.text, m.time, m.sender.equals(me) ? 1 : 0, m.date, m.ack));
            }
            Side os = cv == null ? new Side() : cv.side(other);
            boolean read = os.readTick >= 0 && all.stream().noneMatch(m -> m.sender.equals(me) && m.tick > os.readTick);
            if (a.isAckRequested()) a.sendAckData(obj("checked", read ? 1 : 0, "date", os.readDate, "time", os.readTime,
                    "flag_loader", from > 0 ? 0 : 1, "nb_messages", turns, "messages", rows));
        });
        on("update_checked", (c, d, a) -> {
            String reader = str(d, "sender"), other = str(d, "receiver");
            bind(c, reader, false);
            Conv cv = reader == null || other == null ? null : convs.get(key(reader, other));
            if (cv == null) return;
            Side s = cv.side(reader);
            s.readTick = tick;
            s.readDate = str(d, "date", "null");
            s.readTime = str(d, "time", "null");
            emit(other, "message_ridden", obj("sender", reader));
        });
        on("update_ack", (c, d, a) -> {
            String from = str(d, "sender"), to = str(d, "receiver");
            Conv cv = from == null || to == null ? null : convs.get(key(from, to));
            if (cv != null) for (Msg m : cv.msgs) if (m.sender.equals(from)) m.ack = 0;
        });
        on("blurred_flag", (c, d, a) -> {
            String me = str(d, "sender"), other = str(d, "receiver");
            Conv cv = me == null || other == null ? null : convs.get(key(me, other));
            if (cv != null) cv.side(me).blurred = 1;
        });

        // --- unlocking the other's profile ---
        on("get_discovery_information", (c, d, a) -> {
            String me = str(d, "userone"), other = str(d, "usertwo");
            Conv cv = me == null || other == null ? null : convs.get(key(me, other));
            Set<String> un = cv == null ? Set.of() : cv.side(me).unlocked;
            Map<String, Object> r = obj("pstate_one", un.contains("image1") ? 1 : 0,
                    "pstate_two", un.contains("image2") ? 1 : 0, "pstate_three", un.contains("image3") ? 1 : 0);
            User o = other == null ? null : users.get(other);
            if (o != null && un.contains("facebookprofile")) r.putAll(obj("url", o.url, "firstname", o.firstName, "lastname", o.lastName));
            if (o != null && un.contains("phone")) r.put("phone", o.phone);
            c.sendEvent("get_discovery_information", r);
        });
        on("get_info_receiver", (c, d, a) -> {
            String me = str(d, "userone"), other = str(d, "usertwo"), type = unlockName(str(d, "type"));
            User o = other == null ? null : users.get(other);
            Conv cv = me == null || other == null ? null : convs.get(key(me, other));
            if (type == null) return;
            if (cv != null) cv.side(me).unlocked.add(type);
            Map<String, Object> r;
            switch (type) {
                case "facebookprofile" -> r = obj("nb", 4, "url", o == null ? "null" : o.url,
                        "firstname", o == null ? "null" : o.firstName, "lastname", o == null ? "null" : o.lastName);
                case "phone" -> r = obj("nb", 5, "image", o == null ? "null" : o.phone);
                default -> {
                    int n = type.charAt(5) - '0';
                    r = obj("nb", n, "image", other == null ? "null" : picture(other, n));
                }
            }
            c.sendEvent("get_info_receiver", r);
        });
        on("update_info_state", (c, d, a) -> {
            String me = str(d, "userone"), other = str(d, "usertwo"), type = unlockName(str(d, "type"));
            Conv cv = me == null || other == null ? null : convs.get(key(me, other));
            if (cv != null && type != null && type.startsWith("image")) cv.side(me).unlocked.add(type);
        });
    }

    // --- helpers ---

    /** Binds the socket to the user: always when forced (set_socket), else only if that user has no live socket. */
    private void bind(SocketIOClient c, String id, boolean force) {
        if (id == null || (!force && socketOf(id) != null)) return;
        if (force) sockets.values().removeIf(s -> s.getSessionId().equals(c.getSessionId()));
        sockets.put(id, c);
    }

    private SocketIOClient socketOf(String id) {
        SocketIOClient c = id == null ? null : sockets.get(id);
        return c != null && c.isChannelOpen() ? c : null;
    }

    private void emit(String id, String event, Object data) {
        SocketIOClient c = socketOf(id);
        if (c != null) c.sendEvent(event, data);
    }

    private User user(Map<String, Object> d, String k) {
        String id = str(d, k);
        return id == null ? null : users.get(id);
    }

    private List<Object> info(User u) {
        return Arrays.asList(1, u.interestedBy, u.searchDistance, u.ageMin, u.ageMax, u.phone, u.longitude, u.latitude, u.visitFb, u.age);
    }

    private List<Object> candidates(User u) {
        List<Object[]> found = new ArrayList<>();
        if (u == null || u.latitude == null) return new ArrayList<>();
        List<String> wanted = Arrays.asList(String.valueOf(u.interestedBy).trim().split("\\s+"));
        for (User o : users.values()) {
            if (o == u || !wanted.contains(o.gender) || o.age < u.ageMin || o.age > u.ageMax || o.latitude == null
                    || u.proposed.contains(o.id) || convs.containsKey(key(u.id, o.id))) continue;
            double km = round1(haversine(u.latitude, u.longitude, o.latitude, o.longitude));
            if (km <= u.searchDistance) found.add(new Object[]{o.id, o.firstName, o.age, km});
        }
        found.sort(Comparator.comparingDouble((Object[] r) -> (Double) r[3]).thenComparing(r -> (String) r[0]));
        List<Object> out = new ArrayList<>();
        for (Object[] r : found) {
            u.proposed.add((String) r[0]);
            out.add(Arrays.asList(r));
        }
        return out;
    }

    /** A conversation as seen by requester r: me = 1 when r created it; firstname/age are usertwo's, firstnametwo/agetwo userone's. */
    private Map<String, Object> convObject(Conv cv, String r) {
        User one = users.get(cv.one), two = users.get(cv.two);
        return obj("me", r.equals(cv.one) ? 1 : 0, "userone", cv.one, "usertwo", cv.two,
                "firstname", two.firstName, "firstnametwo", one.firstName, "age", two.age, "agetwo", one.age, "distance", cv.distance);
    }

    private static Map<String, Object> messageObject(Msg m) {
        return obj("message", m.text, "sender", m.sender, "time", m.time, "date", m.date, "id_message", m.idMessage);
    }

    /** 1 when the requester has nothing unread: no message, the last one is theirs, or they read after it. */
    private static int checked(Conv cv, String me) {
        Msg m = cv.lastMsg();
        return m == null || m.sender.equals(me) || cv.side(me).readTick >= m.tick ? 1 : 0;
    }

    private List<Conv> convsOf(String id) {
        List<Conv> l = new ArrayList<>();
        if (id == null) return l;
        for (Conv cv : convs.values()) if (cv.one.equals(id) || cv.two.equals(id)) l.add(cv);
        l.sort(Comparator.comparingLong((Conv cv) -> cv.last).reversed());
        return l;
    }

    private String picture(String id, int n) {
        Path p = pictures.resolve(BUCKET).resolve(id).resolve("image" + n + ".png");
        try {
            return Files.isRegularFile(p) ? Base64.getEncoder().encodeToString(Files.readAllBytes(p)) : "null";
        } catch (IOException e) {
            return "null";
        }
    }

    private static String unlockName(String type) {
        if ("image".equals(type)) return "image1";
        return Arrays.asList("image1", "image2", "image3", "facebookprofile", "phone").contains(type) ? type : null;
    }

    static String key(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Map<String, Object> d, String k) { return str(d, k, null); }

    static String str(Map<String, Object> d, String k, String def) {
        Object v = d.get(k);
        return v == null ? def : String.valueOf(v);
    }

    static int toInt(Object v, int def) {
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? def : (int) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return def; }
    }

    static double toDouble(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? def : Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return def; }
    }
}
