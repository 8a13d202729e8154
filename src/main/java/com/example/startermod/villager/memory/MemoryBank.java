package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Short-term holds the newest memories first. Long-term holds promoted ones. The social index
 * points at the same Memory objects as both tiers, and tick() prunes it.
 */
public class MemoryBank {
    private static final int SHORT_TERM_CAPACITY = 20;
    private static final int LONG_TERM_CAPACITY = 200;
    private static final float SHORT_TERM_DECAY = 0.01f;
    private static final float LONG_TERM_DECAY = 0.0005f;

    private final java.util.LinkedList<Memory> shortTerm;
    private final List<Memory> longTerm;
    private final Map<String, class_2338> spatialMemory;
    private final Map<UUID, List<Memory>> socialMemory;

    public MemoryBank() {
        this.shortTerm = new java.util.LinkedList<>();
        this.longTerm = new java.util.ArrayList<>();
        this.spatialMemory = new java.util.HashMap<>();
        this.socialMemory = new java.util.HashMap<>();
    }

    public void store(Memory memory) {
        // Constant-time insert at the head so the newest memory is first;
        // the oldest drops off the tail once over capacity.
        shortTerm.addFirst(memory);
        if (shortTerm.size() > SHORT_TERM_CAPACITY) {
            shortTerm.removeLast();
        }

        if (memory.getRelatedEntity() != null) {
            // A memory that falls off short-term stays in this list until the next tick() prunes
            // it.
            socialMemory.computeIfAbsent(memory.getRelatedEntity(), k -> new java.util.ArrayList<>()).add(memory);
        }

        if (memory.getType() == MemoryType.SPATIAL && memory.getLocation() != null) {
            // Keyed by description, so a later memory with the same description replaces the
            // stored location.
            spatialMemory.put(memory.getDescription(), memory.getLocation());
        }
    }

    public void consolidate() {
        // Promote the emotionally/recalled-worthy short-term memories into long-term.
        // Iterator.remove() during iteration is safe and avoids O(n) indexed removal
        // on the linked list.
        Iterator<Memory> it = shortTerm.iterator();
        while (it.hasNext()) {
            Memory m = it.next();
            if (!m.isLongTermWorthy()) continue;
            // When the tier is full and the incoming memory is not stronger, it stays in
            // short-term and is retried on the next consolidate().
            if (longTerm.size() >= LONG_TERM_CAPACITY) {
                // Evict the weakest long-term memory (the older one on ties), but only
                // if the incoming memory is stronger.
                Memory weakest = longTerm.stream()
                        .min(Comparator.comparingDouble(Memory::getStrength)
                                .thenComparingLong(Memory::getTimestamp))
                        .orElse(null);
                if (weakest != null && weakest.getStrength() < m.getStrength()) {
                    longTerm.remove(weakest);
                    longTerm.add(m);
                    it.remove();
                }
            } else {
                longTerm.add(m);
                it.remove();
            }
        }
    }

    public void tick() {
        for (Memory m : shortTerm) {
            // At 0.01 per tick, a fresh memory lasts 50 to 100 ticks in short-term unless it is
            // promoted or reinforced.
            m.decay(SHORT_TERM_DECAY);
        }
        // Decay first, then drop.
        shortTerm.removeIf(Memory::isForgotten);

        for (Memory m : longTerm) {
            // Slower decay for high-emotional memories: emotionally charged memories resist
            // fading. Combined with the floor below, strong emotion ensures permanence.
            float emotionModifier = 1.2f - m.getEmotionalIntensity(); // 0.2 .. 1.2
            // Example: intensity 0 decays 0.0006 per tick, and intensity 1.0 decays 0.0001 per
            // tick.
            m.decay(LONG_TERM_DECAY * emotionModifier);

            // Core emotional memories become emotional imprints: high-intensity events
            // never fade below a meaningful floor.
            if (m.getEmotionalIntensity() >= 0.9f) {
                // The floor is applied after decay, so memories with intensity of at least 0.9
                // never reach 0 and are never removed below.
                m.floorStrength(0.25f);
            }
        }
        longTerm.removeIf(Memory::isForgotten);

        // Prune social-memory lists down to memories that still exist in some
        // bank, so references to forgotten memories don't leak. An identity set
        // gives exact containment checks.
        Set<Memory> live = Collections.newSetFromMap(new IdentityHashMap<>());
        // This also drops references to memories evicted from long-term during consolidate().
        live.addAll(shortTerm);
        live.addAll(longTerm);
        for (List<Memory> memories : socialMemory.values()) {
            memories.removeIf(m -> !live.contains(m)); // Java 8 in-place compaction
        }
        socialMemory.values().removeIf(List::isEmpty);
    }

    // Retrieval Operations
    public List<Memory> recallByEmotion(Emotion emotion) {
        List<Memory> results = new java.util.ArrayList<>();
        // Single-pass, no intermediate stream/list allocations.
        for (Memory m : shortTerm) {
            // A null emotion matches untagged memories. Results list short-term newest-first, then
            // long-term.
            if (m.getEmotionalTag() == emotion) results.add(m);
        }
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == emotion) results.add(m);
        }
        return results;
    }

    public List<Memory> recallAboutEntity(UUID entityId) {
        List<Memory> memories = socialMemory.get(entityId);
        return (memories != null)
                ? new java.util.ArrayList<>(memories)
                : Collections.emptyList();
    }

    public class_2338 recallLocation(String label) {
        return spatialMemory.get(label);
    }

    public void rememberLocation(String label, class_2338 pos) {
        spatialMemory.put(label, pos);
    }

    public void forgetLocation(String label) {
        spatialMemory.remove(label);
    }

    // Cognitive Queries — single pass with no intermediate pipeline/map allocations.
    public Memory getStrongestMemoryNear(class_2338 center, double radius) {
        // Only long-term memories are searched. Distances are compared against the radius squared.
        double r2 = radius * radius;
        Memory best = null;
        // Starting at 0 means zero-score memories are never returned; the result is null when
        // nothing qualifies.
        float bestScore = 0;
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == null) continue;
            class_2338 loc = m.getLocation();
            if (loc == null || loc.method_10262(center) > r2) continue;
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    // The villager's most vivid, emotionally strong long-term memory overall.
    public Memory getMostNotableMemory() {
        Memory best = null;
        float bestScore = 0;
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == null) continue;
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    // The strongest remembered long-term memory about an entity that was charged with
    // positive feeling (joy or trust). Single pass, no allocations.
    public Memory getMostCherishedSocialMemory() {
        Memory best = null;
        float bestScore = 0;
        for (Memory m : longTerm) {
            if (m.getRelatedEntity() == null) continue;
            Emotion e = m.getEmotionalTag();
            if (e != Emotion.JOY && e != Emotion.TRUST) continue;
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    // The single most recently formed short-term memory (the LinkedList head, stored
    // newest-first). Null when short-term memory is empty.
    public Memory getMostRecentMemory() {
        return shortTerm.isEmpty() ? null : shortTerm.getFirst();
    }

    public List<Memory> getRecentMemories(int count) {
        // count must be non-negative, because Stream.limit throws on a negative value.
        return shortTerm.stream().limit(count).collect(java.util.stream.Collectors.toList());
    }

    public float getEmotionalMemoryBias(UUID entityId) {
        List<Memory> memories = socialMemory.get(entityId);
        if (memories == null || memories.isEmpty()) return 0;

        float sum = 0;
        for (Memory m : memories) {
            // Joy, trust and anticipation pull the bias up; every other tagged emotion
            // pulls it down. Untagged memories only count toward the average.
            Emotion e = m.getEmotionalTag();
            if (e == null) continue;
            float sign = e != Emotion.JOY && e != Emotion.TRUST && e != Emotion.ANTICIPATION ? -1.0f : 1.0f;
            sum += sign * m.getEmotionalIntensity() * m.getStrength();
        }
        // Each term lies in [-1, 1], so the result does too. Example: joy 0.8 at strength 1.0 plus
        // fear 0.5 at strength 0.4 gives (0.8 - 0.2) / 2 = 0.3.
        return sum / memories.size();
    }

    public boolean hasMemoryOf(String description) {
        // Short-term is searched first (it is smaller and usually newest), with no
        // stream/lambda overhead.
        for (Memory m : shortTerm) {
            if (m.getDescription().equals(description)) return true;
        }
        for (Memory m : longTerm) {
            if (m.getDescription().equals(description)) return true;
        }
        return false;
    }

    public int getTotalMemoryCount() {
        return shortTerm.size() + longTerm.size();
    }

    public float getAreaDanger(class_2338 center, double radius, long now, long maxAge) {
        // Sum age-decayed negative memories near the center from both banks.
        float danger = 0f;
        // After consolidate() a memory sits in only one tier, so summing both tiers does not count
        // it twice.
        danger += scanDanger(shortTerm, center, radius, now, maxAge);
        danger += scanDanger(longTerm, center, radius, now, maxAge);
        return Math.min(1.0f, danger);
    }

    private float scanDanger(Iterable<Memory> memories, class_2338 center, double radius, long now, long maxAge) {
        double r2 = radius * radius;
        float sum = 0f;
        for (Memory m : memories) {
            Emotion e = m.getEmotionalTag();
            if (e == null) continue;
            boolean negative = e == Emotion.FEAR || e == Emotion.ANGER
                    || e == Emotion.SADNESS || e == Emotion.DISGUST;
            if (!negative) continue;
            if (m.getLocation() == null) continue;
            long age = now - m.getTimestamp();
            // The maxAge cutoff applies before recency, whatever the intensity.
            if (age > maxAge) continue;
            if (m.getLocation().method_10262(center) > r2) continue;
            // Emotionally vivid fears persist and decay more slowly.
            float intensity = m.getEmotionalIntensity();
            double duration = 0.5 + intensity * 1.5;
            // 24000 ticks is one day, so duration spans 0.5 to 2 days. Example: intensity 1.0 at
            // age 24000 gives 1 - 1/2 = 0.5 recency. Intensity 0 reaches zero recency after 12000
            // ticks.
            float recency = (float) Math.max(0.0, 1.0 - age / (24000.0 * duration));
            sum += intensity * m.getStrength() * recency;
        }
        return sum;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();

        class_2499 longTermList = new class_2499();
        for (Memory m : longTerm) {
            longTermList.add(m.toNbt());
        }
        // The social index is not saved; loadFromNbt rebuilds it from both tiers.
        nbt.method_10566("longTerm", longTermList);

        // Short-term memories are saved too so a reload keeps what the villager
        // was just doing/feeling, not only its long-term memories.
        class_2499 shortTermList = new class_2499();
        for (Memory m : shortTerm) {
            shortTermList.add(m.toNbt());
        }
        nbt.method_10566("shortTerm", shortTermList);

        class_2487 spatialNbt = new class_2487();
        for (Map.Entry<String, class_2338> entry : spatialMemory.entrySet()) {
            spatialNbt.method_10544(entry.getKey(), entry.getValue().method_10063());
        }
        nbt.method_10566("spatial", spatialNbt);

        return nbt;
    }

    public static MemoryBank fromNbt(class_2487 nbt) {
        MemoryBank bank = new MemoryBank();
        bank.loadFromNbt(nbt);
        return bank;
    }

    /** Clear and repopulate this bank in place from serialized NBT. */
    public void loadFromNbt(class_2487 nbt) {
        // All four maps are cleared first, so loading into an existing bank replaces its contents
        // instead of merging them.
        longTerm.clear();
        shortTerm.clear();
        spatialMemory.clear();
        socialMemory.clear();

        class_2499 longTermList = nbt.method_10554("longTerm", 10);
        // Cap the load at capacity, keeping the strongest memories so an oversized
        // file can't exceed the cap. Unreadable entries are skipped.
        List<Memory> loaded = new java.util.ArrayList<>();
        for (int i = 0; i < longTermList.size(); i++) {
            try {
                loaded.add(Memory.fromNbt(longTermList.method_10602(i)));
            } catch (Exception ignored) {}
        }
        if (loaded.size() > LONG_TERM_CAPACITY) {
            // Strongest first, with the older memory first on ties; only the first 200 are kept.
            loaded.sort(Comparator
                    .comparingDouble(Memory::getStrength).reversed()
                    .thenComparingLong(Memory::getTimestamp));
            loaded = new java.util.ArrayList<>(loaded.subList(0, LONG_TERM_CAPACITY));
        }
        for (Memory m : loaded) {
            longTerm.add(m);
            if (m.getRelatedEntity() != null) {
                socialMemory.computeIfAbsent(m.getRelatedEntity(), k -> new java.util.ArrayList<>()).add(m);
            }
        }

        class_2487 spatialNbt = nbt.method_10562("spatial");
        for (String key : spatialNbt.method_10541()) {
            spatialMemory.put(key, class_2338.method_10092(spatialNbt.method_10537(key)));
        }

        // Restore short-term memories. addLast preserves the saved order (the
        // list runs head-first / newest-first, matching store()'s addFirst), and
        // we stop at the cap.
        class_2499 shortTermList = nbt.method_10554("shortTerm", 10);
        // Unreadable entries are skipped and do not count toward the 20-entry cap.
        for (int i = 0; i < shortTermList.size() && shortTerm.size() < SHORT_TERM_CAPACITY; i++) {
            try {
                Memory m = Memory.fromNbt(shortTermList.method_10602(i));
                shortTerm.addLast(m);
                if (m.getRelatedEntity() != null) {
                    socialMemory.computeIfAbsent(m.getRelatedEntity(), k -> new java.util.ArrayList<>()).add(m);
                }
            } catch (Exception ignored) {}
        }
    }
}
