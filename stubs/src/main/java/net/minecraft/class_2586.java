// Stand-in for Minecraft's net.minecraft.block.entity.BlockEntity (intermediary class_2586).
package net.minecraft;

/** Extra data attached to a placed block (made by class_2248.newBlockEntity). */
public abstract class class_2586 {
    /** Made for the block at pos; nothing asks a block entity where it is, so the position is not kept. */
    protected class_2586(class_2338 pos) {
    }

    /** markDirty: nothing to schedule, the world keeps the live object. */
    public void method_5431() {}
}
