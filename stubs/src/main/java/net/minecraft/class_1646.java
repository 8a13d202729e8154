// Stand-in for Minecraft's net.minecraft.entity.passive.VillagerEntity (intermediary class_1646).
package net.minecraft;

/** A villager. Declares the members the Sapience mixin hooks (mobTick, initDataTracker, interactMob, NBT, onDeath). */
public class class_1646 extends class_1308 {
    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    @Override
    double movementSpeed() { return 0.5; }

    /** mobTick: vanilla's villager AI reduced to idle wandering now and then. */
    @Override
    protected void method_5958(class_3218 world) {
        if (!method_5942().method_6357()) return;
        java.util.Random random = java.util.concurrent.ThreadLocalRandom.current();
        if (random.nextInt(120) != 0) return;
        int x = method_31477() + random.nextInt(17) - 8, z = method_31479() + random.nextInt(17) - 8;
        method_5942().method_6337(x + 0.5, world.method_8624(class_2902.class_2903.field_13203, x, z), z + 0.5, 0.5);
    }

    /** initDataTracker */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
    }

    /** interactMob: vanilla opens the trade screen (recorded on the player); babies only shake their heads. */
    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!method_6109()) player.openTradeScreenWith = this;
        return class_1269.field_5812;
    }

    /** writeCustomDataToNbt */
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
    }

    /** readCustomDataFromNbt */
    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
    }

    /** onDeath */
    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
    }
}
