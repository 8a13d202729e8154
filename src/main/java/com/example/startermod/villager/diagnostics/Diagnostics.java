/*
 * Records villager behavior for a play session into a timestamped log under the game directory's
 * sapience-diag folder, plus an optional CSV trace. tick drives the periodic work: every 20 ticks
 * scanAnomalies updates a per-UUID Track and writes a one-time ANOMALY line when a counter crosses
 * its threshold; every 600 ticks snapshot writes population averages; every 10 ticks
 * behaviorSample appends CSV rows while the trace is on. Other systems push EVENT, RALLY, HAZARD
 * and EXCEPTION lines and tick timings through the public note and event methods. Everything
 * shares one singleton's writers, counters and maps, so startSession must run before output
 * appears (tick and exception call it lazily). close writes both summaries before releasing the
 * writers.
 */
package com.example.startermod.villager.diagnostics;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.village.VillageManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * One-file live behavior diagnostics with low overhead.
 *
 * <p>Two cadences:
 * <ul>
 *   <li><b>Anomaly scan (every 20 ticks)</b> — cheap detectors that classify a
 *       villager into a bug category (STUCK, STARVING_WITH_FOOD, etc.) and log a
 *       single ANOMALY line the moment a threshold trips (fires once per kind per
 *       villager until the condition clears, so the log never spams).</li>
 *   <li><b>Snapshot (every 600 ticks ≈ 30s)</b> — a one-liner of population
 *       health plus what villagers are doing and their roles.</li>
 * </ul>
 *
 * <p>Lifecycle: {@link #startSession()} opens a fresh timestamped file;
 * {@link #close()} flushes and finishes it. Call {@link #mark(String)} to drop a
 * split point during playtest. Gated by {@link SapienceConfig#enableDiagnostics};
 * methods are no-ops when off or if disk I/O fails.
 */
public final class Diagnostics {

    /**
     * Single shared instance; all the state below lives on it, and none of its fields are guarded
     * by locks.
     */
    private static final Diagnostics INSTANCE = new Diagnostics();

    /**
     * Only way to reach the instance, since the constructor is private.
     */
    public static Diagnostics get() {
        return INSTANCE;
    }

    private Diagnostics() {
    }

    /**
     * Both intervals are applied as modulo tests on the tick value inside tick, so they fire on
     * exact multiples only.
     */
    private static final int SCAN_INTERVAL = 20;        // every second
    private static final int SNAPSHOT_INTERVAL = 600;   // every 30 seconds

    /**
     * stillTicks grows by SCAN_INTERVAL per scan, so this needs 5 consecutive stuck scans (5 x 20
     * = 100).
     */
    private static final int STUCK_TICKS = 100;         // same pos, pathing, 5s
    /**
     * 6 consecutive in-water scans (6 x 20 = 120) before STUCK_IN_WATER fires.
     */
    private static final int WATER_TICKS = 120;         // in water this long
    /**
     * 15 consecutive scans (15 x 20 = 300) of low hunger while holding food.
     */
    private static final int STARVE_FOOD_TICKS = 300;   // hungry + food, 15s
    /**
     * 90 consecutive scans (90 x 20 = 1800) with either need at or below 0.001.
     */
    private static final int NEED_PINNED_TICKS = 1800;  // food/rest pinned at the floor for 90s
    /**
     * 90 consecutive scans of a non-engaged state inside the work-hours window.
     */
    private static final int WORKSTALL_TICKS = 1800;    // work hours spent searching/idle, 90s
    /**
     * Compared with a strict less-than, so a block Y of -65 does not trigger IN_VOID but -66 does.
     */
    private static final int VOID_Y = -65;
    /**
     * Compared with a strict greater-than against the combat system's own tick count, not against
     * Track.combatStuckTicks.
     */
    private static final int COMBAT_STUCK_TICKS = 1100; // >55s in combat without resolving

    /**
     * Null whenever no session is open; line() checks this, so writes become silent no-ops after
     * close.
     */
    private BufferedWriter writer;
    private Path file;
    /**
     * Once true, tick, snapshot and the event methods return early; only startSession resets it,
     * and tick will not call startSession while it is set.
     */
    private boolean failed;   // set true after any IO error -> self-disable
    /**
     * Checked by tick, snapshot and the event methods; line() itself only checks writer.
     */
    private boolean opened;   // a session file is open and writer is usable

    /** Opens a fresh session file (only if enabled). */
    public void startSession() {
        // When diagnostics are off this returns before close(), so an already open session is left
        // as it is.
        if (!SapienceConfig.get().enableDiagnostics) return;
        // close() runs before the counters are wiped, so the previous session's summary is written
        // with its own totals and both old writers are released before new files open.
        close();
        failed = false;
        opened = false;
        tracks.clear();
        anomalyCounts.clear();
        eventCounts.clear();
        seenExceptions.clear();
        exceptionCount = 0;
        snapshotCount = 0;
        digDownBlocks = 0;
        mobTicks = 0;
        recentDeaths.clear();
        tickRingIdx = 0;
        tickRingCount = 0;
        behLastPos.clear();
        behAccum.clear();
        behStateTime.clear();
        behName.clear();
        // Used only by close() to compute the session duration.
        sessionStartMs = System.currentTimeMillis();
        try {
            // Directory is created on demand; failure here lands in the outer catch and disables
            // diagnostics.
            Path dir = FabricLoader.getInstance().getGameDir().resolve("sapience-diag");
            Files.createDirectories(dir);
            // One-second resolution stamp, shared by the log and CSV file names of this session.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            file = dir.resolve("session-" + stamp + ".log");
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // Set only after the writer exists, so a failure in newBufferedWriter leaves opened
            // false and failed true.
            opened = true;
            line("=== SAPIENCE DIAGNOSTICS ===  started " + stamp);
            line("config: speech=" + SapienceConfig.get().enableSpeech + " build=" + SapienceConfig.get().enableBuilding
                    + " gather=" + SapienceConfig.get().enableGathering + " combat=" + SapienceConfig.get().enableCombat
                    + " forceActive=" + SapienceConfig.get().forceActive + " simDist=" + SapienceConfig.get().simulationDistance);
            line("Legend: SNAPSHOT = periodic state.  ANOMALY = an auto-detected problem.  EVENT = a notable moment.");
            line("Diagnostics file: " + file.toAbsolutePath());
            StarterMod.LOGGER.info("Sapience diagnostics -> {}", file.toAbsolutePath());

            // FULL TELEMETRY: per-villager physics + inner-state trace to a CSV.
            // Opt-in (-Dsapience.behaviortrace or -Dsapience.fulldiag) OR forceActive.
            behaviorEnabled = Boolean.getBoolean("sapience.behaviortrace")
                    || Boolean.getBoolean("sapience.fulldiag")
                    || SapienceConfig.get().forceActive;
            // Separate try so a CSV failure only nulls behaviorWriter and leaves the main log
            // running; tick also checks behaviorWriter, so a true behaviorEnabled alone does not
            // trigger sampling.
            if (behaviorEnabled) try {
                behaviorFile = dir.resolve("behavior-" + stamp + ".csv");
                behaviorWriter = Files.newBufferedWriter(behaviorFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                // These 36 column names must stay in the same order as the values concatenated in
                // behaviorSample, or every later column shifts.
                behaviorWriter.write("tick,name,role,x,y,z,yaw,pitch,moved,spd,nav,sprint,sneak,state,goal,"
                        + "emotion,emoInt,mood,health,hunger,rest,social,safety,comfort,purpose,curiosity,"
                        + "stress,morale,grudges,vendettas,dispPlayer,follow,combat,combatTicks,weighing,id");
                behaviorWriter.newLine();
                line("Full telemetry -> " + behaviorFile.toAbsolutePath());
            } catch (Throwable t) { behaviorWriter = null; }
        } catch (Throwable t) {
            // From here tick returns at its first check, so the session stays off until
            // startSession is called directly.
            failed = true;
            StarterMod.LOGGER.warn("Sapience diagnostics disabled (IO): {}", t.toString());
        }
    }

    /** Finishes the file with a session summary so the session is self-contained. */
    public void close() {
        // Runs first and independently of writer, because the CSV has its own writer; it returns
        // immediately when the trace was never opened.
        behaviorSummary();   // writes per-villager summary INTO the behavior file before it closes
        if (writer != null) {
            try {
                // Integer division floors the duration, so 119 seconds (119000 ms) prints as 1
                // min.
                long mins = (System.currentTimeMillis() - sessionStartMs) / 60000L;
                line("===== SESSION SUMMARY =====");
                line("  duration ~" + mins + " min, snapshots " + snapshotCount);
                // TreeMap prints the tallies in alphabetical key order, e.g. {STUCK=2,
                // WORK_STALL=1}.
                line("  anomalies: " + (anomalyCounts.isEmpty() ? "none" : anomalyCounts.toString()));
                line("  events: " + (eventCounts.isEmpty() ? "none" : eventCounts.toString()));
                line("  exceptions: " + exceptionCount + (seenExceptions.isEmpty() ? "" : " (" + seenExceptions.size() + " distinct)"));
                // Only exceptions and MASS_DEATH decide the verdict; other anomaly kinds such as
                // STUCK still yield the clean verdict.
                line("  VERDICT: " + (exceptionCount == 0 && !anomalyCounts.containsKey("MASS_DEATH")
                        ? "no crashes or mass-death this session" : "ISSUES FOUND — see above"));
                line("=== session end ===");
                writer.flush();
                writer.close();
            } catch (Throwable ignored) {
            }
        }
        // Cleared even if writing or closing threw, so later line() calls become no-ops instead of
        // reusing a broken writer.
        writer = null;
        opened = false;
    }

    /** Call each server tick; internally samples on its cadences. */
    public void tick(MinecraftServer server) {
        // Cheapest checks first, before touching the world or any villager.
        if (failed || !SapienceConfig.get().enableDiagnostics) return;
        // If opening fails, failed becomes true and the very next tick returns at the first check,
        // so a broken disk is tried only once.
        if (!opened) startSession(); // config may have been enabled mid-run
        if (!opened) return;
        // No world from method_30002 means nothing to sample this tick.
        class_3218 ow = server.method_30002();
        if (ow == null) return;
        // t drives all three cadences; at t = 600 the scan, the snapshot and the CSV sample all
        // fire in that order, because 600 is a multiple of both 20 and 10.
        long t = ow.method_8510();
        if (t % SCAN_INTERVAL == 0) scanAnomalies();
        if (t % SNAPSHOT_INTERVAL == 0) snapshot("SNAPSHOT");
        if (behaviorEnabled && behaviorWriter != null && (t % BEHAVIOR_INTERVAL) == 0) behaviorSample(ow, t);
    }

    // -----------------------------------------------------------------------
    // Anomaly scan
    // -----------------------------------------------------------------------

    private static final class Track {
        /**
         * Null until the first scan of this villager, so the first sighting can never count as
         * standing still.
         */
        class_2338 lastPos;
        int stillTicks;
        int sameStateTicks;
        int needPinnedTicks;
        int starveFoodTicks;
        int waterTicks;
        int workStallTicks;
        String lastState = "";
        int combatStuckTicks;
        /**
         * Latch flags: each anomaly kind is written once per villager, and the matching else
         * branch clears the flag together with its counter so a later episode reports again.
         */
        boolean fStuck, fStarveFood, fNeedPinned, fWater, fVoid, fWorkStall, fCombatStuck;
    }

    /**
     * Keyed by villager UUID; entries are created on first scan and pruned at the end of each
     * scan.
     */
    private final Map<UUID, Track> tracks = new HashMap<>();
    // End-of-session aggregates (printed by close()).
    private final Map<String, Integer> anomalyCounts = new TreeMap<>();
    /**
     * Counts every event, rally and hazard category; TreeMap keeps the summary alphabetical.
     */
    private final Map<String, Integer> eventCounts = new TreeMap<>();
    private final Set<String> seenExceptions = new HashSet<>(); // dedupe by site+class
    /**
     * Counts every occurrence while diagnostics are enabled, unlike seenExceptions which holds one
     * entry per site and class.
     */
    private int exceptionCount;
    private int snapshotCount;
    private int digDownBlocks; // dig-down counter
    // Tick-duration ring buffer (nanos) → p99 / max.
    private static final int TICK_RING = 200; // ~10s of ticks
    /**
     * Circular buffer: tickRingIdx is the next slot to overwrite and tickRingCount saturates at
     * TICK_RING.
     */
    private final long[] tickNanos = new long[TICK_RING];
    private int tickRingIdx;
    private int tickRingCount;
    /**
     * Incremented with no gate at all, so it also counts while diagnostics are off; startSession
     * zeroes it.
     */
    private long mobTicks;
    private long sessionStartMs;
    /**
     * Wall-clock milliseconds of recent DEATH events, oldest first, trimmed by checkMassDeath.
     */
    private final ArrayDeque<Long> recentDeaths = new ArrayDeque<>(); // ms timestamps
    // Per-villager full-telemetry accumulators (cleared each session)
    private boolean behaviorEnabled;
    /**
     * Sampling every 10 ticks means moved / BEHAVIOR_INTERVAL gives blocks per tick.
     */
    private static final int BEHAVIOR_INTERVAL = 10; // 0.5s
    private BufferedWriter behaviorWriter;
    private Path behaviorFile;
    /**
     * Last sampled position, used to compute distance moved between consecutive samples.
     */
    private final Map<UUID, class_243> behLastPos = new HashMap<>();
    /**
     * Pruned together with the other beh maps in scanAnomalies, so a villager missing from a scan
     * loses its summary row before close.
     */
    private final Map<UUID, double[]> behAccum = new HashMap<>();                 // [distSum, samples]
    /**
     * Per villager, number of samples spent in each state string.
     */
    private final Map<UUID, Map<String, Integer>> behStateTime = new HashMap<>();
    private final Map<UUID, String> behName = new HashMap<>();

    /**
     * Walks every brain once per SCAN_INTERVAL, runs seven independent counter-and-latch detectors
     * per villager, then prunes all per-villager maps to the UUIDs seen in this pass.
     */
    private void scanAnomalies() {
        // Collects the UUIDs that pass the null and method_5805 check; used to prune stale entries
        // after the loop.
        Set<UUID> alive = new HashSet<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            UUID id = v.method_5667();
            alive.add(id);
            Track tr = tracks.computeIfAbsent(id, k -> new Track());

            // moving is the negation of method_6357 on method_5942; STUCK and the nav column both
            // hinge on it.
            boolean moving = !v.method_5942().method_6357();
            class_2338 pos = v.method_24515();
            String state = safe(b.getCurrentState());
            float hunger = b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            float rest = b.getNeedSystem().getSatisfaction(NeedType.REST);
            // Any positive food count counts as carrying food.
            boolean hasFood = b.getInventory().countFood() > 0;
            boolean inWater = v.method_5799();
            String role = VillageManager.getInstance().getRole(id).name();
            // Falls back to the first 8 characters of the UUID string when the brain has no name.
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            String where = "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();

            // STUCK: pathing active but position unchanged
            if (moving && pos.equals(tr.lastPos)) {
                // Example: sighted at scan 1 (lastPos set), then five more scans in the same block
                // while moving add 20 each, reaching 100 at scan 6, which writes STUCK once.
                tr.stillTicks += SCAN_INTERVAL;
                if (tr.stillTicks >= STUCK_TICKS && !tr.fStuck) {
                    anomaly("STUCK", name, role, state, where, "pathing but not moving for " + tr.stillTicks + "t (obstacle / unreachable target)");
                    tr.fStuck = true;
                }
            } else {
                // Either moving to a new block or stopping path navigation resets the counter and
                // re-arms the flag.
                tr.stillTicks = 0;
                tr.fStuck = false;
            }
            // Updated after the comparison; swapping the order would make pos always equal
            // lastPos.
            tr.lastPos = pos;

            // STUCK IN WATER
            if (inWater) {
                // Counts only consecutive in-water scans; a single dry scan drops the counter to
                // 0.
                tr.waterTicks += SCAN_INTERVAL;
                if (tr.waterTicks >= WATER_TICKS && !tr.fWater) {
                    anomaly("STUCK_IN_WATER", name, role, state, where, "in water " + tr.waterTicks + "t and not escaping");
                    tr.fWater = true;
                }
            } else {
                tr.waterTicks = 0;
                tr.fWater = false;
            }

            // STARVING WHILE CARRYING FOOD
            if (hunger < 0.10f && hasFood) {
                // Satisfaction below 0.10 (under 10%) plus food held for 15 consecutive scans
                // fires STARVING_WITH_FOOD.
                tr.starveFoodTicks += SCAN_INTERVAL;
                if (tr.starveFoodTicks >= STARVE_FOOD_TICKS && !tr.fStarveFood) {
                    anomaly("STARVING_WITH_FOOD", name, role, state, where,
                            "hunger " + pct(hunger) + "% but carrying food " + tr.starveFoodTicks + "t");
                    tr.fStarveFood = true;
                }
            } else {
                tr.starveFoodTicks = 0;
                tr.fStarveFood = false;
            }

            // NEED PINNED AT ZERO: food or rest stuck at the absolute floor.
            boolean pinned = hunger <= 0.001f || rest <= 0.001f;
            // Either hunger or rest at or below 0.001 keeps the timer running; both must rise
            // above it to reset.
            if (pinned) {
                tr.needPinnedTicks += SCAN_INTERVAL;
                if (tr.needPinnedTicks >= NEED_PINNED_TICKS && !tr.fNeedPinned) {
                    anomaly("NEED_PINNED", name, role, state, where,
                            "food " + pct(hunger) + "% rest " + pct(rest) + "% pinned for " + tr.needPinnedTicks + "t");
                    tr.fNeedPinned = true;
                }
            } else {
                tr.needPinnedTicks = 0;
                tr.fNeedPinned = false;
            }

            // IN THE VOID / BELOW WORLD
            if (pos.method_10264() < VOID_Y) {
                // No timer here: the first scan below VOID_Y writes IN_VOID, and the flag blocks
                // repeats while the villager stays below.
                if (!tr.fVoid) {
                    anomaly("IN_VOID", name, role, state, where, "below Y=" + VOID_Y);
                    tr.fVoid = true;
                }
            } else {
                tr.fVoid = false;
            }

            // WORK STALL: during work hours the villager keeps looking for / searching / idling
            // instead of executing anything.
            int dayTime = v.method_37908() != null ? (int) (v.method_37908().method_8532() % 24000L) : 0;
            // The day value is taken modulo 24000 and the window is inclusive, so a world time of
            // 26500 gives 2500 and counts as work hours; a null method_37908 gives 0, which is
            // outside.
            boolean workHours = dayTime >= 2000 && dayTime <= 10000;
            // Prefix and equality tests are case-sensitive and depend on the exact state strings
            // produced by the brain.
            boolean intentNotEngaged = state.startsWith("looking for") || state.startsWith("searching") || state.equals("idle");
            // sameStateTicks grows by 20 per scan while the state string is unchanged and resets
            // on any change; lastState is written after the comparison.
            if (state.equals(tr.lastState)) tr.sameStateTicks += SCAN_INTERVAL; else tr.sameStateTicks = 0;
            tr.lastState = state;
            if (workHours && intentNotEngaged) {
                // One scan outside work hours or in an engaged state resets the counter, so 90
                // unbroken scans are required.
                tr.workStallTicks += SCAN_INTERVAL;
                if (tr.workStallTicks >= WORKSTALL_TICKS && !tr.fWorkStall) {
                    anomaly("WORK_STALL", name, role, state, where,
                            "'" + state + "' with no execution for " + tr.workStallTicks + "t during work hours");
                    tr.fWorkStall = true;
                }
            } else {
                tr.workStallTicks = 0;
                tr.fWorkStall = false;
            }

            // COMBAT STUCK: stuck in combat without resolving
            if (b.getCombatSystem().isInCombat()) {
                // combatStuckTicks is accumulated, but the threshold below reads the combat
                // system's own getCombatTicks.
                tr.combatStuckTicks += SCAN_INTERVAL;
                if (b.getCombatSystem().getCombatTicks() > COMBAT_STUCK_TICKS && !tr.fCombatStuck) {
                    anomaly("COMBAT_STUCK", name, role, state, where,
                            "in combat " + b.getCombatSystem().getCombatTicks() + "t without resolving it");
                    tr.fCombatStuck = true;
                }
            } else {
                // Leaving combat re-arms COMBAT_STUCK for the next fight.
                tr.combatStuckTicks = 0;
                tr.fCombatStuck = false;
            }
        }
        // forget the dead
        tracks.keySet().retainAll(alive);
        // Behavior maps are pruned here too, so only villagers still present at the last scan get
        // a row in the CSV summary.
        behLastPos.keySet().retainAll(alive);
        behAccum.keySet().retainAll(alive);
        behStateTime.keySet().retainAll(alive);
        behName.keySet().retainAll(alive);
    }

    // -----------------------------------------------------------------------
    // Snapshots
    // -----------------------------------------------------------------------

    public void snapshot(String tag) {
        // Also called by fullReport with tag REPORT, so it must tolerate any tag string.
        if (failed || !opened) return;
        // Only periodic snapshots count toward the session summary; REPORT snapshots do not.
        if ("SNAPSHOT".equals(tag)) snapshotCount++;
        Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        Map<String, Integer> doing = new TreeMap<>();
        Map<String, Integer> roles = new TreeMap<>();
        float sumF = 0, sumR = 0, sumS = 0;
        int n = 0, beliefs = 0, posBeliefs = 0, grudges = 0, vendettas = 0;
        // Skips the same null and method_5805 cases as the scan, so n counts only villagers that
        // pass those checks.
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            n++;
            doing.merge(safe(b.getCurrentState()), 1, Integer::sum);
            roles.merge(cap(VillageManager.getInstance().getRole(v.method_5667()).name()), 1, Integer::sum);
            sumF += b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            sumR += b.getNeedSystem().getSatisfaction(NeedType.REST);
            sumS += b.getNeedSystem().getSatisfaction(NeedType.SOCIAL);
            beliefs += b.getKnowledge().beliefCount();
            posBeliefs += b.getKnowledge().positiveBeliefCount();
            grudges += b.getPsychologySystem().getActiveGrudgeCount();
            vendettas += b.getPsychologySystem().getVendettaCount();
        }
        // Guards the averages below against dividing by zero when no villager passed the checks.
        if (n == 0) {
            line(tag + " pop=0 mobTicks=" + mobTicks);
            return;
        }
        // Averages go through pct, e.g. hunger sums of 1.5 over n = 2 give 0.75, printed as
        // avgFood=75%.
        line(tag + " pop=" + n
                + " villages=" + VillageManager.getInstance().getVillageCount()
                + " avgFood=" + pct(sumF / n) + "% avgRest=" + pct(sumR / n) + "% avgSocial=" + pct(sumS / n) + "%"
                + " beliefs=" + beliefs + " posBeliefs=" + posBeliefs
                + " (gossip avg " + String.format("%.1f", (float) beliefs / n) + "/villager)"
                + " grudges=" + grudges + " vendettas=" + vendettas
                + " digDownBlocks=" + digDownBlocks + " mobTicks=" + mobTicks
                + " tickP99=" + String.format("%.1f", tickP99Ms()) + "ms tickMax=" + String.format("%.1f", tickMaxMs()) + "ms");
        line("   doing: " + doing);
        line("   roles: " + roles);
        // Flushed so a crash right after a snapshot still leaves it on disk.
        flush();
    }

    /** Counts one dig-down block. */
    public void noteDigDown() { if (!failed && opened) digDownBlocks++; }

    /** Counts one mob tick. */
    public void noteMobTick() { mobTicks++; }

    /** Records one tick duration (nanos) into the ring buffer. */
    public void noteTickNanos(long nanos) {
        // Example: after 250 calls tickRingIdx is 50 and tickRingCount stays 200, so the oldest 50
        // samples were overwritten.
        tickNanos[tickRingIdx] = nanos;
        tickRingIdx = (tickRingIdx + 1) % TICK_RING;
        if (tickRingCount < TICK_RING) tickRingCount++;
    }

    /** Start of the current tick measurement, paired with noteTickEnd(). */
    private long tickStartNanos;

    /**
     * Paired with noteTickEnd; only the most recent start is kept, so nested starts overwrite each
     * other.
     */
    public void markTickStart() {
        tickStartNanos = System.nanoTime();
    }

    public void noteTickEnd() {
        // Zero means markTickStart has never run, so nothing is recorded until the first start.
        if (tickStartNanos != 0) noteTickNanos(System.nanoTime() - tickStartNanos);
    }

    /** q-th percentile (0..1) of the recorded tick durations, in nanos. */
    private long sortedPercentileNanos(double q) {
        // Empty ring reports 0 ms for both p99 and max.
        if (tickRingCount == 0) return 0;
        // Copies only the filled prefix (the whole ring once full) and sorts the copy, so the live
        // ring order is untouched.
        long[] a = Arrays.copyOf(tickNanos, tickRingCount);
        Arrays.sort(a);
        // Nearest-rank index: with 50 samples, 0.99 x 50 = 49.5 rounds up to 50, giving index 49,
        // the largest value; q = 1.0 always picks the last element.
        int idx = (int) Math.ceil(q * a.length) - 1;
        // Clamps keep the index inside the array for q at or near 0 or above 1.
        if (idx < 0) idx = 0;
        if (idx >= a.length) idx = a.length - 1;
        return a[idx];
    }

    public double tickP99Ms() {
        // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
        return sortedPercentileNanos(0.99) / 1_000_000.0;
    }

    public double tickMaxMs() {
        return sortedPercentileNanos(1.0) / 1_000_000.0;
    }

    /** Leak/leftover check: brains, task claims, speech bubbles, per-villager memory
     *  (beliefs/grudges/vendettas) and heap usage in one line. */
    public void leakCheck() {
        // Same gate as snapshot, so nothing is written without an open session.
        if (failed || !opened) return;
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        int brains = mgr.getActiveBrainCount();
        int claims = TaskClaimRegistry.get().size();
        int bubbles = SpeechBubbles.count();
        // Sum of beliefs, grudges and vendettas across the villagers that pass the null and
        // method_5805 check.
        long maps = 0;
        for (VillagerBrain b : mgr.getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            maps += b.getKnowledge().beliefCount();
            maps += b.getPsychologySystem().getActiveGrudgeCount();
            maps += b.getPsychologySystem().getVendettaCount();
        }
        Runtime rt = Runtime.getRuntime();
        System.gc(); // sample a cleaner heap — we want a leak SIGNAL, not GC timing noise
        // Used heap is total minus free, floored to whole MiB by integer division.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        line("LEAKCHECK brains=" + brains + " claims=" + claims + " bubbles=" + bubbles
                + " maps=" + maps + " heapUsedMb=" + usedMb + " heapMaxMb=" + maxMb);
        flush();
    }

    // -----------------------------------------------------------------------
    // Behavior trace (continuous per-villager state → CSV)
    // -----------------------------------------------------------------------

    /** One row per villager per BEHAVIOR_INTERVAL ticks; only near a player when players are online. Plus
     *  cheap per-villager accumulators for the session summary. Called from tick(). */
    private void behaviorSample(class_3218 ow, long tick) {
        // Player list is read once per sample and reused for both the proximity filter and the
        // disposition lookup.
        List<class_3222> players = ow.method_18456();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            // With no players online every villager is sampled; otherwise a villager must be
            // within 6400 (80 squared) by method_5858 of at least one player.
            if (!players.isEmpty()) {
                boolean near = false;
                for (class_3222 p : players) if (p.method_5858(v) < 80 * 80) { near = true; break; }
                if (!near) continue; // skip villagers far from every player
            }
            UUID id = v.method_5667();
            class_243 pos = v.method_19538();
            // put returns the previous position, so moved is the distance since the last sample,
            // or 0 on a villager's first sample.
            class_243 last = behLastPos.put(id, pos);
            double moved = last != null ? pos.method_1022(last) : 0.0;  // blocks over the 0.5s window
            String state = safe(b.getCurrentState());
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            behName.put(id, name);

            // a[0] accumulates distance and a[1] the sample count, both read by behaviorSummary.
            double[] a = behAccum.computeIfAbsent(id, k -> new double[2]);
            a[0] += moved; a[1] += 1;
            behStateTime.computeIfAbsent(id, k -> new TreeMap<>()).merge(state, 1, Integer::sum);

            NeedSystem need = b.getNeedSystem();
            EmotionState emo = b.getEmotionState();
            PsychologySystem psy = b.getPsychologySystem();
            Emotion dom = emo.getDominantEmotion();
            Emotion domMood = emo.getDominantMood();
            Goal goal = b.getCurrentGoal();
            String role = VillageManager.getInstance().getRole(id).name();
            // Stays "-" when no players are online; becomes "0" when the nearest player has no
            // relationship entry.
            String dispPlayer = "-";
            double bestSq = Double.MAX_VALUE;
            for (class_3222 p : players) {
                double d = p.method_5858(v);
                if (d < bestSq) {
                    bestSq = d;
                    Relationship rel = b.getSocialNetwork().get(p.method_5667());
                    dispPlayer = rel != null ? fmt(rel.getOverallDisposition()) : "0";
                }
            }
            List<String> sc = b.getLastGoalScores();
            // Entries are joined with ';' and any commas become spaces so the whole list stays in
            // one CSV column.
            String weighing = (sc == null || sc.isEmpty()) ? "-" : String.join(";", sc).replace(",", " ");

            try {
                // spd is moved over 10 ticks, e.g. moved 1.50 gives 0.15.
                behaviorWriter.write(tick + "," + name + "," + role + ","
                        + fmt(pos.field_1352) + "," + fmt(pos.field_1351) + "," + fmt(pos.field_1350) + ","
                        + fmt(v.method_36454()) + "," + fmt(v.method_36455()) + "," + fmt(moved) + "," + fmt(moved / BEHAVIOR_INTERVAL) + ","
                        + (v.method_5942().method_6357() ? "idle" : "move") + ","
                        + (v.method_5624() ? 1 : 0) + "," + (v.method_5715() ? 1 : 0) + ","
                        + state + "," + (goal != null ? goal.getType().name() : "-") + ","
                        + (dom != null ? dom.name() : "-") + "," + (dom != null ? fmt(emo.getIntensity(dom)) : "0") + ","
                        + (domMood != null ? domMood.name() : "-") + "," + fmt(v.method_6032()) + ","
                        + pct(need.getSatisfaction(NeedType.HUNGER)) + "," + pct(need.getSatisfaction(NeedType.REST)) + ","
                        + pct(need.getSatisfaction(NeedType.SOCIAL)) + "," + pct(need.getSatisfaction(NeedType.SAFETY)) + ","
                        + pct(need.getSatisfaction(NeedType.COMFORT)) + "," + pct(need.getSatisfaction(NeedType.PURPOSE)) + ","
                        + pct(need.getSatisfaction(NeedType.CURIOSITY)) + ","
                        + fmt(psy.getStress()) + "," + fmt(psy.getMorale()) + ","
                        + psy.getActiveGrudgeCount() + "," + psy.getVendettaCount() + "," + dispPlayer + ","
                        + (b.isFollowing() ? 1 : 0) + "," + (b.getCombatSystem().isInCombat() ? 1 : 0) + ","
                        + b.getCombatSystem().getCombatTicks() + "," + weighing + "," + id.toString().substring(0, 8));
                // A failed write drops this row and the loop continues with the next villager.
                behaviorWriter.newLine();
            } catch (IOException ignored) {}
        }
        // Flushed once per sample rather than per row.
        try { if (behaviorWriter != null) behaviorWriter.flush(); } catch (IOException ignored) {}
    }

    /** At session close: per-villager distance totals / speeds / top state split. */
    private void behaviorSummary() {
        // Null when the trace was never enabled or a previous close already ran, so a second close
        // writes nothing.
        if (behaviorWriter == null) return; // trace disabled
        try {
            behaviorWriter.newLine();
            // Summary lines start with '#' so they can be told apart from data rows in the same
            // CSV.
            behaviorWriter.write("# ===== PER-VILLAGER BEHAVIOR SUMMARY (moved = blocks over the run; states = % of samples) =====");
            behaviorWriter.newLine();
            for (UUID id : behAccum.keySet()) {
                double[] a = behAccum.get(id);
                int samples = (int) a[1];
                double moved = a[0];
                // Blocks per tick: moved 30 over 20 samples gives 30 / (20 x 10) = 0.15.
                double avgSpd = samples > 0 ? moved / (samples * (double) BEHAVIOR_INTERVAL) : 0;
                Map<String, Integer> st = behStateTime.getOrDefault(id, Collections.emptyMap());
                // total is the sum of all state counts, which matches samples because each sample
                // adds exactly one state.
                int total = st.values().stream().mapToInt(Integer::intValue).sum();
                StringBuilder sb = new StringBuilder();
                // Sorted by count descending and capped at 5; each share rounds to whole percent,
                // e.g. 12 of 20 samples gives 60%.
                st.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(5)
                        .forEach(e -> sb.append(e.getKey()).append(":").append(total > 0 ? Math.round(100f * e.getValue() / total) : 0).append("% "));
                behaviorWriter.write("# " + behName.getOrDefault(id, "?") + " moved=" + fmt(moved) + "b avgSpd=" + fmt(avgSpd)
                        + "b/t samples=" + samples + " states=[" + sb.toString().trim() + "]");
                behaviorWriter.newLine();
            }
            behaviorWriter.flush();
            behaviorWriter.close();
        } catch (Throwable ignored) {}
        // Nulled even after a failure so the trace is closed from every caller's point of view.
        behaviorWriter = null;
    }

    /** Dump a full detailed snapshot — every villager's state + what it was
     *  weighing (goal scores). */
    public boolean fullReport() {
        // Returns false without writing when no session is open or writing has failed.
        if (failed || !opened) return false;
        line("----- FULL REPORT (on request) -----");
        // Uses the REPORT tag so this snapshot does not raise snapshotCount.
        snapshot("REPORT");
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            UUID id = v.method_5667();
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            line("   " + name + " | " + cap(VillageManager.getInstance().getRole(id).name())
                    + " | " + safe(b.getCurrentState())
                    + " | food " + pct(b.getNeedSystem().getSatisfaction(NeedType.HUNGER)) + "% rest "
                    + pct(b.getNeedSystem().getSatisfaction(NeedType.REST)) + "% | nav "
                    + (v.method_5942().method_6357() ? "idle" : "moving") + (v.method_5799() ? " | IN-WATER" : "")
                    + " | @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479());
            List<String> sc = b.getLastGoalScores();
            // Goal scores are printed only when the brain has some.
            if (sc != null && !sc.isEmpty()) line("        weighing: " + String.join(" | ", sc));
        }
        flush();
        // Reports false if any line() in this report hit an IOException and set failed.
        return !failed;
    }

    // -----------------------------------------------------------------------
    // Events (called from systems)
    // -----------------------------------------------------------------------

    /** Player marker line — also dumps a full state snapshot. */
    public void mark(String note) {
        // line() already no-ops without a writer, so a mark with no session writes nothing and
        // fullReport returns false.
        line(">>> PLAYER MARK: " + note);
        fullReport();
    }

    /** Notable in-world moment worth keeping across the whole session. Counted for the summary. */
    public void event(String category, class_1646 v, String detail) {
        // Counting happens before the opened check, so events are tallied even before a session is
        // open.
        if (failed || !SapienceConfig.get().enableDiagnostics) return;
        eventCounts.merge(category, 1, Integer::sum);
        // Every DEATH feeds the rolling window, even when nothing can be written.
        if ("DEATH".equals(category)) checkMassDeath();
        if (!opened) return;
        // Location is appended only when a villager is given; the String overload passes null.
        String where = v != null ? " @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479() : "";
        line("EVENT " + category + (v != null ? " " + entName(v) : "") + where + (detail != null ? " :: " + detail : ""));
        flush();
    }

    public void event(String category, String detail) {
        // Convenience overload for events with no villager.
        event(category, null, detail);
    }

    /** Rally around a victim: the ally count, how many defended, and why the others held back.
     *  Tallied as RALLY_DEFENDED / RALLY_NO_DEFENDERS. */
    public void rally(class_1646 victim, int alliesInRange, int defenders, Map<String, Integer> reasons) {
        if (failed || !SapienceConfig.get().enableDiagnostics) return;
        // Tallied by outcome only: any defender counts as RALLY_DEFENDED, zero as
        // RALLY_NO_DEFENDERS.
        eventCounts.merge(defenders > 0 ? "RALLY_DEFENDED" : "RALLY_NO_DEFENDERS", 1, Integer::sum);
        if (!opened) return;
        line("RALLY " + entName(victim) + " @" + victim.method_31477() + "," + victim.method_31479()
                + " :: alliesInRange=" + alliesInRange + " defenders=" + defenders + " reasons=" + reasons);
        flush();
    }

    /** A hazard hit a villager — cause-attribution for unexplained deaths. Counted as HAZARD. */
    public void hazard(class_1646 v, String source, float amount) {
        if (failed || !SapienceConfig.get().enableDiagnostics) return;
        // Every hit is tallied under HAZARD regardless of source.
        eventCounts.merge("HAZARD", 1, Integer::sum);
        if (!opened) return;
        // Missing villager prints "?" and drops the location.
        line("EVENT HAZARD " + (v != null ? entName(v) : "?") + " :: " + source + " "
                + String.format("%.1f", amount) + (v != null ? " @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479() : ""));
        flush();
    }

    /** A caught exception in one of our systems. Logged ONCE per unique (where, exception-class) so a
     *  repeated exception doesn't become an unbounded WARN stream, then counted into the end-of-session verdict. */
    public void exception(String where, Throwable t) {
        // Site plus simple class name forms the dedupe key, so two exception classes at one site
        // each log once.
        String key = where + "|" + t.getClass().getSimpleName();
        // Set.add returns true only for a key not seen before.
        boolean firstTime = seenExceptions.add(key);
        if (firstTime) {
            // Visible in the raw log so you notice it — once per key, not every occurrence.
            StarterMod.LOGGER.warn("Sapience AI exception in {} :: {}: {}", where, t.getClass().getName(), t.getMessage());
        }
        // The main-log warning above is written even when diagnostics are off; counting and file
        // output need them on.
        if (failed || !SapienceConfig.get().enableDiagnostics) return;
        exceptionCount++;
        // Opens a session lazily, like tick, so an exception before the first tick is still
        // recorded.
        if (!opened) startSession();
        if (!opened) return;
        if (firstTime) {
            line("EXCEPTION in " + where + " :: " + t.getClass().getName() + ": " + t.getMessage());
            StackTraceElement[] st = t.getStackTrace();
            // At most the top six stack frames are written.
            for (int i = 0; i < Math.min(6, st.length); i++) line("    at " + st[i]);
            flush();
        }
    }

    /** Rolling-window mass-death detector: >=4 villager deaths in 10s gets flagged as an anomaly. */
    private void checkMassDeath() {
        long now = System.currentTimeMillis();
        // Appended before trimming so the new death is counted in this check.
        recentDeaths.addLast(now);
        while (!recentDeaths.isEmpty() && now - recentDeaths.peekFirst() > 10_000) recentDeaths.pollFirst();
        // Example: deaths at 0, 3, 7 and 9 seconds leave 4 entries and fire; a fifth at 12 seconds
        // would have dropped the 0-second entry first.
        if (recentDeaths.size() >= 4 && opened) {
            anomalyCounts.merge("MASS_DEATH", 1, Integer::sum);
            line("ANOMALY MASS_DEATH :: " + recentDeaths.size() + " villagers died within 10s — investigate (raid? drowning? fall?)");
            flush();
            // Clearing means the next alert needs 4 fresh deaths within 10 seconds.
            recentDeaths.clear(); // coalesce the whole wave into one alert
        }
    }

    /**
     * Null before the first successful startSession; still returns the last path after close.
     */
    public Path getFile() {
        return file;
    }

    // -----------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------

    private void anomaly(String type, String name, String role, String state, String where, String detail) {
        // Feeds the session summary; MASS_DEATH is tallied directly by checkMassDeath instead.
        anomalyCounts.merge(type, 1, Integer::sum); // end-of-session tally
        line("ANOMALY " + type + " | " + name + " (" + cap(role) + ") doing=" + state + " " + where + " :: " + detail);
        flush(); // anomalies surface immediately, never stranded in a buffer
    }

    private void line(String s) {
        if (writer == null) return;
        try {
            // Each line is prefixed with wall-clock time, not the game tick.
            writer.write("[t" + tstamp() + "] " + s);
            writer.newLine();
        } catch (IOException e) {
            // Any write error marks the whole instance failed, which stops tick and the event
            // methods.
            failed = true;
        }
    }

    private void flush() {
        if (writer != null) {
            try {
                // Flush errors are ignored and do not set failed.
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    private static String fmt(double d) {
        // Locale.ROOT forces '.' as the decimal point so numbers never add extra commas to CSV
        // rows.
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String tstamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    private static String safe(String s) {
        return s == null ? "?" : s;
    }

    private static int pct(float v) {
        // Rounds to the nearest whole percent, e.g. 0.125 gives 12.5, which rounds to 13.
        return Math.round(v * 100f);
    }

    private static String entName(class_1646 v) {
        // Uses the custom name when method_5797 is present, else the first 8 characters of
        // method_5845.
        return v.method_5797() != null ? v.method_5797().getString() : v.method_5845().substring(0, 8);
    }

    private static String cap(String s) {
        // Null and empty strings pass through unchanged.
        if (s == null || s.isEmpty()) return s;
        s = s.toLowerCase();
        // Lowercases everything then capitalizes the first letter, e.g. FARMER becomes Farmer.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
