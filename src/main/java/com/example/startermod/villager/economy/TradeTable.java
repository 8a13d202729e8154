package com.example.startermod.villager.economy;

import net.minecraft.class_1792;
import net.minecraft.class_3852;

/**
 * Pure static trade decisions for a villager: whether it trades at all, at
 * which tier, at what emerald price and with how much stock.
 */
public final class TradeTable {

    private TradeTable() {
    }

    /** One stocked offer: what is sold and what it costs. */
    public record CatalogueEntry(class_1792 sell, int sellCount, int baseEmeralds,
                                 class_3852 prof, float skillUnlock) {
    }

    /**
     * Grudge gate: does this villager trade with a player at all. A high
     * grudge, a betrayal, a hostile disposition or a bad village reputation
     * each refuse the trade.
     */
    public static boolean wouldTradeWith(float disposition, float grudge,
                                         boolean betrayed, float villageRep) {
        // The boundaries are inclusive where written that way. A grudge of exactly 0.25 and a
        // disposition of exactly -0.1 still trade, while a reputation of exactly -0.3 refuses.
        return grudge <= 0.25f
            && !betrayed
            && disposition >= -0.1f
            && villageRep > -0.3f;
    }

    /** Trust tier: 2 above disposition 0.6, 1 above 0.3, otherwise 0;
     *  -1 when the trade is refused. */
    public static int tradeTier(float disposition, float grudge, boolean betrayed,
                                float villageRep) {
        if (!wouldTradeWith(disposition, grudge, betrayed, villageRep)) {
            return -1;
        }
        // A disposition of exactly 0.6 gives tier 1, and exactly 0.3 gives tier 0.
        if (disposition > 0.6f) {
            return 2;
        }
        if (disposition > 0.3f) {
            return 1;
        }
        return 0;
    }

    /**
     * Emerald asking price for one offer, kept within 1..64. A higher tier and
     * a better village reputation lower it; trade efficiency scales it up.
     */
    public static int priceFor(int baseEmeralds, int tier, float villageRep,
                               float tradeEfficiency) {
        float standingMult = tier >= 2 ? 0.7f : tier == 1 ? 0.85f : 1.0f;
        float repBonus = clamp01(villageRep) * 0.1f;
        float skillFactor = 0.85f + tradeEfficiency * 0.3f;
        // Worked example: base 10, tier 2, reputation 0.5 and efficiency 0.5 give 10 × 0.7 × 0.95
        // × 1.0 = 6.65, which rounds to 7. A negative reputation clamps to no discount, and the
        // discount is capped at 10%.
        float raw = baseEmeralds * standingMult * (1.0f - repBonus) * skillFactor;
        // Even a base of 0 is charged at least 1 emerald.
        return clampInt(Math.round(raw), 1, 64);
    }

    /** Stock depth for an offer: grows with trade quality and tier, kept
     *  within 2..16. */
    public static int stockFor(int tier, float tradeQuality) {
        // Quality 0.5 at tier 2 gives 4 + 4 + 4 = 12, and quality 1 at tier 2 reaches the 16 cap.
        // A refused tier of -1 adds no bonus.
        int base = 4 + Math.round(tradeQuality * 8.0f);
        int bonus = Math.max(0, tier) * 2;
        return clampInt(base + bonus, 2, 16);
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
