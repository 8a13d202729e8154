package com.example.startermod.villager.village;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.BiomeAdapter;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.society.SocietySystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2595;
import net.minecraft.class_2742;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * Server-wide village state: clusters the villagers into villages and keeps the
 * structures, storage chests, graves, day count, threats and player standing
 * that the other systems and {@link CivilizationState} read.
 */
public final class VillageManager {

    private static final VillageManager INSTANCE = new VillageManager();

    public static VillageManager getInstance() { return INSTANCE; }

    private VillageManager() {}

    /** The job a villager fills in its village, derived from what its brain already knows. */
    public enum VillageRole { FARMER, MINER, WOODCUTTER, BUILDER, WARRIOR, TRADER, LEADER }

    /** A registered structure: its blueprint type and the origin it was built from. */
    public record StructureRecord(Blueprint.Type type, class_2338 origin) {}

    /** One cluster of villagers, rebuilt on every re-cluster (id and founding tick carry over). */
    private static final class Village {
        final int id;
        final long founded;
        final class_2338 center;
        final List<UUID> members = new ArrayList<>();
        boolean established;

        Village(int id, long founded, class_2338 center) {
            this.id = id;
            this.founded = founded;
            this.center = center;
        }
    }

    private static final int RECLUSTER_TICKS = 40;
    private static final int ATTACK_CHECK_TICKS = 20;
    private static final int CHEST_SCAN_TICKS = 600;
    private static final long DAY_TICKS = 24000L;
    // Three people, a finished building, or a day together make a settlement worth a graveyard.
    private static final int ESTABLISHED_POP = 3;
    private static final double ATTACK_RADIUS = 24.0;
    private static final long ATTACK_CALM_TICKS = 200L;   // quiet this long before an attack counts as over
    private static final int CHEST_SCAN_XZ = 16, CHEST_SCAN_DOWN = 4, CHEST_SCAN_UP = 8;
    private static final int UNDER_DEPTH = 6;              // foundations are filled up to 5 below the origin
    private static final int GRAVEYARD_DIST = 14, GRAVE_COLS = 5, GRAVE_SPACING = 2;

    private List<Village> villages = new ArrayList<>();
    private Map<UUID, Village> memberIndex = new HashMap<>();
    private final Map<UUID, VillageRole> roles = new HashMap<>();
    private int nextVillageId = 1;
    private Village mainVillage;
    private class_2338 villageCenter;

    // origin -> type; a null type is a footprint reservation or a loaded entry not yet identified
    private final Map<Long, Blueprint.Type> structures = new LinkedHashMap<>();
    private final Set<Long> repairable = new LinkedHashSet<>();   // origins in structures that are not whole
    private final Set<Long> reserved = new HashSet<>();
    private final Deque<Long> toIdentify = new ArrayDeque<>();
    private final Deque<StructureRecord> chestScans = new ArrayDeque<>();
    private final List<Long> storageChests = new ArrayList<>();
    private final List<Long> fellingDebts = new ArrayList<>();
    private final List<Long> burialSites = new ArrayList<>();
    /**
     * Long.MIN_VALUE means no graveyard yet. It is saved and restored as is.
     */
    private long graveyardAnchor = Long.MIN_VALUE;

    private int dayAge;
    private long lastDayIndex = Long.MIN_VALUE;
    private int threatsSurvived;
    private boolean underAttack;
    private long lastHostileTick;
    private long tickCounter;
    private int clusteredBrains;

    // ---------------------------------------------------------------- lifecycle

    public void tick(class_3218 overworld) {
        long now = overworld.method_8510();
        // floorDiv keeps the day index correct for negative times. A jump of several days still
        // adds only one to dayAge, and a step back adds nothing but moves the baseline.
        long day = Math.floorDiv(overworld.method_8532(), DAY_TICKS);
        // The first tick after a clear or a load only records the day index, so a restart never
        // counts as a new day.
        if (lastDayIndex != Long.MIN_VALUE && day > lastDayIndex) dayAge++;
        lastDayIndex = day;

        // A death or a new villager re-clusters at once, so the listed populations never lag behind.
        int brains = SmartVillagerManager.getInstance().getAllBrains().size();
        // tickCounter starts at 0, so the first tick after a clear always re-clusters, checks for
        // attack and scans for chests.
        if (tickCounter % RECLUSTER_TICKS == 0 || brains != clusteredBrains) {
            clusteredBrains = brains;
            recluster(now);
        }
        if (tickCounter % ATTACK_CHECK_TICKS == 0) checkAttack(overworld, now);
        if (tickCounter % CHEST_SCAN_TICKS == 0) scanChests(overworld);
        while (!chestScans.isEmpty()) {
            StructureRecord s = chestScans.poll();
            int[] b = shape(s.type());
            scanBoxForChests(overworld, s.origin().method_10069(b[0], b[1], b[2]),
                    s.origin().method_10069(b[3], b[4], b[5]));
        }
        if (!toIdentify.isEmpty()) identify(overworld, toIdentify.poll());  // one per tick: it is a heavy check
        tickCounter++;
    }

    public void clear() {
        villages = new ArrayList<>();
        memberIndex = new HashMap<>();
        roles.clear();
        nextVillageId = 1;
        mainVillage = null;
        villageCenter = null;
        structures.clear();
        repairable.clear();
        reserved.clear();
        toIdentify.clear();
        chestScans.clear();
        // cleared in place: these lists are handed out live
        storageChests.clear();
        fellingDebts.clear();
        burialSites.clear();
        graveyardAnchor = Long.MIN_VALUE;
        dayAge = 0;
        lastDayIndex = Long.MIN_VALUE;
        threatsSurvived = 0;
        underAttack = false;
        lastHostileTick = 0;
        tickCounter = 0;
        clusteredBrains = 0;
    }

    /** Leader clustering in UUID order (deterministic): join the nearest village centre within the radius. */
    private void recluster(long now) {
        double r = SapienceConfig.get().villageClusterRadius;
        List<class_1646> alive = new ArrayList<>();
        // Roles are refreshed here too, so a villager whose brain was just dropped at death
        // still has one for its grave.
        roles.clear();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            // Brains without a villager are skipped. A dead or removed villager still gets a role
            // but joins no cluster.
            if (v == null) continue;
            roles.put(v.method_5667(), roleOf(v.method_5667(), b));
            if (v.method_5805() && !v.method_31481()) alive.add(v);
        }
        alive.sort(Comparator.comparing(class_1646::method_5667));

        List<double[]> sums = new ArrayList<>();          // x, y, z, count
        List<List<UUID>> groups = new ArrayList<>();
        for (class_1646 v : alive) {
            int best = -1;
            // Starting at r*r means a villager farther than the radius from every current centre
            // founds a new group. With <= a villager exactly on the radius still joins, and on a
            // tie the later group in the list wins.
            double bestD = r * r;
            for (int i = 0; i < sums.size(); i++) {
                double[] s = sums.get(i);
                // Distance is taken to the group's running mean, not its first member, so the join
                // order shapes the result. That is why the list is sorted first.
                double dx = s[0] / s[3] - v.method_23317(), dz = s[2] / s[3] - v.method_23321();
                double d = dx * dx + dz * dz;
                if (d <= bestD) { bestD = d; best = i; }
            }
            if (best < 0) {
                sums.add(new double[4]);
                groups.add(new ArrayList<>());
                best = sums.size() - 1;
            }
            double[] s = sums.get(best);
            // Only x and z decide membership. y is summed only so the centre gets a mean height.
            s[0] += v.method_23317(); s[1] += v.method_23318(); s[2] += v.method_23321(); s[3]++;
            groups.get(best).add(v.method_5667());
        }

        // Carry id and founding time over from the nearest old village, so labels stay put.
        List<Village> old = new ArrayList<>(villages);
        List<Village> fresh = new ArrayList<>();
        Map<UUID, Village> index = new HashMap<>();
        for (int i = 0; i < sums.size(); i++) {
            double[] s = sums.get(i);
            // The centre is the members' mean position. For example, members at x 0, 10 and 20
            // give a centre at x 10.
            class_2338 c = class_2338.method_49637(s[0] / s[3], s[1] / s[3], s[2] / s[3]);
            Village prev = nearest(old, c, r);
            // Each old village can be claimed only once, so two new clusters never share an id.
            // Clusters earlier in the list claim first.
            old.remove(prev);
            Village v = prev != null ? new Village(prev.id, prev.founded, c) : new Village(nextVillageId++, now, c);
            v.members.addAll(groups.get(i));
            // Example: two members in a village founded 24000 ticks ago is established; two
            // members founded 100 ticks ago with no finished structure is not.
            v.established = v.members.size() >= ESTABLISHED_POP || now - v.founded >= DAY_TICKS || finishedStructures(v) > 0;
            for (UUID id : v.members) index.put(id, v);
            fresh.add(v);
        }
        villages = fresh;
        memberIndex = index;

        // The main centre is picked only once, from the largest group, with ties keeping the
        // first. After that it stays fixed until set or cleared, and mainVillage is whichever
        // current village lies within the radius of it, or null.
        if (villageCenter == null) {
            Village largest = null;
            for (Village v : villages) if (largest == null || v.members.size() > largest.members.size()) largest = v;
            if (largest != null) villageCenter = largest.center;
        }
        mainVillage = villageCenter != null ? nearest(villages, villageCenter, r) : null;
    }

    private static Village nearest(List<Village> list, class_2338 pos, double r) {
        Village best = null;
        double bestD = r * r;
        for (Village v : list) {
            double d = horizontalSq(v.center, pos.method_10263(), pos.method_10260());
            if (d <= bestD) { bestD = d; best = v; }
        }
        return best;
    }

    private static double horizontalSq(class_2338 a, double x, double z) {
        double dx = a.method_10263() - x, dz = a.method_10260() - z;
        return dx * dx + dz * dz;
    }

    /** The villager's village; one not yet clustered joins the nearest village around it. */
    private Village villageOf(UUID id) {
        if (id == null) return null;
        Village v = memberIndex.get(id);
        if (v != null) return v;
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(id);
        class_1646 e = b != null ? b.getVillager() : null;
        // The fallback only picks an existing village within the radius. It does not add the
        // villager as a member.
        return e != null ? nearest(villages, e.method_24515(), SapienceConfig.get().villageClusterRadius) : null;
    }

    private boolean near(Village v, long origin) {
        double r = SapienceConfig.get().villageClusterRadius;
        class_2338 o = class_2338.method_10092(origin);
        return horizontalSq(v.center, o.method_10263(), o.method_10260()) <= r * r;
    }

    /** Finished structures of the village: registered whole, or loaded from the save. */
    private int finishedStructures(Village v) {
        int n = 0;
        // Loaded entries not yet identified (null type, not reserved) count as finished here.
        for (Long o : structures.keySet()) {
            if (!reserved.contains(o) && !repairable.contains(o) && near(v, o)) n++;
        }
        return n;
    }

    private void checkAttack(class_3218 world, long now) {
        boolean hostile = false;
        for (Village v : villages) {
            if (!world.method_8390(class_1588.class, new class_238(v.center).method_1014(ATTACK_RADIUS),
                    e -> e.method_5805()).isEmpty()) { hostile = true; break; }
        }
        if (hostile) {
            underAttack = true;
            lastHostileTick = now;
        } else if (underAttack && now - lastHostileTick >= ATTACK_CALM_TICKS) {
            underAttack = false;
            if (!villages.isEmpty()) threatsSurvived++;   // someone is still standing to count it
        }
    }

    // ---------------------------------------------------------------- village queries

    public class_2338 getVillageCenter(UUID villager) {
        Village v = villageOf(villager);
        return v != null ? v.center : null;
    }

    /** The one main village centre the society, religion and save file use. */
    public class_2338 getVillageCenter() { return villageCenter; }

    public void setVillageCenter(class_2338 center) { this.villageCenter = center; }

    public boolean isEstablishedVillage(UUID villager) {
        Village v = villageOf(villager);
        return v != null && v.established;
    }

    public boolean sameVillage(UUID a, UUID b) {
        Village va = villageOf(a);
        return va != null && va == villageOf(b);
    }

    public int getLocalPopulation(UUID villager) {
        Village v = villageOf(villager);
        return v != null ? v.members.size() : 0;
    }

    public int getVillageCount() { return villages.size(); }

    public List<String> describeVillages() {
        List<String> out = new ArrayList<>();
        for (Village v : villages) {
            out.add(String.format(Locale.ROOT, "§e%s §7pop §f%d §7at §f%d, %d, %d §7· %d built · %s%s",
                    label(v), v.members.size(), v.center.method_10263(), v.center.method_10264(),
                    v.center.method_10260(), finishedStructures(v), v.established ? "established" : "young",
                    v == mainVillage ? " §6(main)" : ""));
        }
        return out;
    }

    public String getVillageLabel(UUID villager) {
        Village v = villageOf(villager);
        return v != null ? label(v) : "no village";
    }

    private String label(Village v) {
        return v == mainVillage ? SocietySystem.getInstance().getVillageName() : "Village #" + v.id;
    }

    /** Never null: a villager whose brain is gone keeps its last role, an unknown one is a FARMER. */
    public VillageRole getRole(UUID villager) {
        VillagerBrain b = villager != null ? SmartVillagerManager.getInstance().getBrain(villager) : null;
        // A villager never seen here gets FARMER; a known one whose brain is gone keeps the role
        // from the last refresh.
        if (b == null) return roles.getOrDefault(villager, VillageRole.FARMER);
        VillageRole role = roleOf(villager, b);
        roles.put(villager, role);
        return role;
    }

    private static VillageRole roleOf(UUID id, VillagerBrain b) {
        // Precedence is ruler, then any military assignment, then combat role, then best skill. A
        // ruler is never reported as a warrior.
        if (id.equals(SocietySystem.getInstance().getRulerId())) return VillageRole.LEADER;
        MilitarySystem m = b.getMilitarySystem();
        if (m != null && m.getAssignment() != MilitarySystem.Assignment.OFF_DUTY) return VillageRole.WARRIOR;
        CombatSystem c = b.getCombatSystem();
        if (c != null && c.getRole() == CombatSystem.CombatRole.WARRIOR) return VillageRole.WARRIOR;
        SkillSystem s = b.getSkillSystem();
        if (s == null) return VillageRole.FARMER;
        return switch (s.getBestSkill()) {
            case MINING -> VillageRole.MINER;
            case WOODCUTTING -> VillageRole.WOODCUTTER;
            case BUILDING, CRAFTING -> VillageRole.BUILDER;
            case COMBAT, ARCHERY -> VillageRole.WARRIOR;
            case SOCIAL, TRADING -> VillageRole.TRADER;
            default -> VillageRole.FARMER;   // farming, cooking, fishing, healing: food and care work
        };
    }

    /**
     * A player's standing: the mean disposition (-1..1) of the villagers who have a
     * relationship with that player; 0 when nobody knows them.
     */
    public float getReputation(UUID player) {
        float sum = 0;
        int n = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            Relationship r = b.getSocialNetwork() != null ? b.getSocialNetwork().get(player) : null;
            if (r == null) continue;
            sum += r.getOverallDisposition();
            n++;
        }
        // Example: dispositions 0.6, 0.9 and -0.3 average to 0.4, which is Trusted.
        return n == 0 ? 0f : Math.max(-1f, Math.min(1f, sum / n));
    }

    /** Label for a reputation in -1..1. */
    public static String reputationTier(float reputation) {
        // Each lower bound is inclusive: exactly -0.5 is Distrusted and exactly 0.1 is Known.
        if (reputation < -0.5f) return "Hated";
        if (reputation < -0.15f) return "Distrusted";
        if (reputation < 0.1f) return "Stranger";
        if (reputation < 0.3f) return "Known";
        if (reputation < 0.55f) return "Trusted";
        return "Beloved";
    }

    /** A festival runs while the religion holds its Harvest Festival. */
    public boolean isFestivalActive() {
        return ReligionSystem.getInstance().getActiveRitual() == ReligionSystem.Ritual.HARVEST_FESTIVAL;
    }

    public boolean isUnderAttack() { return underAttack; }

    public int getDayAge() { return dayAge; }

    public void setDayAge(int days) { this.dayAge = days; }

    public int getThreatsSurvived() { return threatsSurvived; }

    public void setThreatsSurvived(int n) { this.threatsSurvived = n; }

    // ---------------------------------------------------------------- structures

    /** Reserves a build site as soon as work starts, so no one else builds on top of it. */
    public void registerStructure(class_2338 origin) {
        // A known origin keeps its type. A reservation never overwrites a registered structure.
        long o = origin.method_10063();
        if (!structures.containsKey(o)) {
            structures.put(o, null);
            reserved.add(o);
        }
    }

    public void registerStructure(Blueprint.Type type, class_2338 origin, boolean whole) {
        long o = origin.method_10063();
        structures.put(o, type);
        reserved.remove(o);
        // A whole structure leaves the repairable set and has its footprint queued for chests. A
        // broken one stays registered but is not counted as finished or as holding beds.
        if (whole) {
            repairable.remove(o);
            chestScans.add(new StructureRecord(type, origin));
        } else {
            repairable.add(o);
        }
    }

    /** Records the first finished structure of each type in a village in the chronicle. */
    public void markLandmark(UUID builder, Blueprint.Type type) {
        if (type == null) return;
        Village v = villageOf(builder);
        int same = 0;
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            if (e.getValue() == type && !repairable.contains(e.getKey()) && (v == null || near(v, e.getKey()))) same++;
        }
        // Only when exactly one whole structure of this type is in range. A builder with no
        // village is checked against every structure.
        if (same != 1) return;
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(builder);
        String name = b != null && b.getVillagerName() != null && !b.getVillagerName().isBlank()
                ? b.getVillagerName() : "A villager";
        Chronicle.record(Chronicle.Category.DEED, builder, null, 1,
                name + " built the village's first " + type.getDisplayName().toLowerCase(Locale.ROOT) + ".");
    }

    /**
     * Known structures within sqrt(radiusSq), nearest first: unfinished ones and finished ones alike,
     * since a finished one can be damaged later (the caller counts the missing blocks).
     */
    public List<StructureRecord> getRepairableNear(class_2338 pos, double radiusSq) {
        List<StructureRecord> out = new ArrayList<>();
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            class_2338 o = class_2338.method_10092(e.getKey());
            if (e.getValue() != null && o.method_10262(pos) <= radiusSq) out.add(new StructureRecord(e.getValue(), o));
        }
        out.sort(Comparator.comparingDouble(s -> s.origin().method_10262(pos)));
        return out;
    }

    /** No registered structure (or reserved site) comes within {@code spacing} blocks horizontally. */
    public boolean isAreaClearOfStructures(class_2338 pos, int spacing) {
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            class_2338 o = class_2338.method_10092(e.getKey());
            // An untyped entry is treated as the single column at its origin, since all its bounds
            // are 0.
            int[] b = e.getValue() != null ? shape(e.getValue()) : new int[7];
            int x = pos.method_10263() - o.method_10263(), z = pos.method_10260() - o.method_10260();
            // dx and dz are the distance from pos to the footprint rectangle, 0 inside it.
            // Example: footprint x 0..6 with pos at x 10 gives dx 4. With dz 0 and spacing 5, 16 <
            // 25, so the area is not clear.
            int dx = Math.max(0, Math.max(b[0] - x, x - b[3])), dz = Math.max(0, Math.max(b[2] - z, z - b[5]));
            if (dx * dx + dz * dz < spacing * spacing) return false;
        }
        return true;
    }

    /**
     * Inside a known structure's footprint (grown by {@code margin}) or below it down to its
     * foundation. Reservations have no footprint yet: the builder must still dig and fill there.
     */
    public boolean isInOrUnderStructure(class_2338 pos, int margin) {
        return inFootprint(pos, margin, UNDER_DEPTH);
    }

    /** Inside a known structure's footprint grown by {@code margin}, not below it. */
    public boolean isInBuildingStructure(class_2338 pos, int margin) {
        return inFootprint(pos, margin, 0);
    }

    private boolean inFootprint(class_2338 pos, int margin, int below) {
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            // Reservations and unidentified entries have no footprint and never match.
            if (e.getValue() == null) continue;
            class_2338 o = class_2338.method_10092(e.getKey());
            int[] b = shape(e.getValue());
            int x = pos.method_10263() - o.method_10263(), y = pos.method_10264() - o.method_10264(),
                    z = pos.method_10260() - o.method_10260();
            // margin grows every side, top included, and below reaches further down only. Example:
            // minY 0, margin 1, below 6 accepts y down to -7.
            if (x >= b[0] - margin && x <= b[3] + margin && z >= b[2] - margin && z <= b[5] + margin
                    && y >= b[1] - margin - below && y <= b[4] + margin) return true;
        }
        return false;
    }

    public boolean hasStructureOfType(UUID villager, Blueprint.Type type) {
        Village v = villageOf(villager);
        if (v == null) return false;
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            if (e.getValue() == type && near(v, e.getKey())) return true;
        }
        return false;
    }

    /** Residents of the villager's village without a bed in a finished home. */
    public int homesNeeded(UUID villager) {
        Village v = villageOf(villager);
        if (v == null) return 0;
        int beds = 0;
        for (Map.Entry<Long, Blueprint.Type> e : structures.entrySet()) {
            if (e.getValue() != null && !repairable.contains(e.getKey()) && near(v, e.getKey())) {
                beds += shape(e.getValue())[6];
            }
        }
        // Example: 7 members and 4 beds in whole homes nearby need 3 more.
        return Math.max(0, v.members.size() - beds);
    }

    /** Building blocks stored in the storage chests of the villager's village. */
    public int buildingBlocksInChest(class_3218 world, UUID villager) {
        Village v = villageOf(villager);
        if (v == null) return 0;
        int n = 0;
        for (Long c : storageChests) {
            // Only chests near the village are read, and only if their block entity is a chest.
            if (!near(v, c) || !(world.method_8321(class_2338.method_10092(c)) instanceof class_2595 chest)) continue;
            for (int i = 0; i < chest.method_5439(); i++) {
                class_1799 s = chest.method_5438(i);
                if (s.method_7909() instanceof class_1747 bi && VillagerInventory.isBuildingBlock(bi.method_7711())) {
                    n += s.method_7947();
                }
            }
        }
        return n;
    }

    // Blueprint bounds relative to the origin {minX, minY, minZ, maxX, maxY, maxZ, beds}, per type.
    private static final Map<Blueprint.Type, int[]> SHAPES = new EnumMap<>(Blueprint.Type.class);

    private static int[] shape(Blueprint.Type type) {
        // Cached per type in a static map shared by every world, so each blueprint is expanded
        // only once.
        return SHAPES.computeIfAbsent(type, t -> {
            // Bounds start from the size box and only widen, so a placement outside sizeX/Y/Z
            // still falls inside the footprint.
            int[] b = {0, 0, 0, t.sizeX - 1, t.sizeY - 1, t.sizeZ - 1, 0};
            for (Blueprint.BlockPlacement p : new Blueprint(t, class_2338.field_10980).getPlacements()) {
                class_2338 q = p.pos();
                int[] c = {q.method_10263(), q.method_10264(), q.method_10260()};
                for (int i = 0; i < 3; i++) {
                    b[i] = Math.min(b[i], c[i]);
                    b[i + 3] = Math.max(b[i + 3], c[i]);
                }
                if (p.state().method_26204() instanceof class_2244
                        && p.state().method_11654(class_2244.field_9967) == class_2742.field_12557) b[6]++;
            }
            return b;
        });
    }

    /**
     * The save keeps only origins for finished structures, so after a load each one is
     * matched against every blueprint: the largest type whose structural blocks are at
     * least 80% in place wins. Without it, homes and farms would be forgotten on restart.
     */
    private void identify(class_3218 world, Long origin) {
        // Skips origins removed since queuing and those already typed, for example by
        // setRepairableEncoded or a new registration.
        if (!structures.containsKey(origin) || structures.get(origin) != null) return;
        class_2338 o = class_2338.method_10092(origin);
        BiomeAdapter.Palette pal = BiomeAdapter.paletteFor(world, o);
        Blueprint.Type best = null;
        int bestN = 0;
        for (Blueprint.Type t : Blueprint.Type.values()) {
            int n = 0, hit = 0;
            for (Blueprint.BlockPlacement p : new Blueprint(t, o).getPlacements()) {
                if (!BuildingSystem.isStructuralPlacement(p.state())) continue;
                n++;
                // Comparing against the palette-adapted block lets structures built with
                // biome-specific materials match.
                if (world.method_8320(p.pos()).method_26204() == BiomeAdapter.adapt(pal, p.state()).method_26204()) hit++;
            }
            // n > bestN prefers the blueprint with the most structural blocks. hit * 5 >= n * 4 is
            // the 80% test in integers: 40 structural blocks need 32 hits (160 >= 160). A type
            // with no structural placements never wins.
            if (n > bestN && hit * 5 >= n * 4) { best = t; bestN = n; }
        }
        // With no match the entry stays untyped. It is still counted as finished but is ignored by
        // the footprint checks.
        if (best != null) structures.put(origin, best);
    }

    // ---------------------------------------------------------------- storage chests

    /** Drops stored chests that are gone and picks up chests around each village centre. */
    private void scanChests(class_3218 world) {
        // Chests away from every village are kept unchecked. A checked one is dropped only when
        // its block is no longer a chest.
        storageChests.removeIf(c -> {
            for (Village v : villages) {   // only re-check chests by a village: their chunks are loaded
                if (near(v, c)) return !world.method_8320(class_2338.method_10092(c)).method_27852(class_2246.field_10034);
            }
            return false;
        });
        for (Village v : villages) {
            scanBoxForChests(world, v.center.method_10069(-CHEST_SCAN_XZ, -CHEST_SCAN_DOWN, -CHEST_SCAN_XZ),
                    v.center.method_10069(CHEST_SCAN_XZ, CHEST_SCAN_UP, CHEST_SCAN_XZ));
        }
    }

    private void scanBoxForChests(class_3218 world, class_2338 from, class_2338 to) {
        // Boxes are inclusive. The periodic scan covers 33 x 13 x 33 = 14157 positions per
        // village.
        for (int x = from.method_10263(); x <= to.method_10263(); x++) {
            for (int z = from.method_10260(); z <= to.method_10260(); z++) {
                for (int y = from.method_10264(); y <= to.method_10264(); y++) {
                    class_2338 p = new class_2338(x, y, z);
                    if (!world.method_8320(p).method_27852(class_2246.field_10034)) continue;
                    long l = p.method_10063();
                    // The contains check keeps each chest listed once.
                    if (!storageChests.contains(l)) storageChests.add(l);
                }
            }
        }
    }

    // ---------------------------------------------------------------- graves

    public void addBurialSite(class_2338 pos) {
        if (pos != null) burialSites.add(pos.method_10063());
    }

    /**
     * Where the next grave goes: successive slots in rows from a graveyard anchored once,
     * a little way off the village centre. Never null; a death belonging to a village far
     * from the graveyard is buried where it fell.
     */
    public class_2338 graveyardSlot(class_3218 world, class_2338 deathPos, class_2338 villageCenter) {
        if (villageCenter == null) return deathPos;
        // The anchor is chosen on the first grave and then kept, and saved through the raw getter.
        if (graveyardAnchor == Long.MIN_VALUE) graveyardAnchor = pickGraveyard(world, villageCenter).method_10063();
        class_2338 a = class_2338.method_10092(graveyardAnchor);
        double r = SapienceConfig.get().villageClusterRadius;
        // A village whose centre is farther than the radius from the anchor buries at the death
        // position.
        if (horizontalSq(a, villageCenter.method_10263(), villageCenter.method_10260()) > r * r) return deathPos;
        int n = burialSites.size();
        // Slots fill in rows of five, 2 blocks apart. Example: the 8th grave (n = 7) lands 4 east
        // and 2 south of the anchor. n counts every recorded burial, wherever it lies.
        int x = a.method_10263() + (n % GRAVE_COLS) * GRAVE_SPACING;
        int z = a.method_10260() + (n / GRAVE_COLS) * GRAVE_SPACING;
        return new class_2338(x, world.method_8624(class_2902.class_2903.field_13203, x, z), z);
    }

    /** The first of eight spots around the centre whose plot is clear of structures. */
    private class_2338 pickGraveyard(class_3218 world, class_2338 c) {
        // The four axis spots, 14 blocks out, come first, then the diagonals at (14, 14).
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        class_2338 first = null;
        for (int[] d : dirs) {
            int x = c.method_10263() + d[0] * GRAVEYARD_DIST, z = c.method_10260() + d[1] * GRAVEYARD_DIST;
            class_2338 p = new class_2338(x, world.method_8624(class_2902.class_2903.field_13203, x, z), z);
            if (first == null) first = p;
            // The test point sits 5 blocks into the plot and needs 10 blocks clear. If no spot
            // passes, the first spot, on +x, is used.
            if (isAreaClearOfStructures(p.method_10069(GRAVE_COLS, 0, GRAVE_COLS), GRAVE_COLS * GRAVE_SPACING)) return p;
        }
        return first;
    }

    // ---------------------------------------------------------------- persistence (CivilizationState)

    public List<Long> getBurialSitesRaw() { return burialSites; }

    /** Origins of built structures; reserved sites are not saved, so a load never counts them as finished. */
    public List<Long> getStructuresRaw() {
        List<Long> out = new ArrayList<>(structures.keySet());
        // Untyped loaded entries are still saved, so an origin not yet identified survives another
        // restart.
        out.removeAll(reserved);
        return out;
    }

    /** Not-whole structures as "TYPE@origin". */
    public List<String> getRepairableEncoded() {
        List<String> out = new ArrayList<>();
        for (Long o : repairable) {
            Blueprint.Type t = structures.get(o);
            // Entries with no type are not written.
            if (t != null) out.add(t.name() + "@" + o);
        }
        return out;
    }

    /** Live list: GatheringSystem reads it. */
    public List<Long> getStorageChestsRaw() { return storageChests; }

    /** Live list: GatheringSystem adds and settles felled-tree spots that owe a sapling. */
    public List<Long> getFellingDebtsRaw() { return fellingDebts; }

    public long getGraveyardAnchorRaw() { return graveyardAnchor; }

    public void setBurialSites(List<Long> raw) {
        burialSites.clear();
        if (raw != null) for (Long l : raw) if (l != null) burialSites.add(l);
    }

    /**
     * This clears types and the identify queue, so setRepairableEncoded must run after it, or the
     * repairable types are lost.
     */
    public void setStructures(List<Long> raw) {
        structures.clear();
        reserved.clear();
        toIdentify.clear();
        if (raw == null) return;
        for (Long l : raw) {
            if (l == null) continue;
            // Every loaded origin starts untyped and is identified later, one per tick.
            structures.put(l, null);
            toIdentify.add(l);
        }
    }

    public void setRepairableEncoded(List<String> encoded) {
        repairable.clear();
        if (encoded == null) return;
        for (String s : encoded) {
            int at = s == null ? -1 : s.indexOf('@');
            if (at < 0) continue;
            try {
                Blueprint.Type t = Blueprint.Type.valueOf(s.substring(0, at));
                long o = Long.parseLong(s.substring(at + 1));
                repairable.add(o);
                structures.put(o, t);
            } catch (IllegalArgumentException ignored) {
                // unknown type or bad number from an older save: skip the entry
            }
        }
    }

    public void setStorageChestsRaw(List<Long> raw) {
        storageChests.clear();
        // Duplicates from the save are dropped.
        if (raw != null) for (Long l : raw) if (l != null && !storageChests.contains(l)) storageChests.add(l);
    }

    public void setFellingDebtsRaw(List<Long> raw) {
        fellingDebts.clear();
        if (raw != null) for (Long l : raw) if (l != null) fellingDebts.add(l);
    }

    public void setGraveyardAnchorRaw(long anchor) { this.graveyardAnchor = anchor; }
}
