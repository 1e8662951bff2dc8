// Stand-in for Discord's servers: one guild kept in memory and served to the real JDA on 127.0.0.1,
// REST by DiscordRest and the gateway by DiscordGateway. What the bot sends is printed, one line
// each; console lines starting with "discord " act as Discord users.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordStandIn {
    /** The port start() is meant to get in the console: API on 8090, gateway on 8091 (as discord.yml's comment says). */
    public static final int DEFAULT_PORT = 8090;
    static final long DISCORD_EPOCH = 1420070400000L;
    /** @everyone's default permissions: view, send, embed, attach, history, reactions, slash commands. */
    static final String EVERYONE_PERMISSIONS = "2147617472";

    final PrintStream out;
    // Seed entities keep the same IDs on every start, so discord.yml can name the guild.
    final String guildId = "1100000000000000001";
    final String botId = "1100000000000000002";
    final String adminRoleId = "1100000000000000011";
    final String ownerId;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> members = new LinkedHashMap<>();
    final Map<String, JsonObject> roles = new LinkedHashMap<>();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> messages = new HashMap<>();
    final Map<String, JsonObject> commands = new LinkedHashMap<>();
    final Map<String, JsonObject> interactions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private long lastId;
    private DiscordRest rest;
    DiscordGateway gateway;

    public DiscordStandIn(PrintStream out) {
        this.out = out;
        users.put(botId, user(botId, "RankedSMPX Bot", true));
        role(guildId, "@everyone", 0, EVERYONE_PERMISSIONS);
        role(adminRoleId, "Admin", 49, "8");
        role("1100000000000000012", "RankedSMPX Bot", 50, "8").add("tags", obj("bot_id", botId));
        for (String name : List.of("general", "leaderboard", "updates")) {
            String id = "11000000000000000" + (21 + channels.size());
            JsonObject ch = obj("id", id, "type", 0, "guild_id", guildId, "name", name, "position", channels.size());
            ch.add("permission_overwrites", new JsonArray());
            channels.put(id, ch);
        }
        member(botId).getAsJsonArray("roles").add("1100000000000000012");
        ownerId = addMember("Owner", true);
    }

    /** Starts the REST server on the given port and the gateway on the next one (0: free ports); returns the base URL. */
    public synchronized String start(int port) throws Exception {
        gateway = new DiscordGateway(this, port == 0 ? 0 : port + 1);
        gateway.begin();
        rest = new DiscordRest(this, port);
        out.println("[discord] stand-in up: API " + baseUrl() + ", gateway " + gatewayUrl()
                + ", guild " + guildId + " (channels " + String.join(", ", channelNames()) + ")");
        return baseUrl();
    }

    public synchronized void stop() {
        if (rest != null) rest.stop();
        try {
            if (gateway != null) gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The value for discord.yml's bot.api-url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + rest.port() + "/api/v10/";
    }

    /** The value for discord.yml's bot.gateway-url. */
    public String gatewayUrl() {
        return gateway.url();
    }

    /** Console verbs: discord member|slash|dm|say …; returns false for lines that are not discord verbs. */
    public synchronized boolean handle(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (!w[0].equals("discord")) return false;
        String verb = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        try {
            switch (verb) {
                case "member" -> {
                    String[] a = rest.split("\\s+");
                    if (a[0].isEmpty()) throw new IllegalArgumentException("usage: discord member <name> [admin]");
                    boolean admin = a.length > 1 && a[1].equals("admin");
                    JsonObject u = findUser(a[0]);
                    if (u == null) {
                        addMember(a[0], admin);
                        out.println("[discord] " + a[0] + " joined the guild" + (admin ? " as admin" : ""));
                    } else if (admin) {
                        setRoles(id(u), plus(members.get(id(u)).getAsJsonArray("roles"), adminRoleId));
                    } else {
                        out.println("[discord] " + name(u) + " is already a member");
                    }
                }
                case "slash" -> slash(rest);
                case "dm" -> {
                    String[] a = rest.split("\\s+", 2);
                    if (a.length < 2) throw new IllegalArgumentException("usage: discord dm <user> <text>");
                    userMessage(needUser(a[0]), dmChannel(id(needUser(a[0]))), a[1]);
                }
                case "say" -> {
                    String[] a = rest.split("\\s+", 3);
                    if (a.length < 3 || !a[1].startsWith("#")) throw new IllegalArgumentException("usage: discord say <user> <#channel> <text>");
                    userMessage(needUser(a[0]), needChannel(a[1]), a[2]);
                }
                default -> out.println("[discord] verbs: member <name> [admin] | slash <user> [#channel] <command> [option=value …]"
                        + " | dm <user> <text> | say <user> <#channel> <text>");
            }
        } catch (Exception e) {
            out.println("[discord] " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString()));
        }
        return true;
    }

    // --- what users do -------------------------------------------------------------------------

    private void slash(String args) throws Exception {
        String[] w = args.split("\\s+");
        if (w.length < 2) throw new IllegalArgumentException("usage: discord slash <user> [#channel] <command> [option=value …]");
        JsonObject u = needUser(w[0]);
        int i = 1;
        JsonObject channel = w[1].startsWith("#") ? needChannel(w[i++]) : channels.values().iterator().next();
        if (i >= w.length) throw new IllegalArgumentException("usage: discord slash <user> [#channel] <command> [option=value …]");
        String name = w[i++].replaceFirst("^/", "");
        JsonObject command = commands.get(name);
        if (command == null) throw new IllegalArgumentException("no command /" + name + " registered");
        JsonElement needed = command.get("default_member_permissions"); // Discord shows the command only to members who have these
        // A value of 0 lets every member through here, while Discord then shows the command only
        // to administrators.
        if (needed != null && !needed.isJsonNull() && (Long.parseLong(permissions(id(u))) & needed.getAsLong()) != needed.getAsLong())
            throw new IllegalArgumentException(name(u) + " can't use /" + name + ": it is for members with permissions " + needed.getAsString());
        // "key=value" words; a word without '=' continues the value before it
        Map<String, String> given = new LinkedHashMap<>();
        String last = null;
        for (; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) given.put(last = w[i].substring(0, eq), w[i].substring(eq + 1));
            else if (last != null) given.put(last, given.get(last) + " " + w[i]);
            else throw new IllegalArgumentException("expected option=value, got " + w[i]);
        }
        JsonArray options = new JsonArray();
        JsonObject resolved = new JsonObject();
        for (Map.Entry<String, String> e : given.entrySet()) {
            JsonObject def = option(command, e.getKey());
            int type = def.get("type").getAsInt();
            String v = e.getValue();
            JsonElement value = switch (type) {
                case 4 -> new JsonPrimitive(Long.parseLong(v));
                case 5 -> new JsonPrimitive(Boolean.parseBoolean(v));
                case 6 -> {
                    String id = id(needUser(v));
                    section(resolved, "users").add(id, users.get(id));
                    if (members.containsKey(id)) section(resolved, "members").add(id, memberWithoutUser(id));
                    yield new JsonPrimitive(id);
                }
                case 11 -> {
                    JsonObject a = attachment(id(channel), Path.of(v).getFileName().toString(), Files.readAllBytes(Path.of(v)));
                    section(resolved, "attachments").add(id(a), a);
                    yield a.get("id");
                }
                // Channel, role and mentionable options (types 7, 8 and 9) and number options
                // (type 10) go out as plain strings with nothing added to resolved, unlike on
                // Discord.
                default -> new JsonPrimitive(v);
            };
            // what a Discord client lets one pick: a listed choice, a number within bounds
            List<JsonElement> choices = def.has("choices")
                    ? def.getAsJsonArray("choices").asList().stream().map(c -> c.getAsJsonObject().get("value")).toList() : List.of();
            if (!choices.isEmpty() && !choices.contains(value)) throw new IllegalArgumentException(e.getKey() + " must be one of " + choices);
            if (def.has("min_value") && value.getAsDouble() < def.get("min_value").getAsDouble()
                    || def.has("max_value") && value.getAsDouble() > def.get("max_value").getAsDouble())
                throw new IllegalArgumentException(e.getKey() + " must be within " + def.get("min_value") + ".." + def.get("max_value"));
            JsonObject o = obj("name", e.getKey(), "type", type);
            o.add("value", value);
            options.add(o);
        }
        for (JsonElement d : optionsOf(command)) {
            String n = d.getAsJsonObject().get("name").getAsString();
            if (d.getAsJsonObject().has("required") && d.getAsJsonObject().get("required").getAsBoolean() && !given.containsKey(n))
                throw new IllegalArgumentException("/" + name + " needs " + n + "=…");
        }
        JsonObject data = obj("id", id(command), "name", name, "type", 1, "guild_id", guildId);
        data.add("options", options);
        data.add("resolved", resolved);
        String id = newId();
        JsonObject interaction = obj("id", id, "application_id", botId, "type", 2, "guild_id", guildId,
                "channel_id", id(channel), "token", "itoken-" + UUID.randomUUID(), "version", 1,
                "app_permissions", permissions(botId), "locale", "en-US", "guild_locale", "en-US", "context", 0);
        interaction.add("data", data);
        interaction.add("channel", channel);
        JsonObject guild = obj("id", guildId, "locale", "en-US");
        guild.add("features", new JsonArray());
        interaction.add("guild", guild);
        JsonObject m = member(id(u)).deepCopy();
        m.addProperty("permissions", permissions(id(u)));
        interaction.add("member", m);
        interaction.add("entitlements", new JsonArray());
        interaction.add("authorizing_integration_owners", obj("0", guildId));
        // Interactions stay in the map for the whole run, so their tokens never expire, while
        // Discord's tokens last 15 minutes.
        interactions.put(interaction.get("token").getAsString(), interaction);
        out.println("[discord] " + name(u) + " uses /" + name + (given.isEmpty() ? "" : " " + given.toString().replaceAll("[{}]", ""))
                + " in #" + channel.get("name").getAsString());
        dispatch("INTERACTION_CREATE", interaction);
    }

    private void userMessage(JsonObject author, JsonObject channel, String text) {
        Matcher m = Pattern.compile("@(\\w+)").matcher(text);
        StringBuilder content = new StringBuilder();
        while (m.find()) {
            JsonObject u = findUser(m.group(1));
            m.appendReplacement(content, Matcher.quoteReplacement(u == null ? m.group() : "<@" + id(u) + ">"));
        }
        m.appendTail(content);
        JsonObject msg = message(channel, author, content.toString());
        if (channel.has("guild_id")) msg.add("member", memberWithoutUser(id(author)));
        messages.put(id(msg), msg);
        boolean dm = !channel.has("guild_id");
        out.println("[discord] " + name(author) + (dm ? " (DM to bot): " : " in #" + channel.get("name").getAsString() + ": ") + text);
        // Content is always included here, while Discord blanks it for bots without the message
        // content intent, except in DMs and in messages that mention the bot.
        dispatch("MESSAGE_CREATE", msg);
    }

    // --- state helpers used by the REST and gateway sides ----------------------------------------

    String newId() {
        // On Discord, snowflakes carry worker and process bits below the timestamp, but those bits
        // stay zero here, and lastId + 1 keeps IDs made in the same millisecond distinct and
        // rising.
        long id = Math.max((System.currentTimeMillis() - DISCORD_EPOCH) << 22, lastId + 1);
        return Long.toString(lastId = id);
    }

    /** A user's ID follows from the name, so links made in one run still match in the next. */
    private String addMember(String name, boolean admin) {
        // The timestamp bits of this ID come from the name's hash, not from a creation time as in
        // a Discord snowflake.
        String id = Long.toString(1100000000000000000L + ((name.toLowerCase().hashCode() & 0xffffffffL) << 8));
        users.put(id, user(id, name, false));
        JsonObject m = member(id);
        if (admin) m.getAsJsonArray("roles").add(adminRoleId);
        if (gateway != null) {
            JsonObject add = m.deepCopy();
            add.addProperty("guild_id", guildId);
            dispatch("GUILD_MEMBER_ADD", add);
        }
        return id;
    }

    private static JsonObject user(String id, String name, boolean bot) {
        return obj("id", id, "username", name, "global_name", name, "discriminator", "0", "bot", bot, "public_flags", 0);
    }

    private JsonObject member(String userId) {
        return members.computeIfAbsent(userId, k -> {
            JsonObject m = obj("joined_at", OffsetDateTime.now().toString(), "deaf", false, "mute", false, "flags", 0);
            m.add("user", users.get(userId));
            m.add("roles", new JsonArray());
            return m;
        });
    }

    JsonObject memberWithoutUser(String userId) {
        JsonObject m = members.get(userId).deepCopy();
        m.remove("user");
        return m;
    }

    JsonObject role(String id, String name, int position, String permissions) {
        JsonObject r = obj("id", id, "name", name, "color", 0, "hoist", false, "position", position,
                "permissions", permissions, "managed", false, "mentionable", false, "flags", 0);
        roles.put(id, r);
        return r;
    }

    /** The member's permissions: all of them for the owner and for administrators. */
    String permissions(String userId) {
        long p = Long.parseLong(roles.get(guildId).get("permissions").getAsString());
        for (JsonElement r : members.get(userId).getAsJsonArray("roles"))
            p |= Long.parseLong(roles.get(r.getAsString()).get("permissions").getAsString());
        // Channel permission overwrites are never applied, unlike Discord's per-channel
        // computation.
        return (p & 8) != 0 || userId.equals(ownerId) ? Long.toString((1L << 50) - 1) : Long.toString(p);
    }

    /** Replaces a member's roles, prints each change and tells the bot. */
    void setRoles(String userId, JsonArray newRoles) {
        JsonObject m = members.get(userId);
        JsonArray old = m.getAsJsonArray("roles");
        for (JsonElement r : newRoles) if (!old.contains(r)) out.println("[discord] role " + roleName(r) + " added to " + name(users.get(userId)));
        for (JsonElement r : old) if (!newRoles.contains(r)) out.println("[discord] role " + roleName(r) + " removed from " + name(users.get(userId)));
        m.add("roles", newRoles);
        JsonObject update = m.deepCopy();
        update.addProperty("guild_id", guildId);
        dispatch("GUILD_MEMBER_UPDATE", update);
    }

    private String roleName(JsonElement id) {
        JsonObject r = roles.get(id.getAsString());
        return r == null ? id.getAsString() : r.get("name").getAsString();
    }

    static JsonArray plus(JsonArray a, String v) {
        JsonArray copy = a.deepCopy();
        if (!copy.contains(new JsonPrimitive(v))) copy.add(v);
        return copy;
    }

    JsonObject dmChannel(String userId) {
        for (JsonObject ch : channels.values())
            if (!ch.has("guild_id") && id(ch.getAsJsonArray("recipients").get(0).getAsJsonObject()).equals(userId)) return ch;
        JsonObject ch = obj("id", newId(), "type", 1, "flags", 0);
        JsonArray recipients = new JsonArray();
        recipients.add(users.get(userId));
        ch.add("recipients", recipients);
        ch.add("last_message_id", null);
        channels.put(id(ch), ch);
        return ch;
    }

    JsonObject message(JsonObject channel, JsonObject author, String content) {
        JsonObject m = obj("id", newId(), "channel_id", id(channel), "content", content,
                "timestamp", OffsetDateTime.now().toString(), "tts", false, "mention_everyone", false,
                "pinned", false, "type", 0, "flags", 0);
        if (channel.has("guild_id")) m.addProperty("guild_id", guildId);
        m.add("author", author);
        m.add("edited_timestamp", null);
        JsonArray mentions = new JsonArray();
        Matcher mm = Pattern.compile("<@!?(\\d+)>").matcher(content);
        while (mm.find()) if (users.containsKey(mm.group(1))) mentions.add(users.get(mm.group(1)));
        m.add("mentions", mentions);
        // mention_roles stays empty even when the text holds <@&id>, and mention_everyone is
        // always false, while Discord sets both from the content.
        for (String k : List.of("mention_roles", "attachments", "embeds", "components")) m.add(k, new JsonArray());
        return m;
    }

    /** Keeps an uploaded file and returns its attachment, downloadable from this server. */
    JsonObject attachment(String channelId, String filename, byte[] data) {
        String id = newId();
        String path = "/attachments/" + channelId + "/" + id + "/" + filename;
        files.put(path, data);
        String url = "http://127.0.0.1:" + rest.port() + path;
        String type = filename.endsWith(".json") ? "application/json" : "application/octet-stream";
        return obj("id", id, "filename", filename, "size", data.length, "url", url, "proxy_url", url, "content_type", type);
    }

    void dispatch(String type, JsonObject data) {
        if (gateway == null || gateway.dispatch(type, data) == 0) out.println("[discord] (no bot connected to receive " + type + ")");
    }

    // --- printing -------------------------------------------------------------------------------

    /** Prints what the bot sent: its text, each embed and each file, one line each. */
    void print(String label, JsonObject msg) {
        String content = msg.get("content").getAsString();
        if (!content.isEmpty()) out.println("[discord] " + label + ": " + plain(content));
        for (JsonElement e : msg.getAsJsonArray("embeds")) out.println("[discord] " + label + " embed: " + embed(e.getAsJsonObject()));
        for (JsonElement f : msg.getAsJsonArray("attachments")) {
            JsonObject a = f.getAsJsonObject();
            out.println("[discord] " + label + " file: " + a.get("filename").getAsString() + " (" + a.get("size").getAsInt() + " bytes)");
        }
    }

    private String embed(JsonObject e) {
        List<String> parts = new ArrayList<>();
        for (String k : List.of("title", "description")) if (e.has(k)) parts.add(e.get(k).getAsString());
        if (e.has("fields"))
            for (JsonElement f : e.getAsJsonArray("fields"))
                parts.add(f.getAsJsonObject().get("name").getAsString() + ": " + f.getAsJsonObject().get("value").getAsString());
        if (e.has("footer")) parts.add("footer: " + e.getAsJsonObject("footer").get("text").getAsString());
        return plain(String.join(" | ", parts));
    }

    /** Mentions shown by name, line breaks as " / ". */
    private String plain(String s) {
        Matcher m = Pattern.compile("<(@!?|@&|#)(\\d+)>").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            JsonObject o = m.group(1).equals("#") ? channels.get(m.group(2)) : m.group(1).equals("@&") ? roles.get(m.group(2)) : users.get(m.group(2));
            String shown = o == null ? m.group() : (m.group(1).equals("#") ? "#" : "@") + (o.has("username") ? name(o) : o.get("name").getAsString());
            m.appendReplacement(b, Matcher.quoteReplacement(shown));
        }
        m.appendTail(b);
        return b.toString().replace("\n", " / ");
    }

    /** "#general message 123", "DM to Bob", or "reply to /rank (ephemeral)" for what the bot sends. */
    String label(JsonObject channel, String messageId) {
        if (channel.has("guild_id")) return "#" + channel.get("name").getAsString() + " message " + messageId;
        return "DM to " + name(channel.getAsJsonArray("recipients").get(0).getAsJsonObject());
    }

    // --- small JSON helpers ---------------------------------------------------------------------

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    static String name(JsonObject user) {
        return user.get("username").getAsString();
    }

    private static JsonObject section(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static JsonArray optionsOf(JsonObject command) {
        return command.has("options") ? command.getAsJsonArray("options") : new JsonArray();
    }

    private static JsonObject option(JsonObject command, String name) {
        for (JsonElement o : optionsOf(command)) if (o.getAsJsonObject().get("name").getAsString().equals(name)) return o.getAsJsonObject();
        throw new IllegalArgumentException("/" + command.get("name").getAsString() + " has no option " + name);
    }

    private JsonObject findUser(String s) {
        String key = s.replaceAll("^<@!?|>$|^@", "");
        if (users.containsKey(key)) return users.get(key);
        return users.values().stream().filter(u -> name(u).equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    private JsonObject needUser(String s) {
        JsonObject u = findUser(s);
        if (u == null) throw new IllegalArgumentException("no Discord user " + s + " (add one: discord member <name>)");
        return u;
    }

    private JsonObject needChannel(String s) {
        String key = s.replaceAll("^<#|>$|^#", "");
        return channels.values().stream().filter(c -> c.has("guild_id") && (id(c).equals(key) || c.get("name").getAsString().equalsIgnoreCase(key)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no channel #" + key + " (" + String.join(", ", channelNames()) + ")"));
    }

    private List<String> channelNames() {
        return channels.values().stream().filter(c -> c.has("guild_id")).map(c -> "#" + c.get("name").getAsString() + " " + id(c)).toList();
    }
}
