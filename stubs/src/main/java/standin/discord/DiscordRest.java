// Stand-in for Discord's REST API: the routes JDA calls for this bot, on 127.0.0.1, answered from
// DiscordStandIn's in-memory guild. Uploaded files are kept and served back under /attachments/.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.discord.DiscordStandIn.id;
import static standin.discord.DiscordStandIn.obj;

class DiscordRest {
    private final DiscordStandIn d;
    private final HttpServer server;

    private record Upload(String filename, byte[] data) {}

    private record Answer(int status, JsonElement body) {}

    DiscordRest(DiscordStandIn d, int port) throws IOException {
        this.d = d;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] bytes;
        int status;
        String type = "application/json";
        synchronized (d) {
            if (path.startsWith("/attachments/") && d.files.containsKey(path)) {
                bytes = d.files.get(path);
                status = 200;
                type = "application/octet-stream";
            } else {
                Answer a;
                try {
                    JsonElement json = null;
                    List<Upload> uploads = new ArrayList<>();
                    // The Authorization header is never read, so any token works, while Discord
                    // answers 401 to a missing or bad token.
                    String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (contentType.startsWith("multipart/form-data")) json = multipart(body, contentType.replaceFirst(".*boundary=", ""), uploads);
                    else if (body.length > 0) json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    a = path.startsWith("/api/v10/")
                            ? route(ex.getRequestMethod(), path.substring(9).split("/"), json, uploads)
                            : null;
                } catch (RuntimeException e) {
                    e.printStackTrace(d.out);
                    a = new Answer(400, obj("message", String.valueOf(e), "code", 50035));
                }
                if (a == null) {
                    d.out.println("[discord] unhandled request: " + ex.getRequestMethod() + " " + path);
                    a = new Answer(404, obj("message", "404: Not Found", "code", 0));
                }
                status = a.status;
                bytes = a.body == null ? null : a.body.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (bytes == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            // No rate-limit headers are sent, unlike Discord's X-RateLimit-* headers, so a client
            // never has to wait here.
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** Splits a multipart body: payload_json is returned, the files go to uploads. */
    private static JsonElement multipart(byte[] body, String boundary, List<Upload> uploads) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        JsonElement json = null;
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) uploads.add(new Upload(file.group(1), data));
            else if (head.contains("name=\"payload_json\"")) json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
        }
        return json;
    }

    private Answer route(String method, String[] p, JsonElement json, List<Upload> uploads) {
        String route = method + " " + String.join("/", Arrays.stream(p).map(s -> s.matches("\\d+") ? "#" : s).toList());
        JsonObject body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        // A token may get callbacks again and again, and it never times out, while Discord accepts
        // one response within three seconds and then answers 40060.
        if (route.matches("POST interactions/#/[^/]+/callback")) return callback(p[2], body, uploads);
        // The webhook ID in the path is never compared with the bot's ID, and other webhook
        // routes, such as editing the original response, end as 404.
        if (route.matches("POST webhooks/#/[^/]+")) return followUp(p[2], body, uploads);
        switch (route) {
            case "GET users/@me" -> {
                return ok(d.users.get(d.botId));
            }
            case "GET users/#" -> {
                return d.users.containsKey(p[1]) ? ok(d.users.get(p[1])) : unknown("User", 10013);
            }
            case "POST users/@me/channels" -> {
                String recipient = body.get("recipient_id").getAsString();
                return d.users.containsKey(recipient) ? ok(d.dmChannel(recipient)) : unknown("User", 10013);
            }
            case "POST applications/#/guilds/#/commands" -> {
                JsonObject c = command(body);
                d.commands.put(c.get("name").getAsString(), c);
                d.out.println("[discord] command registered: /" + c.get("name").getAsString() + " (" + d.commands.size() + " in the guild)");
                // The status is always 201 here, while Discord answers 200 when a command of that
                // name already exists.
                return new Answer(201, c);
            }
            case "PUT applications/#/guilds/#/commands" -> {
                // Because the map is cleared first, command() finds no old entry, so every command
                // gets a new ID, while Discord's bulk overwrite keeps the IDs of commands whose
                // names stay.
                d.commands.clear();
                JsonArray all = new JsonArray();
                for (JsonElement e : json.getAsJsonArray()) {
                    JsonObject c = command(e.getAsJsonObject());
                    d.commands.put(c.get("name").getAsString(), c);
                    all.add(c);
                }
                d.out.println("[discord] commands registered: " + (d.commands.isEmpty() ? "none (cleared)" : String.join(", ", d.commands.keySet())));
                return ok(all);
            }
            case "POST channels/#/messages" -> {
                return send(p[1], body, uploads, null, 0);
            }
            case "GET channels/#/messages/#" -> {
                return get(p[1], p[3]);
            }
            case "PATCH channels/#/messages/#" -> {
                return edit(p[1], p[3], body);
            }
            case "GET guilds/#/members/#" -> {
                return d.members.containsKey(p[3]) ? ok(d.members.get(p[3])) : unknown("Member", 10007);
            }
            case "PATCH guilds/#/members/#" -> {
                if (!d.members.containsKey(p[3])) return unknown("Member", 10007);
                // Role IDs are stored without a check, while Discord rejects the IDs of roles the
                // guild does not have.
                if (body.has("roles")) d.setRoles(p[3], body.getAsJsonArray("roles"));
                return ok(d.members.get(p[3]));
            }
            case "PUT guilds/#/members/#/roles/#", "DELETE guilds/#/members/#/roles/#" -> {
                if (!d.members.containsKey(p[3])) return unknown("Member", 10007);
                if (!d.roles.containsKey(p[5])) return unknown("Role", 10011);
                JsonArray roles = d.members.get(p[3]).getAsJsonArray("roles").deepCopy();
                if (method.equals("PUT")) roles = DiscordStandIn.plus(roles, p[5]);
                else roles.remove(new JsonPrimitive(p[5]));
                d.setRoles(p[3], roles);
                return new Answer(204, null);
            }
            case "POST guilds/#/roles" -> {
                String name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString() : "new role";
                JsonObject r = d.role(d.newId(), name, 1, body.has("permissions") ? body.get("permissions").getAsString() : "0");
                for (String k : List.of("color", "hoist", "mentionable")) if (body.has(k) && !body.get(k).isJsonNull()) r.add(k, body.get(k));
                d.out.println("[discord] role " + name + " created (color #" + String.format("%06X", r.get("color").getAsInt()) + ")");
                JsonObject event = obj("guild_id", d.guildId);
                event.add("role", r);
                d.dispatch("GUILD_ROLE_CREATE", event);
                return ok(r);
            }
            default -> {
                return null;
            }
        }
    }

    private JsonObject command(JsonObject c) {
        JsonObject old = d.commands.get(c.get("name").getAsString());
        JsonObject cmd = c.deepCopy();
        cmd.addProperty("id", old != null ? id(old) : d.newId());
        cmd.addProperty("application_id", d.botId);
        cmd.addProperty("guild_id", d.guildId);
        cmd.addProperty("version", d.newId());
        if (!cmd.has("type")) cmd.addProperty("type", 1);
        if (!cmd.has("default_member_permissions")) cmd.add("default_member_permissions", null);
        return cmd;
    }

    private Answer callback(String token, JsonObject body, List<Upload> uploads) {
        JsonObject i = d.interactions.get(token);
        if (i == null) return unknown("Interaction", 10062);
        int type = body.get("type").getAsInt();
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
        if (ephemeral) i.addProperty("ephemeral", true);
        JsonObject msg = null;
        if (type == 5) {
            d.out.println("[discord] " + replyLabel(i) + ": (thinking…)");
        } else if (type == 4) {
            msg = (JsonObject) send(i.get("channel_id").getAsString(), data, uploads, i, 20).body;
        } else {
            d.out.println("[discord] " + replyLabel(i) + ": callback type " + type);
        }
        // JDA asks for the callback's outcome (with_response=true)
        JsonObject answer = new JsonObject();
        JsonObject info = obj("id", id(i), "type", 2, "response_message_loading", type == 5, "response_message_ephemeral", ephemeral);
        if (msg != null) info.addProperty("response_message_id", id(msg));
        answer.add("interaction", info);
        JsonObject resource = obj("type", type);
        if (msg != null) resource.add("message", msg);
        answer.add("resource", resource);
        return ok(answer);
    }

    private Answer followUp(String token, JsonObject body, List<Upload> uploads) {
        JsonObject i = d.interactions.get(token);
        if (i == null) return unknown("Webhook", 10015);
        if (i.has("ephemeral")) body.addProperty("flags", 64 | (body.has("flags") ? body.get("flags").getAsInt() : 0));
        Answer a = send(i.get("channel_id").getAsString(), body, uploads, i, 20);
        ((JsonObject) a.body).addProperty("webhook_id", d.botId);
        return a;
    }

    /** A message the bot sends to a channel, a DM, or as an interaction reply (then labelled so). */
    private Answer send(String channelId, JsonObject body, List<Upload> uploads, JsonObject interaction, int replyType) {
        JsonObject ch = d.channels.get(channelId);
        if (ch == null) return unknown("Channel", 10003);
        // Empty messages and content over 2000 characters are not refused here, though Discord
        // refuses both.
        JsonObject msg = d.message(ch, d.users.get(d.botId), body.has("content") ? body.get("content").getAsString() : "");
        if (body.has("embeds")) msg.add("embeds", embeds(body));
        for (Upload u : uploads) msg.getAsJsonArray("attachments").add(d.attachment(channelId, u.filename, u.data));
        if (body.has("flags")) msg.add("flags", body.get("flags"));
        String label = d.label(ch, id(msg));
        if (interaction != null) {
            msg.addProperty("type", replyType);
            msg.addProperty("application_id", d.botId);
            JsonObject meta = obj("id", id(interaction), "type", 2, "name", interaction.getAsJsonObject("data").get("name").getAsString());
            meta.add("user", interaction.getAsJsonObject("member").get("user"));
            msg.add("interaction", meta);
            label = replyLabel(interaction);
        } else if (body.has("message_reference")) {
            JsonObject ref = d.messages.get(body.getAsJsonObject("message_reference").get("message_id").getAsString());
            msg.addProperty("type", 19);
            msg.add("message_reference", body.get("message_reference"));
            if (ref != null) {
                msg.add("referenced_message", ref);
                label += " (reply to " + DiscordStandIn.name(ref.getAsJsonObject("author")) + ")";
            }
        }
        d.messages.put(id(msg), msg);
        d.print(label, msg);
        if ((msg.get("flags").getAsInt() & 64) == 0) d.dispatch("MESSAGE_CREATE", msg);
        return ok(msg);
    }

    private Answer get(String channelId, String messageId) {
        JsonObject msg = d.messages.get(messageId);
        return msg != null && msg.get("channel_id").getAsString().equals(channelId) ? ok(msg) : unknown("Message", 10008);
    }

    private Answer edit(String channelId, String messageId, JsonObject body) {
        JsonObject msg = d.messages.get(messageId);
        // Any message can be edited here, even one a user wrote, while Discord lets the bot edit
        // only its own messages.
        if (msg == null || !msg.get("channel_id").getAsString().equals(channelId)) return unknown("Message", 10008);
        for (String k : List.of("content", "flags")) if (body.has(k) && !body.get(k).isJsonNull()) msg.add(k, body.get(k));
        if (body.has("embeds")) msg.add("embeds", embeds(body));
        msg.addProperty("edited_timestamp", OffsetDateTime.now().toString());
        d.print(d.label(d.channels.get(channelId), messageId) + " edited", msg);
        d.dispatch("MESSAGE_UPDATE", msg);
        return ok(msg);
    }

    /** The embeds as Discord stores them: each of type "rich". */
    private static JsonArray embeds(JsonObject body) {
        JsonArray embeds = body.getAsJsonArray("embeds").deepCopy();
        embeds.forEach(e -> e.getAsJsonObject().addProperty("type", "rich"));
        return embeds;
    }

    private String replyLabel(JsonObject interaction) {
        return "reply to /" + interaction.getAsJsonObject("data").get("name").getAsString() + " by "
                + DiscordStandIn.name(interaction.getAsJsonObject("member").getAsJsonObject("user"))
                + (interaction.has("ephemeral") ? " (ephemeral)" : "");
    }

    private static Answer ok(JsonElement body) {
        return new Answer(200, body);
    }

    private static Answer unknown(String what, int code) {
        return new Answer(404, obj("message", "Unknown " + what, "code", code));
    }
}
