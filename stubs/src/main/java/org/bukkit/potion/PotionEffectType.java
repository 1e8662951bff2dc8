// Stand-in for the Paper API: the vanilla potion effect types, looked up by key or by name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = of("speed", false);
    public static final PotionEffectType SLOWNESS = of("slowness", false);
    public static final PotionEffectType HASTE = of("haste", false);
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue", false);
    public static final PotionEffectType STRENGTH = of("strength", false);
    public static final PotionEffectType INSTANT_HEALTH = of("instant_health", true);
    public static final PotionEffectType INSTANT_DAMAGE = of("instant_damage", true);
    public static final PotionEffectType JUMP_BOOST = of("jump_boost", false);
    public static final PotionEffectType NAUSEA = of("nausea", false);
    public static final PotionEffectType REGENERATION = of("regeneration", false);
    public static final PotionEffectType RESISTANCE = of("resistance", false);
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance", false);
    public static final PotionEffectType WATER_BREATHING = of("water_breathing", false);
    public static final PotionEffectType INVISIBILITY = of("invisibility", false);
    public static final PotionEffectType BLINDNESS = of("blindness", false);
    public static final PotionEffectType NIGHT_VISION = of("night_vision", false);
    public static final PotionEffectType HUNGER = of("hunger", false);
    public static final PotionEffectType WEAKNESS = of("weakness", false);
    public static final PotionEffectType POISON = of("poison", false);
    public static final PotionEffectType WITHER = of("wither", false);
    public static final PotionEffectType HEALTH_BOOST = of("health_boost", false);
    public static final PotionEffectType ABSORPTION = of("absorption", false);
    public static final PotionEffectType SATURATION = of("saturation", true);
    public static final PotionEffectType GLOWING = of("glowing", false);
    public static final PotionEffectType LEVITATION = of("levitation", false);
    public static final PotionEffectType LUCK = of("luck", false);
    public static final PotionEffectType UNLUCK = of("unluck", false);
    public static final PotionEffectType SLOW_FALLING = of("slow_falling", false);
    public static final PotionEffectType CONDUIT_POWER = of("conduit_power", false);
    public static final PotionEffectType DOLPHINS_GRACE = of("dolphins_grace", false);
    public static final PotionEffectType BAD_OMEN = of("bad_omen", false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = of("hero_of_the_village", false);
    public static final PotionEffectType DARKNESS = of("darkness", false);
    public static final PotionEffectType TRIAL_OMEN = of("trial_omen", false);
    public static final PotionEffectType RAID_OMEN = of("raid_omen", false);
    public static final PotionEffectType WIND_CHARGED = of("wind_charged", false);
    public static final PotionEffectType WEAVING = of("weaving", false);
    public static final PotionEffectType OOZING = of("oozing", false);
    public static final PotionEffectType INFESTED = of("infested", false);

    private final NamespacedKey key;
    /**
     * Only the key and the instant flag are kept; Bukkit's type also has a colour and an effect
     * category.
     */
    private final boolean instant;

    private PotionEffectType(NamespacedKey key, boolean instant) {
        this.key = key;
        this.instant = instant;
    }

    private static PotionEffectType of(String key, boolean instant) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key), instant);
        BY_KEY.put(type.key, type);
        return type;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    /** The constant's name, e.g. SLOWNESS. */
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    public boolean isInstant() { return instant; }

    public static PotionEffectType getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    public static PotionEffectType getByName(String name) {
        // A null name gives null here, where Bukkit throws IllegalArgumentException.
        return name == null ? null : BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public String toString() { return key.asString(); }
}
