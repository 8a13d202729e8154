/*
 * Keeps one shared map from packed block positions to timed ownership claims. Expired claims still
 * block no one, because every check compares the expiry tick with now, but they stay stored until
 * cleanup or a release removes them.
 */
package com.example.startermod.villager.coordination;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;

public final class TaskClaimRegistry {

    private record Claim(UUID owner, long expiresAtTick) {}

    private static final TaskClaimRegistry INSTANCE = new TaskClaimRegistry();

    public static TaskClaimRegistry get() {
        return INSTANCE;
    }

    private final ConcurrentHashMap<Long, Claim> blockClaims = new ConcurrentHashMap<>();

    /**
     * Succeeds when the block has no claim, its claim has expired, or the owner is the same, which
     * renews it. For example, a claim expiring at 100 can be taken by another owner when now is
     * 100.
     */
    public boolean tryClaim(class_2338 pos, UUID owner, long now, int durationTicks) {
        long key = pos.method_10063();
        Claim existing = blockClaims.get(key);
        if (existing != null && existing.expiresAtTick > now && !existing.owner.equals(owner)) {
            return false;
        }
        blockClaims.put(key, new Claim(owner, now + durationTicks));
        return true;
    }

    public boolean isClaimedByOther(class_2338 pos, UUID self, long now) {
        Claim c = blockClaims.get(pos.method_10063());
        return c != null && c.expiresAtTick > now && !c.owner.equals(self);
    }

    /**
     * A claim held by another owner is left untouched.
     */
    public void release(class_2338 pos, UUID owner) {
        long key = pos.method_10063();
        Claim c = blockClaims.get(key);
        if (c != null && c.owner.equals(owner)) {
            blockClaims.remove(key);
        }
    }

    public void releaseAll(UUID owner) {
        blockClaims.values().removeIf(c -> c.owner.equals(owner));
    }

    /**
     * Uses <= so it removes exactly the claims the other checks already treat as expired.
     */
    public void cleanup(long now) {
        blockClaims.values().removeIf(c -> c.expiresAtTick <= now);
    }

    public void clear() {
        blockClaims.clear();
    }

    public int size() {
        return blockClaims.size();
    }
}
