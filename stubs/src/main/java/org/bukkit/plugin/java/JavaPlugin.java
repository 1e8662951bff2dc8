// Stand-in for the Paper API: the base class of a plug-in's main class. The stand-in server's loader
// (org.bukkit.craftbukkit.plugin.PluginLoader) hands each new instance its server, plugin.yml, data folder
// and class loader while the constructor runs.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.plugin.PluginLoader;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final CraftServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final PluginLoader.PluginClassLoader classLoader;
    private final File configFile;
    private final Logger logger;
    private FileConfiguration newConfig;
    private boolean enabled;

    protected JavaPlugin() {
        PluginLoader.Pending init = PluginLoader.pending();
        if (init == null) throw new IllegalStateException("JavaPlugin requires to be created by the server's plugin loader");
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.file = init.file();
        this.classLoader = init.classLoader();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = server.createLogger(description.getName());
    }

    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    protected final ClassLoader getClassLoader() { return classLoader; }

    @Override public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
        }
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A file packed in this plug-in's jar (or classes folder), or null. */
    @Override public InputStream getResource(String filename) {
        try {
            // Bukkit's getResource asks the class loader's getResource, which can also search
            // parent loaders; this calls findResource on the plug-in's own loader.
            URL url = classLoader.findResource(filename);
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** The command this plug-in declares in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Only the exact name is tried here; Bukkit lower-cases the name and also tries the
        // plugin-name-colon-command form before giving up.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void registerCommand(String label, BasicCommand basicCommand) {
        registerCommand(label, null, List.of(), basicCommand);
    }

    public void registerCommand(String label, String description, BasicCommand basicCommand) {
        registerCommand(label, description, List.of(), basicCommand);
    }

    public void registerCommand(String label, Collection<String> aliases, BasicCommand basicCommand) {
        registerCommand(label, null, aliases, basicCommand);
    }

    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand basicCommand) {
        server.getCommandMap().register(this, label, description, aliases, basicCommand);
    }

    /** Called by the server when the plug-in is enabled or disabled. */
    public final void setEnabled(boolean enabled) {
        // This method is public here, while in Bukkit it is protected.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) onEnable();
            else onDisable();
        }
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Returns the first loaded plug-in that is an instance of the class, so a subclass also
        // matches; Bukkit finds the plug-in through the class's own plug-in class loader instead.
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        throw new IllegalStateException("No plugin of class " + clazz.getName() + " is loaded");
    }

    @Override public String toString() { return description.getFullName(); }
}
