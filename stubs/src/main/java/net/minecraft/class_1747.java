// Stand-in for Minecraft's net.minecraft.item.BlockItem (intermediary class_1747).
package net.minecraft;

/** The item that places a block; the block's asItem() answers with it. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    class_1747(class_2248 block, int maxCount) {
        super(maxCount);
        this.block = block;
        if (block.item == null) block.item = this;
    }

    /** getBlock */
    public class_2248 method_7711() { return block; }
}
