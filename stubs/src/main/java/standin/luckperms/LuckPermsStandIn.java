// Stand-in for the LuckPerms plug-in: a plug-in named "LuckPerms" that the console can put on the server. While
// enabled it serves the real LuckPerms API (net.luckperms:api) through LuckPermsProvider.get(), registered the way
// the LuckPerms plug-in itself does it (the provider's package-private register, called by reflection). Of the
// API it serves what the plug-ins here call: getContextManager() and the context manager's registerCalculator,
// unregisterCalculator and signalContextUpdate; any other member throws UnsupportedOperationException. The
// console's `lp <name>` verb prints contexts(player): what the registered calculators give for that player.
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextManager;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {
    private static final List<ContextCalculator<?>> CALCULATORS = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        // No cache of contexts is kept, so a signalled update has nothing to recompute.
        ContextManager contexts = serve(ContextManager.class, Map.of(
                "registerCalculator", args -> CALCULATORS.add((ContextCalculator<?>) args[0]),
                "unregisterCalculator", args -> CALCULATORS.remove((ContextCalculator<?>) args[0]),
                "signalContextUpdate", args -> null));
        provide(serve(LuckPerms.class, Map.of("getContextManager", args -> contexts)));
    }

    @Override
    public void onDisable() {
        provide(null);
        CALCULATORS.clear();
    }

    /** "key=value" for each context the registered calculators give for the player, in their order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> contexts(Player player) {
        List<String> found = new ArrayList<>();
        for (ContextCalculator calculator : CALCULATORS) {
            calculator.calculate(player, (key, value) -> found.add(key + "=" + value));
        }
        return found;
    }

    /** Sets (or, with null, clears) what LuckPermsProvider.get() returns, as the LuckPerms plug-in does. */
    private static void provide(LuckPerms api) {
        try {
            Method method = api != null ? LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod("unregister");
            method.setAccessible(true);
            method.invoke(null, api != null ? new Object[] {api} : new Object[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register the LuckPerms API", e);
        }
    }

    /** An instance of the API interface answering the named members; the others throw. */
    private static <T> T serve(Class<T> type, Map<String, Function<Object[], Object>> members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) return member.apply(args);
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "LuckPerms stand-in " + type.getSimpleName();
                default -> throw new UnsupportedOperationException("The LuckPerms stand-in does not serve " + type.getSimpleName() + "." + method.getName());
            };
        }));
    }
}
