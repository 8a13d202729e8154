/*
 * Tracks a villager's military state: a rank derived from combat skill and experience, a duty
 * assignment, a looping patrol with stuck detection, sparring against another villager, rank-based
 * duty gear and NBT persistence. The owner is expected to call tick() every game tick to count
 * down the spar cooldown and recompute rank, which equipForDuty later reads. tickPatrol and
 * tickSparring drive the active activity and return false when the caller should stop or react.
 * generatePatrolRoute and startSparring set the assignment they run under, and finishSparring
 * returns it to OFF_DUTY. The villager, SkillSystem and VillagerInventory are shared with the
 * owner and used directly on every call.
 */
package com.example.startermod.villager.military;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.spatial.SpatialQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Military and defense for villagers.
 *
 * Features:
 * - Rank progression through combat skill and experience
 * - Patrol routes with stuck detection
 * - Equipment management and auto-equip
 * - Spar training system
 */
public class MilitarySystem {

    /**
     * authority gates the extra gear in equipForDuty: 1 and up adds one slot, 2 and up adds two
     * more, and 3 and up adds one more.
     */
    public enum Rank {
        RECRUIT(1.0f, 0),
        SOLDIER(1.3f, 1),
        SERGEANT(1.6f, 2),
        CAPTAIN(2.0f, 3),
        COMMANDER(2.5f, 4);

        public final float combatBonus;
        public final int authority;

        Rank(float combatBonus, int authority) {
            this.combatBonus = combatBonus;
            this.authority = authority;
        }
    }

    public enum Assignment {
        PATROL,
        GUARD_POST,
        TRAINING,
        ESCORT,
        GARRISON,
        OFF_DUTY
    }

    private final class_1646 villager;
    private final SkillSystem skills;
    private final VillagerInventory inventory;

    /**
     * Recomputed from scratch by updateRank on every tick, so a rank restored by loadFromNbt only
     * lasts until the next tick.
     */
    private Rank rank = Rank.RECRUIT;
    private Assignment assignment = Assignment.OFF_DUTY;
    private List<class_2338> patrolRoute = new ArrayList<>();
    private int patrolWaypointIndex = 0;
    private class_2338 lastPatrolTarget;
    private int patrolNoProgressTicks = 0;
    /**
     * A value of -1 means no distance sample has been taken yet, so the first tick after a reset
     * never counts as stalled.
     */
    private double lastPatrolDistSq = -1;
    /**
     * The comparison is strict, so a waypoint is skipped on the 61st consecutive tick without
     * progress.
     */
    private static final int PATROL_STUCK_TICKS = 60;
    private UUID sparringPartner;
    /**
     * Set to 600 by finishSparring and decremented once per tick; while it is positive,
     * startSparring refuses.
     */
    private int sparringCooldown;
    /**
     * Counts ticks of the current spar; tickSparring ends the spar once it passes 400.
     */
    private int trainingTicks;
    private int combatExperience;

    public MilitarySystem(class_1646 villager, SkillSystem skills, VillagerInventory inventory) {
        this.villager = villager;
        this.skills = skills;
        this.inventory = inventory;
    }

    public void tick() {
        if (sparringCooldown > 0) sparringCooldown--;
        updateRank();
    }

    // --- Patrol ---

    public void generatePatrolRoute(class_2338 center, int radius, int waypoints) {
        patrolRoute.clear();
        // Seeding with the UUID hash gives a villager the same angle jitter every time its route
        // is regenerated with the same arguments.
        Random rng = new Random(villager.method_5667().hashCode());
        class_1937 world = villager.method_37908();
        for (int i = 0; i < waypoints; i++) {
            // Base angles are evenly spaced with up to 0.5 rad of jitter; with 4 waypoints the
            // base angles are 0, π/2, π and 3π/2. A count of 0 leaves the route empty, so
            // tickPatrol returns false.
            double angle = 2 * Math.PI * i / waypoints + rng.nextDouble() * 0.5;
            int x = center.method_10263() + (int)(Math.cos(angle) * radius);
            int z = center.method_10260() + (int)(Math.sin(angle) * radius);
            patrolRoute.add(landWaypoint(world, x, z, center));
        }
        // Resetting the index and stall counters makes a new route start at its first waypoint
        // with no carried-over stall state.
        assignment = Assignment.PATROL;
        patrolWaypointIndex = 0;
        patrolNoProgressTicks = 0;
        lastPatrolDistSq = -1;
    }

    // Steps from (x, z) toward the center until a dry, solid surface is found.
    private class_2338 landWaypoint(class_1937 world, int x, int z, class_2338 center) {
        // Walks whole-block steps along the unit vector toward the center. For a point at
        // center+10 on x, ux is -1 and 11 columns are checked, ending at the center. A point on
        // the center itself checks only that column.
        double dx = center.method_10263() - x;
        double dz = center.method_10260() - z;
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = len > 0.01 ? dx / len : 0;
        double uz = len > 0.01 ? dz / len : 0;
        int steps = (int) Math.ceil(len);
        for (int s = 0; s <= steps; s++) {
            int cx = x + (int) Math.round(ux * s);
            int cz = z + (int) Math.round(uz * s);
            int cy = world.method_8624(class_2902.class_2903.field_13203, cx, cz);
            class_2338 stand = new class_2338(cx, cy, cz);
            if (isStandable(world, stand)) return stand;
        }
        // Used when no column on the line, the center included, passes isStandable.
        return villager.method_24515();
    }

    private boolean isStandable(class_1937 world, class_2338 stand) {
        // Both blocks must report an empty method_26227 state, and the block below must also fail
        // method_26215 and method_45474.
        class_2680 below = world.method_8320(stand.method_10074());
        if (!below.method_26227().method_15769()) return false;
        if (below.method_26215() || below.method_45474()) return false;
        return world.method_8320(stand).method_26227().method_15769();
    }

    public boolean tickPatrol() {
        if (patrolRoute.isEmpty()) return false;
        class_2338 target = patrolRoute.get(patrolWaypointIndex);
        // On arrival the index advances before the threat scan. A false return for a hostile
        // within 20 therefore leaves the next waypoint queued for when patrolling resumes.
        if (villager.method_24515().method_19771(target, 3.0)) {
            advancePatrolWaypoint();
            skills.practice(SkillType.COMBAT);
            List<class_1309> threats = scanForHostiles(20.0);
            if (!threats.isEmpty()) return false;
            target = patrolRoute.get(patrolWaypointIndex);
        }
        double dSq = villager.method_24515().method_10262(target);
        // Progress means squared distance dropped by more than 0.25 since the last tick. Going
        // from 100 to 99.9 is above 99.75, so it counts as a stalled tick.
        if (lastPatrolDistSq >= 0 && dSq > lastPatrolDistSq - 0.25) {
            patrolNoProgressTicks++;
        } else {
            patrolNoProgressTicks = 0;
        }
        lastPatrolDistSq = dSq;
        if (patrolNoProgressTicks > PATROL_STUCK_TICKS) {
            advancePatrolWaypoint();
            target = patrolRoute.get(patrolWaypointIndex);
        }
        // Re-issues movement only when method_6357 is true or the target changed, instead of every
        // tick. The +0.5 offsets aim at the block's center.
        if (villager.method_5942().method_6357() || !target.equals(lastPatrolTarget)) {
            villager.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, 0.5);
            lastPatrolTarget = target;
        }
        return true;
    }

    private void advancePatrolWaypoint() {
        if (patrolRoute.isEmpty()) return;
        // The modulo wraps the last waypoint back to index 0, so the route loops forever.
        patrolWaypointIndex = (patrolWaypointIndex + 1) % patrolRoute.size();
        patrolNoProgressTicks = 0;
        lastPatrolDistSq = -1;
    }

    // --- Sparring ---

    public boolean startSparring(class_1646 partner) {
        if (sparringCooldown > 0) return false;
        // Only this villager's state changes here; the partner's own MilitarySystem is not
        // touched.
        sparringPartner = partner.method_5667();
        assignment = Assignment.TRAINING;
        trainingTicks = 0;
        return true;
    }

    public boolean tickSparring() {
        if (sparringPartner == null) return false;
        trainingTicks++;
        // The partner is looked up by UUID within a 32-block box each tick, so one that wanders
        // farther away ends the spar as if it were gone.
        class_1646 partner = findVillager(sparringPartner);
        if (partner == null || trainingTicks > 400) {
            finishSparring();
            return false;
        }
        double dist = villager.method_5739(partner);
        if (dist > 3.0) {
            // While farther than 3.0 away, it re-targets the partner when method_6357 is true or
            // on every 4th tick, so the path tracks a moving partner.
            if (villager.method_5942().method_6357() || trainingTicks % 4 == 0) {
                villager.method_5942().method_6335(partner, 0.7);
            }
        } else {
            villager.method_5988().method_6226(partner, 30f, 30f);
            // floorMod keeps the phase in 0..23 even for negative hashes, which staggers the
            // timing of the two villagers in a pair.
            int phase = Math.floorMod(villager.method_5667().hashCode(), 24);
            if (villager.method_5942().method_6357() && (trainingTicks + phase) % 32 == 0) {
                double dx = villager.method_23317() - partner.method_23317();
                double dz = villager.method_23321() - partner.method_23321();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.01) {
                    // Moves 1.5 blocks perpendicular to the line between the pair, with the side
                    // chosen by phase parity. At dx=2, dz=0 the step is px=0 and pz=±1, so the
                    // villager moves to z±1.5.
                    double side = (phase & 1) == 0 ? 1.0 : -1.0;
                    double px = (-dz / len) * side;
                    double pz = (dx / len) * side;
                    villager.method_5942().method_6337(
                        villager.method_23317() + px * 1.5,
                        villager.method_23318(),
                        villager.method_23321() + pz * 1.5,
                        0.45);
                }
            }
            // Fires once every 24 ticks of close contact, which gives at most 17 hits over the
            // 400-tick cap. Each hit practices combat and adds 1 experience. Particles and sound
            // are emitted only on a server world.
            if ((trainingTicks + phase) % 24 == 0) {
                villager.method_6104(class_1268.field_5808);
                skills.practice(SkillType.COMBAT);
                combatExperience++;
                if (villager.method_37908() instanceof class_3218 sw) {
                    sw.method_65096(class_2398.field_11205, (villager.method_23317() + partner.method_23317()) / 2, villager.method_23318() + 1.0, (villager.method_23321() + partner.method_23321()) / 2, 3, 0.3, 0.3, 0.3, 0.1);
                    sw.method_8396(null, villager.method_24515(), class_3417.field_14625, class_3419.field_15254, 0.3f, 1.2f);
                }
            }
        }
        return true;
    }

    private void finishSparring() {
        sparringPartner = null;
        sparringCooldown = 600;
        assignment = Assignment.OFF_DUTY;
        // Three extra practice calls act as a completion bonus, and they run on timeout as well as
        // on losing the partner.
        for (int i = 0; i < 3; i++) skills.practice(SkillType.COMBAT);
    }

    // --- Equipment ---

    public void equipForDuty() {
        // Inventory gear is equipped first, and the rank defaults below only fill slots that are
        // still empty. OFF_DUTY villagers get no defaults at all.
        inventory.equipBestWeapon();
        inventory.equipBestArmor();
        if (assignment != Assignment.OFF_DUTY && villager.method_6118(class_1304.field_6173).method_7960()) {
            // RECRUIT and SOLDIER each get their own default item, and all higher ranks share a
            // third.
            class_1799 weaponStack = switch (rank) {
                case RECRUIT -> new class_1799(class_1802.field_8091);
                case SOLDIER -> new class_1799(class_1802.field_8528);
                case SERGEANT, CAPTAIN, COMMANDER -> new class_1799(class_1802.field_8371);
            };
            villager.method_5673(class_1304.field_6173, weaponStack);
        }
        // For example, a SERGEANT (authority 2) gets the field_6169, field_6174 and field_6172
        // defaults, but not the field_6166 one, which needs authority 3.
        if (assignment != Assignment.OFF_DUTY && rank.authority >= 2 && villager.method_6118(class_1304.field_6174).method_7960()) {
            villager.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        }
        if (assignment != Assignment.OFF_DUTY && rank.authority >= 1 && villager.method_6118(class_1304.field_6169).method_7960()) {
            villager.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        }
        // This slot is filled regardless of rank, but only while the config's enableCombat flag is
        // on.
        if (SapienceConfig.get().enableCombat && assignment != Assignment.OFF_DUTY && villager.method_6118(class_1304.field_6171).method_7960()) {
            villager.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
        }
        if (assignment != Assignment.OFF_DUTY && rank.authority >= 2 && villager.method_6118(class_1304.field_6172).method_7960()) {
            villager.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        }
        if (assignment != Assignment.OFF_DUTY && rank.authority >= 3 && villager.method_6118(class_1304.field_6166).method_7960()) {
            villager.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
        }
    }

    public void unequipFromDuty() {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = villager.method_6118(slot);
            if (!stack.method_7960()) {
                // A copy is stored first, and the slot is cleared only once that copy has gone
                // into the inventory or been dropped as an item entity on a server world.
                // Otherwise the slot is left as it is.
                class_1799 copy = stack.method_7972();
                if (inventory.addItem(copy)) {
                    villager.method_5673(slot, class_1799.field_8037);
                } else if (villager.method_37908() instanceof class_3218 sw) {
                    sw.method_8649(new class_1542(sw, villager.method_23317(), villager.method_23318(), villager.method_23321(), copy));
                    villager.method_5673(slot, class_1799.field_8037);
                }
            }
        }
    }

    // --- Rank ---

    private void updateRank() {
        float skill = skills.getLevel(SkillType.COMBAT);
        // Both thresholds must be exceeded, and the highest rank whose thresholds are exceeded
        // wins. Skill 0.65 with 60 experience fails CAPTAIN (60 is not above 100) and becomes
        // SERGEANT. Rank drops again if skill falls.
        if (skill > 0.8f && combatExperience > 200) rank = Rank.COMMANDER;
        else if (skill > 0.6f && combatExperience > 100) rank = Rank.CAPTAIN;
        else if (skill > 0.4f && combatExperience > 50) rank = Rank.SERGEANT;
        else if (skill > 0.2f && combatExperience > 10) rank = Rank.SOLDIER;
        else rank = Rank.RECRUIT;
    }

    public List<class_1309> scanForHostiles(double range) {
        // The expanded box is a cube, so hostiles near its corners can lie farther than range
        // away.
        class_238 box = villager.method_5829().method_1014(range);
        List<class_1309> threats = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1588 h && h.method_5805()) threats.add(h);
        }
        // Sorted with SpatialQuery.byDistanceThenUuid on squared distance, with UUID breaking ties
        // so the order of equally distant threats is stable.
        threats.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(),
                villager.method_5858(b), b.method_5667()));
        return threats;
    }

    private class_1646 findVillager(UUID id) {
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5667().equals(id)) return v;
        }
        return null;
    }

    // --- NBT ---

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("combatXp", combatExperience);
        // The rank is stored by enum name, so renaming a constant makes older saves keep the
        // current rank on load.
        nbt.method_10582("rank", rank.name());
        if (sparringPartner != null) nbt.method_10582("sparringPartner", sparringPartner.toString());
        nbt.method_10569("sparringCooldown", sparringCooldown);
        nbt.method_10569("trainingTicks", trainingTicks);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        combatExperience = nbt.method_10550("combatXp");
        if (nbt.method_10545("rank")) {
            // An unrecognized name is ignored and the current rank kept; updateRank overwrites it
            // on the next tick anyway.
            try { rank = Rank.valueOf(nbt.method_10558("rank")); } catch (IllegalArgumentException ignored) {}
        }
        if (nbt.method_10545("sparringPartner")) {
            try { sparringPartner = UUID.fromString(nbt.method_10558("sparringPartner")); } catch (IllegalArgumentException ignored) {}
        }
        sparringCooldown = nbt.method_10550("sparringCooldown");
        trainingTicks = nbt.method_10550("trainingTicks");
    }

    // --- Getters/Setters ---

    public Rank getRank() { return rank; }
    public Assignment getAssignment() { return assignment; }
    public void setAssignment(Assignment a) { this.assignment = a; }
    /**
     * Returns the live list, so changes a caller makes to it alter the patrol that tickPatrol
     * follows.
     */
    public List<class_2338> getPatrolRoute() { return patrolRoute; }
    public int getCombatExperience() { return combatExperience; }
    /**
     * Takes any amount, including a negative one, which can pull experience below a rank threshold
     * at the next updateRank.
     */
    public void addCombatExperience(int amount) { this.combatExperience += amount; }
}
