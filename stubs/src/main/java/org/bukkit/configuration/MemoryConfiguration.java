// Stand-in for the Paper API: a root configuration kept in memory, with optional defaults.
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() { }

    public MemoryConfiguration(Configuration defaults) { this.defaults = defaults; }

    @Override public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override public void addDefaults(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) addDefault(e.getKey(), e.getValue());
    }

    @Override public void addDefaults(Configuration values) {
        for (Map.Entry<String, Object> e : values.getValues(true).entrySet()) {
            if (!(e.getValue() instanceof ConfigurationSection)) addDefault(e.getKey(), e.getValue());
        }
    }

    /**
     * Takes null and so clears the defaults, where Bukkit rejects a null argument with an
     * IllegalArgumentException.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }
    @Override public ConfigurationSection getParent() { return null; }

    @Override public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions(this);
        return options;
    }
}
