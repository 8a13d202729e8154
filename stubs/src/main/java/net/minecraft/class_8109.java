// Stand-in for Minecraft's net.minecraft.entity.damage.DamageSources (intermediary class_8109).
package net.minecraft;

/** Factory of the common damage sources of a world. */
public class class_8109 {
    /** mobAttack */
    public class_1282 method_48812(class_1309 attacker) { return new class_1282("mob", attacker); }

    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) { return new class_1282("player", attacker); }
}
