/*
 * Brings the user's discord.yml in the data folder up to date with the copy bundled in the jar.
 * When the file is absent, the bundled copy is copied in. Otherwise both files are read as lines
 * and parsed into ConfigUpdater.SegmentTree, and keys missing from the user's file are merged in.
 * Only when at least one key was added is the old file backed up and the merged lines written. The
 * class also reads and writes a top-level config-version value; the setter edits raw lines instead
 * of re-serializing the YAML.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Handles automatic updates for discord.yml.
 * Preserves existing user values and comments while adding new keys from the JAR's default.
 */
public class DiscordConfigUpdater {
    
    private final RankedSMPXPlugin plugin;
    /**
     * The single path shared by every method.
     */
    private final File discordConfigFile;
    
    public DiscordConfigUpdater(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        this.discordConfigFile = new File(plugin.getDataFolder(), "discord.yml");
    }
    
    /**
     * Adds new keys from the JAR's default into the existing discord.yml,
     * preserving all existing values, comments, and formatting.
     */
    public void updateDiscordConfig() {
        // On a fresh install it copies the default and returns without merging.
        if (!discordConfigFile.exists()) {
            saveDefaultDiscordConfig();
            plugin.getLogger().info("Created default discord.yml");
            return;
        }

        try {
            List<String> currentLines = Files.readAllLines(discordConfigFile.toPath(), StandardCharsets.UTF_8);
            List<String> defaultLines = readDefaultLines();
            // An empty list means the resource was missing or unreadable, and readDefaultLines has
            // already logged the cause. The existing file is left untouched.
            if (defaultLines.isEmpty()) {
                plugin.getLogger().warning("Could not read default discord.yml from JAR, skipping update");
                return;
            }

            ConfigUpdater.SegmentTree current  = ConfigUpdater.SegmentTree.parse(currentLines);
            ConfigUpdater.SegmentTree defaults = ConfigUpdater.SegmentTree.parse(defaultLines);
            // Mutates current in place and returns the number of keys it added.
            int added = current.mergeFrom(defaults);

            // With nothing added there is no backup and no write, so repeated runs leave the file
            // unchanged.
            if (added > 0) {
                List<String> result = current.toLines();
                // The backup happens before the overwrite, so the pre-merge content survives. A
                // backup failure is only logged, and the write still goes ahead.
                createBackup();
                Files.write(discordConfigFile.toPath(), result, StandardCharsets.UTF_8);
                plugin.getLogger().info("Added " + added + " new discord config key(s) with comments preserved");
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update discord config: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the whole file on each call, and returns 1 when config-version is absent.
     */
    public int getDiscordConfigVersion() {
        FileConfiguration config = YamlConfiguration.loadConfiguration(discordConfigFile);
        return config.getInt("config-version", 1);
    }
    
    public void setDiscordConfigVersion(int version) {
        try {
            List<String> lines = Files.readAllLines(discordConfigFile.toPath(), StandardCharsets.UTF_8);
            boolean found = false;
            // Matches on trimmed text and rewrites only the first match, always without leading
            // indentation.
            for (int i = 0; i < lines.size(); i++) {
                String t = lines.get(i).trim();
                if (t.startsWith("config-version:")) {
                    lines.set(i, "config-version: " + version);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Insert near the top after the first non-comment, non-empty line
                for (int i = 0; i < lines.size(); i++) {
                    String t = lines.get(i).trim();
                    if (!t.isEmpty() && !t.startsWith("#")) {
                        lines.add(i + 1, "config-version: " + version);
                        break;
                    }
                }
            }
            Files.write(discordConfigFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to set discord config version: " + e.getMessage());
        }
    }
    
    private List<String> readDefaultLines() {
        try (InputStream is = plugin.getResource("discord.yml")) {
            if (is == null) {
                plugin.getLogger().severe("Default discord.yml not found in JAR!");
                return List.of();
            }
            byte[] bytes = is.readAllBytes();
            String text = new String(bytes, StandardCharsets.UTF_8);
            // The -1 limit keeps trailing empty strings, so a final newline becomes an empty last
            // element. Any carriage returns stay attached to their lines.
            return new ArrayList<>(List.of(text.split("\n", -1)));
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read default discord.yml from JAR: " + e.getMessage());
            return List.of();
        }
    }

    private void saveDefaultDiscordConfig() {
        try {
            if (!plugin.getDataFolder().exists()) {
                // Files.copy needs the parent directory to exist.
                plugin.getDataFolder().mkdirs();
            }

            InputStream is = plugin.getResource("discord.yml");
            if (is == null) {
                plugin.getLogger().severe("Could not find default discord.yml in jar!");
                return;
            }

            // Closes the stream once the copy finishes. The copy is reached only when the target
            // is absent, since Files.copy without options fails if the file exists.
            try (is) {
                Files.copy(is, discordConfigFile.toPath());
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save default discord.yml: " + e.getMessage());
        }
    }
    
    private void createBackup() {
        try {
            File backupFile = new File(plugin.getDataFolder(), "discord.yml.backup");
            if (backupFile.exists()) {
                // An earlier backup is renamed with a millisecond suffix, so each previous backup
                // is kept under its own name.
                File oldBackup = new File(plugin.getDataFolder(), "discord.yml.backup." + System.currentTimeMillis());
                backupFile.renameTo(oldBackup);
            }
            
            Files.copy(discordConfigFile.toPath(), backupFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create discord config backup: " + e.getMessage());
        }
    }
}
