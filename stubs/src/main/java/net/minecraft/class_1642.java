// Stand-in for Minecraft's net.minecraft.entity.mob.ZombieEntity (intermediary class_1642).
package net.minecraft;

/** A zombie: chases the nearest villager or non-creative player and hits it; killed villagers turn into zombie villagers. */
public class class_1642 extends class_1588 {
    private static final double FOLLOW_RANGE = 32, ATTACK_REACH = 1.5;
    private static final float ATTACK_DAMAGE = 3f;
    private int attackCooldown;

    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
    }

    @Override
    double movementSpeed() { return 0.23; }

    /** mobTick: walk to the nearest target within 32 blocks and strike it every 20 ticks within reach. */
    @Override
    protected void method_5958(class_3218 world) {
        if (attackCooldown > 0) attackCooldown--;
        class_1309 target = findTarget(world);
        if (target == null) return;
        method_5988().method_6226(target, 30f, 30f);
        double reach = ATTACK_REACH + target.method_17681() / 2;
        if (method_5858(target) <= reach * reach) {
            method_5942().method_6340();
            if (attackCooldown <= 0) {
                attackCooldown = 20;
                method_6104(class_1268.field_5808);
                target.method_64397(world, method_48923().method_48812(this), ATTACK_DAMAGE);
            }
        } else if (method_5942().method_6357() || field_6012 % 10 == 0) {
            method_5942().method_6335(target, 1.0);
        }
    }

    private class_1309 findTarget(class_3218 world) {
        class_1309 best = null;
        double bestSq = FOLLOW_RANGE * FOLLOW_RANGE;
        for (class_1297 e : world.method_8335(this, method_5829().method_1014(FOLLOW_RANGE))) {
            boolean prey = e instanceof class_1646 || e instanceof class_1657 p && !p.method_7337() && !p.method_7325();
            double d = method_5858(e);
            if (prey && e.method_5805() && d < bestSq) {
                best = (class_1309) e;
                bestSq = d;
            }
        }
        return best;
    }

    /** onKilledOther: a killed villager becomes a zombie villager (vanilla on hard difficulty); false = no drops. */
    @Override
    public boolean method_5874(class_3218 world, class_1309 other) {
        if (!(other instanceof class_1646 villager)) return true;
        class_1641 zv = class_1299.field_6054.create(world);
        zv.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321(),
            villager.method_36454(), villager.method_36455());
        zv.method_5665(villager.method_5797());
        zv.method_7217(villager.method_6109());
        villager.method_31472();
        world.method_8649(zv);
        return false;
    }
}
