// Stand-in server: the console program. Usage: java -jar stubs-server.jar [server folder, default .]
// Loads plugins/*.jar, then runs the lines read from standard input (see ConsoleHost) until "stop" or the end
// of input, then disables the plug-ins and exits. Lines are echoed ("> line") when input is not a terminal.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        // Discord's servers stand in on 127.0.0.1:8090 (API) and 8091 (gateway), for discord.yml's bot.api-url/gateway-url
        standin.discord.DiscordStandIn discord = new standin.discord.DiscordStandIn(System.out);
        try {
            discord.start(standin.discord.DiscordStandIn.DEFAULT_PORT);
        } catch (Exception e) {
            System.out.println("[discord] stand-in not started: " + e);
        }
        ConsoleHost host = ConsoleHost.start(folder, System.out);
        host.verb("discord", (h, a) -> discord.handle("discord " + String.join(" ", a)));
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && !line.isBlank()) host.server().print("> " + line);
            if (!host.handle(line)) break;
        }
        host.stop();
        System.exit(0);
    }
}
