// Stand-in for the Paper API: display entities (brightness, transformation, teleport smoothing).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    Brightness getBrightness();
    void setBrightness(Brightness brightness);
    int getTeleportDuration();
    void setTeleportDuration(int duration);

    /** Block and sky light levels (0-15) a display is drawn with. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Light levels must be 0-15");
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
