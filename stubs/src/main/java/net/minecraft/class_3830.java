// Stand-in for Minecraft's net.minecraft.block.SweetBerryBushBlock (intermediary class_3830).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** A sweet berry bush growing through ages 0..3; berries from age 2. */
public class class_3830 extends class_2248 {
    public static final class_2758 field_17000 = class_2741.field_12497;

    class_3830(String id) {
        super(id, PLANT | PASSABLE, field_17000);
    }

    /** Age 3: 2..3 berries, age 2: 1..2, younger: nothing (as the vanilla loot table). */
    @Override
    List<class_1799> drops(class_2680 state) {
        int age = state.method_11654(field_17000);
        List<class_1799> out = new ArrayList<>();
        if (age >= 2) out.add(new class_1799(class_1802.field_16998, age - 1 + ThreadLocalRandom.current().nextInt(2)));
        return out;
    }
}
