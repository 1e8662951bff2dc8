package dev.solsavia.rankedsmpx;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.ConsoleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the stand-in server on a fresh folder and loads the real plug-in from target/classes, as the host
 * loads a plug-in jar. Lines are console lines (see the README); run returns what they printed.
 */
public abstract class PluginTestBase {

    @TempDir
    protected File dir;

    protected ConsoleHost host;

    /** The stand-in plug-ins put on the server (keys of ConsoleHost.STAND_INS), e.g. with "tab". */
    protected Set<String> standIns = ConsoleHost.DEFAULT_STAND_INS;

    private final Map<String, Map<String, Object>> settings = new LinkedHashMap<>();

    /** A setting written into plugins/RankedSMPX/<file> (over the shipped defaults) before the server starts. */
    protected void set(String file, String key, Object value) {
        settings.computeIfAbsent(file, f -> new LinkedHashMap<>()).put(key, value);
    }

    protected File dataFile(String name) {
        return new File(dir, "plugins/RankedSMPX/" + name);
    }

    /** Starts the server, runs the lines and returns their output. */
    protected String start(String... lines) {
        try {
            for (Map.Entry<String, Map<String, Object>> file : settings.entrySet()) {
                File target = dataFile(file.getKey());
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                        target.exists() ? target : new File("target/classes/" + file.getKey()));
                file.getValue().forEach(yaml::set);
                target.getParentFile().mkdirs();
                yaml.save(target);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        host = ConsoleHost.startCapturing(dir, standIns, new File("target/classes"));
        return run(lines);
    }

    protected String run(String... lines) {
        for (String line : lines) host.handle(line);
        String out = host.takeOutput();
        System.out.print(out);
        return out;
    }

    protected RankedSMPXPlugin plugin() {
        return (RankedSMPXPlugin) host.server().getPluginManager().getPlugin("RankedSMPX");
    }

    @AfterEach
    void stopServer() {
        if (host != null) host.stop();
    }
}
