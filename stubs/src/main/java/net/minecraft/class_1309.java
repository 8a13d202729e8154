// Stand-in for Minecraft's net.minecraft.entity.LivingEntity (intermediary class_1309).
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** A living entity: health, damage with the Fabric damage events, death, equipment, item use and knockback. */
public abstract class class_1309 extends class_1297 {
    private static final float MAX_HEALTH = 20f;

    /** Ticks left of the hurt animation (10 after a hit). */
    public int field_6235;
    /** Ticks since death; the entity is removed at 20. */
    public int field_6213;
    private float health = MAX_HEALTH;
    private boolean dead;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1268 activeHand;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    // ---- health and damage ----

    public float method_6032() { return health; }

    /** setHealth, clamped to [0, max]. */
    public void method_6033(float health) { this.health = Math.max(0f, Math.min(health, method_6063())); }

    public float method_6063() { return MAX_HEALTH; }

    /** isDead */
    public boolean method_29504() { return health <= 0f; }

    @Override
    public boolean method_5805() { return !method_31481() && health > 0f; }

    /** Whether this source cannot hurt it at all (creative players). */
    boolean isInvulnerableTo(class_1282 source) { return false; }

    /**
     * damage: ALLOW_DAMAGE (false cancels), a raised shield facing the attacker blocks it, health drops,
     * the attacker and hurt time are recorded, AFTER_DAMAGE fires (as in Fabric, not for the killing
     * blow), and at 0 health onDeath runs.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (isInvulnerableTo(source) || method_31481() || method_29504()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float base = amount;
        boolean blocked = amount > 0 && blockedByShield(source);
        if (blocked) amount = 0;
        if (source.method_5529() instanceof class_1309 by) {
            attacker = by;
            lastAttackedTime = field_6012;
        }
        if (amount > 0) {
            field_6235 = 10;
            health = Math.max(0f, health - amount);
            // Vanilla pushes the victim away from whoever hit it.
            class_1297 by = source.method_5529();
            if (by != null) method_6005(0.4, by.method_23317() - method_23317(), by.method_23321() - method_23321());
        }
        if (method_29504()) {
            method_6078(source);
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, blocked);
        }
        return !blocked;
    }

    /** A shield in use stops damage coming from an attacker in front of the entity. */
    private boolean blockedByShield(class_1282 source) {
        class_243 from = source.method_5510();
        if (!method_6039() || from == null) return false;
        class_243 toMe = method_19538().method_1020(from);
        class_243 flat = new class_243(toMe.field_1352, 0, toMe.field_1350).method_1029();
        return flat.method_1026(method_5828(1f)) < 0;
    }

    /** onDeath: tells the killer (onKilledOther) and marks the entity dead; it is removed 20 ticks later. */
    public void method_6078(class_1282 source) {
        if (method_31481() || dead) return;
        dead = true;
        method_18380(class_4050.field_18082);
        class_1297 killer = source.method_5529();
        if (killer != null && method_37908() instanceof class_3218 sw) killer.method_5874(sw, this);
    }

    /** Host: back to life at full health (a player respawning). */
    void revive() {
        dead = false;
        health = method_6063();
        field_6213 = 0;
        attacker = null;
        method_18380(class_4050.field_18076);
    }

    /** getAttacker: who hurt it in the last 100 ticks (nullable). */
    public class_1309 method_6065() { return attacker; }

    /** takeKnockback: pushed away from (x, z), which points at the attacker. */
    public void method_6005(double strength, double x, double z) {
        if (strength <= 0) return;
        if (x * x + z * z < 1.0E-5) {
            x = Math.random() - 0.5;
            z = Math.random() - 0.5;
        }
        class_243 v = method_18798();
        class_243 d = new class_243(x, 0, z).method_1029().method_1021(strength);
        method_18800(v.field_1352 / 2 - d.field_1352,
            method_24828() ? Math.min(0.4, v.field_1351 / 2 + strength) : v.field_1351,
            v.field_1350 / 2 - d.field_1350);
    }

    /** canSee: within 128 blocks and no colliding block on the line between the eyes. */
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908()) return false;
        class_243 from = method_33571(), to = other.method_33571();
        double dist = from.method_1022(to);
        if (dist > 128) return false;
        class_2338 last = null;
        for (double t = 0; t <= dist; t += 0.25) {
            class_2338 p = class_2338.method_49637(from.field_1352 + (to.field_1352 - from.field_1352) * t / dist,
                from.field_1351 + (to.field_1351 - from.field_1351) * t / dist,
                from.field_1350 + (to.field_1350 - from.field_1350) * t / dist);
            if (p.equals(last)) continue;
            last = p;
            if (method_37908().method_8320(p).collides()) return false;
        }
        return true;
    }

    /** swingHand: an animation only. */
    public void method_6104(class_1268 hand) {
    }

    public boolean method_6113() { return false; }

    public boolean method_6109() { return false; }

    @Override
    boolean breathes() { return true; }

    // ---- equipment and item use ----

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    /** setCurrentHand: starts using the item in that hand (nothing for an empty hand). */
    public void method_6019(class_1268 hand) {
        if (!method_5998(hand).method_7960() && activeHand == null) activeHand = hand;
    }

    public boolean method_6115() { return activeHand != null; }

    /** getActiveHand: MAIN_HAND when not using anything, as in vanilla. */
    public class_1268 method_6058() { return activeHand != null ? activeHand : class_1268.field_5808; }

    public void method_6021() { activeHand = null; }

    /** isBlocking: using a shield. */
    public boolean method_6039() {
        return activeHand != null && method_5998(activeHand).method_31574(class_1802.field_8255);
    }

    // ---- ticking ----

    /** Whether the body is removed 20 ticks after death (players stay until respawned). */
    boolean removeWhenDead() { return true; }

    @Override
    void tickAi() {
        if (field_6235 > 0) field_6235--;
        if (method_29504()) {
            activeHand = null;
            if (++field_6213 >= 20 && removeWhenDead()) method_31472();
            return;
        }
        if (activeHand != null && method_5998(activeHand).method_7960()) activeHand = null;
        if (attacker != null && (!attacker.method_5805() || field_6012 - lastAttackedTime > 100)) attacker = null;
    }

    // ---- NBT ----

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10548("Health", health);
        nbt.method_10569("HurtTime", field_6235);
        nbt.method_10569("DeathTime", field_6213);
        class_2487 eq = new class_2487();
        for (Map.Entry<class_1304, class_1799> e : equipment.entrySet()) {
            if (!e.getValue().method_7960()) eq.method_10566(e.getKey().name(), e.getValue().method_57358(method_37908().method_30349()));
        }
        nbt.method_10566("equipment", eq);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("Health")) health = nbt.method_10583("Health");
        field_6235 = nbt.method_10550("HurtTime");
        field_6213 = nbt.method_10550("DeathTime");
        dead = health <= 0f;
        class_2487 eq = nbt.method_10562("equipment");
        for (class_1304 slot : class_1304.values()) {
            class_2520 tag = eq.method_10580(slot.name());
            method_5673(slot, tag == null ? class_1799.field_8037
                : class_1799.method_57360(method_37908().method_30349(), tag).orElse(class_1799.field_8037));
        }
    }
}
