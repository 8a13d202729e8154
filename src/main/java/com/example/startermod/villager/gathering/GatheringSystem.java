package com.example.startermod.villager.gathering;

import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1408;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/** One villager's gathering work (mining, felling, farming, storing surplus) behind the planner's gathering goals. */
public class GatheringSystem {
    private enum Job { MINE, CHOP, HARVEST, SOW, TILL, PLANT, STORE }

    /**
     * A job at {@code pos}; the villager walks to {@code walkTo} and works once {@code anchor} is within reach.
     * {@code tree} is the whole tree for a CHOP found by a scan, null otherwise.
     */
    private record Target(Job job, class_2338 pos, class_2338 walkTo, class_2338 anchor, Tree tree) {}

    /** A tree to fell: its logs bottom-up (the first is the target), its leaves and the matching sapling's id path. */
    private record Tree(List<class_2338> logs, List<class_2338> leaves, String sapling) {}

    private static final int NEAR_RADIUS = 8;
    private static final int WIDE_RADIUS = 20;
    private static final long WIDE_SWEEP_WINDOW = 200;   // a wide sweep scans ~25k blocks: at most every 10 s
    private static final int CHEST_RADIUS = 48;
    /**
     * Claims last 1200 ticks; a long walk can outlast one, hence the re-claim on arrival.
     */
    private static final int CLAIM_TICKS = 1200;
    /**
     * This is compared with the squared distance to a block centre, giving a reach of 3 blocks.
     */
    private static final double REACH_SQ = 3.0 * 3.0;
    private static final int STALL_TICKS = 60;           // walking this long without getting closer = stuck
    private static final int WALK_TIMEOUT = 300;
    private static final int MAX_FAILS = 3;
    private static final int QUOTA = 12;                 // actions per task before control goes back to the planner
    private static final long UNREACHABLE_TICKS = 1200;
    private static final int MAX_TREE_LOGS = 48;
    private static final int MAX_TREE_LEAVES = 64;
    private static final int MAX_DEBTS = 256;
    private static final double CROP_REACH_DIST = 32.0;
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static final Set<class_2248> STONE = blocks(class_2246.field_10340, class_2246.field_28888,
        class_2246.field_10115, class_2246.field_10474, class_2246.field_10508, class_2246.field_27165,
        class_2246.field_10445, class_2246.field_29031, class_2246.field_9989);
    private static final Set<class_2248> LOGS = blocks(class_2246.field_10431, class_2246.field_10037,
        class_2246.field_10511, class_2246.field_10306, class_2246.field_10533, class_2246.field_10010,
        class_2246.field_37545, class_2246.field_42729);
    private static final Set<class_2248> SAPLING_SOIL = blocks(class_2246.field_10219, class_2246.field_10566,
        class_2246.field_10253, class_2246.field_10520, class_2246.field_28685);
    // Blocks nature doesn't generate on its own: planks, slabs, stairs, fences, gates, walls, panes, lights,
    // workstations, storage, farmland. Doors and beds are matched by class.
    private static final Set<class_2248> PLACED = blocks(
        class_2246.field_10218, class_2246.field_10148, class_2246.field_42751, class_2246.field_10075,
        class_2246.field_10334, class_2246.field_37577, class_2246.field_10161, class_2246.field_9975,
        class_2246.field_10031, class_2246.field_10257, class_2246.field_42746, class_2246.field_10500,
        class_2246.field_10617, class_2246.field_37564, class_2246.field_10119, class_2246.field_10071,
        class_2246.field_10237, class_2246.field_10624, class_2246.field_10007,
        class_2246.field_10256, class_2246.field_10408, class_2246.field_42744, class_2246.field_10616,
        class_2246.field_10122, class_2246.field_37561, class_2246.field_10563, class_2246.field_10569,
        class_2246.field_10420, class_2246.field_10142,
        class_2246.field_10144, class_2246.field_10299, class_2246.field_42747, class_2246.field_10132,
        class_2246.field_10319, class_2246.field_37565, class_2246.field_10620, class_2246.field_10020,
        class_2246.field_10457, class_2246.field_10513, class_2246.field_42745, class_2246.field_10196,
        class_2246.field_10041, class_2246.field_37563, class_2246.field_10188, class_2246.field_10291,
        class_2246.field_10252, class_2246.field_10285, class_2246.field_10576, class_2246.field_10336,
        class_2246.field_10099, class_2246.field_22092, class_2246.field_10034, class_2246.field_16328,
        class_2246.field_9980, class_2246.field_10181, class_2246.field_16333, class_2246.field_16334,
        class_2246.field_10362, class_2246.field_9983, class_2246.field_10504, class_2246.field_10121,
        class_2246.field_10056, class_2246.field_10552, class_2246.field_10104, class_2246.field_10314,
        class_2246.field_10535, class_2246.field_10333, class_2246.field_10593, class_2246.field_17350,
        class_2246.field_23860, class_2246.field_10153);

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Goal.Type task;                  // null while idle
    private Target target;
    /**
     * Every queued log is claimed by this villager.
     */
    private final ArrayDeque<class_2338> treeLogs = new ArrayDeque<>();   // rest of the tree being felled, bottom-up
    private List<class_2338> treeLeaves = List.of();
    private final List<class_2338> treeStumps = new ArrayList<>();        // trunk bases felled from this tree
    private class_2338 treeBase;                                          // where to stand while felling
    private String treeSapling;                                           // the matching sapling's id path
    /**
     * Positions are stored as packed longs.
     */
    private final Map<Long, Long> unreachable = new HashMap<>();         // pos -> world time to retry from
    private int walkTicks, lastProgress, workTicks, workNeeded, done, fails;
    private double bestDistSq;
    private boolean didSomething, lastSuccess, storedLast;
    private long lifetimeTicks;
    private long lastWideSweep = Long.MIN_VALUE;

    public GatheringSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    /** Starts the work behind a gathering goal (FARM, MINE, CHOP_WOOD, GATHER_RESOURCES); false when nothing to do nearby. */
    public boolean startTask(Goal.Type type) {
        if (type != Goal.Type.FARM && type != Goal.Type.MINE && type != Goal.Type.CHOP_WOOD
                && type != Goal.Type.GATHER_RESOURCES) return false;
        if (task == type) return true;       // already on it: a repeated start must not reset progress
        if (task != null) stopTask();
        // Work runs only on the server world; elsewhere this fails after any previous task has
        // been stopped.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        task = type;
        done = 0;
        fails = 0;
        didSomething = false;
        storedLast = false;
        // If nothing is found, the task ends at once with lastSuccess false, since didSomething
        // was just reset.
        if (pickNext(world)) return true;
        finish();
        return false;
    }

    /** One tick of the current task; returns false once it has ended (done, failed or stopped). Counts lifetime ticks. */
    public boolean tick() {
        if (task == null) return false;
        lifetimeTicks++;
        // A dead villager or a non-server world ends the task.
        if (!villager.method_5805() || !(villager.method_37908() instanceof class_3218 world)) return finish();
        if (target == null && !pickNext(world)) return finish();
        // A target that no longer holds is dropped, but the task goes on and the next tick picks
        // again.
        if (!stillValid(world, target)) {
            dropTarget();
            return true;
        }
        // Reach is a squared distance under 9 (3 blocks) to the anchor's block centre; for later
        // tree logs the anchor is the tree's base.
        if (distSq(target.anchor()) >= REACH_SQ) return walk(world);

        class_2338 p = target.pos();
        if (workTicks == 0) {
            // Re-claim on arrival: a long walk may have outlasted the claim.
            if (target.job() != Job.STORE && !claim(world, p)) {
                dropTarget();
                return true;
            }
            // Navigation stops so the villager stays put while working.
            villager.method_5942().method_6340();
            // The work time is fixed on arrival, so a tool or skill change applies from the next
            // target.
            workNeeded = workNeeded(target.job());
        }
        villager.method_5988().method_6230(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5, 30.0f, 30.0f);
        // The hand swings every 8th work tick; a 25-tick chop shows 3 swings.
        if (++workTicks % 8 == 0) villager.method_6104(class_1268.field_5808);
        if (workTicks < workNeeded) return true;

        complete(world, target);
        dropTarget();
        // A half-felled tree is finished even past the quota, so no trunk is left hanging.
        if (done >= QUOTA && treeLogs.isEmpty()) return finish();
        return true;
    }

    /** Whether the last task that ended got anything done (the brain reports goal completion vs failure with it). */
    public boolean lastTaskSucceeded() {
        return lastSuccess;
    }

    public boolean isWorking() {
        return task != null;
    }

    public long getLifetimeGatherTicks() {
        return lifetimeTicks;
    }

    /** Ends the current task and releases every claim this villager holds. */
    public void stopTask() {
        // Even when idle, any claims left under this villager's id are released.
        if (task != null) finish();
        else TaskClaimRegistry.get().releaseAll(villager.method_5667());
    }

    public void onDiscard() {
        stopTask();
        // Discarding also forgets the unreachable spots.
        unreachable.clear();
    }

    /** Whether pos is, or touches, something built: a registered structure or a block nature doesn't place. */
    public static boolean touchesConstructed(class_1937 world, class_2338 pos) {
        if (VillageManager.getInstance().isInOrUnderStructure(pos, 1)) return true;
        if (isPlaced(world.method_8320(pos))) return true;
        for (class_2350 d : class_2350.values()) {
            if (isPlaced(world.method_8320(pos.method_10093(d)))) return true;
        }
        return false;
    }

    /** Whether the villager can get to the crop: near enough, not flooded, and with a free footing beside it. */
    public static boolean canReachCrop(class_1646 villager, class_1937 world, class_2338 cropPos) {
        if (villager == null || world == null || cropPos == null) return false;
        // The crop must be within 32 blocks of the villager's feet.
        if (!villager.method_24515().method_19771(cropPos, CROP_REACH_DIST)) return false;
        // Neither the crop block nor the block above it may hold fluid.
        if (!world.method_8316(cropPos).method_15769() || !world.method_8316(cropPos.method_10084()).method_15769()) return false;
        // A spot beside the crop, one step up or down at most, where a villager fits and has ground underfoot.
        // Fences, walls and other placed blocks aren't passable, so a fenced-off crop has no footing.
        for (int dy = -1; dy <= 1; dy++) {
            for (int[] s : SIDES) {
                class_2338 n = cropPos.method_10069(s[0], dy, s[1]);
                if (standable(world, n)) return true;
            }
        }
        return false;
    }

    // ---- task flow ----

    private boolean pickNext(class_3218 world) {
        // The walk and work counters are per target. bestDistSq starts at the maximum so the first
        // walking tick counts as progress.
        walkTicks = 0;
        lastProgress = 0;
        workTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        if (inventory.isNearFull()) {
            // A full pack with nowhere to empty it (or still full right after storing, e.g. all tools and
            // food): more work would only litter the ground.
            class_2338 chest = storedLast ? null : nearestChest(world);
            if (chest == null) return false;
            target = new Target(Job.STORE, chest, chest, chest, null);
            return true;
        }
        if (treeLogs.isEmpty() && treeBase != null) treeDone(world);   // its last log went some other way
        if (!treeLogs.isEmpty()) {
            // Later logs are worked from the tree's base: walkTo and anchor are both treeBase, so
            // reach is measured from there. These logs were claimed in claimTree, and tick
            // re-claims each one on arrival.
            target = new Target(Job.CHOP, treeLogs.pollFirst(), treeBase, treeBase, null);
            return true;
        }
        long now = world.method_8510();
        // Up to 3 candidates are tried when claims are lost. Each loser is marked unreachable, so
        // the next pass skips it.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Wood tasks pay replanting debts before seeking new trees; nearestDebt needs a
            // sapling in the pack.
            Target t = (task == Goal.Type.CHOP_WOOD || task == Goal.Type.GATHER_RESOURCES) ? nearestDebt(world, now) : null;
            if (t == null) t = scan(world, NEAR_RADIUS, -3, 4, now);
            if (t == null && GatherThrottle.wideSweepReady(now, lastWideSweep, WIDE_SWEEP_WINDOW)) {
                // The sweep is stamped before scanning, so an empty wide sweep still counts as the
                // last one.
                lastWideSweep = now;
                t = scan(world, WIDE_RADIUS, -6, 8, now);
            }
            if (t == null) return false;
            if (t.job() == Job.CHOP ? claimTree(world, t) : claim(world, t.pos())) {
                target = t;
                return true;
            }
            markUnreachable(t.pos(), now);       // lost a race for it: look again
            // This undoes the tree state claimTree set up for the lost tree.
            clearTree();
        }
        return false;
    }

    private boolean walk(class_3218 world) {
        double d = distSq(target.anchor());
        // Only a gain of more than 0.25 in squared distance counts as progress, so jitter on the
        // spot does not reset the stall timer.
        if (d < bestDistSq - 0.25) {
            bestDistSq = d;
            lastProgress = walkTicks;
        }
        walkTicks++;
        // Stuck means 60 ticks since the last real gain, or 300 ticks of walking in all.
        if (walkTicks - lastProgress > STALL_TICKS || walkTicks > WALK_TIMEOUT) {
            Diagnostics.get().event("GATHER_STUCK", villager, target.job() + " " + target.pos().method_23854());
            markUnreachable(target.pos(), world.method_8510());
            // The rest of the tree is avoided for UNREACHABLE_TICKS as well, so the next scan does
            // not pick the same tree.
            for (class_2338 log : treeLogs) markUnreachable(log, world.method_8510());
            clearTree();                         // owed stumps stay in the village's felling debts
            dropTarget();
            TaskClaimRegistry.get().releaseAll(villager.method_5667());
            // Returning true keeps the task going. The third stuck walk within one task ends it,
            // since finish returns false.
            return ++fails < MAX_FAILS || finish();
        }
        class_1408 nav = villager.method_5942();
        class_2338 w = target.walkTo();
        // Re-path now and then rather than every tick: path finding is the expensive part.
        if (walkTicks % 20 == 1 || nav.method_6357()) {
            nav.method_6337(w.method_10263() + 0.5, w.method_10264(), w.method_10260() + 0.5, 0.6);
        }
        return true;
    }

    private void complete(class_3218 world, Target t) {
        class_2338 p = t.pos();
        class_2680 state = world.method_8320(p);
        switch (t.job()) {
            case MINE -> {
                if (p.method_10264() < villager.method_24515().method_10264()) Diagnostics.get().noteDigDown();
                harvestBlock(world, p, state);
                skills.practice(SkillType.MINING);
            }
            case CHOP -> {
                // The soil must be read here. A log standing on sapling soil is a trunk base and
                // is owed a sapling.
                boolean stump = SAPLING_SOIL.contains(world.method_8320(p.method_10074()).method_26204());
                harvestBlock(world, p, state);
                skills.practice(SkillType.WOODCUTTING);
                if (stump) {
                    // Owe the spot a sapling now, so an interrupted felling still gets replanted later.
                    treeStumps.add(p);
                    addDebt(p);
                }
                while (!treeLogs.isEmpty() && !isLog(world.method_8320(treeLogs.peekFirst()))) treeLogs.pollFirst();
                if (treeLogs.isEmpty()) treeDone(world);
            }
            case HARVEST -> {
                class_2248 crop = state.method_26204();
                harvestBlock(world, p, state);
                // Replanting needs farmland below and the crop's own item in the pack. Drops were
                // added just above, so a harvest can supply its own seed.
                class_1792 seed = crop.method_8389();
                if (world.method_8320(p.method_10074()).method_27852(class_2246.field_10362) && inventory.hasItem(seed)) {
                    inventory.removeItem(seed, 1);
                    world.method_8501(p, crop.method_9564());   // replanted at age 0
                }
                skills.practice(SkillType.FARMING);
            }
            case SOW -> {
                inventory.removeItem(class_1802.field_8317, 1);
                world.method_8501(p, class_2246.field_10293.method_9564());
                skills.practice(SkillType.FARMING);
            }
            case TILL -> {
                world.method_8501(p, class_2246.field_10362.method_9564());
                if (inventory.hasItem(class_1802.field_8317) && world.method_8320(p.method_10084()).method_26215()) {
                    inventory.removeItem(class_1802.field_8317, 1);
                    world.method_8501(p.method_10084(), class_2246.field_10293.method_9564());
                }
                skills.practice(SkillType.FARMING);
            }
            case PLANT -> plantSapling(world, p, null);
            case STORE -> deposit(world, p);
        }
        // STORE counts toward success but not toward QUOTA. storedLast stops a second STORE
        // straight after it in pickNext.
        didSomething = true;
        storedLast = t.job() == Job.STORE;
        if (!storedLast) done++;
    }

    private void harvestBlock(class_3218 world, class_2338 p, class_2680 state) {
        // The block breaks without spawning drops. The drops are computed from the state read
        // before the break and go to the inventory.
        world.method_22352(p, false);
        for (class_1799 drop : class_2248.method_9562(state, world, p, null)) inventory.addOrDrop(drop);
    }

    /** The last log is down: shake the crown for saplings, then replant the stumps if one turned up. */
    private void treeDone(class_3218 world) {
        for (class_2338 leaf : treeLeaves) {
            class_2680 s = world.method_8320(leaf);
            // Leaves of a felled tree would decay anyway; breaking them is how the villager gets saplings.
            if (s.method_26204() instanceof class_2397 && !touchesConstructed(world, leaf)) harvestBlock(world, leaf, s);
        }
        for (class_2338 stump : treeStumps) {
            if (plantable(world, stump)) plantSapling(world, stump, treeSapling);
        }
        clearTree();
    }

    private void clearTree() {
        treeBase = null;
        treeLogs.clear();
        treeLeaves = List.of();
        treeStumps.clear();
    }

    private boolean finish() {
        // Success means at least one completed action in this task, storing included.
        lastSuccess = didSomething;
        if (target != null) villager.method_5942().method_6340();
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        target = null;
        task = null;
        clearTree();
        return false;
    }

    private void dropTarget() {
        // This needs a non-null target, and it releases only the claim on that position.
        TaskClaimRegistry.get().release(target.pos(), villager.method_5667());
        target = null;
    }

    private boolean stillValid(class_3218 world, Target t) {
        // STORE targets are never claimed, so several villagers may use one chest.
        if (t.job() != Job.STORE
                && TaskClaimRegistry.get().isClaimedByOther(t.pos(), villager.method_5667(), world.method_8510())) return false;
        class_2680 s = world.method_8320(t.pos());
        return switch (t.job()) {
            case MINE -> STONE.contains(s.method_26204());
            case CHOP -> isLog(s);
            // A crop is a HARVEST target only once it is mature.
            case HARVEST -> s.method_26204() instanceof class_2302 crop && crop.method_9825(s);
            case SOW -> s.method_26215() && world.method_8320(t.pos().method_10074()).method_27852(class_2246.field_10362)
                && inventory.hasItem(class_1802.field_8317);
            case TILL -> isTillable(s) && world.method_8320(t.pos().method_10084()).method_26215()
                && !inventory.findHoe().method_7960();
            case PLANT -> plantable(world, t.pos()) && findSapling(null) != null;
            case STORE -> world.method_8321(t.pos()) instanceof class_2595;
        };
    }

    private int workNeeded(Job job) {
        // Without a pickaxe or axe the work still gets done, only far slower: a villager needs stone and
        // wood before it can ever own such tools, so refusing would leave a toolless village stuck.
        float base = switch (job) {
            // Without the matching tool, mining takes three times as long (90 ticks against 30).
            case MINE -> inventory.findPickaxe().method_7960() ? 90 : 30;
            case CHOP -> inventory.findAxe().method_7960() ? 60 : 25;
            case TILL -> 15;
            case HARVEST, PLANT, STORE -> 10;
            case SOW -> 8;
        };
        SkillType skill = switch (job) {
            case MINE -> SkillType.MINING;
            case CHOP, PLANT -> SkillType.WOODCUTTING;
            case HARVEST, SOW, TILL -> SkillType.FARMING;
            case STORE -> null;
        };
        // For example, CHOP with an axe is 25 ticks; at a skill speed of 1.25 that becomes 20. The
        // result is never below 1 tick, and STORE ignores skill.
        return Math.max(1, Math.round(skill == null ? base : base / skills.getSpeed(skill)));
    }

    // ---- target search ----

    /** Nearest workable target in a box around the villager (farm jobs ranked harvest, sow, then till). */
    private Target scan(class_3218 world, int r, int dyLo, int dyHi, long now) {
        // GATHER_RESOURCES turns on all three kinds of work.
        boolean mine = task == Goal.Type.MINE || task == Goal.Type.GATHER_RESOURCES;
        boolean chop = task == Goal.Type.CHOP_WOOD || task == Goal.Type.GATHER_RESOURCES;
        boolean farm = task == Goal.Type.FARM || task == Goal.Type.GATHER_RESOURCES;
        boolean seeds = farm && inventory.hasItem(class_1802.field_8317);
        boolean hoe = seeds && !inventory.findHoe().method_7960();   // tilling only pays when there is seed to sow
        class_2338 feet = villager.method_24515();
        class_2338.class_2339 c = new class_2338.class_2339();
        Target best = null;
        double bestScore = Double.MAX_VALUE;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double dxz = x * x + z * z;
                // Adding y*y can only raise the score, so a column whose horizontal distance
                // already reaches the best score is skipped whole.
                if (dxz >= bestScore) continue;
                for (int y = dyLo; y <= dyHi; y++) {
                    double d = dxz + y * y;
                    if (d >= bestScore) continue;
                    c.method_10103(feet.method_10263() + x, feet.method_10264() + y, feet.method_10260() + z);
                    class_2680 s = world.method_8320(c);
                    Job job = mine && STONE.contains(s.method_26204()) ? Job.MINE
                        : chop && isLog(s) ? Job.CHOP
                        : farm ? farmJob(world, c, s, seeds, hoe) : null;
                    if (job == null) continue;
                    // Scores are squared distances plus a penalty. A TILL at the villager's feet
                    // scores 64, the same as a HARVEST 8 blocks away, so ripe crops win over
                    // nearer ground to till.
                    double score = d + (job == Job.SOW ? 4 : job == Job.TILL ? 64 : 0);
                    if (score >= bestScore) continue;
                    // The cursor c is reused for every block, so a kept position must be an
                    // immutable copy. A SOW targets the air block above the farmland, not the
                    // farmland itself.
                    class_2338 at = job == Job.SOW ? c.method_10084() : c.method_10062();
                    // Spots that failed recently, or that another villager has claimed, are
                    // skipped before the costly checks in accept.
                    if (isBlocked(at, now)) continue;
                    Target t = accept(world, job, at);
                    if (t != null) {
                        best = t;
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    private Job farmJob(class_3218 world, class_2338 p, class_2680 s, boolean seeds, boolean hoe) {
        if (s.method_26204() instanceof class_2302 crop && crop.method_9825(s)) return Job.HARVEST;
        if (!seeds || !world.method_8320(p.method_10084()).method_26215()) return null;
        if (s.method_27852(class_2246.field_10362)) return Job.SOW;
        return hoe && isTillable(s) ? Job.TILL : null;
    }

    /** The expensive checks, run only on a candidate nearer than the best so far. */
    private Target accept(class_3218 world, Job job, class_2338 p) {
        switch (job) {
            case MINE -> {
                class_2338 face = openFace(world, p, villager.method_24515());
                // Mining is refused next to any fluid or anything built.
                if (face == null || touchesFluid(world, p) || touchesConstructed(world, p)) return null;
                return new Target(job, p, face, p, null);
            }
            case CHOP -> {
                List<class_2338> logs = new ArrayList<>();
                List<class_2338> leaves = new ArrayList<>();
                if (!buildTree(world, p, logs, leaves)) return null;
                // For example, the item path "oak_log" becomes "oak_sapling". A path without
                // "_log" stays as it is, and findSapling then falls back to any sapling.
                String sapling = class_7923.field_41178.method_10221(world.method_8320(p).method_26204().method_8389())
                    .method_12832().replace("_log", "_sapling");
                // The logs are sorted bottom-up, so the target is the lowest log.
                class_2338 base = logs.get(0);
                return new Target(job, base, base, base, new Tree(logs, leaves, sapling));
            }
            case HARVEST, SOW -> {
                return canReachCrop(villager, world, p) ? new Target(job, p, p, p, null) : null;
            }
            case TILL -> {
                // Never turn a lawn or a house's earthen floor into a field.
                if (VillageManager.getInstance().isInOrUnderStructure(p, 1) || !nearWater(world, p)) return null;
                return new Target(job, p, p, p, null);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Gathers the tree around a log: connected logs (diagonals too, for branches) and the leaves touching
     * them. Only a natural tree counts: it has leaves and no log touches a building, so log walls stay.
     */
    private boolean buildTree(class_3218 world, class_2338 start, List<class_2338> logs, List<class_2338> leaves) {
        ArrayDeque<class_2338> open = new ArrayDeque<>();
        Set<class_2338> seen = new HashSet<>();
        open.add(start);
        seen.add(start);
        logs.add(start);
        long now = world.method_8510();
        while (!open.isEmpty()) {
            class_2338 p = open.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        class_2338 q = p.method_10069(dx, dy, dz);
                        // seen also holds non-log blocks, so each position is read once.
                        if (!seen.add(q)) continue;
                        class_2680 s = world.method_8320(q);
                        // Logs count only within 6 blocks of the start along x and z. Height is
                        // bounded by MAX_TREE_LOGS alone.
                        if (isLog(s) && Math.abs(q.method_10263() - start.method_10263()) <= 6
                                && Math.abs(q.method_10260() - start.method_10260()) <= 6) {
                            // An oversized tree, or one with any log blocked or claimed by another
                            // villager, is rejected whole.
                            if (logs.size() >= MAX_TREE_LOGS || isBlocked(q, now)) return false;
                            logs.add(q);
                            open.add(q);
                        } else if (s.method_26204() instanceof class_2397 && leaves.size() < MAX_TREE_LEAVES) {
                            leaves.add(q);
                        }
                    }
                }
            }
        }
        if (leaves.isEmpty()) return false;
        for (class_2338 log : logs) if (touchesConstructed(world, log)) return false;
        logs.sort(Comparator.comparingInt(class_2338::method_10264));   // fell bottom-up, from the foot of the trunk
        return true;
    }

    /**
     * Where a villager can stand to mine p: on top of it (digging down) when there is ground below to land
     * on and it isn't already in a one-block pit, so it never digs a shaft it can't climb out of; or beside
     * it with ground underfoot, p being at its feet or at head height. The spot nearest to {@code from} wins.
     */
    private static class_2338 openFace(class_1937 world, class_2338 p, class_2338 from) {
        class_2338 best = null;
        class_2338 up = p.method_10084();
        // Digging down needs two free blocks above p and a floor under p to land on once p is
        // gone.
        if (passable(world, up) && passable(world, up.method_10084()) && floor(world, p.method_10074())) {
            int openSides = 0;
            for (int[] s : SIDES) if (passable(world, up.method_10069(s[0], 0, s[1]))) openSides++;
            // At least two open sides around the standing spot, so the villager never stands in a
            // one-block pit.
            if (openSides >= 2) best = up;
        }
        // dy 0 puts p at the feet of a spot beside it; dy -1 puts it at head height.
        for (int dy = 0; dy >= -1; dy--) {
            for (int[] s : SIDES) {
                class_2338 c = p.method_10069(s[0], dy, s[1]);
                // The cheap distance test runs first; standable is checked only for a spot that
                // would win.
                if ((best == null || c.method_10262(from) < best.method_10262(from)) && standable(world, c)) best = c;
            }
        }
        return best;
    }

    private Target nearestDebt(class_3218 world, long now) {
        if (findSapling(null) == null) return null;
        class_2338 feet = villager.method_24515();
        class_2338 best = null;
        // Debts farther than WIDE_RADIUS (20 blocks) are ignored.
        double bestD = (double) WIDE_RADIUS * WIDE_RADIUS;
        for (Iterator<Long> it = VillageManager.getInstance().getFellingDebtsRaw().iterator(); it.hasNext(); ) {
            class_2338 p = class_2338.method_10092(it.next());
            double d = p.method_10262(feet);
            if (d >= bestD) continue;
            // An air spot on soil that won't take a sapling keeps its debt.
            if (!plantable(world, p)) {
                // Something grows or stands there now: the debt is void.
                if (!world.method_8320(p).method_26215()) it.remove();
                continue;
            }
            if (isBlocked(p, now)) continue;
            best = p;
            bestD = d;
        }
        return best == null ? null : new Target(Job.PLANT, best, best, best, null);
    }

    private class_2338 nearestChest(class_3218 world) {
        class_2338 feet = villager.method_24515();
        class_2338 best = null;
        double bestD = (double) CHEST_RADIUS * CHEST_RADIUS;
        // Only listed chests within 48 blocks with at least one empty slot qualify; partial stacks
        // don't count as room.
        for (long raw : VillageManager.getInstance().getStorageChestsRaw()) {
            class_2338 p = class_2338.method_10092(raw);
            double d = p.method_10262(feet);
            if (d < bestD && world.method_8321(p) instanceof class_2595 chest && hasRoom(chest)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // ---- claims ----

    private boolean claim(class_3218 world, class_2338 p) {
        return TaskClaimRegistry.get().tryClaim(p, villager.method_5667(), world.method_8510(), CLAIM_TICKS);
    }

    /** Claims the whole tree (the target log and the rest), so no two villagers fell the same one. */
    private boolean claimTree(class_3218 world, Target t) {
        treeLogs.clear();
        // The first sorted log is the target itself. The rest queue bottom-up.
        treeLogs.addAll(t.tree().logs().subList(1, t.tree().logs().size()));
        treeLeaves = t.tree().leaves();
        treeSapling = t.tree().sapling();
        treeBase = t.pos();
        treeStumps.clear();
        boolean ok = claim(world, t.pos());
        // The && stops at the first refused claim. On failure every claim this villager holds is
        // released, not only this tree's.
        for (class_2338 log : treeLogs) ok = ok && claim(world, log);
        if (!ok) TaskClaimRegistry.get().releaseAll(villager.method_5667());
        return ok;
    }

    /**
     * Blocked means it failed here recently or another villager holds the claim.
     */
    private boolean isBlocked(class_2338 p, long now) {
        Long until = unreachable.get(p.method_10063());
        if (until != null && until > now) return true;
        return TaskClaimRegistry.get().isClaimedByOther(p, villager.method_5667(), now);
    }

    private void markUnreachable(class_2338 p, long now) {
        // Expired entries are pruned only once the map passes 128; unexpired ones stay, so the map
        // can grow past 128.
        if (unreachable.size() > 128) unreachable.values().removeIf(until -> until <= now);
        // The key is the packed position; it is retried UNREACHABLE_TICKS later.
        unreachable.put(p.method_10063(), now + UNREACHABLE_TICKS);
    }

    // ---- inventory, saplings, chests ----

    private void plantSapling(class_3218 world, class_2338 p, String preferred) {
        class_1792 sapling = findSapling(preferred);
        if (sapling == null) return;
        inventory.removeItem(sapling, 1);
        world.method_8501(p, ((class_1747) sapling).method_7711().method_9564());
        // Removing the spot's key settles its felling debt, whether the sapling came from a
        // felling or from a PLANT job.
        VillageManager.getInstance().getFellingDebtsRaw().remove(Long.valueOf(p.method_10063()));
    }

    /** A sapling in the pack, the preferred kind if there is one (saplings are block items named "*_sapling"). */
    private class_1792 findSapling(String preferred) {
        class_1792 any = null;
        for (class_1799 s : inventory.getAllItems()) {
            class_1792 item = s.method_7909();
            if (!(item instanceof class_1747) || !isSapling(item)) continue;
            if (preferred != null && class_7923.field_41178.method_10221(item).method_12832().equals(preferred)) return item;
            if (any == null) any = item;
        }
        return any;
    }

    private static boolean isSapling(class_1792 item) {
        return class_7923.field_41178.method_10221(item).method_12832().endsWith("_sapling");
    }

    private static void addDebt(class_2338 p) {
        List<Long> debts = VillageManager.getInstance().getFellingDebtsRaw();
        Long key = p.method_10063();
        if (debts.contains(key)) return;
        // The debt list holds at most MAX_DEBTS (256) spots; when it is full, the oldest entry
        // (index 0) is dropped to make room.
        if (debts.size() >= MAX_DEBTS) debts.remove(0);
        debts.add(key);
    }

    /** Moves the surplus into the chest; tools, food, seeds and saplings stay with the villager. */
    private void deposit(class_3218 world, class_2338 p) {
        if (!(world.method_8321(p) instanceof class_2595 chest)) return;
        int moved = 0;
        for (class_1799 s : inventory.getAllItems()) {
            // Kept in the pack: empty stacks, unstackables (max size 1, such as tools), stacks
            // with the tested component, the seed item and saplings.
            if (s.method_7960() || s.method_7914() == 1 || s.method_57826(class_9334.field_50075)
                    || s.method_7909() == class_1802.field_8317 || isSapling(s.method_7909())) continue;
            class_1799 taken = inventory.removeItem(s.method_7909(), s.method_7947());
            int count = taken.method_7947();
            class_1799 left = insert(chest, taken);
            moved += count - left.method_7947();
            if (!left.method_7960()) {
                inventory.addOrDrop(left);
                // The leftover goes back to the pack, and no later stack is tried once the chest
                // has refused one.
                break;                           // the chest is full
            }
        }
        chest.method_5431();
        Diagnostics.get().event("GATHER_STORED", villager, moved + " item(s) at " + p.method_23854());
    }

    private static class_1799 insert(class_2595 chest, class_1799 stack) {
        for (int i = 0; i < chest.method_5439() && !stack.method_7960(); i++) {
            class_1799 slot = chest.method_5438(i);
            if (slot.method_7960()) {
                // The first empty slot takes everything left, as a copy, so partial stacks in
                // later slots are never topped up.
                chest.method_5447(i, stack.method_7972());
                return class_1799.field_8037;
            }
            // Merging happens only into a stack of the same item and components that still has
            // space.
            if (class_1799.method_31577(slot, stack) && slot.method_7947() < slot.method_7914()) {
                int n = Math.min(slot.method_7914() - slot.method_7947(), stack.method_7947());
                slot.method_7933(n);
                stack.method_7934(n);
                chest.method_5447(i, slot);
            }
        }
        return stack;
    }

    private static boolean hasRoom(class_2595 chest) {
        for (int i = 0; i < chest.method_5439(); i++) if (chest.method_5438(i).method_7960()) return true;
        return false;
    }

    // ---- block tests ----

    private double distSq(class_2338 p) {
        return villager.method_5649(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5);
    }

    private static boolean isLog(class_2680 s) {
        return LOGS.contains(s.method_26204());
    }

    private static boolean isTillable(class_2680 s) {
        return s.method_27852(class_2246.field_10219) || s.method_27852(class_2246.field_10566);
    }

    private static boolean isPlaced(class_2680 s) {
        class_2248 b = s.method_26204();
        return PLACED.contains(b) || b instanceof class_2323 || b instanceof class_2244;
    }

    /** Room for a villager's body: air, plants, or a crop (walked through), but no fluid. */
    private static boolean passable(class_1937 world, class_2338 p) {
        class_2680 s = world.method_8320(p);
        return (s.method_26215() || s.method_45474() || s.method_26204() instanceof class_2302)
            && s.method_26227().method_15769();
    }

    /** A spot a villager can stand on: room for its body and ground underfoot. */
    private static boolean standable(class_1937 world, class_2338 p) {
        return passable(world, p) && passable(world, p.method_10084()) && floor(world, p.method_10074());
    }

    private static boolean floor(class_1937 world, class_2338 p) {
        class_2680 s = world.method_8320(p);
        // Farmland is accepted as footing alongside solid blocks, so villagers can stand in
        // fields.
        return s.method_26212(world, p) || s.method_27852(class_2246.field_10362) || s.method_27852(class_2246.field_10194);
    }

    private static boolean plantable(class_1937 world, class_2338 p) {
        // Plantable means air standing on sapling soil.
        return world.method_8320(p).method_26215() && SAPLING_SOIL.contains(world.method_8320(p.method_10074()).method_26204());
    }

    /** Opening this block would let water or lava into the villager's working space. */
    private static boolean touchesFluid(class_1937 world, class_2338 p) {
        for (class_2350 d : class_2350.values()) {
            if (!world.method_8316(p.method_10093(d)).method_15769()) return true;
        }
        return false;
    }

    /** Water within farmland's hydration reach (4 blocks across, same level or one up). */
    private static boolean nearWater(class_1937 world, class_2338 p) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    if (world.method_8316(p.method_10069(dx, dy, dz)).method_15767(class_3486.field_15517)) return true;
                }
            }
        }
        return false;
    }

    // Tolerates nulls and repeats, so one odd constant can't break class loading.
    private static Set<class_2248> blocks(class_2248... list) {
        return new HashSet<>(Arrays.asList(list));
    }
}
