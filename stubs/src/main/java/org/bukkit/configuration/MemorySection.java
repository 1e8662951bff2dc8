// Stand-in for the Paper API: a configuration section kept in memory (ordered map of keys to values or
// sub-sections), with '.'-separated paths and look-ups falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For the root (a Configuration) only. */
    protected MemorySection() {
        if (!(this instanceof Configuration c)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = c;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /**
     * Always joins with '.', and get, set and createSection split on '.' too, whereas Bukkit takes
     * the separator from the root's options().pathSeparator(), which can be changed.
     */
    public static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        return parentPath == null || parentPath.isEmpty() ? key : parentPath + "." + key;
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults() && getDefaultSection() != null) result.addAll(getDefaultSection().getKeys(deep));
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults() && getDefaultSection() != null) result.putAll(getDefaultSection().getValues(deep));
        mapChildrenValues(result, this, deep);
        return result;
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            output.add(relativePath(section, e.getKey()));
            if (deep && e.getValue() instanceof MemorySection sub) mapChildrenKeys(output, sub, true);
        }
    }

    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            output.put(relativePath(section, e.getKey()), e.getValue());
            if (deep && e.getValue() instanceof MemorySection sub) mapChildrenValues(output, sub, true);
        }
    }

    private String relativePath(MemorySection section, String key) {
        String full = createPath(section, key);
        return fullPath.isEmpty() ? full : full.substring(fullPath.length() + 1);
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    /**
     * Ignores copyDefaults: when copyDefaults is on, Bukkit's isSet returns contains(path) and so
     * counts default values, and it gives false when there is no root; this looks only at values
     * stored here.
     */
    @Override public boolean isSet(String path) { return get(path, null) != null; }
    @Override public String getCurrentPath() { return fullPath; }
    @Override public String getName() { return path; }
    @Override public Configuration getRoot() { return root; }
    @Override public ConfigurationSection getParent() { return parent; }

    @Override public void addDefault(String path, Object value) {
        root.addDefault(createPath(this, path), value);
    }

    protected ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null || defaults == this) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof MemorySection sub)) return def;
            section = sub;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = section.createSection(key);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot != -1) {
            ConfigurationSection parentSection = getConfigurationSection(path.substring(0, dot));
            if (parentSection == null) parentSection = createSection(path.substring(0, dot));
            return parentSection.createSection(path.substring(dot + 1));
        }
        MemorySection result = new MemorySection(this, path);
        map.put(path, result);
        return result;
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(e.getKey().toString(), m);
            else section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null || defaults == this ? null : defaults.get(createPath(this, path));
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean isDouble(String path) { return get(path) instanceof Double; }

    @Override public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override public boolean isLong(String path) { return get(path) instanceof Long; }

    @Override public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        }
        return result;
    }

    /**
     * Unlike Bukkit, strings are trimmed before Integer.valueOf, so " 5 " gives 5 rather than
     * being skipped, and Character elements are dropped instead of being added as their char code.
     */
    @Override public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof Number n) result.add(n.intValue());
            else if (o instanceof String s) {
                try { result.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return result;
    }

    @Override public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        return result;
    }

    @Override public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack i ? i : null);
    }

    @Override public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack i ? i : def;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
