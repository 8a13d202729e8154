// Stand-in for Minecraft's net.minecraft.block.BedBlock (intermediary class_2244).
package net.minecraft;

/** A bed: two blocks (foot and head) facing the same way. */
public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483;

    class_2244(String id) {
        super(id, 0, field_11177, field_9967);
    }
}
