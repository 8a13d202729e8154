package com.example.startermod.villager.knowledge;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * The villager's known world of facts about people.
 *
 * <p>There are two ways to "know" something, and they carry very different weight. A villager who
 * SAW something happen believes it with nearly the force of certainty; a villager who only HEARS it
 * second-hand starts at a fraction of the teller's confidence. {@link #witness} raises an existing
 * belief to at least the firsthand level and marks it firsthand.</p>
 *
 * <p>Confidence otherwise only decays, and gossip only spreads it — weaker with every link.</p>
 *
 * <p>Beliefs are keyed on the subject and the {@link Topic} the fact is <em>about</em>, so one
 * villager may hold different confidences about different topics for the same subject.</p>
 */
public final class KnowledgeSystem {

    /** What a villager can have an opinion about. Sentiment is a constant of the topic, not data. */
    public enum Topic {
        /** "This person hurt one of us." */
        HARMED_VILLAGER(-0.7f, "hurt one of us"),
        /** "This person is dangerous." */
        DANGEROUS(-0.5f, "is dangerous"),
        /** "This person has died." Carries no sentiment. */
        DIED(0.0f, "has died"),
        /** "This person is a hard worker." */
        GOOD_WORKER(0.2f, "is a hard worker"),
        /** "This person is kind." */
        IS_KIND(0.4f, "is kind"),
        /** "This person helped one of us." */
        HELPED_VILLAGER(0.6f, "helped one of us");

        /** Sentiment this fact projects onto its subject — bad news = negative opinion. */
        public final float sentiment;
        /** Human-readable description of the fact. */
        public final String phrase;

        Topic(float sentiment, String phrase) { this.sentiment = sentiment; this.phrase = phrase; }
    }

    /** A rumor must still be worth something to be passed on. */
    private static final float GOSSIP_FLOOR = 0.25f;

    /**
     * One held opinion. Identity is {@code (subject, topic)}.
     */
    public static final class Belief {
        public final UUID subject;
        public final Topic topic;
        public float confidence;
        /** True = WE witnessed it. Firsthand fact decays slowly. */
        public boolean firsthand;
        /** Game-time the belief was formed or last refreshed. */
        public long learnedTick;

        Belief(UUID subject, Topic topic, float confidence, boolean firsthand, long tick) {
            this.subject = subject;
            this.topic = topic;
            this.confidence = confidence;
            this.firsthand = firsthand;
            this.learnedTick = tick;
        }

        private long mapKey() { return key(subject, topic); }
    }

    /**
     * Immutable identity key for (subject, topic) in the belief map.
     */
    private static long key(UUID subject, Topic t) {
        // Packs subject and topic into one long; the arithmetic wraps silently on overflow. The
        // key is never saved, because loading rebuilds it from the stored topic name.
        return (subject.getMostSignificantBits() * 31L + subject.getLeastSignificantBits()) * 31L
                + t.ordinal();
    }

    /** Hard cap on remembered beliefs: the least-confident is evicted first, so memory stays bounded. */
    private static final int MAX_BELIEFS = 64;

    private final Map<Long, Belief> beliefs = new HashMap<>();

    /** WE witnessed this ourselves — near-certain, and the belief becomes firsthand. Returns
     *  the resulting confidence. */
    public float witness(UUID subject, Topic topic, long tick) {
        if (subject == null) return 0f;
        Belief b = beliefs.get(key(subject, topic));
        if (b == null) {
            b = new Belief(subject, topic, 0.95f, true, tick);
            put(b);
        } else {
            // Witnessing never lowers confidence. An existing 0.6 becomes 0.95, and an existing
            // 0.98 stays at 0.98.
            b.confidence = Math.min(1f, Math.max(b.confidence, 0.95f));
            b.firsthand = true;
            b.learnedTick = tick;
        }
        return b.confidence;
    }

    /**
     * We heard this from someone holding it at {@code fromConfidence} (0..1); we apply a 0.7
     * derivation discount. A new belief is only adopted if the discounted confidence is at least
     * 0.12; an existing one is only raised if the claim is more than 0.05 above what we hold.
     * Returns whether anything changed.
     */
    public boolean hear(UUID subject, Topic topic, float fromConfidence, long tick) {
        if (subject == null) return false;
        // Every retelling keeps 70%. A witness at 0.95 tells at 0.665, the next hearer gets
        // 0.4655, and the one after that gets about 0.326.
        float incoming = fromConfidence * 0.7f;
        Belief b = beliefs.get(key(subject, topic));
        if (b == null) {
            // A new belief needs a teller at about 0.1715 or more, since 0.1715 * 0.7 is about
            // 0.12.
            if (incoming < 0.12f) return false;
            put(new Belief(subject, topic, incoming, false, tick));
            return true;
        }
        // The claim must be strictly more than 0.05 above what we hold. Hearing never lowers
        // confidence and never clears the firsthand flag.
        if (incoming > b.confidence + 0.05f) {
            b.confidence = Math.min(1f, incoming);
            b.learnedTick = tick;
            return true;
        }
        return false;
    }

    /** Evict weakest to keep the map bounded; among equally weak beliefs the SMALLER key is evicted,
     *  deterministically. */
    private void put(Belief b) {
        // A belief with the same key is replaced in place. Eviction runs only when a new key
        // pushes the size to 65, and the belief just inserted can itself be the one evicted.
        beliefs.put(b.mapKey(), b);
        if (beliefs.size() > MAX_BELIEFS) {
            Long weakest = null;
            float lo = Float.MAX_VALUE;
            for (Map.Entry<Long, Belief> e : beliefs.entrySet()) {
                float c = e.getValue().confidence;
                // Strictly lower confidence wins. On an exact tie the smaller key wins, so the
                // result does not depend on HashMap iteration order.
                if (c < lo || (c == lo && (weakest == null || e.getKey() < weakest))) {
                    lo = c;
                    weakest = e.getKey();
                }
            }
            if (weakest != null) beliefs.remove(weakest);
        }
    }

    /** The single strongest belief of ours worth telling {@code listener}: confident enough, not
     *  about the listener, and not already held by the listener in nearly as strong a form. */
    public Belief pickGossipFor(KnowledgeSystem listener, UUID listenerId) {
        Belief best = null;
        for (Belief b : beliefs.values()) {
            // With the listener's 0.7 discount, a rumour at the 0.25 floor lands at 0.175, which
            // is above the 0.12 adoption threshold in hear.
            if (b.confidence < GOSSIP_FLOOR) continue;
            if (b.subject.equals(listenerId)) continue;           // never gossip to someone about themselves
            Belief had = listener.beliefs.get(b.mapKey());
            // This only skips a listener whose belief already matches the discounted claim. hear
            // still requires a 0.05 margin, so a belief picked here can be turned down there.
            if (had != null && had.confidence >= b.confidence * 0.7f) continue; // listener already holds it nearly as strongly
            // Most confident wins; a complete tie goes to the numerically smaller key, so the
            // choice never depends on the hash map's iteration order.
            if (best == null || b.confidence > best.confidence
                    || (b.confidence == best.confidence && b.mapKey() < best.mapKey())) best = b;
        }
        return best;
    }

    /** Whether this topic's fact counts as known-with-enough-confidence to act on. */
    public boolean knows(UUID subject, Topic topic) {
        Belief b = beliefs.get(key(subject, topic));
        // Strictly above 0.2; a belief at exactly 0.2 does not count as known.
        return b != null && b.confidence > 0.2f;
    }

    public float confidence(UUID subject, Topic topic) {
        Belief b = beliefs.get(key(subject, topic));
        return b != null ? b.confidence : 0f;
    }

    /** Aggregate opinion of {@code subject} across every topic held, confidence-weighted, clamped to
     *  [-1, 1]. */
    public float sentimentToward(UUID subject) {
        float sum = 0f;
        for (Belief b : beliefs.values()) {
            // A subject held at HARMED_VILLAGER 0.9 (-0.63) and HELPED_VILLAGER 0.5 (+0.3) sums to
            // -0.33. DIED adds nothing.
            if (b.subject.equals(subject)) sum += b.topic.sentiment * b.confidence;
        }
        return Math.max(-1f, Math.min(1f, sum));
    }

    public int beliefCount() {
        return beliefs.size();
    }

    /** How many beliefs have a positive sentiment. */
    public int positiveBeliefCount() {
        int c = 0;
        // Counts across every subject. DIED has zero sentiment and is not counted.
        for (Belief b : beliefs.values()) if (b.topic.sentiment > 0f) c++;
        return c;
    }

    /** Forgetting. Firsthand fact is strong and slow to fade; mere testimony evaporates fastest.
     *  Beliefs that fall to 0.05 or below are removed. */
    public void decay() {
        Iterator<Map.Entry<Long, Belief>> it = beliefs.entrySet().iterator();
        while (it.hasNext()) {
            Belief b = it.next().getValue();
            // Applied once per call. Firsthand 0.95 falls to 0.05 after about 600 calls, while
            // hearsay at 0.665 lasts about 154.
            b.confidence -= b.firsthand ? 0.0015f : 0.0040f;
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            if (b.confidence <= 0.05f) it.remove();
        }
    }

    // ----- persistence -----

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2499 list = new class_2499();
        for (Belief b : beliefs.values()) {
            class_2487 c = new class_2487();
            c.method_25927("s", b.subject);
            // The topic is stored by name, so reordering the enum does not remap saved beliefs.
            c.method_10582("tn", b.topic.name());
            c.method_10548("c", b.confidence);
            c.method_10556("f", b.firsthand);
            c.method_10544("w", b.learnedTick);
            list.add(c);
        }
        nbt.method_10566("beliefs", list);
        return nbt;
    }

    /**
     * Restores the belief map from NBT.
     */
    public void loadFromNbt(class_2487 nbt) {
        // Load replaces rather than merges. Without a "beliefs" list the map stays empty.
        beliefs.clear();
        if (!nbt.method_10545("beliefs")) return;
        // Elements are read as compound tags (NBT type 10).
        class_2499 list = nbt.method_10554("beliefs", 10);
        Topic[] topics = Topic.values();
        for (int i = 0; i < list.size(); i++) {
            class_2487 c = list.method_10602(i);
            Topic topic = resolveTopic(c, topics);
            if (topic == null) continue;
            try {
                // Goes through put, so a save with more than 64 entries keeps the strongest 64.
                // Stored confidence is clamped to 0..1 first.
                put(new Belief(c.method_25926("s"), topic,
                        ResponseCurve.clamp01(c.method_10583("c")),
                        c.method_10577("f"), c.method_10537("w")));
            } catch (Exception ignored) { /* a malformed entry is dropped, never aborts the load */ }
        }
    }

    /** Resolves a belief's topic leniently: by name when a name is stored, otherwise by a stored
     *  enum ordinal; unknown names and out-of-range ordinals resolve to null. */
    private static Topic resolveTopic(class_2487 c, Topic[] topics) {
        if (c.method_10545("tn")) {
            try {
                // The stored name must match the constant exactly.
                return Topic.valueOf(c.method_10558("tn"));
            } catch (IllegalArgumentException removedInThisBuild) {
                return null;
            }
        }
        // An integer ordinal under "t" is accepted when no "tn" name is present.
        if (c.method_10545("t")) {
            int ti = c.method_10550("t");
            if (ti < 0 || ti >= topics.length) return null;
            return topics[ti];
        }
        return null;
    }
}
