// Stand-in for Minecraft's net.minecraft.client.render.entity.VillagerEntityRenderer (intermediary class_963).
package net.minecraft;

/** The villager renderer (mixin target of the mod's armour capture). */
public class class_963 extends class_922<class_1646, class_10080, class_620> {

    public class_963(class_5617.class_5618 context) {
        super(new class_620(context.method_32167(class_5602.VILLAGER)));
    }

    @Override
    public class_10080 createRenderState() {
        return new class_10080();
    }

    /** updateRenderState; declared here with the villager descriptor because the mod's mixin targets it. */
    @Override
    public void method_62354(class_1646 villager, class_10080 state, float tickDelta) {
        state.x = villager.method_23317();
        state.y = villager.method_23318();
        state.z = villager.method_23321();
    }
}
