// Stand-in for the Paper API: a potion effect (type, duration in ticks, amplifier, display flags); a value type.
package org.bukkit.potion;

import java.util.Objects;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // No null check on the type here; Bukkit's constructor rejects a null type.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true);
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }

    /** The same effect with another duration (the server counts it down this way). */
    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && type == e.type && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles && icon == e.icon;
    }

    @Override
    public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }

    @Override
    public String toString() { return type.getKey().getKey() + ":" + duration + "t-x" + amplifier; }
}
