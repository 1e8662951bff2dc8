package dev.solsavia.locatorbarapi;

/**
 * Supported locator bar waypoint icon styles.
 */
public enum WaypointStyle {
    /** The default waypoint style. */
    DEFAULT,
    /** The "bowtie" waypoint style. */
    BOWTIE,
}
