package com.example.startermod.villager.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Manages all social relationships for an entity.
 * Acts as the social memory and social fabric of the villager.
 *
 * Bounded by a size cap ({@link #MAX_RELATIONSHIPS}, enforced by
 * {@link #enforceCap()}) on top of {@link #tick(long)}'s pruning of
 * near-forgotten contacts.
 */
public class SocialNetwork {

    /**
     * Hard size cap — see {@link #enforceCap()}'s doc for the eviction policy.
     */
    private static final int MAX_RELATIONSHIPS = 128;

    /**
     * Keys are the same UUID as each Relationship's getEntityId().
     */
    private final Map<UUID, Relationship> relationships;
    /**
     * bestFriend and worstEnemy are refreshed only by tick and loadFromNbt, so they can lag
     * changes made between ticks.
     */
    private UUID bestFriend;
    private UUID worstEnemy;

    public SocialNetwork() {
        this.relationships = new HashMap<>();
    }

    /** Trust handed to a never-seen stranger (see {@link Relationship#Relationship(UUID, float)}). */
    private float strangerBaseTrust = 0f;

    /** Sets the trust a brand-new encounter starts from. */
    public void setStrangerBaseTrust(float baseTrust) {
        // Not clamped here; the Relationship constructor clamps it. The value applies only to
        // entries created afterwards.
        this.strangerBaseTrust = baseTrust;
    }

    /**
     * Gets or creates a relationship with an entity.
     */
    public Relationship getOrCreate(UUID entityId) {
        // An entry made here alone has familiarity 0, so the next tick prunes it unless it gains
        // familiarity or a second interaction.
        return relationships.computeIfAbsent(entityId, id -> new Relationship(id, strangerBaseTrust));
    }

    /**
     * Gets a relationship if it exists.
     */
    public Relationship get(UUID entityId) {
        return relationships.get(entityId);
    }

    /**
     * Updates all relationships (decay, etc.), prunes near-forgotten contacts,
     * refreshes the best-friend/worst-enemy caches and enforces the size cap.
     */
    public void tick(long currentTime) {
        // Decay runs before pruning so a contact that decays this pass can be dropped this pass.
        for (Relationship r : relationships.values()) {
            r.decayOverTime(currentTime);
        }
        // Drop contacts that are all but forgotten and had fewer than two
        // interactions, rather than letting them linger as near-zero husks.
        relationships.values().removeIf(r ->
                r.getFamiliarity() < 0.01f && r.getInteractionCount() < 2);
        // Keep the cached notables in sync with the live disposition map
        // whenever the whole map is already being walked anyway.
        recalculateNotables();
        // This runs after recalculateNotables so the fresh best friend and worst enemy are the
        // ones protected from eviction.
        enforceCap();
    }

    /**
     * Bounds {@link #relationships} at {@link #MAX_RELATIONSHIPS}. When
     * exceeded, evicts the least-meaningful entries first — lowest
     * {@code abs(disposition) * familiarity}, so a genuinely liked-or-disliked
     * contact survives, with ties broken by {@link Relationship#getEntityId()}
     * so the result is deterministic across runs. Never touches a
     * {@link Relationship.Type#FAMILY}/{@link Relationship.Type#ROMANTIC_PARTNER}
     * entry or the {@link #bestFriend}/{@link #worstEnemy} entries.
     */
    private void enforceCap() {
        if (relationships.size() <= MAX_RELATIONSHIPS) return;
        List<Relationship> evictable = new ArrayList<>();
        for (Relationship r : relationships.values()) {
            Relationship.Type t = r.getType();
            if (t == Relationship.Type.FAMILY || t == Relationship.Type.ROMANTIC_PARTNER) continue;
            UUID id = r.getEntityId();
            // A null notable equals no id, so when none is set nothing is protected on its
            // account.
            if (id.equals(bestFriend) || id.equals(worstEnemy)) continue;
            evictable.add(r);
        }
        // The overage counts protected entries too, so with too few evictable entries the map can
        // stay above the cap.
        int over = relationships.size() - MAX_RELATIONSHIPS;
        // Disposition -0.8 at familiarity 0.5 scores 0.4 and outlasts disposition 0.2 at
        // familiarity 0.9, which scores 0.18.
        evictable.sort(
                Comparator.comparingDouble((Relationship r) ->
                                Math.abs(r.getOverallDisposition()) * r.getFamiliarity())
                        .thenComparing(Relationship::getEntityId));
        for (int i = 0; i < over && i < evictable.size(); i++) {
            relationships.remove(evictable.get(i).getEntityId());
        }
    }

    /**
     * Rescans {@link #relationships} once for {@link #bestFriend}/{@link
     * #worstEnemy}. Ties in disposition are broken by the lower UUID, since
     * {@link HashMap} iteration order isn't stable across runs.
     */
    private void recalculateNotables() {
        bestFriend = null;
        worstEnemy = null;
        // These start outside the -0.85..1.0 disposition range, so the first entry always takes
        // both slots.
        float bestDisp = -2f;
        float worstDisp = 2f;
        for (Map.Entry<UUID, Relationship> entry : relationships.entrySet()) {
            float disp = entry.getValue().getOverallDisposition();
            UUID id = entry.getKey();
            if (disp > bestDisp || (disp == bestDisp && (bestFriend == null || id.compareTo(bestFriend) < 0))) {
                bestDisp = disp;
                bestFriend = id;
            }
            if (disp < worstDisp || (disp == worstDisp && (worstEnemy == null || id.compareTo(worstEnemy) < 0))) {
                worstDisp = disp;
                worstEnemy = id;
            }
        }
        // A barely-liked or barely-disliked entry isn't a meaningful best
        // friend or worst enemy.
        if (bestDisp < 0.1f) {
            // The 0.1 and -0.1 cutoffs ensure a single entry can never end up as both best friend
            // and worst enemy.
            bestFriend = null;
        }
        if (worstDisp > -0.1f) {
            worstEnemy = null;
        }
    }

    /**
     * Gets all positive-relationship entities.
     */
    public List<Relationship> getFriends() {
        // Friends come out highest disposition first, while getEnemies is unsorted.
        return relationships.values().stream()
            .filter(r -> r.getType() == Relationship.Type.FRIEND || r.getType() == Relationship.Type.CLOSE_FRIEND)
            .sorted((a, b) -> Float.compare(b.getOverallDisposition(), a.getOverallDisposition()))
            .collect(Collectors.toList());
    }

    /**
     * Gets all hostile/negative relationships.
     */
    public List<Relationship> getEnemies() {
        return relationships.values().stream()
            .filter(r -> r.getType() == Relationship.Type.ENEMY || r.getType() == Relationship.Type.RIVAL)
            .collect(Collectors.toList());
    }

    /**
     * Gets relationships of a specific type.
     */
    public List<Relationship> getByType(Relationship.Type type) {
        return relationships.values().stream()
            .filter(r -> r.getType() == type)
            .collect(Collectors.toList());
    }

    /**
     * Gets the entity this villager likes/trusts most (cached by {@link #tick}).
     */
    public UUID getBestFriend() {
        return bestFriend;
    }

    /**
     * Gets the entity this villager dislikes/fears most (cached by {@link #tick}).
     */
    public UUID getWorstEnemy() {
        return worstEnemy;
    }

    /**
     * Gets total number of known entities.
     */
    public int getRelationshipCount() {
        return relationships.size();
    }

    /**
     * A relationship-tier milestone drained from {@link #drainTierShifts()}: the
     * other entity's id plus the tier it moved from and to.
     */
    public record TierShift(UUID otherId, Relationship.Type from, Relationship.Type to) {}

    /**
     * Gathers every relationship whose type shifted since the last drain and
     * clears those stamps. A single linear pass over the live relationships.
     */
    public List<TierShift> drainTierShifts() {
        // Lazily allocated: most calls find nothing pending, so that case
        // returns an immutable empty list without allocating.
        List<TierShift> out = null;
        for (Relationship r : relationships.values()) {
            Relationship.Type from = r.consumePendingShiftFrom();
            if (from == null) continue;
            if (out == null) out = new ArrayList<>();
            // The to side is the current type, so intermediate tiers between drains are not
            // reported.
            out.add(new TierShift(r.getEntityId(), from, r.getType()));
        }
        if (out == null) return List.of();
        // Stable order — HashMap iteration order isn't deterministic across runs.
        out.sort(Comparator.comparing(TierShift::otherId));
        return out;
    }

    /**
     * Calculates average trust toward all known entities.
     */
    public float getAverageTrust() {
        if (relationships.isEmpty()) return 0f;
        return (float) relationships.values().stream()
            .mapToDouble(Relationship::getTrust)
            .average()
            .orElse(0);
    }

    /**
     * Gets social satisfaction level (at most 1) based on friendships.
     */
    public float getSocialSatisfaction() {
        List<Relationship> friends = getFriends();
        if (friends.isEmpty()) return 0f;

        // Three friends averaging 0.5 give 0.6 + 0.5 = 1.1, which is capped at 1.
        return Math.min(1f, friends.size() * 0.2f +
            (float) friends.stream()
                .mapToDouble(Relationship::getOverallDisposition)
                .average()
                .orElse(0));
    }

    /**
     * Checks if a specific entity is known.
     */
    public boolean knowsEntity(UUID entityId) {
        Relationship r = relationships.get(entityId);
        // Familiarity must exceed 0.05, so an entry that exists but was barely touched still
        // counts as unknown.
        return r != null && r.getFamiliarity() > 0.05f;
    }

    /**
     * Saves the social network state to NBT.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();

        class_2499 list = new class_2499();
        for (Relationship r : relationships.values()) {
            list.add(r.toNbt());
        }
        nbt.method_10566("relationships", list);

        return nbt;
    }

    /**
     * Creates SocialNetwork from NBT.
     */
    public static SocialNetwork fromNbt(class_2487 nbt) {
        SocialNetwork network = new SocialNetwork();
        network.loadFromNbt(nbt);
        return network;
    }

    /**
     * Loads relationships into this network in place — unlike {@link #fromNbt}
     * (which builds a fresh object), this mutates the existing map, so holders
     * of a reference to this network see the loaded state.
     */
    public void loadFromNbt(class_2487 nbt) {
        // Clearing first makes a load replace the map rather than merge into it.
        relationships.clear();

        // Element type 10 is NBT's compound tag, the form Relationship.toNbt writes.
        class_2499 list = nbt.method_10554("relationships", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                Relationship r = Relationship.fromNbt(list.method_10602(i));
                // A duplicate id overwrites the earlier entry, and an entry that throws is skipped
                // without stopping the load.
                relationships.put(r.getEntityId(), r);
            } catch (Exception e) {
                // Skip invalid entries
            }
        }
        // Notables are computed before the cap so they are protected from eviction on load.
        recalculateNotables();
        // A saved network may hold more entries than the cap allows.
        enforceCap();
    }
}
