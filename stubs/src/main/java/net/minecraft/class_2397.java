// Stand-in for Minecraft's net.minecraft.block.LeavesBlock (intermediary class_2397).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** Leaves: now and then drop their tree's sapling or a stick. */
public class class_2397 extends class_2248 {
    private final String sapling;

    class_2397(String id, String sapling) {
        super(id, 0);
        this.sapling = sapling;
    }

    /** 5% a sapling, else 2% one or two sticks (vanilla's chances without fortune). */
    @Override
    List<class_1799> drops(class_2680 state) {
        List<class_1799> out = new ArrayList<>();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        double roll = r.nextDouble();
        // One roll; vanilla rolls sapling and sticks independently.
        if (roll < 0.05) out.add(new class_1799(item(sapling)));
        else if (roll < 0.07) out.add(new class_1799(class_1802.field_8600, 1 + r.nextInt(2)));
        return out;
    }
}
