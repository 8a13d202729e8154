// Stand-in for Minecraft's net.minecraft.entity.ai.control.JumpControl (intermediary class_1334).
package net.minecraft;

/** Makes a mob jump on its next tick when it stands on ground or swims. */
public class class_1334 {
    private final class_1308 mob;
    private boolean active;

    class_1334(class_1308 mob) {
        this.mob = mob;
    }

    /** setActive */
    public void method_6233() { active = true; }

    void tick() {
        if (active && (mob.method_24828() || mob.method_5799())) {
            class_243 v = mob.method_18798();
            // Fixed 0.42 lift; vanilla also applies jump boost.
            mob.method_18800(v.field_1352, 0.42, v.field_1350);
        }
        active = false;
    }
}
