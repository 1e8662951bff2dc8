// Stand-in for the Paper API: the meta of an item: display name, lore, enchantments, flags, custom
// model data, item model, unbreakable, persistent data. Written and read in map form.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, while Bukkit's ItemMeta is an interface, so new ItemMeta() and subclasses
 * of it only work against this stub.
 */
public class ItemMeta implements Cloneable, ConfigurationSerializable {
    /** Legacy § text as Paper reads and writes it, hex colours as §x§r§r§g§g§b§b. */
    protected static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private NamespacedKey itemModel;
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    public void setDisplayName(String name) { displayName = name == null ? null : LEGACY.deserialize(name); }

    public void setLore(List<String> lines) {
        // An empty list is stored as empty lore, so isEmpty() turns false; Bukkit clears the lore
        // for null and empty lists alike.
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(l -> (Component) LEGACY.deserialize(l)).toList());
    }

    /** Levels above the enchantment's maximum are kept too (the plug-in always allows them). */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The flag is ignored; Bukkit, when it is false, stores nothing and returns false for a
        // level outside the enchantment's start-to-maximum range.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment enchantment) { return enchants.remove(enchantment) != null; }
    /**
     * A mutable copy in insertion order; Bukkit returns an immutable map.
     */
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    public void removeItemFlags(ItemFlag... itemFlags) { flags.removeAll(List.of(itemFlags)); }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public void setCustomModelData(Integer data) { customModelData = data; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** True when nothing differs from a fresh meta of the same kind. */
    public boolean isEmpty() {
        return equals(this instanceof SkullMeta ? new SkullMeta() : new ItemMeta());
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(itemModel, m.itemModel)
                && unbreakable == m.unbreakable && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, customModelData, itemModel, unbreakable, data); }

    /** Plain text: "name" [lore | lore] {enchant=level} and whatever else is set. */
    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder sb = new StringBuilder();
        if (displayName != null) sb.append('"').append(plain.serialize(displayName)).append("\" ");
        if (lore != null) sb.append(lore.stream().map(plain::serialize).toList().toString().replace(", ", " | ")).append(' ');
        if (!enchants.isEmpty()) {
            Map<String, Integer> byKey = new LinkedHashMap<>();
            enchants.forEach((e, l) -> byKey.put(e.getKey().getKey(), l));
            sb.append(byKey).append(' ');
        }
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(' ');
        if (unbreakable) sb.append("unbreakable ");
        if (customModelData != null) sb.append("model-data=").append(customModelData).append(' ');
        if (itemModel != null) sb.append("model=").append(itemModel).append(' ');
        if (!data.isEmpty()) sb.append("data=").append(data).append(' ');
        return sb.toString().trim();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", this instanceof SkullMeta ? "SKULL" : "UNSPECIFIC");
        if (displayName != null) map.put("display-name", LEGACY.serialize(displayName));
        if (lore != null) map.put("lore", new ArrayList<>(lore.stream().map(LEGACY::serialize).toList()));
        if (!enchants.isEmpty()) {
            Map<String, Object> byKey = new LinkedHashMap<>();
            enchants.forEach((e, l) -> byKey.put(e.getKey().getKey(), l));
            map.put("enchants", byKey);
        }
        if (!flags.isEmpty()) map.put("ItemFlags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        if (unbreakable) map.put("Unbreakable", true);
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (itemModel != null) map.put("item-model", itemModel.asString());
        if (!data.isEmpty()) map.put("PublicBukkitValues", data.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> map) {
        ItemMeta meta = "SKULL".equals(map.get("meta-type")) ? new SkullMeta() : new ItemMeta();
        if (map.get("display-name") instanceof String s) meta.setDisplayName(s);
        if (map.get("lore") instanceof List<?> l) meta.setLore(l.stream().map(String::valueOf).toList());
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((name, level) -> {
                String n = String.valueOf(name).toLowerCase(Locale.ROOT);
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(n));
                if (ench == null) ench = Enchantment.getByName(n.toUpperCase(Locale.ROOT));
                if (ench != null) meta.enchants.put(ench, ((Number) level).intValue());
            });
        }
        if (map.get("ItemFlags") instanceof List<?> f) f.forEach(x -> meta.flags.add(ItemFlag.valueOf(String.valueOf(x))));
        meta.unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        if (map.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        if (map.get("item-model") instanceof String s) meta.itemModel = NamespacedKey.fromString(s);
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> d) meta.data = PersistentDataContainer.deserialize((Map<String, Object>) d);
        if (meta instanceof SkullMeta skull && map.get("skull-owner") instanceof String s) skull.setOwner(s);
        return meta;
    }
}
