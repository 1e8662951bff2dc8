// Stand-in for the Paper API: look-up of keyed game objects by key.
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

@FunctionalInterface
public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> MOB_EFFECT = PotionEffectType::getByKey;

    /** The object with this key, or null. */
    T get(NamespacedKey key);
}
