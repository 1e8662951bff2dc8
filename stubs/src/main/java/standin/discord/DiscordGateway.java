// Stand-in for Discord's gateway (Java-WebSocket) on 127.0.0.1: hello, identify -> READY and
// GUILD_CREATE, member chunks on request, heartbeat acks, and the events DiscordStandIn dispatches.
// Frames are zlib-stream compressed when the client asks for it (compress=zlib-stream).
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static standin.discord.DiscordStandIn.obj;

class DiscordGateway extends WebSocketServer {
    private final DiscordStandIn d;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /** One per connection: its compressor (null without zlib-stream), sequence and whether it identified. */
    private static final class Session {
        Deflater deflater;
        int seq;
        boolean ready;
    }

    DiscordGateway(DiscordStandIn d, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.d = d;
        setReuseAddr(true);
    }

    void begin() throws Exception {
        start();
        started.await();
        if (failure != null) throw failure;
    }

    String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session s = new Session();
        if (handshake.getResourceDescriptor().contains("compress=zlib-stream")) s.deflater = new Deflater();
        conn.setAttachment(s);
        send(conn, obj("op", 10), obj("heartbeat_interval", 41250));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        JsonObject data = msg.get("d") != null && msg.get("d").isJsonObject() ? msg.getAsJsonObject("d") : new JsonObject();
        switch (msg.get("op").getAsInt()) {
            // Heartbeats are only acknowledged, and a connection that stops sending them is never
            // closed, unlike on Discord.
            case 1 -> send(conn, obj("op", 11), null);
            // The token in identify is never checked here, while Discord closes the connection
            // with code 4004 when the token is wrong.
            case 2 -> identify(conn, data);
            case 3 -> d.out.println("[discord] bot presence: " + presence(data));
            case 6 -> send(conn, obj("op", 9), new JsonPrimitive(false)); // no resuming: identify anew
            case 8 -> chunk(conn, data);
            // Other opcodes are ignored here, while Discord closes the connection with code 4001.
            default -> { }
        }
    }

    private void identify(WebSocket conn, JsonObject data) {
        synchronized (d) {
            JsonObject ready = obj("v", 10, "session_id", "session-" + d.newId(), "resume_gateway_url", url());
            ready.add("user", d.users.get(d.botId));
            JsonArray guilds = new JsonArray();
            guilds.add(obj("id", d.guildId, "unavailable", true));
            ready.add("guilds", guilds);
            ready.add("application", obj("id", d.botId, "flags", 0));
            JsonArray shard = new JsonArray();
            // The shard is always 0 of 1, whatever shard identify asked for, while Discord serves
            // the shard that was requested.
            shard.add(0);
            shard.add(1);
            ready.add("shard", shard);
            for (String k : List.of("private_channels", "relationships", "presences", "guild_join_requests")) ready.add(k, new JsonArray());
            ready.add("user_settings", new JsonObject());
            Session s = (Session) conn.getAttachment();
            s.ready = true;
            d.out.println("[discord] bot logged in: " + DiscordStandIn.name(d.users.get(d.botId))
                    + (data.has("presence") ? ", " + presence(data.getAsJsonObject("presence")) : ""));
            dispatch(conn, "READY", ready);
            dispatch(conn, "GUILD_CREATE", guild());
        }
    }

    private JsonObject guild() {
        JsonObject g = obj("id", d.guildId, "name", "RankedSMP", "owner_id", d.ownerId, "afk_timeout", 300,
                "verification_level", 0, "default_message_notifications", 0, "explicit_content_filter", 0, "mfa_level", 0,
                "premium_tier", 0, "premium_subscription_count", 0, "preferred_locale", "en-US", "nsfw_level", 0,
                "joined_at", OffsetDateTime.now().toString(), "large", false, "unavailable", false,
                "member_count", d.members.size(), "system_channel_flags", 0, "max_members", 500000,
                "premium_progress_bar_enabled", false);
        g.add("roles", array(d.roles.values()));
        g.add("members", array(d.members.values()));
        g.add("channels", array(d.channels.values().stream().filter(c -> c.has("guild_id")).toList()));
        for (String k : List.of("emojis", "stickers", "features", "voice_states", "threads", "presences", "stage_instances",
                "guild_scheduled_events", "soundboard_sounds")) g.add(k, new JsonArray());
        return g;
    }

    /**
     * The request's query, limit and user_ids are ignored, so every member comes in one chunk,
     * while Discord sends only the members that match.
     */
    private void chunk(WebSocket conn, JsonObject data) {
        synchronized (d) {
            JsonObject c = obj("guild_id", d.guildId, "chunk_index", 0, "chunk_count", 1);
            c.add("members", array(d.members.values()));
            c.add("not_found", new JsonArray());
            if (data.has("nonce")) c.add("nonce", data.get("nonce"));
            dispatch(conn, "GUILD_MEMBERS_CHUNK", c);
        }
    }

    private static String presence(JsonObject p) {
        String[] kinds = {"playing", "streaming", "listening to", "watching", "custom", "competing in"};
        StringBuilder b = new StringBuilder(p.has("status") ? p.get("status").getAsString() : "online");
        if (p.has("activities"))
            for (JsonElement a : p.getAsJsonArray("activities")) {
                int type = a.getAsJsonObject().get("type").getAsInt();
                b.append(", ").append(type < kinds.length ? kinds[type] : "activity").append(' ').append(a.getAsJsonObject().get("name").getAsString());
            }
        return b.toString();
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** Sends an event to every bot connection that has identified; returns how many got it. */
    int dispatch(String type, JsonObject data) {
        int sent = 0;
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.ready && conn.isOpen()) {
                dispatch(conn, type, data);
                sent++;
            }
        }
        return sent;
    }

    private void dispatch(WebSocket conn, String type, JsonObject data) {
        Session s = conn.getAttachment();
        synchronized (s) {
            send(conn, obj("op", 0, "t", type, "s", ++s.seq), data);
        }
    }

    private void send(WebSocket conn, JsonObject frame, JsonElement data) {
        Session s = conn.getAttachment();
        synchronized (s) {
            frame.add("d", data);
            byte[] bytes = frame.toString().getBytes(StandardCharsets.UTF_8);
            if (s.deflater == null) {
                conn.send(frame.toString());
                return;
            }
            // zlib-stream: one deflater per connection, each message ending in a sync flush
            s.deflater.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            do {
                n = s.deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                out.write(buf, 0, n);
            } while (n == buf.length);
            conn.send(out.toByteArray());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s != null && s.ready) d.out.println("[discord] bot disconnected (close code " + code + ")");
        if (s != null && s.deflater != null) s.deflater.end();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) failure = ex; // could not listen
        else d.out.println("[discord] gateway error: " + ex);
        started.countDown();
    }
}
