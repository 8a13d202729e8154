// Stand-in for Minecraft's net.minecraft.entity.mob.MobEntity (intermediary class_1308).
package net.minecraft;

/** A mob: navigation, look and jump controls, the baby flag, and mobTick on server worlds. */
public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408(this);
    private final class_1333 lookControl = new class_1333(this);
    private final class_1334 jumpControl = new class_1334(this);
    private boolean baby;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    /** The movement-speed attribute: blocks per tick at navigation speed 1.0 is half of it. */
    double movementSpeed() { return 0.25; }

    public class_1408 method_5942() { return navigation; }

    public class_1333 method_5988() { return lookControl; }

    public class_1334 method_5993() { return jumpControl; }

    public void method_7217(boolean baby) { this.baby = baby; }

    @Override
    public boolean method_6109() { return baby; }

    @Override
    public float method_17681() { return baby ? super.method_17681() * 0.5f : super.method_17681(); }

    @Override
    public float method_17682() { return baby ? super.method_17682() * 0.5f : super.method_17682(); }

    /** mobTick: the mob's own AI, run each tick on server worlds. */
    protected void method_5958(class_3218 world) {
    }

    /** interactMob: what a right-click by a player does. */
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return method_5805() ? method_5992(player, hand) : class_1269.field_5811;
    }

    /** As in vanilla's tickNewAi: mobTick, then navigation and jumping, before the movement. */
    @Override
    void tickAi() {
        super.tickAi();
        if (!method_5805()) return;
        if (method_37908() instanceof class_3218 sw) method_5958(sw);
        navigation.tick();
        jumpControl.tick();
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("IsBaby", baby);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        baby = nbt.method_10577("IsBaby");
    }
}
