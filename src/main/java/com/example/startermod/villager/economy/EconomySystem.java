package com.example.startermod.villager.economy;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class EconomySystem {

    public enum Workshop {
        BLACKSMITH("Blacksmith", SkillType.CRAFTING, class_2246.field_9980),
        BAKERY("Bakery", SkillType.COOKING, class_2246.field_10181),
        BREWERY("Brewery", SkillType.COOKING, class_2246.field_10333),
        CARPENTRY("Carpentry", SkillType.BUILDING, class_2246.field_9980),
        STONEWORKS("Stoneworks", SkillType.MINING, class_2246.field_9980),
        TANNERY("Tannery", SkillType.CRAFTING, class_2246.field_10593);

        public final String name;
        public final SkillType requiredSkill;
        public final class_2248 workstation;

        Workshop(String name, SkillType skill, class_2248 block) {
            this.name = name;
            this.requiredSkill = skill;
            this.workstation = block;
        }
    }

    public record Recipe(
        String name,
        class_1792[] inputs,
        int[] inputCounts,
        class_1792 output,
        int outputCount,
        Workshop workshop,
        float skillRequired
    ) {}

    /**
     * Material families: recipes reference a generic input (the first log /
     * plank entry) and this expands it to any wood type the villager holds.
     * Consumption takes from the family in list order.
     */
    private static final class_1792[] ANY_LOG = {
        class_1802.field_8583, class_1802.field_8684, class_1802.field_8170, class_1802.field_8125,
        class_1802.field_8820, class_1802.field_8652, class_1802.field_37512, class_1802.field_42692
    };
    private static final class_1792[] ANY_PLANKS = {
        class_1802.field_8118, class_1802.field_8113, class_1802.field_8191, class_1802.field_8842,
        class_1802.field_8651, class_1802.field_8404, class_1802.field_37507, class_1802.field_42687
    };

    /** Family an input item belongs to, or null if it's a specific (non-generic) item. */
    private static class_1792[] inputFamily(class_1792 i) {
        // Only these two items are treated as generic. Any other wood item in a recipe must be
        // held as exactly that item.
        if (i == class_1802.field_8583) return ANY_LOG;
        if (i == class_1802.field_8118) return ANY_PLANKS;
        return null;
    }

    /** How many of this input the villager effectively has (family-aware). */
    private int countInput(class_1792 input) {
        class_1792[] fam = inputFamily(input);
        if (fam == null) return inventory.countItem(input);
        int n = 0;
        for (class_1792 f : fam) n += inventory.countItem(f);
        return n;
    }

    /** Consume `count` units of an input (family-aware, family-order). */
    private void consumeInput(class_1792 input, int count) {
        class_1792[] fam = inputFamily(input);
        if (fam == null) { inventory.removeItem(input, count); return; }
        for (class_1792 f : fam) {
            // Each family member is drained in list order. For example, needing 6 planks while
            // holding 4 of the first kind and 5 of the second takes 4, then 2. If the whole family
            // holds too few, the remainder is left unconsumed, so callers check the count first.
            if (count <= 0) return;
            int have = inventory.countItem(f);
            if (have > 0) {
                int take = Math.min(have, count);
                inventory.removeItem(f, take);
                count -= take;
            }
        }
    }

    private static final List<Recipe> RECIPES = List.of(
        new Recipe("Bread", new class_1792[]{class_1802.field_8861}, new int[]{3}, class_1802.field_8229, 1, Workshop.CARPENTRY, 0.1f),
        new Recipe("Cooked Beef", new class_1792[]{class_1802.field_8046}, new int[]{1}, class_1802.field_8176, 1, Workshop.BAKERY, 0.2f),
        new Recipe("Stone Sword", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8528, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Sword", new class_1792[]{class_1802.field_8620, class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8371, 1, Workshop.BLACKSMITH, 0.4f),
        new Recipe("Iron Helmet", new class_1792[]{class_1802.field_8620}, new int[]{5}, class_1802.field_8743, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Iron Chestplate", new class_1792[]{class_1802.field_8620}, new int[]{8}, class_1802.field_8523, 1, Workshop.BLACKSMITH, 0.6f),
        new Recipe("Stone Pickaxe", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8387, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Pickaxe", new class_1792[]{class_1802.field_8620, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8403, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Stone Axe", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8062, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Planks", new class_1792[]{class_1802.field_8583}, new int[]{1}, class_1802.field_8118, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Stick", new class_1792[]{class_1802.field_8118}, new int[]{2}, class_1802.field_8600, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Bookshelf", new class_1792[]{class_1802.field_8118, class_1802.field_8529}, new int[]{6, 3}, class_1802.field_8536, 1, Workshop.CARPENTRY, 0.4f),
        new Recipe("Torch", new class_1792[]{class_1802.field_8600, class_1802.field_8713}, new int[]{1, 1}, class_1802.field_8810, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Stone Bricks", new class_1792[]{class_1802.field_20391}, new int[]{4}, class_1802.field_20395, 4, Workshop.STONEWORKS, 0.2f)
    );

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Workshop currentWorkshop;
    private Recipe currentRecipe;
    private class_2338 workshopLocation;
    private int craftingTicks;
    /** Ticks spent trying to reach the current bench without getting in range.
     *  After {@link #CRAFT_REACH_TIMEOUT} the bench is treated as unusable. */
    private int craftFailTicks;
    private int craftedCount;

    private static final int BASE_CRAFT_TIME = 40; // 2 seconds
    /** How long to walk toward a bench before abandoning it as unreachable. */
    private static final int CRAFT_REACH_TIMEOUT = 120;

    public EconomySystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    /**
     * The inputs and location are not checked here. A null location makes tickCrafting return
     * false, and missing inputs abandon the craft at completion.
     */
    public boolean startCrafting(Recipe recipe, class_2338 location) {
        if (recipe == null) return false;
        this.currentWorkshop = recipe.workshop;
        this.currentRecipe = recipe;
        this.workshopLocation = location;
        this.craftingTicks = 0;
        this.craftFailTicks = 0;
        return true;
    }

    /** Drop the current craft and bust the workshop scan cache so the next
     *  lookup rescans instead of returning the cached bench. */
    private void abandonCraft() {
        this.currentRecipe = null;
        this.currentWorkshop = null;
        this.craftingTicks = 0;
        this.craftFailTicks = 0;
        // workshopLocation is kept. Clearing lastWorkshopType makes the next findWorkshopBlock
        // rescan.
        this.lastWorkshopType = null;
    }

    /**
     * Tick crafting progress.
     *
     * The villager walks to within reach of the bench, faces it, and only
     * completes the craft when actually adjacent. The bench position is
     * recorded at {@link #startCrafting} time (from {@link #findWorkshopBlock})
     * so we don't have to re-scan the world.
     */
    public boolean tickCrafting() {
        if (currentRecipe == null || workshopLocation == null) return false;

        // Workshop must still exist (bench might have been broken mid-craft)
        if (currentWorkshop != null) {
            // Only a bench that is still the expected block keeps the craft alive. After a chained
            // craft, currentWorkshop is the new recipe's workshop, but it uses the same block, so
            // this check stays valid.
            if (!villager.method_37908().method_8320(workshopLocation).method_27852(currentWorkshop.workstation)) {
                abandonCraft();
                return false;
            }
        }

        // Reach gate — walk until within 2 blocks of the bench (squared distance).
        double distSq = villager.method_24515().method_10262(workshopLocation);
        // The distance is squared and measured between block positions, so 4.0 means 2 blocks. An
        // offset of (2,0,0) gives 4 and counts as in reach, (1,1,1) gives 3 and counts, but
        // (2,1,0) gives 5 and keeps walking.
        if (distSq > 4.0) {
            villager.method_5942().method_6337(
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264(),
                workshopLocation.method_10260() + 0.5, 0.6);
            villager.method_5988().method_6230(
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 0.5,
                workshopLocation.method_10260() + 0.5, 30.0f, 30.0f);
            // Cap the wait on an unreachable bench: abandon this craft so the
            // caller can pick another bench or fetch materials.
            if (++craftFailTicks > CRAFT_REACH_TIMEOUT) {
                // Blacklist this exact bench so findWorkshopBlock won't hand
                // the same unreachable table back straight away.
                markBenchUnreachable(workshopLocation);
                abandonCraft();
                return false;
            }
            return true; // still walking
        }
        craftFailTicks = 0;
        // Adjacent — stop walking, look at the bench, work.
        villager.method_5942().method_6340();
        villager.method_5988().method_6230(
            workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 0.5,
            workshopLocation.method_10260() + 0.5, 30.0f, 30.0f);

        craftingTicks++;

        // Periodic swing — visible "working" feel without a full animation rig.
        if (craftingTicks % 8 == 0) {
            villager.method_6104(class_1268.field_5808);
        }

        float speedMod = skills.getSpeed(currentWorkshop.requiredSkill);
        // The base time divided by the skill speed, truncated. A speed of 2.0 gives 20 ticks, 1.5
        // gives 26 (from 26.67), and 0.5 gives 80.
        int requiredTicks = (int) (BASE_CRAFT_TIME / speedMod);

        // This returns false on completion even when completeCraft chained a new recipe.
        // isCrafting() still reports the pending chained craft.
        if (craftingTicks >= requiredTicks) {
            completeCraft();
            return false;
        }
        // Mid-craft particle hint (sparse, at the bench)
        if (craftingTicks % 10 == 0 && villager.method_37908() instanceof class_3218 sw) {
            sw.method_65096(class_2398.field_11251,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1,
                workshopLocation.method_10260() + 0.5, 3, 0.2, 0.2, 0.2, 0.01);
        }
        return true;
    }

    private void completeCraft() {
        if (currentRecipe == null) return;

        // Re-verify inputs at the moment of completion — they could have been
        // removed during the craft. Family-aware, like the planning checks.
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            // Every input is checked before any is consumed. A shortage therefore abandons the
            // craft with nothing taken.
            if (countInput(currentRecipe.inputs[i]) < currentRecipe.inputCounts[i]) {
                abandonCraft();
                return;
            }
        }
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            consumeInput(currentRecipe.inputs[i], currentRecipe.inputCounts[i]);
        }
        class_1799 out = new class_1799(currentRecipe.output, currentRecipe.outputCount);
        // The output is dropped only in a class_3218 world. In any other world, a failed add
        // leaves it undelivered.
        if (!inventory.addItem(out) && !out.method_7960()
                && villager.method_37908() instanceof class_3218 dropW) {
            // A full pack must not silently delete the crafted item: drop it at the bench.
            dropW.method_8649(new class_1542(dropW,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1,
                workshopLocation.method_10260() + 0.5, out));
        }
        // Skill practice and the craft count happen even when the output had to be dropped at the
        // bench.
        skills.practice(currentWorkshop.requiredSkill);
        craftedCount++;
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_8396(null, workshopLocation, class_3417.field_14559,
                class_3419.field_15245, 0.4f, 1.2f);
            sw.method_65096(class_2398.field_11211,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1.5,
                workshopLocation.method_10260() + 0.5, 5, 0.3, 0.3, 0.3, 0.0);
        }
        // Chain straight into the next step when the pack has room and the
        // next recipe uses the same kind of bench.
        Recipe next = inventory.isFull() ? null : planNextCraft();
        if (next != null && next.workshop.workstation == currentWorkshop.workstation) {
            currentRecipe = next;
            currentWorkshop = next.workshop;
            craftingTicks = 0;
        } else {
            currentRecipe = null;
            currentWorkshop = null;
        }
    }

    /**
     * The gear this villager should pursue now: a sword, then a pickaxe, then
     * an axe (stone or iron counts), then bread when it has no food.
     * Null = nothing to craft.
     */
    private Recipe desiredItem() {
        // This is the priority order: a sword, then a pickaxe, then an axe, then food. Either of
        // the two items listed for each tool satisfies that step.
        boolean hasSword = inventory.hasItem(class_1802.field_8528) || inventory.hasItem(class_1802.field_8371);
        if (!hasSword) {
            return recipeByName("Stone Sword");
        }
        boolean hasPick = inventory.hasItem(class_1802.field_8387) || inventory.hasItem(class_1802.field_8403);
        if (!hasPick) {
            return recipeByName("Stone Pickaxe");
        }
        boolean hasAxe = inventory.hasItem(class_1802.field_8062) || inventory.hasItem(class_1802.field_8475);
        if (!hasAxe) {
            return recipeByName("Stone Axe");
        }
        if (!inventory.hasAnyFood()) {
            return recipeByName("Bread");
        }
        return null;
    }

    /** True iff this villager has any work to do at a bench right now. */
    public boolean wantsToCraft() {
        return desiredItem() != null;
    }

    /**
     * Pick the next recipe to craft, or {@code null} if the villager already
     * has what it needs (or nothing can be built this cycle).
     *
     * Thin wrapper over {@link #resolve}: it returns the next rung toward the
     * desired item whose inputs are already in the inventory.
     */
    public Recipe planNextCraft() {
        Recipe goal = desiredItem();
        // The depth of 3 covers the longest chain here. Stone Sword needs a stick, Stick needs
        // planks, and Planks needs a log. No recipe makes the log, so it becomes missingRaw.
        return goal == null ? null : resolve(goal, 3).step;
    }

    /**
     * The raw material the goal is ultimately blocked on — resolve() walked
     * down the input chain to an item no recipe produces. Returns {@code null}
     * when nothing is wanted or no such material was found.
     */
    public class_1792 neededRawMaterial() {
        Recipe goal = desiredItem();
        return goal == null ? null : resolve(goal, 3).missingRaw;
    }

    /** Result of resolving a goal: {@code step} (non-null = craft this rung
     *  now) or {@code missingRaw} (non-null = the raw item to fetch). */
    private record CraftPlan(Recipe step, class_1792 missingRaw) {}

    /**
     * Resolve {@code r} down the input chain (bounded recursion depth). If the
     * rung is craftable now, return it as the step; otherwise walk into each
     * missing input in order and recurse until a craftable step or a blocking
     * raw material is found (e.g. wheat for Bread).
     */
    private CraftPlan resolve(Recipe r, int depth) {
        if (canCraftRecipe(r)) return new CraftPlan(r, null);
        // When the depth runs out, both fields are null. Past this point the goal reports neither
        // a step nor a raw material.
        if (depth <= 0) return new CraftPlan(null, null);
        for (int i = 0; i < r.inputs.length; i++) {
            if (countInput(r.inputs[i]) < r.inputCounts[i]) {
                Recipe sub = recipeProducing(r.inputs[i]);
                // For a family input, missingRaw is the generic first entry. Any member of its
                // family satisfies it later.
                if (sub == null) return new CraftPlan(null, r.inputs[i]); // blocking raw material
                CraftPlan p = resolve(sub, depth - 1);
                // A sub-plan with neither field set is skipped, and the next missing input is
                // tried. The first input in order that gives a result wins.
                if (p.step != null || p.missingRaw != null) return p;
            }
        }
        return new CraftPlan(null, null);
    }

    /** Look up a recipe by its exact display name, or null. */
    private Recipe recipeByName(String name) {
        for (Recipe r : RECIPES) if (r.name.equals(name)) return r;
        return null;
    }

    /** Recipe that produces {@code output}, or null when none does (raw material). */
    private Recipe recipeProducing(class_1792 output) {
        for (Recipe r : RECIPES) {
            // Items are compared by identity, and the first recipe in RECIPES order that makes the
            // output is used.
            if (r.output == output) return r;
        }
        return null;
    }

    private boolean canCraftRecipe(Recipe recipe) {
        for (int i = 0; i < recipe.inputs.length; i++) {
            if (countInput(recipe.inputs[i]) < recipe.inputCounts[i]) return false;
        }
        return true;
    }

    private long lastWorkshopScanTime = Long.MIN_VALUE;
    private class_2338 lastWorkshopResult;
    private Workshop lastWorkshopType;

    // Failed-workbench cooldown. findWorkshopBlock is purely spatial, so the
    // nearest bench may be one the villager can't path to. A bench that failed
    // to be reached is excluded from findWorkshopBlock until the TTL lapses.
    private static final long UNREACHABLE_BENCH_TTL = 200; // ticks (10s)
    private final Map<Long, Long> unreachableBenches = new HashMap<>();

    /** Record that the bench at {@code pos} can't be reached, blocking it from
     *  being picked again until the TTL lapses. */
    private void markBenchUnreachable(class_2338 pos) {
        if (pos == null) return;
        // The key is the packed block position. Marking the same bench again overwrites its expiry
        // with now + 200.
        unreachableBenches.put(pos.method_10063(),
            villager.method_37908().method_8510() + UNREACHABLE_BENCH_TTL);
        // Break the per-type scan cache, or findWorkshopBlock would keep
        // returning the same unreachable bench until the cache expires.
        lastWorkshopType = null;
    }

    /** Expired entries never block. */
    private boolean isBenchUnreachable(long key, long now) {
        Long until = unreachableBenches.get(key);
        return until != null && now < until;
    }

    /**
     * Locate the nearest workshop block of the given type within 10 blocks
     * (horizontal) and 3 (vertical), skipping benches marked unreachable.
     * Returns null if no workshop is in reach. The result is cached for 40
     * ticks per type.
     */
    public class_2338 findWorkshopBlock(Workshop type) {
        long now = villager.method_37908().method_8510();
        // A cached null result is also returned until the 40 ticks pass. Setting lastWorkshopType
        // to null forces a rescan. Until the first scan it is null, so the first call for any type
        // scans.
        if (type == lastWorkshopType && (now - lastWorkshopScanTime) < 40) {
            return lastWorkshopResult;
        }
        lastWorkshopScanTime = now;
        lastWorkshopType = type;

        // Prune expired unreachable-bench entries on each rescan.
        unreachableBenches.values().removeIf(t -> t <= now);

        class_2338 center = villager.method_24515();
        final int cx = center.method_10263();
        final int cy = center.method_10264();
        final int cz = center.method_10260();
        final int range = 10;

        // Nearest-match search over the box with a reused mutable cursor.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_2338 nearest = null;
        double nearestDist = Double.MAX_VALUE;
        class_1937 world = villager.method_37908();
        // The search box is 21 × 7 × 21 = 3087 blocks per rescan, centred on the villager's block.
        for (int x = -range; x <= range; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -range; z <= range; z++) {
                    cursor.method_10103(cx + x, cy + y, cz + z);
                    if (world.method_8320(cursor).method_27852(type.workstation)
                        && !isBenchUnreachable(cursor.method_10063(), now)) {
                        double d = (double) x * x + (double) y * y + (double) z * z;
                        // The strict < keeps the first bench found among equally near ones, with x
                        // ascending first, then y, then z.
                        if (d < nearestDist) {
                            nearestDist = d;
                            // The cursor keeps moving, so the stored result must not be the cursor
                            // itself.
                            nearest = cursor.method_10062();
                        }
                    }
                }
            }
        }
        lastWorkshopResult = nearest;
        return lastWorkshopResult;
    }

    public boolean isCrafting() { return currentRecipe != null; }
    public int getCraftedCount() { return craftedCount; }
    public Recipe getCurrentRecipe() { return currentRecipe; }

}
