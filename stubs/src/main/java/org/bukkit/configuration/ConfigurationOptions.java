// Stand-in for the Paper API: options of a configuration (path separator, copying defaults).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public Configuration configuration() { return configuration; }
    public char pathSeparator() { return '.'; }
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
}
