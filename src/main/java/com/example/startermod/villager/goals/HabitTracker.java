package com.example.startermod.villager.goals;

import com.example.startermod.StarterMod;
import com.example.startermod.villager.schedule.DailySchedule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Lightweight habit formation: counts which goal type a villager completes in each day-phase,
 * and makes repeated phase→goal pairs more likely later (a villager who always works the same
 * job after breakfast keeps doing so). This is encouragement, not gospel — other planning
 * factors can still outweigh it. Deterministic, bounded, and trivially (de)serializable.
 */
public class HabitTracker {

    /**
     * With a full window, strength moves in steps of 1/16.
     */
    private static final int WINDOW = 16; // keep the most recent N completions per phase

    private final EnumMap<DailySchedule.Phase, Deque<Goal.Type>> history = new EnumMap<>(DailySchedule.Phase.class);

    /** Record that {@code goal} was completed during {@code phase}. */
    public void recordCompletion(DailySchedule.Phase phase, Goal.Type goal) {
        // The guard is needed because EnumMap rejects null keys and ArrayDeque rejects null
        // elements.
        if (phase == null || goal == null) return;
        // The oldest completion sits at the head and the newest at the tail, so trimming drops the
        // oldest.
        Deque<Goal.Type> q = history.computeIfAbsent(phase, p -> new ArrayDeque<>());
        q.addLast(goal);
        while (q.size() > WINDOW) q.removeFirst();
    }

    /**
     * 0..1 — how established the goal/phase habit is (share of recent occurrences of
     * {@code goal} in {@code phase}). Pure memory.
     */
    public float habitStrength(DailySchedule.Phase phase, Goal.Type goal) {
        Deque<Goal.Type> q = history.get(phase);
        // Fewer than four completions counts as no habit. Three matches out of eight gives 0.375.
        if (q == null || q.size() < 4) return 0f; // need a little history before trusting it
        int match = 0;
        for (Goal.Type t : q) if (t == goal) match++;
        return (float) match / q.size();
    }

    // === Persistence: a compact CSV-string per phase (unknown names are skipped on load) ===
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (Map.Entry<DailySchedule.Phase, Deque<Goal.Type>> e : history.entrySet()) {
            // Empty phases are skipped and load back as absent.
            if (e.getValue().isEmpty()) continue;
            StringBuilder sb = new StringBuilder();
            for (Goal.Type t : e.getValue()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(t.name());
            }
            // Enum names contain no commas, so the split on load rebuilds them oldest-first.
            nbt.method_10582(e.getKey().name(), sb.toString());
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        // Clearing first stops phases missing from the save from keeping stale history.
        history.clear();
        for (String key : nbt.method_10541()) {
            DailySchedule.Phase phase;
            // An unknown phase key skips its whole entry.
            try { phase = DailySchedule.Phase.valueOf(key); } catch (IllegalArgumentException e) { continue; }
            Deque<Goal.Type> q = new ArrayDeque<>();
            String csv = nbt.method_10558(key);
            if (!csv.isEmpty()) {
                for (String token : csv.split(",")) {
                    try { q.addLast(Goal.Type.valueOf(token)); }
                    catch (IllegalArgumentException ignored) {
                        // an enum rename/removal would silently drop data —
                        // one warning so an emptied memory is diagnosable
                        if (token != null && !token.isEmpty()) StarterMod.LOGGER
                                .warn("Sapience: dropping unknown habit Goal.Type '{}' from a save (enum renamed?)", token);
                    }
                }
            }
            while (q.size() > WINDOW) q.removeFirst();
            // The loop above trims an oversized entry from the head to WINDOW, keeping the newest.
            // An empty string becomes an empty deque, which habitStrength treats as no history.
            history.put(phase, q);
        }
    }
}
