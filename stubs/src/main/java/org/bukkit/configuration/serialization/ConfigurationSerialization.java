// Stand-in for the Paper API: turns maps carrying a "==" type key back into ConfigurationSerializable objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new LinkedHashMap<>();

    private ConfigurationSerialization() { }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, getAlias(clazz));
    }

    public static synchronized void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        aliases.put(alias, clazz);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        synchronized (ConfigurationSerialization.class) {
            for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : aliases.entrySet()) {
                if (e.getValue() == clazz) return e.getKey();
            }
        }
        return clazz.getName();
    }

    @SuppressWarnings("unchecked")
    public static synchronized Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> clazz = aliases.get(alias);
        if (clazz != null) return clazz;
        try {
            Class<?> found = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(found) ? (Class<? extends ConfigurationSerializable>) found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The object the map describes (by its "==" key), or null when the type is unknown. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        // Gives null for an unknown type, where Bukkit throws IllegalArgumentException; the
        // two-argument form below throws where Bukkit logs a failed construction and returns null.
        return clazz == null ? null : deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method m = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(m.getModifiers()) && clazz.isAssignableFrom(m.getReturnType())) {
                        return (ConfigurationSerializable) m.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next way
                }
            }
            Constructor<? extends ConfigurationSerializable> ctor = clazz.getConstructor(Map.class);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
