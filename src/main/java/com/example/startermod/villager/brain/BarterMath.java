package com.example.startermod.villager.brain;

import com.example.startermod.villager.inventory.VillagerInventory;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

/**
 * Pure barter decision logic. A villager offers what it has plenty of AND what
 * the other side obviously lacks.
 */
public final class BarterMath {
    private BarterMath() {}

    /** The item this inventory has most surplus of relative to the other side. Null if nothing qualifies. */
    public static class_1792 surplusItem(VillagerInventory mine, VillagerInventory theirs) {
        class_1792 best = null;
        int bestScore = 0;
        // Several stacks of one item repeat the same total and score; the strict comparison below
        // keeps the first.
        for (class_1799 s : mine.getAllItems()) {
            class_1792 it = s.method_7909();
            int have = mine.countItem(it);
            int theyHave = theirs.countItem(it);
            // Example: 12 held against their 3 scores 9. Anything that passes scores at least 5,
            // so the 0 start is always beaten.
            if (have < 8 || theyHave >= 4) continue;
            int score = have - theyHave;
            if (score > bestScore) {
                bestScore = score;
                best = it;
            }
        }
        return best;
    }

    /** A trade is possible iff each side has a surplus the other lacks and the two items differ. */
    public static boolean canTrade(VillagerInventory a, VillagerInventory b) {
        class_1792 iGive = surplusItem(a, b);
        class_1792 iGet = surplusItem(b, a);
        // Items are compared by reference.
        return iGive != null && iGet != null && iGive != iGet;
    }
}
