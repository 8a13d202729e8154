package com.example.startermod.villager.spatial;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

public final class SpatialQuery {
    private SpatialQuery() {}

    /**
     * Even divisions of the circle. Returns {@code (slotIndex mod total) / total}
     * as a fraction of a full turn, with {@code total} clamped to at least 1;
     * negative indices wrap around.
     */
    public static double evenSlotTurns(int slotIndex, int totalSlots) {
        if (totalSlots < 1) totalSlots = 1;
        int idx = ((slotIndex % totalSlots) + totalSlots) % totalSlots;
        return idx / (double) totalSlots;
    }

    /**
     * Evenly distribute {@code totalSlots} people around {@code center} at {@code
     * radius} blocks. Slot positions are offset by {@code baseTurns} of a full
     * turn. If a slot has no standable column, nearby offsets are tried, then
     * the radius shrinks. Null if nothing fits.
     */
    public static class_2338 ringSlot(class_1937 world,
            class_243 center, double radius, int slotIndex, int totalSlots, double baseTurns) {
        if (totalSlots < 1) totalSlots = 1;
        double base = baseTurns + evenSlotTurns(slotIndex, totalSlots);
        // Fraction-of-turn offsets: the slot itself, then ±half a slot, then ±1,
        // then ±1.5 slot, positive side first.
        double[] offsets = {0.0, 0.5 / totalSlots, -0.5 / totalSlots,
                            1.0 / totalSlots, -1.0 / totalSlots,
                            1.5 / totalSlots, -1.5 / totalSlots};
        int yGuess = (int) Math.floor(center.field_1351);
        // Try the requested radius first; if every offset there is blocked,
        // tighten in 0.5 increments down to 1.5.
        for (double r = radius; r >= 1.5; r -= 0.5) {
            for (double off : offsets) {
                double theta = (base + off) * Math.PI * 2.0;
                int x = (int) Math.floor(center.field_1352 + Math.cos(theta) * r);
                int z = (int) Math.floor(center.field_1350 + Math.sin(theta) * r);
                var col = standableColumn(world, x, yGuess, z);
                if (col != null) return col;
            }
        }
        return null;
    }

    private static class_2338 standableColumn(class_1937 world, int x, int yGuess, int z) {
        for (int dy = 2; dy >= -3; dy--) {
            class_2338 g = new class_2338(x, yGuess + dy, z);
            // Solid footing without fluid below; air without fluid at g, and air above g.
            class_2680 below = world.method_8320(g.method_10074());
            if (!below.method_26212(world, g.method_10074())) continue;
            if (!below.method_26227().method_15769()) continue;
            if (!world.method_8320(g).method_26215()) continue;
            if (!world.method_8320(g).method_26227().method_15769()) continue;
            if (!world.method_8320(g.method_10084()).method_26215()) continue;
            return g;
        }
        return null;
    }

    /**
     * Cosine of the angle between {@code from→a} and {@code from→b}, in
     * {@code [-1, 1]}; 0 when either vector is (nearly) zero length.
     */
    public static double facingDot(class_243 from, class_243 a, class_243 b) {
        class_243 va = a.method_1020(from);
        class_243 vb = b.method_1020(from);
        double la = va.method_1033();
        double lb = vb.method_1033();
        if (la < 1.0e-6 || lb < 1.0e-6) return 0.0;
        return va.method_1026(vb) / (la * lb);
    }

    /** Nearest-first comparison; ties are broken by UUID. */
    public static int byDistanceThenUuid(double squaredDistA, UUID idA,
            double squaredDistB, UUID idB) {
        int d = Double.compare(squaredDistA, squaredDistB);
        return d != 0 ? d : idA.compareTo(idB);
    }
}
