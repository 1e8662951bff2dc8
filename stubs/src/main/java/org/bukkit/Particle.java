// Stand-in for the Paper API: particle kinds (the ones the plug-in and its configs name, plus a few common ones).
package org.bukkit;

public enum Particle {
    ASH, BLOCK, CLOUD, CRIT, DUST, ELECTRIC_SPARK, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, GUST_EMITTER_LARGE,
    HAPPY_VILLAGER, HEART, LARGE_SMOKE, SMOKE, SOUL, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, TRIAL_SPAWNER_DETECTION,
    WHITE_ASH, WITCH;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
