/*
 * Lists the conditions that LocatorBarAPI lets callers enable or disable for each viewer,
 * including ALL.
 */
package dev.solsavia.locatorbarapi;

public enum LocatorBarCondition {

    SNEAKING,

    INVISIBLE,

    PUMPKIN,

    MOB_HEAD,

    HEAD_WEARABLE,

    SPECTATOR,

    VANISHED,

    SAME_VEHICLE,

    SWIMMING,

    GLIDING,

    SLEEPING,

    CREATIVE,

    ADVENTURE,

    SURVIVAL,

    NON_SURVIVAL,

    ALL
}
