package com.example.startermod.villager.perception;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.spatial.SpatialQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;

/**
 * PerceptionSystem — gives villagers senses: sight, hearing, and ambient awareness.
 *
 * On each perception pass the villager "perceives" their environment and produces
 * a list of Stimulus events.
 */
public class PerceptionSystem {

    //sight radius — no se puede percibir más lejos de esto
    private static final double SIGHT_RANGE = 24.0;
    //radio de audición
    private static final double HEARING_RANGE  = 16.0;
    //radio de reconocimiento de un desconocido
    private static final double STRANGER_RECOGNITION = 8.0;

    private final class_1646 villager;
    /**
     * The same list instance is returned and then cleared on the next perceive, so callers must
     * copy it to keep stimuli across passes.
     */
    private final List<Stimulus> currentStimuli = new ArrayList<>();

    // Villagers within 8 blocks, refreshed on each perceive() call
    private final List<class_1646> cachedNearbyVillagers = new ArrayList<>();
    // Reusable mutable position for the environment block scan
    private final class_2338.class_2339 scanCursor = new class_2338.class_2339();

    public PerceptionSystem(class_1646 villager) {
        this.villager = villager;
    }

    // ── Master perceive method ────────────────────────────────────────────

    /**
     * Full perception sweep.
     * Returns current stimuli; also refreshes the cached nearby villagers.
     */
    public List<Stimulus> perceive(SocialNetwork social) {
        currentStimuli.clear();
        class_1937 world = villager.method_37908();
        long time = world.method_8510();

        perceiveEntities(world, time, social);
        // The environment scan runs on passes 0, 8, 16 and so on. The counter is bumped
        // afterwards, so the very first pass scans.
        if (perceiveCount % 8 == 0) perceiveEnvironment(world, time);
        perceiveTimeOfDay(world, time);

        // Even after int overflow, multiples of 8 still give a remainder of 0, so the every-8th
        // cadence holds.
        perceiveCount++;
        return currentStimuli;
    }

    // ── Entity perception ─────────────────────────────────────────────────

    private void perceiveEntities(class_1937 world, long time, SocialNetwork social) {
        // The box is grown by SIGHT_RANGE, so its corners reach past 24 blocks. The per-type
        // distance checks filter those out.
        class_238 box = villager.method_5829().method_1014(SIGHT_RANGE);
        List<class_1297> nearby = world.method_8335(villager, box);
        class_243 facing = villager.method_5828(1f);
        class_243 selfPos = villager.method_19538();

        cachedNearbyVillagers.clear();

        // Partition candidates once; each type's nearest-N cut is taken after its own sort.
        List<class_1297> hostilesAll = new ArrayList<>();
        List<class_1297> villagersAll = new ArrayList<>();
        List<class_1297> animalsAll = new ArrayList<>();
        // Counts every other villager in the box, not just the nearest ten or those actually seen.
        int alliesNear = 0;
        for (class_1297 entity : nearby) {
            if (entity instanceof class_1588) {
                hostilesAll.add(entity);
            } else if (entity instanceof class_1657 player) {
                // Players are not capped like the other kinds; each one is handled as it is found.
                perceivePlayer(player, villager.method_5739(player), facing, selfPos, social, time);
            } else if (entity instanceof class_1646 otherVillager
                    && otherVillager != villager) {
                villagersAll.add(entity);
                alliesNear++;
            } else if (entity instanceof class_1429) {
                animalsAll.add(entity);
            }
        }

        // Perceive the nearest hostiles
        int hostilesSeen = 0;
        // nearest() sorts the candidate list in place.
        for (class_1297 e : nearest(hostilesAll, MAX_HOSTILES_PERCEIVED)) {
            if (perceiveHostile((class_1588) e, villager.method_5739(e), facing, selfPos, time))
                hostilesSeen++;
        }

        // Perceive nearby villagers (social awareness)
        for (class_1297 e : nearest(villagersAll, MAX_VILLAGERS_PERCEIVED)) {
            double dist = villager.method_5739(e);
            // Cached if among the nearest ten and within 8 blocks, whether or not the sight checks
            // below pass.
            if (dist <= 8.0) {
                cachedNearbyVillagers.add((class_1646) e);
            }
            perceiveVillager((class_1646) e, dist, facing, selfPos, social, time);
        }

        // Perceive animals
        for (class_1297 e : nearest(animalsAll, MAX_ANIMALS_PERCEIVED)) {
            double dist = villager.method_5739(e);
            if (dist <= SIGHT_RANGE && inCone(e, facing, selfPos, dist)
                    && villager.method_6057(e)) {
                // Animal intensity is halved: at 12 blocks it is (1 − 0.5) × 0.5 = 0.25.
                add(StimulusType.ANIMAL_NEARBY, e.method_24515(), e.method_5667(),
                        (1f - (float) (dist / SIGHT_RANGE)) * 0.5f, time);
            }
        }

        // Outnumbered = 2+ hostiles seen and more of them than the nearby allies + 1
        if (hostilesSeen >= 2 && hostilesSeen > alliesNear + 1) {
            // Three hostiles seen against one ally gives 3 > 2, so OUTNUMBERED fires at intensity
            // 0.6. It reaches 1 at five hostiles.
            add(StimulusType.OUTNUMBERED, villager.method_24515(), null,
                    Math.min(1f, hostilesSeen / 5f), time);
        }
    }

    /** The {@code k} nearest entities from a full candidate list. */
    private List<class_1297> nearest(List<class_1297> list, int k) {
        // Sorted by squared distance, with UUID breaking ties, so equal distances give a stable
        // order.
        list.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
        // Returns a view backed by the sorted list, not a copy.
        return list.subList(0, Math.min(k, list.size()));
    }

    /** @return whether the hostile was seen */
    private boolean perceiveHostile(class_1588 hostile,
                                    double dist, class_243 facing, class_243 selfPos, long time) {
        // Above 0.5 means within 60° of facing; above −0.5 means within 120°.
        double dot = facingDot(hostile, facing, selfPos, dist);
        boolean inFront = dot > 0.5;
        boolean inPeriphery = dot > -0.5;
        float seen = 0f;
        if (dist <= SIGHT_RANGE && inPeriphery && villager.method_6057(hostile)) {
            // A hostile 12 blocks away in front gives 0.5; in the periphery it gives 0.3.
            seen = (1f - (float) (dist / SIGHT_RANGE)) * (inFront ? 1f : 0.6f);
        }
        // Only hostiles within 4 blocks of height can be heard
        boolean sameLevel = Math.abs(hostile.method_24515().method_10264() - villager.method_24515().method_10264()) <= 4;
        // Hearing is capped at 0.45: at 8 blocks it gives 0.5 × 0.45 = 0.225.
        float heard = (dist <= HEARING_RANGE && sameLevel)
                ? (1f - (float) (dist / HEARING_RANGE)) * 0.45f : 0f;
        // SOUND_ALARM fires only when the hostile was not seen, so one hostile never yields both.
        if (seen > 0f) {
            add(StimulusType.HOSTILE_ENTITY_NEARBY, hostile.method_24515(), hostile.method_5667(),
                    seen, time);
            // Threat from behind = approaching silently; very upsetting
            if (!inFront && dist < 6) {
                // Needs a hostile that was seen but is not in front: periphery only, within 6
                // blocks.
                add(StimulusType.STARTLED, hostile.method_24515(), hostile.method_5667(), 0.8f, time);
            }
            // Only seen hostiles return true, so hostilesSeen excludes ones that were merely
            // heard.
            return true;
        } else if (heard > 0f) {
            // Heard but not seen
            add(StimulusType.SOUND_ALARM, hostile.method_24515(), null, heard, time);
        }
        return false;
    }

    private void perceivePlayer(class_1657 player, double dist,
                                 class_243 facing, class_243 selfPos,
                                 SocialNetwork social, long time) {
        // Perceived only within both sight and recognition range, outside the rear cone,
        // and with line of sight.
        Relationship rel = social != null ? social.get(player.method_5667()) : null;
        double recognitionRange = recognitionRange(rel);
        double dot = facingDot(player, facing, selfPos, dist);
        // A dot of −0.5 or below is the rear cone, so the target is not perceived at all.
        if (dist > SIGHT_RANGE || dist > recognitionRange || dot <= -0.5
                || !villager.method_6057(player)) {
            return;
        }

        float intensity = 1f - (float)(dist / SIGHT_RANGE);
        add(StimulusType.PLAYER_NEARBY, player.method_24515(), player.method_5667(), intensity, time);

        // Armed player? → ARMED_PLAYER stimulus
        if (isArmed(player)) {
            // An armed player at 12 blocks adds ARMED_PLAYER at 0.5 × 0.6 = 0.3 on top of
            // PLAYER_NEARBY.
            add(StimulusType.ARMED_PLAYER, player.method_24515(), player.method_5667(), intensity * 0.6f, time);
        }
    }

    private void perceiveVillager(class_1646 other, double dist,
                                   class_243 facing, class_243 selfPos,
                                   SocialNetwork social, long time) {
        // Same perception gate as perceivePlayer()
        Relationship rel = social != null ? social.get(other.method_5667()) : null;
        double recognitionRange = recognitionRange(rel);
        double dot = facingDot(other, facing, selfPos, dist);
        if (dist > SIGHT_RANGE || dist > recognitionRange || dot <= -0.5
                || !villager.method_6057(other)) {
            return;
        }

        add(StimulusType.VILLAGER_NEARBY, other.method_24515(), other.method_5667(),
                1f - (float)(dist / SIGHT_RANGE), time);

        // Villager in combat or panicking → ALLY_IN_DISTRESS
        VillagerBrain otherBrain = SmartVillagerManager.getInstance().getBrain(other);
        // A villager the manager has no brain for gets no distress check. The injury check below
        // still applies.
        if (otherBrain != null) {
            boolean fighting  = otherBrain.getCombatSystem().isInCombat();
            boolean panicking = otherBrain.getEmotionState().getIntensity(Emotion.FEAR) > 0.5f
                    && other.method_18798().method_37268() > 0.02;
            if (fighting || panicking) {
                add(StimulusType.ALLY_IN_DISTRESS, other.method_24515(), other.method_5667(),
                        1f - (float)(dist / SIGHT_RANGE), time);
            }
        }

        // Strictly below half, so an ally at exactly 50% does not count.
        if (other.method_6032() < other.method_6063() * 0.5f) {
            add(StimulusType.INJURED_ALLY, other.method_24515(), other.method_5667(), 0.4f, time);
        }
    }

    // ── Environment perception ────────────────────────────────────────────

    private void perceiveEnvironment(class_1937 world, long time) {
        class_2338 pos = villager.method_24515();
        // Scans x and z from −4 to 4 and y from −1 to 2: 9 × 4 × 9 = 324 block reads.
        int range = 4;
        // Scan a few blocks for fire, lit cookers and lit hearths
        int bx = pos.method_10263(), by = pos.method_10264(), bz = pos.method_10260();
        class_2680 bs;
        boolean foundFire = false, foundCooking = false, foundSmoke = false;
        for (int x = -range; x <= range; x++)
            for (int y = -1; y <= 2; y++)
                for (int z = -range; z <= range; z++) {
                    scanCursor.method_10103(bx + x, by + y, bz + z);
                    bs = world.method_8320(scanCursor);
                    if (!foundFire && (bs.method_27852(class_2246.field_10036) || bs.method_27852(class_2246.field_10164))) {
                        // Normalized by range. A corner such as (4,2,4) gives d = 6/4 = 1.5, an
                        // intensity that add() drops.
                        float d = (float) Math.sqrt(x*x + y*y + z*z) / range;
                        add(StimulusType.FIRE_NEARBY, scanCursor.method_10062(), null, 1f - d, time);
                        foundFire = d < 1f; // a fire in the scan's far corners is out of reach: keep looking
                    } else if (!foundCooking && isLitCooker(bs)) {
                        add(StimulusType.SMELL_COOKING, scanCursor.method_10062(), null, 0.6f, time);
                        foundCooking = true;
                    } else if (!foundSmoke && isLitHearth(bs)) {
                        add(StimulusType.SMELL_SMOKE, scanCursor.method_10062(), null, 0.5f, time);
                        foundSmoke = true;
                    }
                }
        // Ambient light level → darkness awareness
        int light = world.method_22339(pos);
        // Light 0 gives 0.8; light 6 gives about 0.11.
        if (light < 7) {
            add(StimulusType.DARKNESS, pos, null, (7 - light) / 7f * 0.8f, time);
        }
        // Rain/thunder
        if (world.method_8419()) {
            add(world.method_8546() ? StimulusType.WEATHER_THUNDER : StimulusType.WEATHER_RAIN,
                    pos, null, world.method_8546() ? 0.6f : 0.3f, time);
        }
    }

    private void perceiveTimeOfDay(class_1937 world, long time) {
        // Values from 12000 to 12999 and from 23000 to 23999 emit neither NIGHT_TIME nor DAY_TIME.
        long dayTime = world.method_8532() % 24000;
        if (dayTime >= 13000 && dayTime < 23000) {
            add(StimulusType.NIGHT_TIME, villager.method_24515(), null, 0.3f, time);
        } else if (dayTime < 12000) {
            add(StimulusType.DAY_TIME, villager.method_24515(), null, 0.1f, time);
        }
    }

    // ── Stimulus emission ─────────────────────────────────────────────────

    private void add(StimulusType type, class_2338 pos, UUID source, float intensity, long time) {
        // Zero or negative intensity is dropped, so out-of-range falloff never becomes a stored
        // stimulus.
        if (intensity <= 0f) return;
        currentStimuli.add(new Stimulus(type, pos, source, intensity, time));
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Cosine of the angle between the view vector and the self→target vector.
     * <ul>
     *   <li>1.0 → target directly in front</li>
     *   <li>0.0 → target at 90° (peripheral)</li>
     *   <li>-1.0 → target directly behind</li>
     * </ul>
     * {@code dist} is used as a guard against when the caller is at nearly the same
     * position (returns +1 to avoid NaN / random noise).
     */
    private double facingDot(class_1297 e, class_243 facing,
                              class_243 selfPos, double dist) {
        // A target within 0.1 blocks counts as straight ahead.
        if (dist < 0.1) return 1.0;
        class_243 to = e.method_19538().method_1020(selfPos);
        double len = to.method_1033();
        // Second guard for a near-zero offset vector, avoiding division by ~0.
        if (len < 1e-4) return 1.0;
        return facing.method_1026(to.method_1021(1.0 / len));
    }

    /** True if the entity is within 120° of the villager's facing direction. */
    private boolean inCone(class_1297 e, class_243 facing,
                            class_243 selfPos, double dist) {
        // −0.5 is cos 120°, so the cone spans 240° and leaves a 120° blind spot behind.
        return facingDot(e, facing, selfPos, dist) > -0.5;
    }

    /**
     * The recognition radius. A stranger is recognized only at STRANGER_RECOGNITION,
     * an enemy ({@code disposition < -0.3}) at SIGHT_RANGE, anyone else at
     * {@code STRANGER_RECOGNITION + familiarity * 16}.
     */
    private double recognitionRange(Relationship rel) {
        // Strangers are recognized at 8 blocks and enemies at 24. Familiarity 0.5 gives 8 + 8 = 16
        // blocks.
        if (rel == null) return STRANGER_RECOGNITION;
        if (rel.getOverallDisposition() < -0.3f) return SIGHT_RANGE;
        return STRANGER_RECOGNITION + rel.getFamiliarity() * 16.0;
    }

    private boolean isArmed(class_1309 e) {
        class_1792 held = e.method_6047().method_7909();
        return held instanceof class_1829
            || held instanceof class_1743
            || held instanceof class_1835
            || held instanceof class_1753
            || held instanceof class_1764;
    }

    private boolean isLitCooker(class_2680 bs) {
        boolean cooker = bs.method_27852(class_2246.field_10181) || bs.method_27852(class_2246.field_16334)
                || bs.method_27852(class_2246.field_16333);
        return cooker && bs.method_28498(class_2741.field_12548)
                && bs.method_11654(class_2741.field_12548);
    }

    private boolean isLitHearth(class_2680 bs) {
        boolean hearth = bs.method_27852(class_2246.field_17350) || bs.method_27852(class_2246.field_23860);
        return hearth && bs.method_28498(class_2741.field_12548)
                && bs.method_11654(class_2741.field_12548);
    }

    // ── Accessors ─────────────────────────────────────────────────────────

    public List<class_1646> getCachedNearbyVillagers() {
        // A live list, refilled on each perceive. Copy it to keep a snapshot.
        return cachedNearbyVillagers;
    }

    // Shared nearby scan: one 16-block entity sweep per villager per cache window,
    // partitioned into villagers and players.
    private final List<class_1646> nearbyVillagerCache = new ArrayList<>();
    private final List<class_1657> nearbyPlayerCache = new ArrayList<>();
    private long nearbyCacheTick = Long.MIN_VALUE;
    /**
     * Set by {@link #invalidateNearbyCache()}: the next {@link #refreshNearbyCache()}
     * then rescans even inside the current window (once — the flag self-clears).
     */
    private boolean forceNearbyRescan = false;

    /** Flag the next {@link #refreshNearbyCache()} call to rescan instead of reusing the
     *  current window's snapshot. See {@link #forceNearbyRescan}. */
    public void invalidateNearbyCache() {
        this.forceNearbyRescan = true;
    }

    private void refreshNearbyCache() {
        long now = villager.method_37908().method_8510();
        // If game time goes backwards (for example after a time reset), the cache is rescanned.
        boolean gameTimeLooksReset = nearbyCacheTick != Long.MIN_VALUE && now < nearbyCacheTick;
        boolean invalidated = forceNearbyRescan || gameTimeLooksReset;
        // TTL 5: a scan at tick 100 is reused through tick 104 and redone at 105.
        if (!invalidated && nearbyCacheTick != Long.MIN_VALUE && now - nearbyCacheTick < NEARBY_CACHE_TTL) return;
        // Cleared here so one invalidate call forces exactly one rescan.
        forceNearbyRescan = false; // consumed by this rescan
        nearbyCacheTick = now;
        nearbyVillagerCache.clear();
        nearbyPlayerCache.clear();
        class_238 box = villager.method_5829().method_1014(NEARBY_CACHE_RANGE);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1646 v && v != villager) {
                nearbyVillagerCache.add(v);
            } else if (e instanceof class_1657 p) {
                nearbyPlayerCache.add(p);
            }
        }
        nearbyVillagerCache.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
        nearbyPlayerCache.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
    }

    /** Cached nearby villagers within {@code range}, nearest-first. The cache itself when
     *  the query asks for the scan radius; otherwise a distance² filter over the cache. */
    public List<class_1646> getNearbyVillagers(double range) {
        refreshNearbyCache();
        // Returns the cache list itself; callers must not modify it. Smaller ranges get a fresh
        // filtered list.
        if (range >= NEARBY_CACHE_RANGE) return nearbyVillagerCache;
        double r2 = range * range;
        List<class_1646> out = new ArrayList<>();
        for (class_1646 v : nearbyVillagerCache) {
            // Compares squared distances to skip a square root; the nearest-first order carries
            // over.
            if (villager.method_5858(v) <= r2) out.add(v);
        }
        return out;
    }

    /** Cached nearby players within {@code range}, nearest-first. See getNearbyVillagers. */
    public List<class_1657> getNearbyPlayers(double range) {
        refreshNearbyCache();
        if (range >= NEARBY_CACHE_RANGE) return nearbyPlayerCache;
        double r2 = range * range;
        List<class_1657> out = new ArrayList<>();
        for (class_1657 p : nearbyPlayerCache) {
            if (villager.method_5858(p) <= r2) out.add(p);
        }
        return out;
    }

    public boolean canSee(class_1297 target) {
        return villager.method_6057(target);
    }

    public List<Stimulus> getCurrentStimuli() { return currentStimuli; }

    /**
     * Drives the every-8th-pass environment scan.
     */
    private int perceiveCount = 0;
    /** A villager sees at most this many of each kind per perception pass. */
    private static final int MAX_VILLAGERS_PERCEIVED = 10;
    private static final int MAX_HOSTILES_PERCEIVED  = 8;
    private static final int MAX_ANIMALS_PERCEIVED   = 4;
    /** Nearby cache: scan radius and validity in ticks. */
    private static final double NEARBY_CACHE_RANGE   = 16.0;
    private static final int    NEARBY_CACHE_TTL     = 5;
}
