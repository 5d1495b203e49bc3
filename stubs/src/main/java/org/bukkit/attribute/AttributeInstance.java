// Stand-in for Bukkit's AttributeInstance: an entity's value of one attribute, without modifiers.
package org.bukkit.attribute;

public class AttributeInstance {

    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() { return baseValue; }

    public void setBaseValue(double value) { this.baseValue = value; }
}
