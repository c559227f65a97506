/*
 * Small working replacement for the chat hub (ChatPageHub), which cannot be had: the SignalR 2
 * protocol that signalr4j 2.0.4 speaks (negotiate, connect over server-sent events, send, abort) on
 * the JDK's own HTTP server. It relays between the app's users and the respondents and stores the
 * messages it passes. Respondents answer on the service's own panel; whoever starts the hub acts
 * for them through the public methods below, which run the same hub logic as the app's calls.
 */
package standins;

import Models.ActiveUser;
import Models.C_S_Msg;
import Models.C_S_MsgSearchResult;
import Models.GetMsg;
import Models.UserList;

import com.github.signalr4j.client.DateSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatHub implements HttpHandler {
    private static final String HUB = "ChatPageHub";

    /** A user the hub knows: an app user or a respondent. */
    public static class Member {
        public String sid;
        public int id;
        public String name;
        public String alias;
        public int typeAnswering;
    }

    /** A stored message; clientId is the id that the sending client gave it. */
    public static class Msg {
        public int id;
        public String from;
        public String to;
        public String text;
        public String clientId;
        public Date sendDate;
        public Date deliverDate;
    }

    private static class Conn {
        String sid;
        OutputStream out;
        final CountDownLatch closed = new CountDownLatch(1);
    }

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
    private AccountService accounts;
    private final Map<String, Member> respondents = new ConcurrentHashMap<>();
    private final List<String> online = new CopyOnWriteArrayList<>();
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(500);
    private final AtomicInteger messageId = new AtomicInteger();
    /** Every message the hub passed, oldest first. */
    public final List<Msg> messages = new CopyOnWriteArrayList<>();
    /** How many typing notices each user sent to each other one, as "from>to". */
    public final Map<String, Integer> typing = new ConcurrentHashMap<>();
    /** How long the answer to connect takes, in milliseconds. */
    public volatile int connectDelay = 200;

    public ChatHub() {
        ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hub keep-alive");
            t.setDaemon(true);
            return t;
        });
        // Keep-alives go out every five seconds in this stub. An ASP.NET SignalR server sends them
        // by default every ten seconds, a third of its thirty-second disconnect timeout.
        keepAlive.scheduleAtFixedRate(() -> {
            for (Conn c : conns.values()) {
                write(c, "{}");
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /** Ends every connection, forgets the respondents and messages, and takes the app's users from accounts. */
    public synchronized void reset(AccountService accounts) {
        this.accounts = accounts;
        for (Conn c : new ArrayList<>(conns.values())) {
            c.closed.countDown();
        }
        conns.clear();
        respondents.clear();
        online.clear();
        messages.clear();
        typing.clear();
        connectDelay = 200;
    }

    // ---- the far side: what the hub is given and told by its own panel ----

    public Member addRespondent(String sid, int id, String name, String alias, int typeAnswering) {
        Member m = new Member();
        m.sid = sid;
        m.id = id;
        m.name = name;
        m.alias = alias;
        m.typeAnswering = typeAnswering;
        respondents.put(sid, m);
        return m;
    }

    /** Brings a respondent online: every connected user gets addUser. */
    public void online(String sid) {
        online.add(sid);
        for (Conn c : conns.values()) {
            if (c.sid != null) {
                send(c, "addUser", userMsg(respondents.get(sid)));
            }
        }
    }

    /** Takes a respondent offline: every connected user gets removeUser. */
    public void offline(String sid) {
        online.remove(sid);
        for (Conn c : conns.values()) {
            send(c, "removeUser", sid);
        }
    }

    public void sendAs(String respondentSid, String toSid, String text) {
        sendMessage(respondentSid, toSid, text, null);
    }

    public void typeAs(String respondentSid, String toSid) {
        isTypeMsg(respondentSid, toSid);
    }

    /** The respondent reads what the user sent: the user gets showDeliveri. */
    public void readAs(String respondentSid, String userSid) {
        setReadMSG(respondentSid, userSid);
    }

    public void prayerTime() {
        toAll("activePrayer", 1);
    }

    public void log(String text) {
        toAll("log", text);
    }

    public boolean isConnected(String sid) {
        for (Conn c : conns.values()) {
            if (sid.equals(c.sid)) {
                return true;
            }
        }
        return false;
    }

    public List<Msg> between(String a, String b) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) {
                list.add(m);
            }
        }
        return list;
    }

    // ---- the hub methods ----

    private void connect(Conn conn, String sid) {
        conn.sid = sid;
        send(conn, "UserList", userList());
        GetMsg me = userMsg(member(sid));
        for (Conn c : conns.values()) {
            if (c != conn && c.sid != null && !c.sid.equals(sid)) {
                send(c, "addUser", me);
            }
        }
    }

    private void startChat(Conn conn, String sid, String other) {
        C_S_MsgSearchResult result = new C_S_MsgSearchResult();
        result.Rows = new ArrayList<>();
        for (Msg m : between(sid, other)) {
            C_S_Msg row = new C_S_Msg();
            row.Id = String.valueOf(m.id);
            row.SenderID = member(m.from).id;
            row.Message = m.text;
            row.SendDate = m.sendDate;
            row.DeliverDate = m.deliverDate;
            result.Rows.add(row);
        }
        Collections.reverse(result.Rows);
        result.RowCount = result.Rows.size();
        send(conn, "tempChat", result);
    }

    private void sendMessage(String from, String to, String text, String clientId) {
        Msg m = new Msg();
        m.id = messageId.incrementAndGet();
        m.from = from;
        m.to = to;
        m.text = text;
        m.clientId = clientId == null ? String.valueOf(m.id) : clientId;
        m.sendDate = new Date();
        messages.add(m);
        GetMsg ack = new GetMsg();
        ack.MSG = m.clientId;
        ack.MainID = m.id;
        ack.SendDate = m.sendDate;
        toUser(from, "addMSGID", ack);
        Member sender = member(from);
        GetMsg msg = userMsg(sender);
        msg.SID = String.valueOf(m.id);
        msg.MSG = text;
        msg.SendDate = m.sendDate;
        toUser(to, "getMessage", msg);
    }

    private void isTypeMsg(String from, String to) {
        typing.merge(from + ">" + to, 1, Integer::sum);
        toUser(to, "getTypeIng", member(from).id);
    }

    private void setReadMSG(String reader, String sender) {
        List<String> ids = new ArrayList<>();
        Date now = new Date();
        for (Msg m : messages) {
            if (m.from.equals(sender) && m.to.equals(reader) && m.deliverDate == null) {
                m.deliverDate = now;
                ids.add(m.clientId);
            }
        }
        if (!ids.isEmpty()) {
            GetMsg notice = new GetMsg();
            notice.Alisename = String.join(",", ids);
            notice.SendDate = now;
            toUser(sender, "showDeliveri", notice);
        }
    }

    private Object invoke(Conn conn, String method, JsonElement[] a) {
        switch (method) {
            case "Connect":
                connect(conn, a[0].getAsString());
                return null;
            case "startChat":
                startChat(conn, a[0].getAsString(), a[1].getAsString());
                return null;
            case "sendMessage":
                sendMessage(a[0].getAsString(), a[1].getAsString(), a[3].getAsString(), a[4].getAsString());
                return null;
            case "isTypeMsg":
                isTypeMsg(a[0].getAsString(), a[1].getAsString());
                return null;
            case "setReadMSG":
                setReadMSG(a[0].getAsString(), a[1].getAsString());
                return null;
            default:
                throw new IllegalArgumentException("'" + method + "' method could not be resolved");
        }
    }

    // ---- members and messages ----

    private Member member(String sid) {
        Member m = respondents.get(sid);
        if (m != null) {
            return m;
        }
        AccountService.User u = accounts.bySid(sid);
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + sid);
        }
        m = new Member();
        m.sid = u.sid;
        m.id = u.id;
        m.name = u.username;
        m.alias = u.firstname + " " + u.lastname;
        return m;
    }

    private GetMsg userMsg(Member m) {
        GetMsg g = new GetMsg();
        g.UserID = m.sid;
        g.MainID = m.id;
        g.Username = m.name;
        g.Alisename = m.alias;
        g.TypeAnswering = m.typeAnswering;
        return g;
    }

    private UserList userList() {
        UserList list = new UserList();
        list.Rows = new ArrayList<>();
        for (String sid : online) {
            Member m = respondents.get(sid);
            ActiveUser u = new ActiveUser();
            u.UserID = m.id;
            u.Id = m.sid;
            u.RoleName = m.sid;
            u.Username = m.name;
            u.Alisename = m.alias;
            u.TypeAnswering = m.typeAnswering;
            list.Rows.add(u);
        }
        list.RowCount = list.Rows.size();
        return list;
    }

    // ---- the wire ----

    private void toUser(String sid, String method, Object arg) {
        for (Conn c : conns.values()) {
            if (sid.equals(c.sid)) {
                send(c, method, arg);
            }
        }
    }

    private void toAll(String method, Object arg) {
        for (Conn c : conns.values()) {
            send(c, method, arg);
        }
    }

    private void send(Conn c, String method, Object arg) {
        JsonObject call = new JsonObject();
        call.addProperty("H", HUB);
        call.addProperty("M", method);
        com.google.gson.JsonArray args = new com.google.gson.JsonArray();
        args.add(gson.toJsonTree(arg));
        call.add("A", args);
        JsonObject message = new JsonObject();
        message.addProperty("C", "d-" + System.nanoTime());
        com.google.gson.JsonArray m = new com.google.gson.JsonArray();
        m.add(call);
        message.add("M", m);
        write(c, message.toString());
    }

    private void write(Conn c, String data) {
        synchronized (c) {
            if (c.out == null) {
                return;
            }
            try {
                c.out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                c.out.flush();
            } catch (IOException e) {
                c.out = null;
                c.closed.countDown();
            }
        }
    }

    private void close(String connectionId) {
        Conn c = conns.remove(connectionId);
        if (c == null) {
            return;
        }
        c.closed.countDown();
        if (c.sid != null && !isConnected(c.sid)) {
            for (Conn other : conns.values()) {
                send(other, "removeUser", c.sid);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String connectionId = query.get("connectionId");
        String answer;
        switch (action) {
            case "negotiate": {
                String id = "c" + nextId.incrementAndGet();
                conns.put(id, new Conn());
                JsonObject o = new JsonObject();
                // Besides these fields, an ASP.NET SignalR server's negotiate answer also carries
                // ConnectionTimeout and TransportConnectTimeout, which this answer leaves out.
                o.addProperty("Url", "/signalr");
                o.addProperty("ConnectionToken", "t-" + id);
                o.addProperty("ConnectionId", id);
                o.addProperty("KeepAliveTimeout", 20.0);
                o.addProperty("DisconnectTimeout", 30.0);
                // This is always false here, so the client never tries WebSockets. An ASP.NET
                // SignalR server sets it to true when its host supports WebSockets.
                o.addProperty("TryWebSockets", false);
                o.addProperty("ProtocolVersion", "1.3");
                answer = o.toString();
                break;
            }
            case "connect":
            case "reconnect": {
                Conn c = conns.get(connectionId);
                if (c == null) {
                    reply(exchange, 404, "unknown connection");
                    return;
                }
                // Over a network the answer comes well after the request. signalr4j's SSE
                // transport counts on that: the answer's callback reads the future that its
                // request call has not yet returned. The pause stands in for that delay.
                try {
                    Thread.sleep(connectDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Held until the stream is set, so that nothing sent meanwhile is lost.
                synchronized (c) {
                    exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
                    exchange.sendResponseHeaders(200, 0);
                    c.out = exchange.getResponseBody();
                    write(c, "initialized");
                }
                try {
                    c.closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (c) {
                    c.out = null;
                }
                exchange.close();
                close(connectionId);
                return;
            }
            case "send": {
                Conn c = conns.get(connectionId);
                String data = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
                JsonObject call = new JsonParser().parse(data).getAsJsonObject();
                JsonObject result = new JsonObject();
                result.addProperty("I", call.get("I").getAsString());
                try {
                    Object r = invoke(c, call.get("M").getAsString(), gson.fromJson(call.get("A"), JsonElement[].class));
                    if (r != null) {
                        result.add("R", gson.toJsonTree(r));
                    }
                } catch (RuntimeException e) {
                    result.addProperty("E", String.valueOf(e.getMessage()));
                }
                answer = result.toString();
                break;
            }
            case "abort":
                close(connectionId);
                answer = "";
                break;
            default:
                reply(exchange, 404, "no " + action);
                return;
        }
        reply(exchange, 200, answer);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }
}
