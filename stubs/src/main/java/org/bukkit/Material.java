// Stand-in for the Paper API: item and block types (the ones the plug-in, its configs and the console use).
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR('a'), CAVE_AIR('a'), VOID_AIR('a'),
    STONE('s'), COBBLESTONE('s'), DIRT('s'), GRASS_BLOCK('s'), SAND('s'), GRAVEL('s'), BEDROCK('s'),
    OBSIDIAN('s'), OAK_LOG('s'), OAK_PLANKS('s'), GLASS('s'), GRAY_STAINED_GLASS_PANE('s'),
    CHEST('s'), ENDER_CHEST('s'), BARREL('s'), SHULKER_BOX('S'), HOPPER('s'), FURNACE('s'),
    CRAFTING_TABLE('s'), BARRIER('s'), DRAGON_EGG('s'), CARVED_PUMPKIN('s'),
    WATER('b'), LAVA('b'), TORCH('b'), SHORT_GRASS('b'),
    PLAYER_HEAD('s'), PLAYER_WALL_HEAD('s'), ZOMBIE_HEAD('s'), ZOMBIE_WALL_HEAD('s'),
    SKELETON_SKULL('s'), SKELETON_WALL_SKULL('s'), WITHER_SKELETON_SKULL('s'), WITHER_SKELETON_WALL_SKULL('s'),
    CREEPER_HEAD('s'), CREEPER_WALL_HEAD('s'), PIGLIN_HEAD('s'), PIGLIN_WALL_HEAD('s'),
    DRAGON_HEAD('s'), DRAGON_WALL_HEAD('s'),
    BLACK_DYE('i'), LIME_DYE('i'), RED_DYE('i'), BOOK('i'), PAPER('i'), NETHER_STAR('i'), DIAMOND('i'), EMERALD('i'), IRON_INGOT('i'),
    GOLD_INGOT('i'), NETHERITE_INGOT('i'), ARROW('i'), COOKED_BEEF('i'), GOLDEN_APPLE('i'), BREAD('i'), EXPERIENCE_BOTTLE('i'),
    ENDER_PEARL('p'), SNOWBALL('p'),
    MACE('1'), DIAMOND_SPEAR('1'), WOODEN_SWORD('1'), IRON_SWORD('1'), DIAMOND_SWORD('1'), NETHERITE_SWORD('1'),
    DIAMOND_AXE('1'), NETHERITE_AXE('1'), DIAMOND_PICKAXE('1'), BOW('1'), CROSSBOW('1'), TRIDENT('1'), SHIELD('1'),
    TOTEM_OF_UNDYING('1'), ELYTRA('1'), POTION('1'), SPLASH_POTION('1'),
    DIAMOND_HELMET('1'), DIAMOND_CHESTPLATE('1'), DIAMOND_LEGGINGS('1'), DIAMOND_BOOTS('1'),
    NETHERITE_HELMET('1'), NETHERITE_CHESTPLATE('1'), NETHERITE_LEGGINGS('1'), NETHERITE_BOOTS('1');

    /** a = air, b = block, s = solid block, S = solid block stacking to 1, i = item, p = item stacking to 16, 1 = item stacking to 1. */
    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() { return kind == 'a'; }
    public boolean isSolid() { return kind == 's' || kind == 'S'; }
    public int getMaxStackSize() { return kind == '1' || kind == 'S' ? 1 : kind == 'p' ? 16 : 64; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** The block state of this block type (just its material here). */
    public BlockData createBlockData() {
        Material material = this;
        // Block data is made for any constant, items included; getAsString gives only the key,
        // such as "minecraft:chest", without the bracketed block properties Paper adds, and clone
        // hands back the same object.
        return new BlockData() {
            @Override public Material getMaterial() { return material; }
            @Override public String getAsString() { return material.getKey().asString(); }
            @Override public BlockData clone() { return this; }
        };
    }

    /** "diamond sword", "minecraft:diamond_sword" or "DIAMOND_SWORD"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit throws IllegalArgumentException. Bukkit also
        // deletes non-word characters instead of turning hyphens into underscores, so
        // "diamond-sword" matches here but gives null in Paper.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
