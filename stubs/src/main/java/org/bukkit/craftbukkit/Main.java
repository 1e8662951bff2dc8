// Stand-in server: the console program. Usage:
//   java -jar stubs-server.jar [server folder, default .] [--with papi,luckperms,tab | --with none]
// Puts the stand-in plug-ins named by --with on the server (default papi,luckperms; see ConsoleHost.STAND_INS),
// loads plugins/*.jar, then runs the lines read from standard input (see ConsoleHost) until "stop" or the end
// of input, then disables the plug-ins and exits. Lines are echoed ("> line") when input is not a terminal.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws IOException {
        String path = ".";
        Set<String> standIns = ConsoleHost.DEFAULT_STAND_INS;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) {
                standIns = new LinkedHashSet<>(List.of(args[++i].toLowerCase().split(",")));
                standIns.remove("none");
            } else {
                path = args[i];
            }
        }
        File folder = new File(path);
        // Discord's servers stand in on 127.0.0.1:8090 (API) and 8091 (gateway), for discord.yml's bot.api-url/gateway-url
        standin.discord.DiscordStandIn discord = new standin.discord.DiscordStandIn(System.out);
        try {
            discord.start(standin.discord.DiscordStandIn.DEFAULT_PORT);
        } catch (Exception e) {
            System.out.println("[discord] stand-in not started: " + e);
        }
        ConsoleHost host;
        try {
            host = ConsoleHost.start(folder, System.out, standIns);
        } catch (IllegalArgumentException e) {
            System.out.println("[error] " + e.getMessage());
            System.exit(2);
            return;
        }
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
