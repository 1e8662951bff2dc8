// Stand-in for the Paper API: what plugin.yml says about a plug-in.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final String apiVersion;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            loaded = new Yaml().load(reader);
        } catch (Exception e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML: " + e.getMessage());
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is empty");
        name = string(map, "name", true);
        // Bukkit also stores the name with spaces turned into underscores; this stub keeps the
        // name exactly as written.
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = string(map, "version", true);
        // Bukkit also rejects a main class inside the org.bukkit package; no such check is made
        // here.
        main = string(map, "main", true);
        description = string(map, "description", false);
        apiVersion = string(map, "api-version", false);
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(list(map, "authors"));
        depend = list(map, "depend");
        softDepend = list(map, "softdepend");
        section(map, "commands", commands);
        section(map, "permissions", permissions);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.description = null;
        this.apiVersion = null;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    private static String string(Map<?, ?> map, String key, boolean required) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null && required) throw new InvalidDescriptionException(key + " is not defined");
        return v == null ? null : v.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) {
        List<String> out = new ArrayList<>();
        Object v = map.get(key);
        if (v instanceof Iterable<?> it) for (Object o : it) out.add(String.valueOf(o));
        else if (v != null) out.add(v.toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void section(Map<?, ?> map, String key, Map<String, Map<String, Object>> into) {
        if (map.get(key) instanceof Map<?, ?> entries) {
            for (Map.Entry<?, ?> e : entries.entrySet()) {
                into.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>());
            }
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getAPIVersion() { return apiVersion; }
    /**
     * Returns the live list that callers can change, where Bukkit hands out an unmodifiable list.
     */
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Declared permissions, by name, each with its keys (description, default, children). */
    public Map<String, Map<String, Object>> getPermissionEntries() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
