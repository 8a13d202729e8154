// Stand-in for Minecraft's net.minecraft.block.CropBlock (intermediary class_2302).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** A crop (wheat) growing through ages 0..7 on farmland. */
public class class_2302 extends class_2248 {
    public static final class_2758 field_10835 = class_2741.field_12556;

    class_2302(String id) {
        super(id, CROP | PASSABLE, field_10835);
    }

    /** isMature */
    public boolean method_9825(class_2680 state) { return state.method_11654(field_10835) >= 7; }

    /** Mature: 1 wheat and 1..3 seeds; younger: 1 seed. */
    @Override
    List<class_1799> drops(class_2680 state) {
        List<class_1799> out = new ArrayList<>();
        if (method_9825(state)) out.add(new class_1799(class_1802.field_8861));
        out.add(new class_1799(class_1802.field_8317, method_9825(state) ? 1 + ThreadLocalRandom.current().nextInt(3) : 1));
        return out;
    }
}
