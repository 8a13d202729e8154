// Stand-in for Minecraft's net.minecraft.block.entity.BlockEntity (intermediary class_2586).
package net.minecraft;

/** Extra data attached to a placed block (made by class_2248.newBlockEntity). */
public abstract class class_2586 {
    private final class_2338 pos;

    protected class_2586(class_2338 pos) {
        this.pos = pos.method_10062();
    }

    /** getPos */
    public class_2338 method_11016() { return pos; }

    /** markDirty: nothing to schedule, the world keeps the live object. */
    public void method_5431() {}
}
