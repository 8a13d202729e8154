// Stand-in for Minecraft's net.minecraft.block.entity.ChestBlockEntity (intermediary class_2595).
package net.minecraft;

/** A chest's 27 slots. */
public class class_2595 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> items = class_2371.method_10213(27, class_1799.field_8037);

    public class_2595(class_2338 pos) {
        super(pos);
    }

    @Override
    public int method_5439() { return items.size(); }

    @Override
    public class_1799 method_5438(int slot) { return items.get(slot); }

    /**
     * Stores the stack as given, without vanilla's count capping or markDirty call.
     */
    @Override
    public void method_5447(int slot, class_1799 stack) { items.set(slot, stack); }
}
