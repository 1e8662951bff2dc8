// Stand-in for the Paper API: a keyed change to an attribute's value.
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.NamespacedKey;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey(); }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    @Override
    public boolean equals(Object o) {
        // Equality compares key, amount and operation only; Bukkit's modifiers also compare their
        // equipment slot group, which this stub lacks.
        return o instanceof AttributeModifier m && key.equals(m.key) && amount == m.amount && operation == m.operation;
    }

    @Override
    public int hashCode() { return Objects.hash(key, amount, operation); }

    @Override
    public String toString() { return key + " " + operation + " " + amount; }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
