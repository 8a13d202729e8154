// Stand-in for Minecraft's net.minecraft.util.hit.BlockHitResult (intermediary class_3965).
package net.minecraft;

/** Where a player's click hit a block. */
public class class_3965 {
    private final class_2338 pos;

    /** Host: a hit on the block at pos. */
    public class_3965(class_2338 pos) {
        this.pos = pos;
    }

    /** getBlockPos */
    public class_2338 method_17777() { return pos; }
}
