// Stand-in for Minecraft's net.minecraft.inventory.Inventory (intermediary class_1263).
package net.minecraft;

/** A fixed number of item slots. */
public interface class_1263 {
    /** size */
    int method_5439();

    /** getStack */
    class_1799 method_5438(int slot);

    /** setStack */
    void method_5447(int slot, class_1799 stack);

    /** markDirty */
    void method_5431();
}
