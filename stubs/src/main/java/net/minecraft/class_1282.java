// Stand-in for Minecraft's net.minecraft.entity.damage.DamageSource (intermediary class_1282).
package net.minecraft;

/** A damage source: the damage type's message id and the attacking entity, if any. */
public class class_1282 {
    private final String name;
    private final class_1297 attacker;

    /** Host: a source of the damage type with this message id ("mob", "player", "generic", "drown", ...). */
    public class_1282(String name, class_1297 attacker) {
        this.name = name;
        this.attacker = attacker;
    }

    /** getAttacker (nullable) */
    public class_1297 method_5529() { return attacker; }

    /** getName: the message id of the damage type. */
    public String method_5525() { return name; }

    /** getPosition: where the damage comes from (the attacker), or null. */
    public class_243 method_5510() { return attacker == null ? null : attacker.method_19538(); }

    @Override
    public String toString() { return "DamageSource (" + name + ")"; }
}
