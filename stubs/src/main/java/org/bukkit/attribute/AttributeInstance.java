// Stand-in for the Paper API: one attribute of an entity: base value plus modifiers, computed as in vanilla.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }

    public void addModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.getKey(), modifier);
    }

    public void removeModifier(AttributeModifier modifier) { modifiers.remove(modifier.getKey()); }

    /** Base plus ADD_NUMBER, times (1 + all ADD_SCALAR), times each (1 + MULTIPLY_SCALAR_1), clamped. */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) result += value * m.getAmount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) result *= 1 + m.getAmount();
        }
        // A NaN result stays NaN through this clamp, whereas vanilla's ranged attributes turn NaN
        // into their minimum.
        return attribute.clamp(result);
    }
}
