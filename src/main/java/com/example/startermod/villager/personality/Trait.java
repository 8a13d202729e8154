package com.example.startermod.villager.personality;

import java.util.ArrayList;
import java.util.List;

/**
 * Named character traits, derived live from a villager's Big-Five Personality.
 *
 * Each trait fires only when the underlying score is clearly into its band;
 * the zone between the two fires neither, and contributes the unremarkable middle.
 *
 * Derived from the traits they sit on, so they re-derive as personality drifts.
 */
public enum Trait {
    // --- Bravery / anxiety ---
    BRAVE("Brave", "the Brave"),
    COWARDLY("Timid", "the Timid"),

    // --- Agreeableness ---
    KIND("Kind", "the Kind"),
    COLD("Cold", "the Cold"),

    // --- Work ethic ---
    DILIGENT("Diligent", "the Diligent"),
    LAZY("Easygoing", "the Easygoing"),

    // --- Exploration / sociability ---
    CURIOUS("Curious", "the Curious"),
    CAUTIOUS("Cautious", "the Cautious"),
    SOCIABLE("Sociable", "the Sociable"),
    SOLITARY("Solitary", "the Solitary"),

    // --- Imagination vs discipline ---
    CREATIVE("Creative", "the Maker"),

    // --- Emotional stability ---
    HOTHEADED("Hot-headed", "the Hot-Head"),
    EVEN_TEMPERED("Even-tempered", "the Steady"),

    // --- Leadership (a cluster of traits, not one axis) ---
    BORN_LEADER("Born Leader", "the Leader");

    /** Adjective form, used in the comma-joined description. */
    public final String label;
    /** Noun form, used as an epithet ("the Brave"). */
    public final String epithet;

    Trait(String label, String epithet) {
        this.label = label;
        this.epithet = epithet;
    }

    /** The traits a villager clearly shows, in fixed check order. Empty = unremarkable. */
    public static List<Trait> of(Personality p) {
        List<Trait> t = new ArrayList<>();

        // Check order sets list order. title and epithetOf use the first entry, and describe keeps
        // only three, so later traits such as CAUTIOUS drop out first.
        if (p.getBravery() > 0.72f) t.add(BRAVE);
        else if (p.getBravery() < 0.30f) t.add(COWARDLY);

        if (p.getAgreeableness() > 0.72f) t.add(KIND);
        else if (p.getAgreeableness() < 0.28f) t.add(COLD);

        if (p.getWorkEthic() > 0.72f) t.add(DILIGENT);
        else if (p.getWorkEthic() < 0.30f) t.add(LAZY);

        if (p.getLeadership() > 0.72f) t.add(BORN_LEADER);

        if (p.getCuriosity() > 0.72f) t.add(CURIOUS);

        if (p.getSociability() > 0.72f) t.add(SOCIABLE);
        else if (p.getSociability() < 0.28f) t.add(SOLITARY);

        if (p.getCreativity() > 0.72f) t.add(CREATIVE);

        if (p.getNeuroticism() < 0.28f) t.add(EVEN_TEMPERED);
        else if (p.getNeuroticism() > 0.72f && p.getAgreeableness() < 0.40f) t.add(HOTHEADED);

        // This reads anxiety proneness rather than bravery, so it can appear alongside COWARDLY.
        if (p.getAnxietyProneness() > 0.72f) t.add(CAUTIOUS);

        return t;
    }

    /** Up to three trait labels, comma-joined; "Unremarkable" if none. */
    public static String describe(Personality p) {
        List<Trait> t = of(p);
        if (t.isEmpty()) return "Unremarkable";
        StringBuilder sb = new StringBuilder();
        int n = Math.min(3, t.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(", ");
            sb.append(t.get(i).label);
        }
        return sb.toString();
    }

    /** Label of the first trait shown; null if unremarkable. */
    public static String title(Personality p) {
        List<Trait> t = of(p);
        // For an unremarkable villager this returns null, not "Unremarkable", so callers must
        // handle null.
        return t.isEmpty() ? null : t.get(0).label;
    }

    /** Epithet of the first trait shown ("the Brave"); null if unremarkable. */
    public static String epithetOf(Personality p) {
        List<Trait> t = of(p);
        return t.isEmpty() ? null : t.get(0).epithet;
    }
}
