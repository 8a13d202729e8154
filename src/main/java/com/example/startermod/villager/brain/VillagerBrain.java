/*
 * Runs one villager's mind on the server. Each tick first sorts the villager into a tier (FULL,
 * BACKGROUND or DORMANT) by its distance to the nearest player. It then runs reflexes and needs,
 * and fires perception, emotions, psychology, schedule, family and upkeep on staggered multiples
 * of a phase-shifted counter. plan() asks the GoalPlanner for a goal, then adjust() and ownGoal()
 * rewrite or replace it, and switchTo() installs it; act() runs that goal's step function each
 * tick until it returns DONE or FAILED, and finishGoal() reports the result to the planner, habits
 * and learning engine. Public event methods (clicks, gifts, damage, deaths, alerts) change
 * feelings, grudges, memories and relationships, and may switch the goal at once. Brains of nearby
 * villagers are fetched through SmartVillagerManager, and chats, trades, rallies and gossip write
 * straight into their subsystems.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.VillagerNames;
import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.HumanValueShift;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.values.ValueShifts;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_4050;
import net.minecraft.class_9334;

/** The per-villager mind: owns every subsystem, ticks them, plans goals and carries them out in the world. */
public class VillagerBrain {

    // ---- Read directly by ConsolationBehavior, SurvivalReflexes and VillagerForaging ----
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PsychologySystem psychologySystem;
    final PerceptionSystem perception;
    final CombatSystem combatSystem;
    final MemoryBank memoryBank;
    final VillagerInventory inventory;
    final VillagerSpeech speech;
    final ConsolationBehavior consolation;
    /**
     * The goal being executed; null means idle, which makes tick() call plan() once 10 ticks have
     * passed since the last plan. It is compared by identity against forcedGoal, and in act()
     * against the goal captured before execute(), to tell when a step handed over to another goal.
     */
    Goal currentGoal;
    /**
     * Ticks in a row with no horizontal movement while not deliberately still; trackStuck() zeroes
     * it on movement and calls abandonStuckGoal() once it passes STUCK_LIMIT.
     */
    int stuckTicks;
    /**
     * Cleared near the start of every tick and set again by any step that stops the villager on
     * purpose (eating, weighing, chatting, lingering, standing beside a followed player), so that
     * standing still there does not count toward stuckTicks.
     */
    boolean intentionalStillness;
    /**
     * Countdown of a meal in progress: while above zero, act() does nothing else and plan()
     * returns at once, and the food is consumed on the tick it reaches zero. Meals start at 30.
     */
    int eatingTicks;
    /** -1 = use the real distance to the nearest player; >= 0 pretends that distance (LOD probes). */
    public double debugLodDistOverride = -1;

    private final EmotionEngine emotionEngine;
    private final FamilySystem familySystem;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final KnowledgeSystem knowledge;
    private final GoalPlanner planner;
    private final DailySchedule schedule;
    private final HabitTracker habits;
    private final AwarenessSystem awareness;
    private final EconomySystem economy;
    private final LearningEngine learning;
    private final SurvivalReflexes reflexes;
    private final VillagerForaging foraging;
    /**
     * Seeded from the UUID with salt 2, so a brain rebuilt for the same villager draws the same
     * sequence of names, genome and choices.
     */
    private final Random rng;
    /**
     * Offset in 0..399 taken from the UUID hash and added to the tick counter, so villagers loaded
     * together do their every-10, every-60 or every-200-tick work on different ticks instead of
     * all at once.
     */
    private final int phase;
    private Genome genome;
    private String villagerName;

    /**
     * FULL runs everything; BACKGROUND skips player watching, nameplate and speech, uses a slower
     * heavy cadence and calls offCamera(); DORMANT makes tick() return right after the tier check.
     */
    private enum Tier { FULL, BACKGROUND, DORMANT }
    /**
     * Outcome of one execute() call: RUNNING keeps the goal, DONE finishes it as a success and
     * FAILED as a failure in finishGoal().
     */
    private enum Step { RUNNING, DONE, FAILED }

    /** Goals the brain adds itself and keeps until their own end unless something urgent comes up. */
    private static final Set<Goal.Type> COMMITTED = EnumSet.of(Goal.Type.FIGHT, Goal.Type.DEFEND_VILLAGE,
            Goal.Type.HELP_FRIEND, Goal.Type.FLEE_DANGER, Goal.Type.SEEK_REVENGE, Goal.Type.CONFRONT,
            Goal.Type.CONSOLE, Goal.Type.FOLLOW_PLAYER, Goal.Type.PATROL, Goal.Type.CRAFT, Goal.Type.TRADE);
    /**
     * Work goals a child is turned away from: adjust() replaces any of them with WANDER when the
     * villager is a child.
     */
    private static final Set<Goal.Type> CHORES = EnumSet.of(Goal.Type.FARM, Goal.Type.MINE, Goal.Type.CHOP_WOOD,
            Goal.Type.GATHER_RESOURCES, Goal.Type.WORK, Goal.Type.BUILD, Goal.Type.LEARN_SKILL);
    /**
     * Goal types that already count as fighting; when the combat system reports combat under any
     * other goal, act() replaces that goal with FIGHT.
     */
    private static final Set<Goal.Type> COMBAT = EnumSet.of(Goal.Type.FIGHT, Goal.Type.DEFEND_VILLAGE,
            Goal.Type.HELP_FRIEND, Goal.Type.SEEK_REVENGE);
    /** A first hit in tutorial mode starts at most a cold grudge, so a new player can still make amends. */
    private static final float TUTORIAL_GRACE_CAP = 0.3f;
    /** Only a feeling at least this strong (as shown, after masking) colours the nameplate. */
    private static final float NAMEPLATE_FEELING = 0.5f;
    /**
     * Rest gained per tick asleep; from empty it takes 750 ticks of sleep, on this alone, to pass
     * the 0.6 wake-up threshold in sleep().
     */
    private static final float SLEEP_REST_PER_TICK = 0.0008f;
    /**
     * Rest gained per tick off camera while it is night or rest is critical, slightly faster than
     * real sleep because there is no walk to bed.
     */
    private static final float OFF_CAMERA_REST_PER_TICK = 0.001f;
    /**
     * Cap on horizontal speed applied only in BACKGROUND tier; vertical speed is left alone.
     */
    private static final double OFF_CAMERA_MAX_SPEED = 0.8;
    /**
     * Ticks without movement before the current goal is abandoned as stuck.
     */
    private static final int STUCK_LIMIT = 160;
    /**
     * Shared cadence for emotionEngine.tick() and for feeling non-threatening stimuli in
     * perceiveAndFeel().
     */
    private static final int FEEL_TICKS = 60;
    /**
     * How long a follow lasts, counted from followSince, before follow() parts with the player of
     * its own accord.
     */
    private static final long FOLLOW_MAX_TICKS = 12000L;
    /**
     * Prefix of the memory stored for a close neighbour's death; debugStrongestNamedDead() finds
     * those memories by this prefix and strips it to get the name, so both places must use this
     * constant.
     */
    private static final String LOST = "Lost ";
    /**
     * Each line has one %s for the dead villager's name; leakGrief() picks the line by the name's
     * hash, so the same loss always produces the same line.
     */
    private static final String[] LEAK_LINES = {"I miss %s so much it aches.",
            "Nobody sees it, but I still talk to %s.", "It should have been me, not %s."};

    // ---- Runtime state ----
    private int ticks, lastFeel, lastPlan;
    /**
     * Cached distance to the nearest player, refreshed every 20 ticks by tier(); -1 means not yet
     * measured, which forces a measurement on the first tick.
     */
    private double nearestPlayerDist = -1;
    /**
     * Set by watchPlayers() when a player within 14 blocks is also within 8 (squared distance 64);
     * it masks fear and sadness on the nameplate and blocks grief leaks.
     */
    private boolean playerClose;
    private double lastX, lastZ;
    /**
     * Starts true so the first tick plans straight away; event handlers set it to ask for a plan
     * on the next tick.
     */
    private boolean replanNow = true;
    /**
     * A goal pushed by force(); while it is the current goal plan() does nothing, food() ignores
     * satiety, and sleep() ignores daylight.
     */
    private Goal forcedGoal;
    /**
     * Blueprint chosen by a debug command for the next project; startProject() uses it instead of
     * choosing a project, and it is cleared when the forced goal ends or is replaced.
     */
    private Blueprint.Type forcedBuildType;
    /**
     * Deliberation state: while weighing, act() holds the villager still, counts weighLeft down
     * and then commits to weighPick; weighOther is only shown in getCurrentState().
     */
    private boolean weighing;
    private Goal weighPick;
    private Goal.Type weighOther;
    private int weighLeft;
    /**
     * Per-goal flags reset by switchTo(): taskStarted marks that a step's one-time start has run,
     * gatherTicked that work() ticked gathering this tick, asleep that fallAsleep() ran,
     * groundSleep that sleep() should lie down where it stands.
     */
    private boolean taskStarted, gatherTicked, asleep, groundSleep;
    /**
     * Current destination of a walking step; null makes the step pick a new one.
     */
    private class_2338 walkTarget;
    /**
     * Best squared distance reached toward the current destination; progress() compares against it
     * to decide whether walkStall grows.
     */
    private double walkBest = Double.MAX_VALUE;
    /**
     * Per-goal counters: walkStall ticks without progress, misses empty forage attempts, chatTicks
     * ticks in conversation, awaitTicks ticks a build waits for materials, craftedBefore the
     * crafted count at the craft's start, followLost ticks the followed player has been out of
     * reach.
     */
    private int walkStall, misses, chatTicks, awaitTicks, craftedBefore, followLost;
    /**
     * The villager currently being approached to chat; refused holds villagers that declined
     * during this goal and is cleared by switchTo().
     */
    private UUID partner;
    private final Set<UUID> refused = new HashSet<>();
    /**
     * World-time stamps: socialRefusedUntil blocks chatting after being turned away, lastAlert
     * throttles receiveAlert(), leakUntil keeps the grief nameplate, followSince starts the follow
     * timer. The -100 start lets the first alert through at once.
     */
    private long socialRefusedUntil, lastAlert = -100, lastIntrospection, leakUntil, followSince;
    /** The last tick this villager rallied its friends, so a flurry of blows rallies once. */
    private long lastRally = -100;
    /**
     * UUID of the player being followed; it is saved to NBT so a follow survives reloads, and
     * ownGoal() returns FOLLOW_PLAYER whenever it is set.
     */
    private UUID followTarget;
    private class_1297 lookTarget;
    private int lookTicks;
    /**
     * situation() captured when the goal started; finishGoal() credits the goal to this state, not
     * to the state at the end.
     */
    private String goalSituation = "";
    /**
     * World time before which a work type or BUILD is treated as unavailable, set after a failed
     * start or an unsuccessful finish so the planner stops picking it.
     */
    private final Map<Goal.Type, Long> blockedUntil = new EnumMap<>(Goal.Type.class);
    /**
     * Last world time a memory was stored for each stimulus type, for the 600-tick limit in
     * remember().
     */
    private final Map<StimulusType, Long> lastStimulusMemory = new EnumMap<>(StimulusType.class);
    /**
     * threatSeen holds the previous sweep's result so the threat line is spoken only when a threat
     * first appears; wasGrieving lets passOnEvents() report only changes in grief.
     */
    private boolean threatSeen, wasGrieving;
    /**
     * Last dominant mood reported to ValueShifts; null stands for calm.
     */
    private Emotion lastMood;
    /**
     * Colour last put on the nameplate; null forces the next refresh to rewrite it.
     */
    private class_124 lastPlate;
    /**
     * Name of the most keenly missed dead neighbour, recomputed whenever memories of loss may have
     * changed and handed to speech.
     */
    private String deadName;

    // ======================================================================
    // Construction and persistence
    // ======================================================================

    /** Brain for a villager met for the first time: a fresh personality and genome. */
    public VillagerBrain(class_1646 villager) {
        // Salt 1 here and salt 2 for rng give two different, fixed streams from the same UUID, so
        // personality and everything else are not drawn from the same numbers.
        this(villager, Personality.randomize(seeded(villager, 1)));
    }

    /** Brain with a given personality (a newborn's blend, or one restored from NBT). */
    public VillagerBrain(class_1646 villager, Personality personality) {
        // Every subsystem is created here with defaults; fromNbt() overwrites their state
        // afterwards, so the field order below matters only where a constructor takes another
        // field.
        this.villager = villager;
        this.rng = seeded(villager, 2);
        this.personality = personality;
        this.genome = Genome.fromSeed(rng);
        this.emotionState = new EmotionState();
        this.emotionEngine = new EmotionEngine(emotionState, personality);
        this.needSystem = new NeedSystem(personality);
        this.memoryBank = new MemoryBank();
        // The stranger base trust is set from trustingness: 1.0 gives +0.2, 0.5 gives 0, 0.0 gives
        // -0.2.
        this.socialNetwork = new SocialNetwork();
        // Trusting villagers meet strangers a little warmer, suspicious ones a little colder.
        socialNetwork.setStrangerBaseTrust((personality.getTrustingness() - 0.5f) * 0.4f);
        this.psychologySystem = new PsychologySystem(personality, emotionState);
        this.familySystem = new FamilySystem(villager, personality, socialNetwork, emotionState);
        this.skillSystem = new SkillSystem(personality);
        this.inventory = new VillagerInventory(villager);
        this.buildingSystem = new BuildingSystem(villager, inventory, skillSystem);
        this.gatheringSystem = new GatheringSystem(villager, inventory, skillSystem);
        this.combatSystem = new CombatSystem(villager, inventory, skillSystem, personality);
        this.militarySystem = new MilitarySystem(villager, skillSystem, inventory);
        this.knowledge = new KnowledgeSystem();
        this.perception = new PerceptionSystem(villager);
        this.planner = new GoalPlanner(personality);
        // The schedule is seeded with the UUID hash, so each villager keeps its own fixed daily
        // rhythm.
        this.schedule = new DailySchedule(personality, villager.method_5667().hashCode());
        this.habits = new HabitTracker();
        this.awareness = new AwarenessSystem();
        this.economy = new EconomySystem(villager, inventory, skillSystem);
        this.learning = new LearningEngine();
        this.speech = new VillagerSpeech(rng.nextLong());
        // These three copy the fields above, so they come last.
        this.consolation = new ConsolationBehavior(this);
        this.reflexes = new SurvivalReflexes(this);
        this.foraging = new VillagerForaging(this);
        // floorMod keeps the phase non-negative even when the hash is negative, e.g. a hash of -7
        // gives 393.
        this.phase = Math.floorMod(villager.method_5667().hashCode(), 400);
        // The planner gets the learning engine plus situation() as a supplier, so it can score
        // goals by what worked before in the same coarse state.
        planner.setLearning(learning, this::situation);
        schedule.update(villager.method_37908().method_8532());
        // applyGenome() reads needSystem and planner, so it must run after both exist; setGenome()
        // calls it again when a saved genome replaces this one.
        applyGenome();
        // A custom name that is not blank wins; otherwise a random name is given only when naming
        // is turned on, and villagerName stays null if it is not.
        class_2561 custom = villager.method_5797();
        if (custom != null && !custom.getString().isBlank()) villagerName = custom.getString();
        else if (SapienceConfig.get().nameVillagers) setName(VillagerNames.random(rng));
    }

    /**
     * The seed mixes both UUID halves and the salt: for the same villager, salt 1 and salt 2
     * differ by exactly 1 in the seed, which java.util.Random spreads into different sequences.
     */
    private static Random seeded(class_1646 v, int salt) {
        UUID id = v.method_5667();
        return new Random(id.getMostSignificantBits() * 31L + id.getLeastSignificantBits() + salt);
    }

    /** Rebuilds a saved mind: personality and genome first, then every subsystem in place. */
    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // Personality is final, so it must go through the constructor; without a saved one a fresh
        // random personality is drawn as for a new villager.
        VillagerBrain b = nbt.method_10545("personality")
                ? new VillagerBrain(villager, Personality.fromNbt(nbt.method_10562("personality")))
                : new VillagerBrain(villager);
        // Each section is optional: a missing key leaves the constructor's defaults, so older or
        // partial saves still load.
        if (nbt.method_10545("genome")) b.setGenome(Genome.fromNbt(nbt.method_10562("genome")));
        if (nbt.method_10545("name")) b.setName(nbt.method_10558("name"));
        if (nbt.method_10545("emotions")) b.emotionState.loadFromNbt(nbt.method_10562("emotions"));
        if (nbt.method_10545("needs")) b.needSystem.loadFromNbt(nbt.method_10562("needs"));
        if (nbt.method_10545("memory")) b.memoryBank.loadFromNbt(nbt.method_10562("memory"));
        if (nbt.method_10545("social")) b.socialNetwork.loadFromNbt(nbt.method_10562("social"));
        if (nbt.method_10545("psychology")) b.psychologySystem.loadFromNbt(nbt.method_10562("psychology"));
        if (nbt.method_10545("family")) b.familySystem.loadFromNbt(nbt.method_10562("family"));
        if (nbt.method_10545("skills")) b.skillSystem.loadFromNbt(nbt.method_10562("skills"));
        if (nbt.method_10545("inventory")) b.inventory.loadFromNbt(nbt.method_10562("inventory"));
        if (nbt.method_10545("building")) b.buildingSystem.loadFromNbt(nbt.method_10562("building"));
        if (nbt.method_10545("combat")) b.combatSystem.loadFromNbt(nbt.method_10562("combat"));
        if (nbt.method_10545("military")) b.militarySystem.loadFromNbt(nbt.method_10562("military"));
        if (nbt.method_10545("knowledge")) b.knowledge.loadFromNbt(nbt.method_10562("knowledge"));
        if (nbt.method_10545("habits")) b.habits.loadFromNbt(nbt.method_10562("habits"));
        if (nbt.method_10545("learning")) b.learning.loadFromNbt(nbt.method_10562("learning"));
        // followSince is reset to the load time rather than saved, so the FOLLOW_MAX_TICKS window
        // restarts after a reload.
        if (nbt.method_10545("follow")) {
            b.followTarget = nbt.method_25926("follow");
            b.followSince = villager.method_37908().method_8510();
        }
        // deadName is derived from restored memories, not saved, so it is recomputed once
        // everything has loaded.
        b.deadName = b.debugStrongestNamedDead();
        return b;
    }

    /** Everything that makes this villager who it is, for the entity's NBT. */
    public class_2487 toNbt() {
        // The keys here must match the ones fromNbt() reads; name and follow are written only when
        // present, everything else always.
        class_2487 nbt = new class_2487();
        if (villagerName != null) nbt.method_10582("name", villagerName);
        nbt.method_10566("personality", personality.toNbt());
        nbt.method_10566("genome", genome.toNbt());
        nbt.method_10566("emotions", emotionState.toNbt());
        nbt.method_10566("needs", needSystem.toNbt());
        nbt.method_10566("memory", memoryBank.toNbt());
        nbt.method_10566("social", socialNetwork.toNbt());
        nbt.method_10566("psychology", psychologySystem.toNbt());
        nbt.method_10566("family", familySystem.toNbt());
        nbt.method_10566("skills", skillSystem.toNbt());
        nbt.method_10566("inventory", inventory.toNbt());
        nbt.method_10566("building", buildingSystem.saveToNbt());
        nbt.method_10566("combat", combatSystem.toNbt());
        nbt.method_10566("military", militarySystem.toNbt());
        nbt.method_10566("knowledge", knowledge.toNbt());
        nbt.method_10566("habits", habits.toNbt());
        nbt.method_10566("learning", learning.toNbt());
        if (followTarget != null) nbt.method_25927("follow", followTarget);
        return nbt;
    }

    /** Called when the server stops. */
    public static void resetSession() {
        // The brain keeps no per-session static state now.
    }

    /**
     * Blank or null names are ignored, so a failed name lookup never wipes an existing name.
     */
    private void setName(String name) {
        if (name == null || name.isBlank()) return;
        villagerName = name;
        villager.method_5665(class_2561.method_43470(name));
        villager.method_5880(SapienceConfig.get().alwaysShowNames);
        // Clearing lastPlate makes the next refreshNameplate() rewrite the plate with its feeling
        // colour, since the line above set plain text.
        lastPlate = null;
    }

    /**
     * Pushes the genome's traits into the subsystems that use them; the colour is only sent when
     * gene colours are on and the entity implements ISmartVillager.
     */
    private void applyGenome() {
        needSystem.setVigorDecayFactor(genome.vigorDecayFactor());
        planner.setGeneWarmth(genome.warmth());
        if (SapienceConfig.get().enableGeneColors && villager instanceof ISmartVillager sv) {
            sv.setSapienceGenes(genome.packColor());
        }
    }

    // ======================================================================
    // The tick
    // ======================================================================

    /** One server tick, from the villager's mobTick. Heavy work runs every few ticks, staggered per villager. */
    public void tick() {
        // Nothing runs when the mod is disabled, the villager is not alive, or the world is not a
        // class_3218.
        SapienceConfig cfg = SapienceConfig.get();
        if (!cfg.enabled || !villager.method_5805() || !(villager.method_37908() instanceof class_3218 world)) return;
        long now = world.method_8510();
        // t is the phase-shifted counter used for all periodic work; ticks itself is used for
        // per-goal timing such as the 20-tick re-path beat.
        int t = ++ticks + phase;
        Tier tier = tier(world, cfg, t);
        if (tier == Tier.DORMANT) return;
        boolean full = tier == Tier.FULL;
        // Heavy work period: 10 ticks in FULL and 40 in BACKGROUND, doubled in performance mode
        // (20 or 80). Planning also runs every 2 * heavy, so every 20 ticks in FULL without
        // performance mode and every 160 in BACKGROUND with it.
        int heavy = (full ? 10 : 40) * (cfg.performanceMode ? 2 : 1);
        // Reset before any step runs; a step that stops on purpose sets it again before
        // trackStuck() reads it at the end of the tick.
        intentionalStillness = false;

        // Reflexes run every tick in both active tiers, before goals, so drowning, fire and void
        // rescue do not wait for the goal logic.
        reflexes.avoidDrowning();
        reflexes.avoidFire();
        reflexes.handleDoors();
        reflexes.rescueFromVoid();
        needSystem.tick();
        speech.tick();
        if (cfg.enableMilitary) militarySystem.tick();
        // A sustained look started by lookAtSustained() is renewed each tick until its count runs
        // out or the target is no longer alive.
        if (lookTicks > 0 && lookTarget != null && lookTarget.method_5805()) {
            lookTicks--;
            villager.method_5988().method_6226(lookTarget, 30f, 30f);
        }

        if (t % heavy == 0) perceiveAndFeel(now);
        // PsychologySystem advances its clocks by 10 ticks per call.
        if (t % 10 == 0) {
            psychologySystem.tick();
            // Loneliness eases only with a close friend, family member or partner nearby, judged
            // from the cached neighbour list.
            psychologySystem.updateLoneliness(closeFriendNearby());
        }
        // Emotions fade at a pace where a strong feeling lasts a minute or two.
        if (t % FEEL_TICKS == 0) emotionEngine.tick(needSystem.getOverallWellbeing());
        // Every 20 ticks the schedule follows the world's time and queued relationship, mastery
        // and grief changes are passed on.
        if (t % 20 == 0) {
            schedule.update(world.method_8532());
            passOnEvents(world, now);
        }
        // FamilySystem counts 40 game ticks per call.
        if (t % 40 == 0 && cfg.enableMarriage) familySystem.tick();
        // Slow upkeep runs every 200 ticks: memory consolidation, relationship decay, neighbour
        // familiarity, mood reporting, introspection and grief leaks.
        if (t % 200 == 0) slowUpkeep(now, cfg);
        // Player watching and nameplate colours run only in FULL tier, since no player is near
        // enough to see them otherwise.
        if (full && t % 10 == 0) watchPlayers(world, cfg);
        if (full && t % 20 == 0) refreshNameplate(cfg);

        // Reset before act() so offCamera() can tell whether work() already ticked the gathering
        // task this tick and avoid ticking it twice.
        gatherTicked = false;
        act(world, now, cfg);
        // In BACKGROUND tier offCamera() runs after act(), so its speed clamp applies to whatever
        // velocity the goal set this tick.
        if (!full) offCamera(world);
        // An empty slot is refilled soon, but not every tick when goals end as soon as they start.
        if (replanNow || t % (heavy * 2) == 0 || (currentGoal == null && ticks - lastPlan >= 10)) plan(world, now, cfg);
        // Speech needs FULL tier, speech on and the villager awake, and VillagerSpeech itself
        // decides when it is ready.
        if (full && cfg.enableSpeech && !asleep && speech.readyToSpeak()) {
            speech.speak(villager, emotionState, currentGoal, needSystem, personality, skillSystem, familySystem,
                    isEngaged(), getCurrentState(), psychologySystem, deadName, masterTitle());
        }
        // Stuck tracking runs last, after the goal has moved the villager and set
        // intentionalStillness for this tick.
        trackStuck();
    }

    /** Simulation tier from the distance to the nearest player (or the debug override). */
    private Tier tier(class_3218 world, SapienceConfig cfg, int t) {
        // The debug override, when zero or more, replaces the measured distance entirely.
        double sim = cfg.simulationDistance;
        double dist = debugLodDistOverride;
        if (dist < 0) {
            // The nearest player is looked up on the first tick and then every 20 ticks; a miss is
            // stored as Double.MAX_VALUE so it falls into DORMANT.
            if (nearestPlayerDist < 0 || t % 20 == 0) {
                class_1657 p = world.method_18460(villager, sim);
                nearestPlayerDist = p == null ? Double.MAX_VALUE : villager.method_5739(p);
            }
            dist = nearestPlayerDist;
        }
        // With a simulation distance of 64: beyond 64 is DORMANT, up to 32 is FULL (16 in
        // performance mode), and between is BACKGROUND.
        if (dist > sim) return Tier.DORMANT;
        return dist <= sim * (cfg.performanceMode ? 0.25 : 0.5) ? Tier.FULL : Tier.BACKGROUND;
    }

    /** Off camera: work keeps advancing, nights are slept through in place, and runaway speed is clamped. */
    private void offCamera(class_3218 world) {
        // Keeps an off-camera gathering task advancing when no work goal ticked it this tick.
        if (!gatherTicked && gatheringSystem.isWorking()) gatheringSystem.tick();
        // Rest is restored at night, or at any time while rest is critical, without the villager
        // having to reach a bed.
        if (!world.method_8530() || needSystem.isCritical(NeedType.REST)) {
            needSystem.satisfy(NeedType.REST, OFF_CAMERA_REST_PER_TICK);
        }
        // The speed check uses only the horizontal components.
        class_243 v = villager.method_18798();
        double hs = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        if (hs > OFF_CAMERA_MAX_SPEED) {
            // Example: horizontal velocity (0.6, 0.8) has speed 1.0, so k = 0.8 and it becomes
            // (0.48, 0.64) with the vertical part unchanged.
            double k = OFF_CAMERA_MAX_SPEED / hs;
            villager.method_18800(v.field_1352 * k, v.field_1351, v.field_1350 * k);
        }
    }

    /**
     * Threats are felt on every sweep; everything else at the emotions' own pace (every 3 s, the strongest
     * stimulus of each kind only), so a crowd or a long day doesn't pin a feeling at its maximum.
     */
    private void perceiveAndFeel(long now) {
        boolean threat = false;
        // feel is true at most once per FEEL_TICKS of this brain's own counter, however often the
        // heavy sweep runs.
        boolean feel = ticks - lastFeel >= FEEL_TICKS;
        Map<StimulusType, Stimulus> strongest = new EnumMap<>(StimulusType.class);
        // Every perceived stimulus is handled once: threats are felt immediately, the rest are
        // collected by type, and all are offered to memory.
        for (Stimulus s : perception.perceive(socialNetwork)) {
            if (s.isThreatening()) {
                emotionEngine.processStimulus(s, socialNetwork);
                // Only a threat with effective salience above 0.5 counts as seen and raises the
                // psychology alarm; weaker threats still stir emotions.
                if (s.getEffectiveSalience() > 0.5f) {
                    threat = true;
                    psychologySystem.onThreatPerceived();
                }
            } else if (feel) {
                // Keeps the most intense stimulus of each type; on a tie the first one seen stays.
                strongest.merge(s.getType(), s, (x, y) -> x.getIntensity() >= y.getIntensity() ? x : y);
            }
            // Alarming sounds overwrite the remembered "alarm" spot, which DEFEND_VILLAGE and
            // INVESTIGATE later walk to.
            if (s.isAlarmingSound() && s.getLocation() != null) memoryBank.rememberLocation("alarm", s.getLocation());
            remember(s, now);
        }
        // The threat line is spoken only on the sweep where a threat appears after a sweep without
        // one.
        if (threat && !threatSeen) speech.sayThreatNoticed(villager, emotionState);
        threatSeen = threat;
        // On sweeps between feeling windows only threats have been processed, so the function ends
        // here.
        if (!feel) return;
        lastFeel = ticks;
        // At most one stimulus per type reaches the emotion engine per window, which keeps a crowd
        // from stacking the same feeling many times.
        for (Stimulus s : strongest.values()) emotionEngine.processStimulus(s, socialNetwork);
        List<EmotionState> around = new ArrayList<>();
        // Neighbours without a brain are skipped; the rest share their emotional state for
        // contagion.
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
            if (b != null) around.add(b.emotionState);
        }
        emotionEngine.spreadEmotions(around);
    }

    /** Notable stimuli become memories, at most one per kind every 30 s. */
    private void remember(Stimulus s, long now) {
        // Stimuli below 0.5 effective salience leave no memory.
        if (s.getEffectiveSalience() < 0.5f) return;
        Long last = lastStimulusMemory.get(s.getType());
        // 600 ticks between memories of the same type: a second villager seen 100 ticks after the
        // first adds nothing.
        if (last != null && now - last < 600) return;
        lastStimulusMemory.put(s.getType(), now);
        // Threats are tagged fear, a villager's death sadness, other positive stimuli joy, and the
        // rest carry no emotion tag.
        Emotion tag = s.isThreatening() ? Emotion.FEAR : s.getType() == StimulusType.VILLAGER_DEATH ? Emotion.SADNESS
                : s.isPositive() ? Emotion.JOY : null;
        // The description comes from the enum name: VILLAGER_DEATH becomes "villager death".
        memoryBank.store(new Memory(MemoryType.EPISODIC, s.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '),
                now, s.getLocation(), s.getSourceEntity(), tag, s.getEffectiveSalience()));
    }

    /** Relationship milestones and mastery go to the chronicle, bubbles and the value-shift bus. */
    private void passOnEvents(class_3218 world, long now) {
        UUID me = villager.method_5667();
        // Draining the tier shifts empties the queue, so each relationship change is reported
        // once, both to HumanValueShift and to ValueShifts.
        for (SocialNetwork.TierShift s : socialNetwork.drainTierShifts()) {
            HumanValueShift.relationshipTier(world, villager, s.otherId(), s.from(), s.to());
            ValueShifts.shift(ValueShifts.Axis.RELATIONSHIP, me, s.otherId(), s.from().name(), s.to().name(), 1f, now);
        }
        // Skills just mastered are consumed the same way, each reported once as a move from
        // "learner" to "master" of that skill.
        for (SkillType type : skillSystem.consumeJustMastered()) {
            HumanValueShift.skillMastery(world, villager, type);
            ValueShifts.shift(ValueShifts.Axis.STATUS, me, null, "learner", "master " + type.getDisplayName(), 1f, now);
        }
        // Grief is reported only when it starts or ends, using wasGrieving as the previous state.
        boolean grieving = psychologySystem.isGrieving();
        if (grieving != wasGrieving) {
            ValueShifts.shift(ValueShifts.Axis.LIFE_STATE, me, null, wasGrieving ? "grieving" : "at peace",
                    grieving ? "grieving" : "at peace", 1f, now);
            wasGrieving = grieving;
        }
    }

    private void slowUpkeep(long now, SapienceConfig cfg) {
        // Memories are ticked before consolidation, then relationships decay with world time and
        // beliefs fade.
        memoryBank.tick();
        memoryBank.consolidate();
        socialNetwork.tick(now);
        knowledge.decay();
        // Neighbours grow familiar just by living side by side.
        for (class_1646 v : perception.getCachedNearbyVillagers()) socialNetwork.getOrCreate(v.method_5667()).onNeutralInteraction();
        // deadName is refreshed here because memories of loss weaken over time and a different
        // loss may now be the strongest.
        deadName = debugStrongestNamedDead();
        // A mood change is reported with the new mood's strength, or 0 when the villager has no
        // dominant mood and so counts as calm.
        Emotion mood = emotionState.getDominantMood();
        if (mood != lastMood) {
            ValueShifts.shift(ValueShifts.Axis.MOOD, villager.method_5667(), null, lastMood == null ? "calm" : lastMood.name(),
                    mood == null ? "calm" : mood.name(), mood == null ? 0f : emotionState.getMood(mood), now);
            lastMood = mood;
        }
        // With consciousness off or a frequency of 0 or less, both introspection and grief leaks
        // stop. The gap is 1200 / frequency: 1.0 gives 1200 ticks, 2.0 gives 600.
        if (!cfg.enableConsciousness || cfg.introspectionFrequency <= 0) return;
        // Introspection: recalling the most vivid memory keeps it alive and stirs the feeling again.
        if (now - lastIntrospection >= (long) (1200 / cfg.introspectionFrequency)) {
            lastIntrospection = now;
            Memory m = memoryBank.getMostNotableMemory();
            if (m != null) {
                m.reinforce();
                emotionState.trigger(m.getEmotionalTag(), m.getEmotionalIntensity() * 0.1f);
                planner.noteReason("Thinking back: " + m.getDescription().toLowerCase(Locale.ROOT));
            }
        }
        // Alone (no one close enough to see its face), a grieving villager's mask can slip.
        if (deadName != null && !playerClose && psychologySystem.isGrieving()
                && emotionState.getIntensity(Emotion.SADNESS) > 0.5f && rng.nextFloat() < 0.2f) {
            // With a loss to name, no player within 8 blocks, grief active and sadness above 0.5,
            // each upkeep has a 20% chance of a private line.
            leakGrief();
        }
    }

    /** Gaze awareness and, with consciousness on, the inner thoughts a watched villager lets show. */
    private void watchPlayers(class_3218 world, SapienceConfig cfg) {
        // Only the first player of the list within 14 blocks is considered.
        List<class_1657> near = perception.getNearbyPlayers(14.0);
        class_1657 p = near.isEmpty() ? null : near.get(0);
        // Compares squared distance, so 64.0 means within 8 blocks.
        playerClose = p != null && villager.method_5858(p) < 64.0;
        // Being watched requires the player to be looking at the villager, as AwarenessSystem
        // judges it.
        boolean watched = p != null && AwarenessSystem.isLookingAt(p, villager);
        // The 10 passed here matches the 10-tick call rate in tick(), so awareness counts real
        // ticks.
        awareness.update(watched, watched ? p.method_5667() : null, 10);
        if (!watched || !cfg.enableConsciousness) return;
        // Being first noticed makes the villager look back for 40 ticks.
        if (awareness.justNoticedWatcher()) lookAtSustained(p, 40);
        // The gap between inner thoughts is 400 / frequency, with the frequency clamped at 0.05:
        // 1.0 gives 400 ticks, 0 gives 8000.
        int gap = (int) (400 / Math.max(0.05, cfg.introspectionFrequency));
        // A thought appears only under a sustained stare, shows the planner's top reason if any,
        // and stays for 100 ticks.
        if (awareness.isBeingStaredAt() && awareness.getTicksSinceLastThought() >= gap) {
            String reason = planner.getTopReason();
            SpeechBubbles.show(world, villager, "Inner thought: " + (reason != null ? reason : "are you watching me?"),
                    100, SpeechBubbles.Priority.SOCIAL);
            awareness.markThought();
        }
    }

    /** The nameplate carries the name, coloured by the feeling the villager lets show; a name tag renames it. */
    private void refreshNameplate(SapienceConfig cfg) {
        class_2561 custom = villager.method_5797();
        // A new, non-blank custom name (such as a name tag) replaces villagerName and forces the
        // plate to be redrawn.
        if (custom != null && !custom.getString().isBlank() && !custom.getString().equals(villagerName)) {
            villagerName = custom.getString();
            lastPlate = null;
        }
        // Unnamed villagers get no coloured plate.
        if (villagerName == null) return;
        class_124 colour = debugNameplateColor();
        // The entity's name is rewritten only when the colour changes, not every 20 ticks.
        if (colour == lastPlate) return;
        lastPlate = colour;
        villager.method_5665(class_2561.method_43470(villagerName).method_27692(colour));
        villager.method_5880(cfg.alwaysShowNames);
    }

    private void trackStuck() {
        double x = villager.method_23317(), z = villager.method_23321();
        // Moved means a horizontal displacement above 0.01 blocks since the last tick (squared
        // 1.0E-4).
        boolean moved = (x - lastX) * (x - lastX) + (z - lastZ) * (z - lastZ) > 1.0E-4;
        lastX = x;
        lastZ = z;
        // Deliberate stillness, movement or the navigation state checked by method_6357 all reset
        // the counter; otherwise the goal is dropped after 161 stuck ticks.
        if (intentionalStillness || moved || villager.method_5942().method_6357()) stuckTicks = 0;
        else if (++stuckTicks > STUCK_LIMIT) abandonStuckGoal();
    }

    // ======================================================================
    // Planning
    // ======================================================================

    private void plan(class_3218 world, long now, SapienceConfig cfg) {
        // Cleared first, so a request made during this plan() waits for the next tick.
        replanNow = false;
        lastPlan = ticks;
        // No planning while deliberating, while eating, or while a forced goal is running; the
        // call still counts as a plan for the 10-tick idle rule.
        if (weighing || eatingTicks > 0 || (forcedGoal != null && currentGoal == forcedGoal)) return;
        UUID me = villager.method_5667();
        VillageManager vm = VillageManager.getInstance();
        // The planner's context: schedule, habits, world time, danger remembered within 16 blocks
        // over the last 24000 ticks, and whether the village is under attack.
        planner.setPlanningContext(schedule, habits, world.method_8532(),
                memoryBank.getAreaDanger(villager.method_24515(), 16.0, now, 24000L), vm.isUnderAttack());
        // Work types blocked by blockedUntil or with gathering off are reported as unfeasible, so
        // the planner stops proposing them.
        planner.setWorkFeasibility(workable(Goal.Type.FARM, now, cfg), workable(Goal.Type.MINE, now, cfg),
                workable(Goal.Type.CHOP_WOOD, now, cfg));
        // Eating counts as possible when the pack holds a meal or forage is nearby.
        planner.setFoodReachable(hasMeal() || foraging.hasForageableNearby());
        planner.setLossContext(psychologySystem.isGrieving());
        // Home demand is homes needed per villager; the max(1, ...) guards against dividing by an
        // empty local population.
        planner.setHomeDemand(vm.homesNeeded(me) / (float) Math.max(1, vm.getLocalPopulation(me)));
        // The planner's choice passes through adjust() first, so every later comparison sees a
        // goal the villager can act on.
        Goal chosen = adjust(planner.planNextGoal(needSystem, emotionState, perception.getCurrentStimuli(),
                memoryBank, socialNetwork, !world.method_8530()), now, cfg);
        // Urgent means fleeing, fighting, defending, or eating while hunger is critical.
        boolean urgent = isUrgent(chosen);
        // A committed goal or a sleep is kept unless the new choice is urgent and the current goal
        // is not: a flee can interrupt CRAFT, but a new FIGHT cannot interrupt an existing
        // FLEE_DANGER.
        if (currentGoal != null && (COMMITTED.contains(currentGoal.getType()) || asleep)
                && (!urgent || isUrgent(currentGoal))) return;
        if (!urgent) {
            // Own goals compete only against non-urgent choices, and win ties: an own goal at 0.5
            // replaces a planner choice at 0.5.
            Goal own = ownGoal(world, now, cfg, chosen.getPriority());
            if (own != null && own.getPriority() >= chosen.getPriority()) chosen = own;
        }
        // The same goal, or another goal of the same type, leaves the running goal and its
        // progress alone.
        if (currentGoal != null && (chosen == currentGoal || chosen.getType() == currentGoal.getType())) return;
        // A close call gives a thoughtful villager pause before it commits.
        if (currentGoal != null && !urgent && planner.getLastTopGap() < 0.03f && planner.getLastSecondType() != null
                && personality.getConscientiousness() > 0.6f && rng.nextFloat() < 0.3f) {
            // Weighing needs a running goal, a non-urgent choice, a gap to the runner-up under
            // 0.03, conscientiousness above 0.6, and a 30% roll; it lasts 40 ticks.
            startWeigh(chosen, planner.getLastSecondType(), 40);
            return;
        }
        switchTo(chosen, now);
    }

    private boolean workable(Goal.Type type, long now, SapienceConfig cfg) {
        // Long.MIN_VALUE as the default means a type never blocked is always workable while
        // gathering is on.
        return cfg.enableGathering && now >= blockedUntil.getOrDefault(type, Long.MIN_VALUE);
    }

    /** Turns a planner choice the villager can't act on into the nearest thing it can. */
    private Goal adjust(Goal g, long now, SapienceConfig cfg) {
        Goal.Type ty = g.getType();
        // WORK is resolved to the role's work type, so the feasibility test below checks the work
        // the villager would really do.
        Goal.Type work = ty == Goal.Type.WORK ? roleWork() : ty;
        Goal.Type instead = null;
        // A fight that cannot be fought turns into a flight, but only while a threat can actually
        // be found; otherwise the fight goal stands and fight() ends it.
        if ((ty == Goal.Type.FIGHT || ty == Goal.Type.DEFEND_VILLAGE)
                && !(cfg.enableCombat && combatSystem.shouldFight()) && firstThreat() != null) {
            instead = Goal.Type.FLEE_DANGER;
        } else if ((ty == Goal.Type.SOCIALIZE || ty == Goal.Type.COURT) && now < socialRefusedUntil) {
            instead = Goal.Type.WANDER;
        } else if (ty == Goal.Type.BUILD && (!cfg.enableBuilding || now < blockedUntil.getOrDefault(ty, Long.MIN_VALUE))) {
            instead = Goal.Type.GATHER_RESOURCES; // no blocks or no building: go and get materials
        } else if (villager.method_6109() && CHORES.contains(ty)) {
            instead = Goal.Type.WANDER; // children play instead
        } else if ((ty == Goal.Type.GATHER_RESOURCES || ty == Goal.Type.WORK) && work != Goal.Type.BUILD
                && !workable(work, now, cfg)) {
            instead = Goal.Type.WANDER; // nothing to gather nearby just now: don't rescan every plan
        }
        if (instead == null) return g;
        // The planner learns the rejected goal failed, so it weighs it lower next time.
        planner.onGoalFailed(g);
        planner.noteReason("Can't " + GoalSpeechLabels.goalVerb(ty) + " just now, so I'll " + GoalSpeechLabels.goalVerb(instead));
        // The substitute keeps the original priority so it still holds its place against later
        // choices.
        Goal out = new Goal(instead).withPriority(g.getPriority());
        // A threat in the original goal's context is carried over so flee() can run from it.
        Object threat = g.getContextValue("threat");
        return threat != null ? out.withContext("threat", threat) : out;
    }

    private boolean isUrgent(Goal g) {
        Goal.Type t = g.getType();
        // Eating is urgent only when hunger is critical; a merely hungry villager can still be
        // held by a committed goal.
        return t == Goal.Type.FLEE_DANGER || t == Goal.Type.FIGHT || t == Goal.Type.DEFEND_VILLAGE
                || ((t == Goal.Type.EAT || t == Goal.Type.FIND_FOOD) && needSystem.isCritical(NeedType.HUNGER));
    }

    /** Goals the planner never emits: following, revenge, consoling, patrols, crafting and barter. */
    private Goal ownGoal(class_3218 world, long now, SapienceConfig cfg, float toBeat) {
        // Following wins over every other own goal while a follow target is set.
        if (followTarget != null) return new Goal(Goal.Type.FOLLOW_PLAYER);
        // Revenge needs the worst grudge's target to be alive, loaded as a class_1309, within 24
        // blocks, and allowed by the vendetta cooldown.
        UUID foe = psychologySystem.getWorstGrudge();
        if (foe != null && psychologySystem.canPursueVendetta(foe, now)
                && world.method_14190(foe) instanceof class_1309 le && le.method_5805() && villager.method_5739(le) < 24f) {
            // Grudge 0.65 or more seeks revenge at the goal's base priority; 0.4 up to 0.65
            // confronts at 0.5; below 0.4 nothing.
            float g = psychologySystem.getGrudge(foe);
            if (g >= 0.65f) return new Goal(Goal.Type.SEEK_REVENGE).withContext("target", foe);
            if (g >= 0.4f) return new Goal(Goal.Type.CONFRONT).withPriority(0.5f).withContext("target", foe);
        }
        // Asking claims the griever's seat, so only ask when consoling can win.
        if (Goal.Type.CONSOLE.getBasePriority() >= toBeat && consolation.shouldConsole()) {
            planner.noteReason("Someone I care about is grieving - I should be with them");
            return new Goal(Goal.Type.CONSOLE).withContext("target", consolation.currentTarget());
        }
        // Children get only following, revenge, confrontation and consoling; patrols, crafts,
        // trades and company are not proposed for them.
        if (villager.method_6109()) return null;
        // Warriors patrol during work hours, or at any hour while the village is under attack, at
        // priority 0.7.
        boolean guard = VillageManager.getInstance().getRole(villager.method_5667()) == VillageManager.VillageRole.WARRIOR;
        if (cfg.enableMilitary && guard && (schedule.shouldWork() || VillageManager.getInstance().isUnderAttack())) {
            return new Goal(Goal.Type.PATROL).withPriority(0.7f);
        }
        // A craft is proposed only when a recipe is planned and a workshop block for it is found;
        // both go into the goal's context for craft().
        if (economy.wantsToCraft()) {
            EconomySystem.Recipe r = economy.planNextCraft();
            class_2338 bench = r != null ? economy.findWorkshopBlock(r.workshop()) : null;
            if (bench != null) return new Goal(Goal.Type.CRAFT).withPriority(0.55f).withContext("recipe", r).withContext("bench", bench);
        }
        // Trade is offered in free time to the first nearby villager with whom BarterMath finds a
        // trade.
        if (schedule.isFreeTime()) {
            for (class_1646 v : perception.getCachedNearbyVillagers()) {
                VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(v);
                if (ob != null && BarterMath.canTrade(inventory, ob.inventory)) {
                    return new Goal(Goal.Type.TRADE).withContext("target", v.method_5667());
                }
            }
        }
        // The schedule's time for company (it beats any errand that isn't urgent), or a partner missed for long
        // and now close: the partnered go to their partner, the others to the one they like best, or are sweet on.
        UUID mate = familySystem.getPartnerId();
        // Worry about the partner counts only while the partner is loaded, alive and within 48
        // blocks.
        boolean worried = familySystem.isWorriedAboutPartner() && findVillager(mate) != null;
        // Social time is the schedule's call, unless the villager was recently turned away by
        // everyone.
        boolean social = schedule.shouldSocialize() && now >= socialRefusedUntil;
        // COURT needs a reason to be near the partner plus either worry or social time; SOCIALIZE
        // needs social time alone.
        Goal.Type type = familySystem.shouldBeNearPartner() && (worried || social) ? Goal.Type.COURT
                : social ? Goal.Type.SOCIALIZE : null;
        if (type == null) return null;
        // COURT targets the partner; SOCIALIZE also targets the partner when the villager wants
        // one and has one, else its best friend.
        UUID target = type == Goal.Type.COURT || familySystem.shouldSeekPartner() && mate != null ? mate : socialNetwork.getBestFriend();
        // Priority is raised to at least toBeat, so with the >= test in plan() social time wins
        // over any non-urgent planner choice.
        return new Goal(type).withPriority(Math.max(type.getBasePriority(), toBeat)).withContext("target", target);
    }

    private void startWeigh(Goal pick, Goal.Type other, int ticksToWeigh) {
        // The running goal is shut down and cleared, so act() holds the villager still and plans
        // nothing until the weighing ends.
        leaveGoal();
        currentGoal = null;
        weighing = true;
        weighPick = pick;
        weighOther = other;
        weighLeft = ticksToWeigh;
        villager.method_5942().method_6340();
    }

    private void switchTo(Goal g, long now) {
        // leaveGoal() stops what the previous goal had running before any new state is set.
        leaveGoal();
        // A forced goal survives only its own reinstallation; any other goal clears the forced
        // state and ground sleep.
        if (g != forcedGoal) {
            forcedGoal = null;
            forcedBuildType = null;
            groundSleep = false;
        }
        currentGoal = g;
        g.activate();
        // A night's sleep outlasts the default goal length.
        if (g.getType() == Goal.Type.SLEEP && g != forcedGoal) g.withMaxTicks(Math.max(g.getMaxTicks(), 12000));
        // All per-goal scratch state is reset here, so every step starts fresh even after a
        // handover within the same tick.
        taskStarted = false;
        walkTarget = null;
        walkBest = Double.MAX_VALUE;
        walkStall = misses = chatTicks = awaitTicks = 0;
        partner = null;
        refused.clear();
        // The situation at the start of the goal is kept as the learning key for finishGoal().
        goalSituation = situation();
        // Goals that can be narrated are announced one time in four.
        if (VillagerSpeech.isNarratable(g.getType()) && rng.nextFloat() < 0.25f) {
            speech.sayIntent(villager, g.getType(), emotionState);
        }
    }

    /** Stops whatever the current goal had running in the world. Building projects stay, to be resumed. */
    private void leaveGoal() {
        if (currentGoal == null) return;
        // A running gathering task, a sleep, a patrol assignment and the state set by
        // method_5728(true) in flee() are undone; building projects are left as they are.
        if (gatheringSystem.isWorking()) gatheringSystem.stopTask();
        if (asleep) wake();
        if (currentGoal.getType() == Goal.Type.PATROL) militarySystem.setAssignment(MilitarySystem.Assignment.OFF_DUTY);
        villager.method_5728(false);
    }

    private void finishGoal(Goal g, boolean success, long now) {
        leaveGoal();
        // On success the completion is credited to the habit tracker under the current schedule
        // phase, and PURPOSE goals also ease that need by 0.15.
        if (success) {
            planner.onGoalCompleted(g);
            habits.recordCompletion(schedule.getCurrentPhase(), g.getType());
            if (g.getType().getAssociatedNeed() == NeedType.PURPOSE) needSystem.satisfy(NeedType.PURPOSE, 0.15f);
        } else {
            planner.onGoalFailed(g);
        }
        // The goal is credited to the situation at its start with reward 1 for success or -0.5 for
        // failure, learned against the situation now.
        learning.chooseAction(goalSituation, List.of(g.getType().name()));
        learning.learn(situation(), success ? 1f : -0.5f);
        // currentGoal is cleared only if it is still this goal, so a goal that already handed over
        // is not wiped.
        if (currentGoal == g) currentGoal = null;
        if (g != forcedGoal) return;
        // Example: a forced MINE of 1200 ticks finishing after 300 leaves 900, so a new forced
        // MINE of 900 ticks follows; success with 20 ticks or fewer left, a failure, BUILD or
        // SLEEP end the forced run.
        int left = g.getMaxTicks() - g.getTicksActive();
        forcedGoal = null;
        forcedBuildType = null;
        groundSleep = false;
        // Forced work keeps going for its whole window; anything else ends with the goal.
        if (success && left > 20 && g.getType() != Goal.Type.BUILD && g.getType() != Goal.Type.SLEEP) {
            force(new Goal(g.getType()).withMaxTicks(left));
        } else {
            Diagnostics.get().event("FORCED_GOAL_END", villager, g.getType() + (success ? " done" : " failed"));
        }
    }

    /** A coarse description of the villager's situation, the state key for learning. */
    private String situation() {
        // Builds keys such as "night|hungry|afraid": day or night, then hunger and rest under 0.4
        // and fear over 0.4 as flags.
        return (villager.method_37908().method_8530() ? "day" : "night")
                + (needSystem.getSatisfaction(NeedType.HUNGER) < 0.4f ? "|hungry" : "")
                + (needSystem.getSatisfaction(NeedType.REST) < 0.4f ? "|tired" : "")
                + (emotionState.getIntensity(Emotion.FEAR) > 0.4f ? "|afraid" : "");
    }

    // ======================================================================
    // Acting on the current goal
    // ======================================================================

    private void act(class_3218 world, long now, SapienceConfig cfg) {
        // A meal in progress blocks every other action until it ends.
        if (eatingTicks > 0) {
            villager.method_5942().method_6340();
            intentionalStillness = true;
            if (eatingTicks % 8 == 0) villager.method_6104(class_1268.field_5808);
            // The food is consumed on the tick the countdown reaches zero, not at the start.
            if (--eatingTicks == 0) eatMeal();
            return;
        }
        // Hunger under 0.25 with food on hand interrupts any goal but combat; the goal itself is
        // kept and resumes after the meal.
        if (!combatSystem.isInCombat() && needSystem.getSatisfaction(NeedType.HUNGER) < 0.25f && hasMeal()) {
            if (asleep) wake(); // hunger wakes a sleeper; the sleep goal lies down again after the meal
            eatingTicks = 30;
            return;
        }
        // Weighing ends after its countdown by committing to weighPick.
        if (weighing) {
            villager.method_5942().method_6340();
            intentionalStillness = true;
            if (--weighLeft <= 0) debugEndWeigh();
            return;
        }
        // Being in combat under any non-combat goal replaces that goal with a plain FIGHT.
        if (combatSystem.isInCombat() && (currentGoal == null || !COMBAT.contains(currentGoal.getType()))) {
            switchTo(new Goal(Goal.Type.FIGHT), now);
        }
        // The goal is captured before execute(), so a step that switches goals itself can be
        // detected below.
        Goal g = currentGoal;
        if (g == null) return;
        g.tick();
        Step step = execute(g, world, now, cfg);
        // When execute() installed another goal, its returned step belongs to the old goal and is
        // dropped.
        if (currentGoal != g) return; // the goal handed over to another one itself
        // A goal that outlives its maximum length counts as done, not failed.
        if (step == Step.RUNNING && g.isExpired()) step = Step.DONE;
        if (step != Step.RUNNING) finishGoal(g, step == Step.DONE, now);
    }

    private Step execute(Goal g, class_3218 world, long now, SapienceConfig cfg) {
        // Each goal type maps to one step function; several types share one where they differ only
        // by context.
        return switch (g.getType()) {
            case EAT, FIND_FOOD -> food(g);
            case SLEEP -> sleep(g, world);
            case GO_HOME, SEEK_SHELTER -> goHome();
            case FLEE_DANGER -> flee(g);
            case FIGHT, DEFEND_VILLAGE, HELP_FRIEND -> fight(g, cfg);
            case FARM, MINE, CHOP_WOOD, GATHER_RESOURCES, WORK -> work(g, now, cfg);
            case BUILD -> build(now, cfg);
            case SOCIALIZE, COURT -> socialize(g, now);
            case CONSOLE -> console();
            case FOLLOW_PLAYER -> follow(world, now);
            case PATROL -> patrol(cfg);
            case CRAFT -> craft(g);
            case TRADE -> trade(g);
            case SEEK_REVENGE, CONFRONT -> confront(g, world, now, cfg);
            case EXPLORE -> roam(20, true);
            case WANDER -> roam(8, false);
            case INVESTIGATE -> investigate();
            case AVOID_ENEMY -> avoidEnemy(world);
            case LEARN_SKILL -> spar(cfg);
            case RELAX, MOURN, CELEBRATE -> linger(g);
            // Types without a step finish at once as successes.
            default -> Step.DONE;
        };
    }

    private Step food(Goal g) {
        // A forced forage ignores satiety and the pack, so it keeps foraging for the whole window.
        boolean forced = g == forcedGoal;
        // Above 0.85 hunger satisfaction there is nothing left to do.
        if (!forced && needSystem.getSatisfaction(NeedType.HUNGER) > 0.85f) return Step.DONE;
        if (!forced && hasMeal()) {
            eatingTicks = 30;
            return Step.RUNNING;
        }
        // Each successful forage resets the miss count.
        if (foraging.forageNearestFood()) {
            misses = 0;
            return Step.RUNNING;
        }
        // The forage scan rests 40 ticks after an empty sweep; give it a second sweep before giving up.
        return ++misses > 60 ? Step.FAILED : Step.RUNNING;
    }

    private void eatMeal() {
        class_1799 food = inventory.getMealFood();
        // With no meal food, one raw class_1802.field_8861 is eaten for 0.25 hunger; with neither,
        // nothing happens.
        if (food.method_7960()) {
            // Nothing cooked: raw wheat from the harvest, as a forager eats it.
            if (!inventory.removeItem(class_1802.field_8861, 1).method_7960()) needSystem.satisfy(NeedType.HUNGER, 0.25f);
            return;
        }
        var component = food.method_57824(class_9334.field_50075);
        // Items without the food component count as nutrition 2.
        int nutrition = component != null ? component.comp_2491() : 2;
        inventory.removeItem(food.method_7909(), 1);
        // Hunger gain is 0.15 plus 0.06 per nutrition point: nutrition 6 gives 0.51, the default 2
        // gives 0.27.
        needSystem.satisfy(NeedType.HUNGER, 0.15f + nutrition * 0.06f);
        needSystem.satisfy(NeedType.COMFORT, 0.05f);
        emotionState.trigger(Emotion.JOY, 0.1f);
    }

    /** Food in the pack, or at least wheat to eat raw. */
    private boolean hasMeal() {
        // Matches eatMeal(): a meal exists when there is food or the class_1802.field_8861 item it
        // falls back to.
        return inventory.hasAnyFood() || inventory.hasItem(class_1802.field_8861);
    }

    private Step sleep(Goal g, class_3218 world) {
        // Until asleep, the villager walks to its home spot and lies down on arrival, after 100
        // ticks without progress, or at once when there is no spot or ground sleep is forced.
        if (!asleep) {
            // The bed scan is costly: refresh the destination only on walkTo's 20-tick re-path beat.
            if (!groundSleep && (walkTarget == null || ticks % 20 == 0)) walkTarget = homeSpot(world);
            class_2338 home = groundSleep ? null : walkTarget;
            // The 1.5 reach is tested on squared distance, so lying down happens within 1.5 blocks
            // of the spot.
            if (home != null && !walkTo(home, 1.5, 0.5) && walkStall < 100) return Step.RUNNING;
            fallAsleep();
        }
        // Rest and comfort are restored every tick while asleep.
        needSystem.satisfy(NeedType.REST, SLEEP_REST_PER_TICK);
        needSystem.satisfy(NeedType.COMFORT, 0.0002f);
        // A forced sleep lasts until its maximum length, whatever the time of day.
        if (g == forcedGoal) return Step.RUNNING;
        // Night is either the schedule's sleep time or the world not reporting day; the villager
        // wakes only outside it and with rest above 0.6.
        boolean night = schedule.shouldSleep() || !world.method_8530();
        // Up with the day once rested enough.
        return !night && needSystem.getSatisfaction(NeedType.REST) > 0.6f ? Step.DONE : Step.RUNNING;
    }

    /** The remembered bed, else a bed close by (remembered from now on), else the village centre. */
    private class_2338 homeSpot(class_3218 world) {
        class_2338 home = memoryBank.recallLocation("home");
        if (home != null) return home;
        class_2338 at = villager.method_24515();
        // Scans 21 by 5 by 21 positions around the villager; the first class_2244 block found is
        // stored as "home", so the scan does not run again.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    class_2338 p = at.method_10069(dx, dy, dz);
                    if (world.method_8320(p).method_26204() instanceof class_2244) {
                        memoryBank.rememberLocation("home", p);
                        return p;
                    }
                }
            }
        }
        // With no remembered or nearby spot this may be null, which makes sleep() lie down where
        // it stands.
        return VillageManager.getInstance().getVillageCenter(villager.method_5667());
    }

    private void fallAsleep() {
        // Setting asleep before the pose change lets leaveGoal() and wake() undo it consistently.
        asleep = true;
        villager.method_5942().method_6340();
        villager.method_18380(class_4050.field_18078);
    }

    private void wake() {
        asleep = false;
        villager.method_18380(class_4050.field_18076);
    }

    private Step goHome() {
        class_2338 home = memoryBank.recallLocation("home");
        // Falls back to the village centre; with neither the goal ends at once as a success.
        if (home == null) home = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        if (home == null) return Step.DONE;
        // Comfort and safety rise only on arrival, not for giving up.
        Step s = walkOrGiveUp(home, 2.0, 0.5);
        if (s == Step.DONE) {
            needSystem.satisfy(NeedType.COMFORT, 0.1f);
            needSystem.satisfy(NeedType.SAFETY, 0.1f);
        }
        return s;
    }

    private Step flee(Goal g) {
        // The threat position is taken from the goal's "from" context, else from a stimulus under
        // "threat", else from the first detected threat.
        class_2338 from = g.getContextValue("from");
        if (from == null && g.getContextValue("threat") instanceof Stimulus s) from = s.getLocation();
        if (from == null) {
            class_1309 foe = firstThreat();
            if (foe != null) from = foe.method_24515();
        }
        // More than 20 blocks (400 squared) from the threat, or with no threat at all, counts as
        // safe.
        if (from == null || villager.method_24515().method_10262(from) > 400.0) {
            needSystem.satisfy(NeedType.SAFETY, 0.1f);
            return Step.DONE;
        }
        // A new spot 14 blocks directly away is chosen when none is set or the navigation state
        // checked by method_6357 holds.
        if (walkTarget == null || villager.method_5942().method_6357()) walkTarget = awayFrom(from, 14);
        villager.method_5728(true);
        walkTo(walkTarget, 1.5, 0.75);
        // Fleeing ends after 81 ticks without getting closer to the spot, even if not yet safe.
        return walkStall > 80 ? Step.DONE : Step.RUNNING;
    }

    private Step fight(Goal g, SapienceConfig cfg) {
        // This block runs when not yet in combat: either the fight has ended, or it has still to
        // begin.
        if (!combatSystem.isInCombat()) {
            // taskStarted set means combat already ran under this goal, so leaving combat means
            // the fight is over.
            if (taskStarted) return Step.DONE; // the fight is over
            class_1309 target = g.getContextValue("target") instanceof class_1309 le && le.method_5805() ? le : firstThreat();
            // With no foe, DEFEND_VILLAGE walks to the remembered alarm; other fight goals end.
            if (target == null) return g.getType() == Goal.Type.DEFEND_VILLAGE ? walkToAlarm() : Step.DONE;
            // When this villager may not fight the target, the goal turns into a flight from it.
            if (!mayFight(target, cfg)) {
                breakAndFlee(target.method_24515());
                return Step.RUNNING;
            }
            // enterCombat may refuse; then the goal fails rather than looping.
            combatSystem.enterCombat(target);
            if (!combatSystem.isInCombat()) return Step.FAILED;
        }
        // Set on every combat tick so the end of combat is told apart from the time before it
        // began.
        taskStarted = true;
        // Hungry, tired villagers fight worse.
        combatSystem.setPerformanceModifier(0.5f + 0.5f * Math.min(needSystem.getSatisfaction(NeedType.HUNGER),
                needSystem.getSatisfaction(NeedType.REST)));
        // The modifier runs 0.5 to 1.0 on the lower of hunger and rest: hunger 0.4 and rest 0.8
        // give 0.7.
        return combatSystem.tick() ? Step.RUNNING : Step.DONE;
    }

    private Step walkToAlarm() {
        class_2338 at = memoryBank.recallLocation("alarm");
        if (at == null) return Step.DONE;
        Step s = walkOrGiveUp(at, 4.0, 0.6);
        // Once reached, the alarm is forgotten so the next defence or investigation does not walk
        // back to it.
        if (s == Step.DONE) memoryBank.forgetLocation("alarm");
        return s;
    }

    private boolean mayFight(class_1309 target, SapienceConfig cfg) {
        // Fighting needs combat on, a target other than itself, an adult villager, and player
        // targets only when fighting players is allowed.
        return cfg.enableCombat && target != villager && !villager.method_6109()
                && (!(target instanceof class_1657) || cfg.enableCombatVsPlayers);
    }

    private class_1309 firstThreat() {
        // The first entry in the combat system's threat list is taken as the threat.
        List<class_1309> threats = combatSystem.detectThreats();
        return threats.isEmpty() ? null : threats.get(0);
    }

    private Step work(Goal g, long now, SapienceConfig cfg) {
        // WORK runs the role's work type; a builder's WORK becomes a build.
        Goal.Type type = g.getType() == Goal.Type.WORK ? roleWork() : g.getType();
        if (type == Goal.Type.BUILD) return build(now, cfg);
        if (!cfg.enableGathering) return Step.FAILED;
        // The task starts only once per goal; when it cannot start, the type is blocked for 1200
        // ticks so plan() stops offering it.
        if (!taskStarted) {
            taskStarted = true;
            if (!gatheringSystem.startTask(type)) {
                blockedUntil.put(type, now + 1200); // nothing to do here for now: stop scoring it
                return Step.FAILED;
            }
        }
        // Tells offCamera() that gathering already ticked this tick.
        gatherTicked = true;
        if (gatheringSystem.tick()) return Step.RUNNING;
        // A task that stopped unsuccessfully blocks its type for 600 ticks, half the block for a
        // failed start.
        if (gatheringSystem.lastTaskSucceeded()) return Step.DONE;
        blockedUntil.put(type, now + 600);
        return Step.FAILED;
    }

    private Goal.Type roleWork() {
        // Roles without a work type of their own fall back to general gathering.
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        if (role == VillageManager.VillageRole.FARMER) return Goal.Type.FARM;
        if (role == VillageManager.VillageRole.MINER) return Goal.Type.MINE;
        if (role == VillageManager.VillageRole.WOODCUTTER) return Goal.Type.CHOP_WOOD;
        if (role == VillageManager.VillageRole.BUILDER) return Goal.Type.BUILD;
        return Goal.Type.GATHER_RESOURCES;
    }

    private Step build(long now, SapienceConfig cfg) {
        if (!cfg.enableBuilding) return Step.FAILED;
        if (!taskStarted) {
            taskStarted = true;
            // A project already under way is resumed; only otherwise is a new one started, and
            // failing that blocks BUILD for 1200 ticks.
            if (!buildingSystem.isBuilding() && !startProject(cfg)) {
                blockedUntil.put(Goal.Type.BUILD, now + 1200);
                return Step.FAILED;
            }
        }
        // BuildingSystem.tick() returning false ends the goal as done.
        if (!buildingSystem.tick()) return Step.DONE;
        // Waiting for materials for more than 300 ticks ends the goal as failed and blocks BUILD,
        // which adjust() then turns into gathering.
        if (!buildingSystem.isAwaitingMaterials()) {
            awaitTicks = 0;
        } else if (++awaitTicks > 300) {
            // Out of blocks: the project waits while the villager goes for materials.
            buildingSystem.clearAwaitingMaterials();
            blockedUntil.put(Goal.Type.BUILD, now + 1200);
            return Step.FAILED;
        }
        return Step.RUNNING;
    }

    private boolean startProject(SapienceConfig cfg) {
        // A forced blueprint takes precedence over repairs and the system's own choice.
        if (forcedBuildType != null) {
            class_2338 site = buildingSystem.findBuildSite(forcedBuildType);
            return site != null && buildingSystem.startBuilding(forcedBuildType, site);
        }
        // Repairs are tried before new buildings when repair is enabled.
        if (cfg.enableStructureRepair && buildingSystem.tryStartRepair(3, 48.0 * 48.0)) return true;
        Blueprint.Type type = buildingSystem.chooseBuildProject();
        class_2338 site = buildingSystem.findBuildSite(type);
        if (site == null) {
            // A farm plot without a site is deferred in the building system before the start is
            // reported as failed.
            if (type == Blueprint.Type.FARM_PLOT) buildingSystem.deferFarmSite();
            return false;
        }
        return buildingSystem.startBuilding(type, site);
    }

    private Step socialize(Goal g, long now) {
        // The partner is chosen once, then kept until it refuses.
        if (partner == null) {
            // COURT seeks the family partner; SOCIALIZE seeks the target set by ownGoal(), which
            // may be null and then means anyone.
            UUID want = g.getType() == Goal.Type.COURT ? familySystem.getPartnerId() : g.getContextValue("target");
            partner = pickPartner(want);
            if (partner == null) return driftOff(g, now);
        }
        class_1646 other = findVillager(partner);
        VillagerBrain ob = other != null ? SmartVillagerManager.getInstance().getBrain(other) : null;
        // A partner who has gone, or now refuses, is added to refused and another is picked on the
        // next tick.
        if (ob == null || ob.refusesToTalk(this)) {
            refused.add(partner);
            partner = null;
            return Step.RUNNING;
        }
        // Approaching fails after 121 ticks without getting closer; within 2.5 blocks the
        // conversation proceeds.
        if (!walkToEntity(other, 2.5)) return walkStall > 120 ? Step.FAILED : Step.RUNNING;
        converse(other, ob, g, now);
        // A chat, once begun, lasts at least one beat even when the need is already met.
        return chatTicks >= 240 || chatTicks >= 60 && needSystem.getSatisfaction(NeedType.SOCIAL) > 0.95f ? Step.DONE : Step.RUNNING;
    }

    /** The wanted villager if it will talk, else the nearest one that will; null when everyone refuses. */
    private UUID pickPartner(UUID want) {
        UUID best = null;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            UUID id = v.method_5667();
            if (refused.contains(id)) continue;
            VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(v);
            // Refusal in either direction rules a villager out for the rest of this goal.
            if (ob == null || ob.refusesToTalk(this) || refusesToTalk(ob)) {
                refused.add(id);
                continue;
            }
            // The wanted villager is returned at once when found; otherwise the first willing one
            // in the list.
            if (id.equals(want)) return id;
            if (best == null) best = id;
        }
        return best;
    }

    /** Turned away by everyone: give up on company for a while and wander off instead of standing there. */
    private Step driftOff(Goal g, long now) {
        // Blocks company for 600 ticks, which both adjust() and ownGoal() respect.
        socialRefusedUntil = now + 600;
        emotionState.trigger(Emotion.SADNESS, 0.1f);
        planner.noteReason("Nobody wants to talk to me right now");
        planner.onGoalFailed(g);
        // forcedGoal is cleared so switchTo() drops the forced state, ending a forced SOCIALIZE
        // too.
        forcedGoal = null;
        switchTo(new Goal(Goal.Type.WANDER), now);
        // The returned FAILED is dropped by act(), since the current goal has changed; the planner
        // learned of the failure above.
        return Step.FAILED;
    }

    private void converse(class_1646 other, VillagerBrain ob, Goal g, long now) {
        villager.method_5942().method_6340();
        villager.method_5988().method_6226(other, 30f, 30f);
        ob.lookAtSustained(villager, 20);
        intentionalStillness = true;
        Relationship rel = socialNetwork.getOrCreate(other.method_5667());
        // The first chat tick only greets, warmly when disposition is above 0.3.
        if (chatTicks++ == 0) {
            speech.sayMeetGreeting(villager, rel.getOverallDisposition() > 0.3f, emotionState);
            return;
        }
        // Effects land once per 60 chat ticks, so a full 240-tick chat has four beats after the
        // greeting.
        if (chatTicks % 60 != 0) return;
        speech.sayChatBeat(villager, emotionState);
        Relationship back = ob.socialNetwork.getOrCreate(villager.method_5667());
        // Both villagers under 0.3 agreeableness sour the relationship on both sides instead of
        // warming it.
        if (personality.getAgreeableness() < 0.3f && ob.personality.getAgreeableness() < 0.3f) {
            // Two prickly villagers rub each other the wrong way.
            rel.onNegativeInteraction(0.3f);
            back.onNegativeInteraction(0.3f);
            emotionState.trigger(Emotion.ANGER, 0.1f);
        } else {
            // Warmth is 0.4 (0.6 when courting) scaled by how alike their extraversion is:
            // courting at 0.8 vs 0.2 gives 0.6 * (1 - 0.3) = 0.42.
            float m = (g.getType() == Goal.Type.COURT ? 0.6f : 0.4f)
                    * (1f - Math.abs(personality.getExtraversion() - ob.personality.getExtraversion()) * 0.5f);
            rel.onPositiveInteraction(m);
            back.onPositiveInteraction(m);
            emotionState.trigger(Emotion.JOY, 0.05f);
        }
        needSystem.satisfy(NeedType.SOCIAL, 0.1f);
        ob.needSystem.satisfy(NeedType.SOCIAL, 0.05f);
        skillSystem.practice(SkillType.SOCIAL);
        // Gossip runs both ways, a little weaker with every telling.
        KnowledgeSystem.Belief told = knowledge.pickGossipFor(ob.knowledge, other.method_5667());
        if (told != null) ob.knowledge.hear(told.subject, told.topic, told.confidence, now);
        KnowledgeSystem.Belief heard = ob.knowledge.pickGossipFor(knowledge, villager.method_5667());
        if (heard != null) knowledge.hear(heard.subject, heard.topic, heard.confidence, now);
    }

    private Step console() {
        // Whether consoling is still needed is checked every 20 ticks, not every tick.
        if (ticks % 20 == 0 && !consolation.shouldConsole()) return Step.DONE;
        consolation.executeConsole();
        return Step.RUNNING;
    }

    private Step follow(class_3218 world, long now) {
        if (followTarget == null) return Step.DONE;
        class_1297 e = world.method_14190(followTarget);
        // A followed player who is missing, not alive, or beyond 48 blocks is waited for; after
        // 201 such ticks the follow ends silently.
        if (!(e instanceof class_1657 player) || !e.method_5805() || villager.method_5739(e) > 48f) {
            // stopFollowing() clears followTarget, so the next tick returns DONE at the top.
            if (++followLost > 200) stopFollowing(null, null);
            return Step.RUNNING;
        }
        followLost = 0;
        // Parting reasons in order: a critical need, the schedule's sleep time, then the follow
        // running past FOLLOW_MAX_TICKS.
        String leave = needSystem.isCritical(NeedType.HUNGER) || needSystem.isCritical(NeedType.REST)
                ? "I need to see to myself. Another time."
                : schedule.shouldSleep() ? "It's late. I'm heading home."
                : now - followSince > FOLLOW_MAX_TICKS ? "I should get back to my own work." : null;
        if (leave != null) {
            stopFollowing(player, leave);
            return Step.DONE;
        }
        // Beyond 3.5 blocks the villager re-paths to the player every 10 ticks or when the
        // navigation state checked by method_6357 holds; closer in, it stands still on purpose.
        if (villager.method_5739(player) > 3.5f) {
            if (villager.method_5942().method_6357() || ticks % 10 == 0) villager.method_5942().method_6335(player, 0.6);
        } else {
            villager.method_5942().method_6340();
            intentionalStillness = true;
        }
        villager.method_5988().method_6226(player, 30f, 30f);
        // Every 200 ticks together adds familiarity and a little social satisfaction.
        if (ticks % 200 == 0) {
            socialNetwork.getOrCreate(followTarget).onNeutralInteraction();
            needSystem.satisfy(NeedType.SOCIAL, 0.05f);
        }
        return Step.RUNNING;
    }

    private void stopFollowing(class_1657 player, String line) {
        followTarget = null;
        if (player != null && line != null) tell(player, line);
    }

    private Step patrol(SapienceConfig cfg) {
        if (!cfg.enableMilitary) return Step.FAILED;
        if (!taskStarted) {
            taskStarted = true;
            class_2338 c = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // The first patrol builds a route around the village centre (or the villager's
            // position); later patrols reuse it and only resume the assignment.
            if (militarySystem.getPatrolRoute().isEmpty()) {
                militarySystem.generatePatrolRoute(c != null ? c : villager.method_24515(), 14, 6);
            } else {
                militarySystem.setAssignment(MilitarySystem.Assignment.PATROL);
            }
            militarySystem.equipForDuty();
        }
        // tickPatrol stops when a waypoint shows hostiles: the next plan turns that into a fight.
        return militarySystem.tickPatrol() ? Step.RUNNING : Step.DONE;
    }

    private Step craft(Goal g) {
        if (!taskStarted) {
            taskStarted = true;
            // The crafted count before starting lets the end state tell a finished craft from an
            // abandoned one.
            craftedBefore = economy.getCraftedCount();
            if (!economy.startCrafting(g.getContextValue("recipe"), g.getContextValue("bench"))) return Step.FAILED;
        }
        // The goal runs while a craft tick reports progress or a craft is still in progress.
        if (economy.tickCrafting() || economy.isCrafting()) return Step.RUNNING;
        return economy.getCraftedCount() > craftedBefore ? Step.DONE : Step.FAILED;
    }

    private Step trade(Goal g) {
        UUID id = g.getContextValue("target");
        class_1646 other = findVillager(id);
        VillagerBrain ob = other != null ? SmartVillagerManager.getInstance().getBrain(other) : null;
        if (ob == null || ob.refusesToTalk(this)) return Step.FAILED;
        if (!walkToEntity(other, 2.5)) return walkStall > 120 ? Step.FAILED : Step.RUNNING;
        // Each side offers its own surplus item; no trade happens without two distinct items.
        class_1792 give = BarterMath.surplusItem(inventory, ob.inventory);
        class_1792 get = BarterMath.surplusItem(ob.inventory, inventory);
        if (give == null || get == null || give == get) return Step.FAILED;
        // Four of each item change hands in one exchange, and anything that does not fit is
        // handled by addOrDrop.
        ob.inventory.addOrDrop(inventory.removeItem(give, 4));
        inventory.addOrDrop(ob.inventory.removeItem(get, 4));
        socialNetwork.getOrCreate(id).onPositiveInteraction(0.3f);
        ob.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.3f);
        skillSystem.practice(SkillType.TRADING);
        ob.skillSystem.practice(SkillType.TRADING);
        speech.sayIntent(villager, Goal.Type.TRADE, emotionState);
        return Step.DONE;
    }

    private Step confront(Goal g, class_3218 world, long now, SapienceConfig cfg) {
        UUID id = g.getContextValue("target");
        // The target must be alive, loaded as a class_1309, and within 32 blocks, else the goal
        // fails.
        if (!(world.method_14190(id) instanceof class_1309 target) || !target.method_5805()
                || villager.method_5739(target) > 32f) return Step.FAILED;
        if (!walkToEntity(target, 3.0)) return walkStall > 160 ? Step.FAILED : Step.RUNNING;
        // The attempt is recorded once in reach, so the vendetta cooldown checked by ownGoal()
        // starts from here.
        psychologySystem.recordVendettaAttempt(id, now);
        // Revenge the villager is allowed to fight becomes a combat handover; the RUNNING returned
        // here is dropped by act() because the goal changed.
        if (g.getType() == Goal.Type.SEEK_REVENGE && mayFight(target, cfg)) {
            combatSystem.setVendettaTarget(id, false);
            combatSystem.enterCombat(target);
            switchTo(new Goal(Goal.Type.FIGHT).withContext("target", target), now);
            return Step.RUNNING;
        }
        // Words instead of blows: saying it out loud takes some of the heat out.
        speech.say(villager, "You and I have unfinished business.", emotionState, true);
        psychologySystem.catharticRelease(id);
        socialNetwork.getOrCreate(id).onNegativeInteraction(0.2f);
        return Step.DONE;
    }

    private Step roam(int radius, boolean explore) {
        // A random spot is picked once per goal; EXPLORE uses radius 20 and rewards curiosity on
        // arrival, WANDER uses radius 8.
        if (walkTarget == null) walkTarget = randomSpot(radius);
        if (walkTo(walkTarget, 1.5, 0.5)) {
            if (explore) needSystem.satisfy(NeedType.CURIOSITY, 0.15f);
            return Step.DONE;
        }
        return walkStall > 100 ? Step.DONE : Step.RUNNING;
    }

    private Step investigate() {
        class_2338 at = memoryBank.recallLocation("alarm");
        // Without a remembered alarm, investigating becomes exploring within radius 12.
        if (at == null) return roam(12, true);
        Step s = walkOrGiveUp(at, 2.0, 0.55);
        if (s == Step.DONE) {
            memoryBank.forgetLocation("alarm");
            needSystem.satisfy(NeedType.CURIOSITY, 0.2f);
        }
        return s;
    }

    private Step avoidEnemy(class_3218 world) {
        UUID enemy = socialNetwork.getWorstEnemy();
        class_1297 e = enemy != null ? world.method_14190(enemy) : null;
        // The goal ends when no enemy is loaded or the worst enemy is more than 12 blocks off.
        if (e == null || villager.method_5739(e) > 12f) return Step.DONE;
        if (walkTarget == null || villager.method_5942().method_6357()) walkTarget = awayFrom(e.method_24515(), 12);
        walkTo(walkTarget, 1.5, 0.55);
        return walkStall > 80 ? Step.DONE : Step.RUNNING;
    }

    private Step spar(SapienceConfig cfg) {
        if (!cfg.enableMilitary) return Step.DONE;
        if (!taskStarted) {
            taskStarted = true;
            List<class_1646> near = perception.getNearbyVillagers(8.0);
            // Sparring pairs with the first villager within 8 blocks; with none, or if sparring
            // cannot start, the goal ends at once.
            if (near.isEmpty() || !militarySystem.startSparring(near.get(0))) return Step.DONE;
        }
        return militarySystem.tickSparring() ? Step.RUNNING : Step.DONE;
    }

    /** Relaxing, mourning and celebrating happen in place; the goal's own length bounds them. */
    private Step linger(Goal g) {
        villager.method_5942().method_6340();
        intentionalStillness = true;
        // RELAX raises comfort, MOURN eases stress, and CELEBRATE, the only other type routed
        // here, calls method_6233 every 25 ticks.
        switch (g.getType()) {
            case RELAX -> needSystem.satisfy(NeedType.COMFORT, 0.0015f);
            case MOURN -> psychologySystem.relieveStress(0.0002f);
            default -> {
                if (ticks % 25 == 0) villager.method_5993().method_6233();
            }
        }
        return Step.RUNNING;
    }

    /** Walks toward pos; true once within reach. walkStall counts ticks without getting closer. */
    private boolean walkTo(class_2338 pos, double reach, double speed) {
        if (pos == null) return true;
        double d = villager.method_5649(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        if (d <= reach * reach) return true;
        // The path is renewed every 20 ticks, or when the navigation state checked by method_6357
        // holds, toward the block's centre.
        if (villager.method_5942().method_6357() || ticks % 20 == 0) {
            villager.method_5942().method_6337(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, speed);
        }
        progress(d);
        return false;
    }

    /** walkTo as a step: DONE on arrival, FAILED after 100 ticks without getting closer, else RUNNING. */
    private Step walkOrGiveUp(class_2338 at, double reach, double speed) {
        if (walkTo(at, reach, speed)) return Step.DONE;
        return walkStall > 100 ? Step.FAILED : Step.RUNNING;
    }

    private boolean walkToEntity(class_1297 e, double reach) {
        double d = villager.method_5858(e);
        if (d <= reach * reach) return true;
        if (villager.method_5942().method_6357() || ticks % 10 == 0) villager.method_5942().method_6335(e, 0.6);
        progress(d);
        return false;
    }

    private void progress(double distSq) {
        // Progress needs the squared distance to drop by more than 0.25 below the best so far;
        // smaller gains count as stalling.
        if (distSq < walkBest - 0.25) {
            walkBest = distSq;
            walkStall = 0;
        } else {
            walkStall++;
        }
    }

    private class_2338 randomSpot(int radius) {
        class_2338 from = villager.method_24515();
        class_2338 centre = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // A stroll far out of the village heads back toward its centre instead of drifting ever further.
        if (centre != null && !from.method_19771(centre, 32.0)) from = centre;
        // Each coordinate is uniform in [from - radius, from + radius]; the height comes from the
        // world's height lookup for that column.
        int x = from.method_10263() + rng.nextInt(2 * radius + 1) - radius;
        int z = from.method_10260() + rng.nextInt(2 * radius + 1) - radius;
        return new class_2338(x, villager.method_37908().method_8624(class_2902.class_2903.field_13203, x, z), z);
    }

    private class_2338 awayFrom(class_2338 from, int dist) {
        double dx = villager.method_23317() - (from.method_10263() + 0.5);
        double dz = villager.method_23321() - (from.method_10260() + 0.5);
        double len = Math.sqrt(dx * dx + dz * dz);
        // Standing on the threat gives no direction, so a random one is used instead.
        if (len < 0.01) {
            dx = rng.nextDouble() - 0.5;
            dz = rng.nextDouble() - 0.5;
            len = Math.sqrt(dx * dx + dz * dz);
        }
        // The spot lies dist blocks along the unit vector from the threat through the villager: at
        // 3 blocks east of the threat with dist 14, it is 14 blocks further east.
        int x = (int) Math.floor(villager.method_23317() + dx / len * dist);
        int z = (int) Math.floor(villager.method_23321() + dz / len * dist);
        return new class_2338(x, villager.method_37908().method_8624(class_2902.class_2903.field_13203, x, z), z);
    }

    private boolean isEngaged() {
        // Any running task or a conversation that has begun counts as engaged, which speech takes
        // into account.
        return gatheringSystem.isWorking() || buildingSystem.isBuilding() || economy.isCrafting()
                || combatSystem.isInCombat() || chatTicks > 0;
    }

    private String masterTitle() {
        SkillType best = skillSystem.getBestSkill();
        // A title is given only once the best skill reaches SkillSystem.MASTERY.
        return best != null && skillSystem.getLevel(best) >= SkillSystem.MASTERY
                ? "master " + best.getAgentNoun().toLowerCase(Locale.ROOT) : null;
    }

    private boolean closeFriendNearby() {
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            // Only close friends, family and romantic partners count; other relationships do not
            // ease loneliness.
            Relationship r = socialNetwork.get(v.method_5667());
            if (r != null && (r.getType() == Relationship.Type.CLOSE_FRIEND || r.getType() == Relationship.Type.FAMILY
                    || r.getType() == Relationship.Type.ROMANTIC_PARTNER)) return true;
        }
        return false;
    }

    // ======================================================================
    // Events from the world
    // ======================================================================

    /** A plain right-click: a greeting, or a recognition after a long absence. */
    public void onPlayerInteract(class_1657 player) {
        long now = villager.method_37908().method_8510();
        boolean night = !villager.method_37908().method_8530();
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());
        // Recognition needs some familiarity (0.1 or more), a past interaction, and more than
        // 24000 ticks since it.
        boolean longAbsence = rel.getFamiliarity() >= 0.1f && rel.getLastInteraction() > 0
                && now - rel.getLastInteraction() > 24000L;
        String line = longAbsence
                ? speech.generateRecognition(rel, personality, player.method_5477().getString(), night)
                : speech.generateGreeting(rel, personality, night);
        rel.onNeutralInteraction();
        needSystem.satisfy(NeedType.SOCIAL, 0.03f);
        villager.method_5942().method_6340();
        lookAtSustained(player, 40);
        tell(player, line);
        analyse(player, "greeting", rel);
    }

    /** Sneak + item: the gift goes into the pack and warms the villager to the giver. */
    public void onReceiveGift(class_1657 player, class_1799 stack) {
        if (stack == null || stack.method_7960()) return;
        UUID pid = player.method_5667();
        long now = villager.method_37908().method_8510();
        // The gift's value is measured before it is stored, from the stack as given.
        float value = giftValue(stack);
        inventory.addOrDrop(stack.method_7972());
        Relationship rel = socialNetwork.getOrCreate(pid);
        rel.onGift(value);
        emotionEngine.processStimulus(new Stimulus(StimulusType.PLAYER_GIFT, villager.method_24515(), pid, value, now), socialNetwork);
        emotionState.trigger(Emotion.JOY, 0.1f * value);
        needSystem.satisfy(NeedType.SOCIAL, 0.05f);
        // Kindness softens an old grudge.
        float grudge = psychologySystem.getGrudge(pid);
        // The grudge drops by 0.05 per unit of value, never below 0: a grudge of 0.3 and a gift
        // worth 0.8 leave 0.26.
        if (grudge > 0f) psychologySystem.capGrudge(pid, Math.max(0f, grudge - 0.05f * value));
        knowledge.witness(pid, KnowledgeSystem.Topic.IS_KIND, now);
        memoryBank.store(new Memory(MemoryType.SOCIAL, "a gift from " + player.method_5477().getString(), now,
                villager.method_24515(), pid, Emotion.JOY, value));
        speech.say(villager, rel.getOverallDisposition() > 0.5f ? "For me? You're too good to me."
                : "Oh! Thank you.", emotionState, true);
        if (villager.method_37908() instanceof class_3218 world) {
            ReactionDivergence.witness(world, villager, ReactionDivergence.Catalyst.GIFTED, 12.0);
        }
        analyse(player, "gift", rel);
    }

    /** Food and precious things mean more than clutter. */
    private static float giftValue(class_1799 stack) {
        class_1792 item = stack.method_7909();
        float base;
        var food = stack.method_57824(class_9334.field_50075);
        // Three specific items are worth 1.0; other food 0.5 plus 0.05 per nutrition up to 1.0;
        // class_1802.field_8620 0.8; everything else 0.3.
        if (item == class_1802.field_8477 || item == class_1802.field_8687 || item == class_1802.field_8695) base = 1.0f;
        else if (food != null) base = Math.min(1.0f, 0.5f + food.comp_2491() * 0.05f);
        else if (item == class_1802.field_8620) base = 0.8f;
        else base = 0.3f;
        // Each extra item adds 5%, capped at 1.0: five food items of nutrition 4 give 0.7 * 1.2 =
        // 0.84.
        return Math.min(1.0f, base * (1f + (stack.method_7947() - 1) * 0.05f));
    }

    /** Sneak + empty hand: an apology to a villager holding a grudge, else a request to walk along (or to part). */
    public void onSneakInteract(class_1657 player) {
        UUID pid = player.method_5667();
        float grudge = psychologySystem.getGrudge(pid);
        // Any grudge above 0.05 turns the sneak into an apology, so a villager with a grudge
        // cannot be asked to follow.
        if (grudge > 0.05f) {
            onPlayerApology(player);
            return;
        }
        // The same gesture from the followed player ends the follow.
        if (pid.equals(followTarget)) {
            stopFollowing(player, "Alright. I'll head back.");
            return;
        }
        if (!SapienceConfig.get().enableFollowing) return;
        Relationship rel = socialNetwork.getOrCreate(pid);
        // Disposition must be at least 0.5 and the grudge under 0.15 here.
        if (eligibleToFollow(rel.getOverallDisposition(), grudge)) {
            followTarget = pid;
            followSince = villager.method_37908().method_8510();
            followLost = 0;
            replanNow = true;
            tell(player, "Lead the way.");
        } else {
            tell(player, "I don't know you well enough for that.");
        }
        analyse(player, "request", rel);
    }

    /** An apology lowers the grudge only if this villager is ready to forgive it. */
    public void onPlayerApology(class_1657 player) {
        UUID pid = player.method_5667();
        float grudge = psychologySystem.getGrudge(pid);
        Relationship rel = socialNetwork.getOrCreate(pid);
        // Forgiveness clears the grudge through a cathartic release and warms the relationship a
        // little.
        if (apologyAccepted(personality.getAgreeableness(), grudge)) {
            psychologySystem.catharticRelease(pid);
            rel.onPositiveInteraction(0.2f);
            tell(player, "Fine. Let's put it behind us.");
        } else {
            tell(player, grudge > 0f ? "Words won't undo it." : "Sorry? For what?");
        }
        analyse(player, "apology", rel);
    }

    /** Every blow that lands: grudge, fear or anger, memory, and then fight back, flee, and call for friends. */
    public void onDamaged(class_1282 source, float amount) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        SapienceConfig cfg = SapienceConfig.get();
        long now = world.method_8510();
        class_1297 attacker = source.method_5529();
        // Any hit wakes a sleeper, whatever its source.
        if (asleep) wake();
        // Damage with no attacker, or self-inflicted, is a hazard: fear is amount / 8 (4 damage
        // gives 0.5) and stress amount * 0.03 up to 0.3.
        if (attacker == null || attacker == villager) {
            Diagnostics.get().hazard(villager, source.method_5525(), amount);
            emotionState.trigger(Emotion.FEAR, Math.min(1f, amount / 8f));
            psychologySystem.addStress(Math.min(0.3f, amount * 0.03f));
            return;
        }
        UUID aid = attacker.method_5667();
        float before = psychologySystem.getGrudge(aid);
        // Severity is 0.1 + 0.12 per damage point, capped at 0.9: 5 damage gives 0.7, 7 or more
        // gives 0.9.
        float severity = Math.min(0.9f, 0.1f + amount * 0.12f);
        if (attacker instanceof class_1657) {
            psychologySystem.addGrudge(aid, severity);
            // Even the most forgiving soul registers a blow.
            if (psychologySystem.getGrudge(aid) <= before) psychologySystem.debugSetGrudge(aid, before + 0.02f);
            // In tutorial mode a first offence (grudge under 0.01 before the hit) is capped at
            // 0.3, below the 0.4 needed to confront or refuse to talk.
            if (cfg.tutorialMode && before < 0.01f) psychologySystem.capGrudge(aid, TUTORIAL_GRACE_CAP);
            // Being hit by the followed player ends the follow without a word.
            if (aid.equals(followTarget)) followTarget = null;
        } else if (attacker instanceof class_1646) {
            psychologySystem.addVillagerGrudge(aid, severity);
        }
        if (attacker instanceof class_1657 || attacker instanceof class_1646) {
            // Only players and villagers hurt the relationship and become known as dangerous;
            // neighbours within 16 blocks, except the attacker, learn it harmed a villager.
            socialNetwork.getOrCreate(aid).onHurt(Math.min(1f, amount / 10f));
            knowledge.witness(aid, KnowledgeSystem.Topic.DANGEROUS, now);
            for (class_1646 v : perception.getNearbyVillagers(16.0)) {
                VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
                if (b != null && v != attacker) b.knowledge.witness(aid, KnowledgeSystem.Topic.HARMED_VILLAGER, now);
            }
            ReactionDivergence.witness(world, villager, ReactionDivergence.Catalyst.STRUCK, 12.0);
        }
        StimulusType kind = attacker instanceof class_1657 ? StimulusType.PLAYER_ATTACK : StimulusType.HURT;
        // Stimulus intensity is amount / 6, capped at 1: a 3-point hit gives 0.5.
        emotionEngine.processStimulus(new Stimulus(kind, villager.method_24515(), aid, Math.min(1f, amount / 6f), now), socialNetwork);
        String who = attacker.method_5477().getString();
        // Hits of 4 or more also leave trauma, and every hit a fear memory of 0.4 + amount / 10 up
        // to 1.
        if (amount >= 4f) psychologySystem.addTrauma("attack by " + who, now, Math.min(1f, amount / 10f));
        memoryBank.store(new Memory(MemoryType.EPISODIC, "attacked by " + who, now, villager.method_24515(), aid,
                Emotion.FEAR, Math.min(1f, 0.4f + amount / 10f)));
        // Only a class_1309 attacker can be fought or fled; others stop after the memory.
        if (!(attacker instanceof class_1309 foe)) return;
        // Only about half are brave enough to fight back; the rest run.
        if (!combatSystem.isInCombat()) {
            // Fighting back needs bravery of at least 0.5, permission to fight, and the combat
            // system's agreement; any of these missing means running.
            if (personality.getBravery() >= 0.5f && mayFight(foe, cfg) && combatSystem.shouldFight()) {
                combatSystem.enterCombat(foe);
                if (combatSystem.isInCombat()) switchTo(new Goal(Goal.Type.FIGHT).withContext("target", foe), now);
            } else {
                breakAndFlee(foe.method_24515());
            }
        }
        rally(foe, now, cfg);
    }

    /** Friends and bonded neighbours come to the victim's defence; the diagnostics log who held back and why. */
    private void rally(class_1309 attacker, long now, SapienceConfig cfg) {
        // Rallies are at least 100 ticks apart, so a flurry of hits rallies once.
        if (now - lastRally < 100) return;
        lastRally = now;
        int allies = 0, defenders = 0;
        Map<String, Integer> why = new TreeMap<>();
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
            if (b == null || v == attacker) continue;
            allies++;
            // Each neighbour decides for itself; a null reason counts it as a defender, and other
            // reasons are tallied for the diagnostics.
            String reason = b.defend(villager, attacker, now, cfg);
            if (reason == null) defenders++;
            else why.merge(reason, 1, Integer::sum);
        }
        if (allies > 0) Diagnostics.get().rally(villager, allies, defenders, why);
    }

    /** Joins the fight for a friend; returns null when it does, else why not. */
    private String defend(class_1646 victim, class_1309 attacker, long now, SapienceConfig cfg) {
        if (combatSystem.isInCombat()) return "busy";
        UUID vid = victim.method_5667();
        Relationship rel = socialNetwork.get(vid);
        float loyalty = psychologySystem.getLoyalty(vid);
        // A neighbour helps only with loyalty of 0.5 or more, or a relationship that would defend.
        if (loyalty < 0.5f && (rel == null || !rel.wouldDefend())) return "not close";
        if (!mayFight(attacker, cfg)) return "not allowed";
        // Timid neighbours (bravery under 0.35) help only with loyalty of 0.8 or more.
        if (personality.getBravery() < 0.35f && loyalty < 0.8f) return "too timid";
        combatSystem.enterCombat(attacker);
        if (!combatSystem.isInCombat()) return "can't reach";
        // switchTo() here ends whatever goal the helper had.
        switchTo(new Goal(Goal.Type.HELP_FRIEND).withContext("target", attacker), now);
        return null;
    }

    /** A neighbour died (or, from the self-test, is treated as lost): grief by closeness, remembered by name. */
    public void onNearbyVillagerDeath(class_1646 dead) {
        onNearbyVillagerDeath(dead, true);
    }

    public void onNearbyVillagerDeath(class_1646 dead, boolean voice) {
        if (dead == null || dead == villager) return;
        long now = villager.method_37908().method_8510();
        UUID id = dead.method_5667();
        Relationship rel = socialNetwork.get(id);
        // Closeness is the disposition clamped at 0, so enemies count as strangers.
        float closeness = rel != null ? Math.max(0f, rel.getOverallDisposition()) : 0f;
        String name = nameOf(dead);
        // Intensity 0.5 for a stranger up to 1.0 for the closest friend.
        emotionEngine.processStimulus(new Stimulus(StimulusType.VILLAGER_DEATH, dead.method_24515(), id,
                0.5f + closeness * 0.5f, now), socialNetwork);
        psychologySystem.beginGrief(closeness);
        // Someone close is mourned by name; a stranger's death is only something seen.
        memoryBank.store(closeness >= 0.3f
                ? new Memory(MemoryType.EMOTIONAL, LOST + name, now, dead.method_24515(), id, Emotion.SADNESS, Math.max(0.5f, closeness))
                : new Memory(MemoryType.EPISODIC, "saw " + name + " die", now, dead.method_24515(), id, Emotion.FEAR, 0.4f));
        deadName = debugStrongestNamedDead();
        // Knowledge of the death and a funeral follow only when the neighbour is really dead; the
        // self-test path passes a living villager.
        if (!dead.method_5805()) {
            knowledge.witness(id, KnowledgeSystem.Topic.DIED, now);
            if (SapienceConfig.get().enableReligion && villager.method_37908() instanceof class_3218 world) {
                ReligionSystem.getInstance().startFuneral(world, id);
            }
        }
        // The spoken reaction can be turned off; with closeness 0.3 or more it is the close-loss
        // version.
        if (voice) speech.sayDeathReaction(villager, closeness >= 0.3f, emotionState);
    }

    private static String nameOf(class_1646 v) {
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
        if (b != null && b.villagerName != null) return b.villagerName;
        if (v.method_5797() != null && !v.method_5797().getString().isBlank()) return v.method_5797().getString();
        String fromChronicle = Chronicle.diedName(v.method_5667());
        return fromChronicle != null ? fromChronicle : "someone";
    }

    /** The partner's fondness collapsed: heartbreak, or bitterness for the less agreeable. */
    public void onRomanticRejection(UUID rejecter, String rejecterName, boolean wasCourting) {
        // Agreeableness under 0.4 adds anger on top of the sadness.
        boolean bitter = personality.getAgreeableness() < 0.4f;
        emotionState.trigger(Emotion.SADNESS, 0.5f);
        if (bitter) emotionState.trigger(Emotion.ANGER, 0.3f);
        psychologySystem.addShame(0.1f);
        speech.sayRejection(villager, bitter, emotionState);
        long now = villager.method_37908().method_8510();
        String who = rejecterName != null && !rejecterName.isBlank() ? rejecterName : "someone";
        memoryBank.store(new Memory(MemoryType.EMOTIONAL, "turned away by " + who, now, villager.method_24515(),
                rejecter, Emotion.SADNESS, 0.6f));
        if (wasCourting) {
            Chronicle.record(Chronicle.Category.ROMANTIC_REJECTION, villager.method_5667(), rejecter, -1,
                    displayName() + " was turned away by " + who + ".");
        }
    }

    /** A player broke or placed a block nearby: a start when it happens right beside them. */
    public void noticeBlockChange(class_2338 pos, boolean placed) {
        // Only changes within 4 blocks startle, a removal twice as much as a placement.
        if (villager.method_24515().method_19771(pos, 4.0)) emotionState.trigger(Emotion.SURPRISE, placed ? 0.05f : 0.1f);
    }

    /** The villager changed a block itself (closed a door behind it): its own doing startles no one. */
    void noticeBlockChange(class_2338 pos) {
    }

    /** Another villager went into battle nearby: defenders go to help, the rest keep clear. */
    public void receiveAlert(class_2338 threatPos) {
        if (threatPos == null) return;
        long now = villager.method_37908().method_8510();
        // Alerts are ignored within 40 ticks of the last one and while in combat.
        if (now - lastAlert < 40 || combatSystem.isInCombat()) return;
        lastAlert = now;
        memoryBank.rememberLocation("alarm", threatPos);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);
        boolean guard = VillageManager.getInstance().getRole(villager.method_5667()) == VillageManager.VillageRole.WARRIOR;
        // Warriors and villagers braver than 0.65 go to defend, unless the current goal is already
        // urgent.
        if (SapienceConfig.get().enableCombat && (guard || personality.getBravery() > 0.65f)
                && (currentGoal == null || !isUrgent(currentGoal))) {
            switchTo(new Goal(Goal.Type.DEFEND_VILLAGE).withContext("from", threatPos), now);
        } else if (villager.method_24515().method_10262(threatPos) < 144.0) {
            breakAndFlee(threatPos);
        }
    }

    /** Combat already broke off (water, creeper, archer): run from the threat. */
    public void breakAndFlee(class_2338 threatPos) {
        if (threatPos == null) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        // The flight replaces the current goal at once, without waiting for plan().
        switchTo(new Goal(Goal.Type.FLEE_DANGER).withContext("from", threatPos), villager.method_37908().method_8510());
    }

    /** Recovery after a tick threw: drop the goal and everything it had running. */
    public void onTickException() {
        // All goal, weighing and meal state is cleared first, so the next tick starts idle and
        // replans.
        forcedGoal = null;
        weighing = false;
        eatingTicks = 0;
        Goal g = currentGoal;
        currentGoal = null;
        if (g != null) planner.onGoalFailed(g);
        if (asleep) wake();
        gatheringSystem.stopTask();
        if (combatSystem.isInCombat()) combatSystem.exitCombat();
        villager.method_5942().method_6340();
        stuckTicks = 0;
    }

    // ======================================================================
    // Helpers for the brain package and other systems
    // ======================================================================

    /** The loaded, living villager with that UUID within 48 blocks, or null. */
    class_1646 findVillager(UUID id) {
        if (id == null || !(villager.method_37908() instanceof class_3218 world)) return null;
        // Only a villager loaded, alive and within 48 blocks is returned; anything else counts as
        // gone.
        return world.method_14190(id) instanceof class_1646 v && v.method_5805() && v.method_5858(villager) < 48.0 * 48.0
                ? v : null;
    }

    /** Whether this villager won't talk to the other: a real grudge, or a relationship it avoids. */
    boolean refusesToTalk(VillagerBrain other) {
        UUID id = other.villager.method_5667();
        // A grudge of 0.4 matches the CONFRONT threshold in ownGoal(): a villager ready to
        // confront someone also refuses to talk to them.
        if (psychologySystem.getGrudge(id) >= 0.4f) return true;
        Relationship rel = socialNetwork.get(id);
        return rel != null && rel.wouldAvoid();
    }

    /** Keeps facing target for the given number of ticks. */
    public void lookAtSustained(class_1297 target, int ticksToLook) {
        lookTarget = target;
        lookTicks = ticksToLook;
        // The look is also set right away, not only on the next tick.
        if (target != null) villager.method_5988().method_6226(target, 30f, 30f);
    }

    void witnessKindness(UUID kindOne) {
        knowledge.witness(kindOne, KnowledgeSystem.Topic.IS_KIND, villager.method_37908().method_8510());
    }

    /** How this villager reads something happening to subject: above 0.25 caring, below -0.25 cold. */
    public float reactToWitnessedCatalyst(class_1646 subject, ReactionDivergence.Catalyst catalyst) {
        Relationship rel = socialNetwork.get(subject.method_5667());
        float disp = rel != null ? rel.getOverallDisposition() : 0f;
        float warmth = personality.getAgreeableness() - 0.5f;
        // Example: disposition 0.5 and agreeableness 0.8 give STRUCK 0.4 + 0.18 = 0.58, above
        // 0.25, so anger is triggered.
        float v = switch (catalyst) {
            case STRUCK -> disp * 0.8f + warmth * 0.6f;
            case GIFTED -> disp * 0.8f + warmth * 0.4f - (personality.getNeuroticism() - 0.5f) * 0.4f;
        };
        if (catalyst == ReactionDivergence.Catalyst.STRUCK && v > 0.25f) emotionState.trigger(Emotion.ANGER, 0.15f);
        return v;
    }

    public void voiceReaction(String line) {
        speech.say(villager, line, emotionState, true);
    }

    public String displayName() {
        return villagerName != null && !villagerName.isBlank() ? villagerName : "a villager";
    }

    /** Drops a goal the villager can't make progress on (water loops, rescue teleports, pathing stalls). */
    void abandonStuckGoal() {
        Goal g = currentGoal;
        stuckTicks = 0;
        if (g == null) return;
        // Forced state is cleared before finishing, so a stuck forced goal is not renewed by
        // finishGoal().
        forcedGoal = null;
        villager.method_5942().method_6340();
        finishGoal(g, false, villager.method_37908().method_8510());
    }

    /** Says a line and, for the player it is meant for, also puts it in chat. */
    private void tell(class_1657 player, String line) {
        if (line == null) return;
        speech.say(villager, line, emotionState, true);
        // The chat copy carries the display name before the line, with colour codes in the text.
        player.method_7353(class_2561.method_43470("§e" + displayName() + "§7: " + line), false);
    }

    private void analyse(class_1657 player, String what, Relationship rel) {
        if (!SapienceConfig.get().showInteractionAnalysis) return;
        player.method_7353(class_2561.method_43470(String.format(Locale.ROOT,
                "§8[%s · %s] disposition %.2f (trust %.2f, affection %.2f, familiarity %.2f) grudge %.2f",
                displayName(), what, rel.getOverallDisposition(), rel.getTrust(), rel.getAffection(),
                rel.getFamiliarity(), psychologySystem.getGrudge(player.method_5667()))), false);
    }

    // ======================================================================
    // Queries and getters
    // ======================================================================

    public String getVillagerName() { return villagerName; }

    /** What the villager is doing, in plain words ("weigh:..." while deliberating, "idle" when nothing). */
    public String getCurrentState() {
        if (weighing) return "weigh:" + GoalSpeechLabels.weighLabel(weighPick.getType()) + "/"
                + (weighOther != null ? GoalSpeechLabels.weighLabel(weighOther) : "?");
        if (eatingTicks > 0) return "eating";
        if (asleep) return "sleeping";
        Goal g = currentGoal;
        if (g == null) return "idle";
        // Work, build, fight and chat types say what they are doing only while actually doing it;
        // otherwise the goal's intent label is used.
        switch (g.getType()) {
            case FARM: if (gatheringSystem.isWorking()) return "farming"; break;
            case MINE: if (gatheringSystem.isWorking()) return "mining"; break;
            case CHOP_WOOD: if (gatheringSystem.isWorking()) return "chopping wood"; break;
            case GATHER_RESOURCES: case WORK: if (gatheringSystem.isWorking()) return "gathering supplies"; break;
            case BUILD: if (buildingSystem.isBuilding()) return buildingSystem.isRepairing() ? "repairing" : "building"; break;
            case FIGHT: case HELP_FRIEND: case SEEK_REVENGE: if (combatSystem.isInCombat()) return "fighting"; break;
            case SOCIALIZE: case COURT: if (chatTicks > 0) return "chatting"; break;
            case FOLLOW_PLAYER: return "following a friend";
            case CRAFT: return "crafting";
            case TRADE: return "trading";
            case FLEE_DANGER: return "fleeing";
            default: break;
        }
        return GoalSpeechLabels.intentLabel(g.getType());
    }

    public Goal getCurrentGoal() { return currentGoal; }
    public List<String> getReasoning() { return planner.getReasoning(); }
    public List<String> getLastGoalScores() { return planner.getLastScores(); }
    public boolean isFollowing() { return followTarget != null; }

    public class_1646 getVillager() { return villager; }
    public Personality getPersonality() { return personality; }
    public EmotionState getEmotionState() { return emotionState; }
    public NeedSystem getNeedSystem() { return needSystem; }
    public MemoryBank getMemoryBank() { return memoryBank; }
    public SocialNetwork getSocialNetwork() { return socialNetwork; }
    public PsychologySystem getPsychologySystem() { return psychologySystem; }
    public FamilySystem getFamilySystem() { return familySystem; }
    public SkillSystem getSkillSystem() { return skillSystem; }
    public VillagerInventory getInventory() { return inventory; }
    public BuildingSystem getBuildingSystem() { return buildingSystem; }
    public GatheringSystem getGatheringSystem() { return gatheringSystem; }
    public CombatSystem getCombatSystem() { return combatSystem; }
    public MilitarySystem getMilitarySystem() { return militarySystem; }
    public KnowledgeSystem getKnowledge() { return knowledge; }
    public Genome getGenome() { return genome; }

    public void setGenome(Genome genome) {
        if (genome == null) return;
        this.genome = genome;
        applyGenome();
    }

    // ======================================================================
    // Pure rules
    // ======================================================================

    /** A grudge is forgiven when it is small enough for this villager's good nature; none means nothing to forgive. */
    public static boolean apologyAccepted(float agreeableness, float grudge) {
        // Example: agreeableness 0.5 forgives any grudge under 0.55; a grudge of 0 is not accepted
        // because there is nothing to forgive.
        return grudge > 0f && grudge < 0.25f + agreeableness * 0.6f;
    }

    /** Only a trusted player with no grudge against them may lead a villager away (and only with following on). */
    public static boolean eligibleToFollow(float disposition, float grudge) {
        // The follow switch is checked again here, so callers besides onSneakInteract() get the
        // same rule.
        return SapienceConfig.get().enableFollowing && disposition >= 0.5f && grudge < 0.15f;
    }

    /** Deeper distress first, closer friends preferred. */
    static float consoleScore(float disposition, float distressDepth) {
        // Disposition is clamped to 0..1, so distress 0.8 scores 0.64 for a friend at 0.5 and 0.48
        // for anyone at 0 or below.
        return distressDepth * (0.6f + 0.4f * Math.max(0f, Math.min(1f, disposition)));
    }

    static float consoleDistressDepth(float griefStageWeight, float sadness, float fear) {
        // Example: DEPRESSION (1.0), sadness 0.8 and fear 0.2 give 0.5 + 0.28 + 0.03 = 0.81,
        // capped at 1.
        return Math.min(1f, griefStageWeight * 0.5f + sadness * 0.35f + fear * 0.15f);
    }

    static float griefStageWeight(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case NONE -> 0f;
            case DENIAL, BARGAINING -> 0.6f;
            case ANGER -> 0.7f;
            case DEPRESSION -> 1f;
            case ACCEPTANCE -> 0.3f;
        };
    }

    // ======================================================================
    // Debug API (/sapience commands, VisualHarness)
    // ======================================================================

    /** Forces a goal through the normal execution until it runs out (debug commands). */
    private void force(Goal g) {
        weighing = false;
        forcedGoal = g;
        String why = "Asked to " + GoalSpeechLabels.goalVerb(g.getType()) + ", so I will";
        // Renewed windows from finishGoal() pass through here too; the reason is added only when
        // it is not already the top one.
        if (!why.equals(planner.getTopReason())) planner.noteReason(why); // once, not per renewed window
        switchTo(g, villager.method_37908().method_8510());
    }

    public void debugRefreshPerception() {
        perception.invalidateNearbyCache();
        perception.perceive(socialNetwork);
    }

    public void debugConsoleBeat(UUID grieverId) { consolation.debugConsoleBeat(grieverId); }
    public UUID debugFindGriever() { return consolation.debugFindGriever(); }

    /** Name of the most keenly missed dead, from the memories of loss; null when there is none. */
    public String debugStrongestNamedDead() {
        Memory best = null;
        float bestScore = 0f;
        for (Memory m : memoryBank.recallByEmotion(Emotion.SADNESS)) {
            if (!m.getDescription().startsWith(LOST)) continue;
            // Score is intensity times strength, and only scores above 0 count; ties keep the
            // earlier memory.
            float s = m.getEmotionalIntensity() * m.getStrength();
            if (s > bestScore) {
                bestScore = s;
                best = m;
            }
        }
        return best == null ? null : best.getDescription().substring(LOST.length());
    }

    public String debugForcePrivateLeak() { return leakGrief(); }

    /** The mask drops: a private line about the real loss, and for a while the nameplate shows the grief. */
    private String leakGrief() {
        String dead = debugStrongestNamedDead();
        String line = dead == null ? "I'm so tired of pretending I'm fine."
                : String.format(LEAK_LINES[Math.floorMod(dead.hashCode(), LEAK_LINES.length)], dead);
        // The grief colour shows for 200 ticks of world time.
        leakUntil = villager.method_37908().method_8510() + 200;
        speech.say(villager, line, emotionState, true);
        return line;
    }

    /** Nameplate colour of the feeling that shows (fear and sadness are masked while a player is close). */
    public class_124 debugNameplateColor() {
        // During a leak, sadness at NAMEPLATE_FEELING or above shows before anything else.
        if (villager.method_37908().method_8510() < leakUntil
                && emotionState.getIntensity(Emotion.SADNESS) >= NAMEPLATE_FEELING) return class_124.field_1080;
        // Composure applies only with a player close: conscientiousness 0.8 and neuroticism 0.4
        // give 0.4 + 0.3 = 0.7.
        float composure = playerClose
                ? personality.getConscientiousness() * 0.5f + (1f - personality.getNeuroticism()) * 0.5f : 0f;
        Emotion shown = null;
        float best = 0f;
        for (Emotion e : Emotion.values()) {
            // The strongest emotion as expressed after composure wins, and only if it reaches
            // NAMEPLATE_FEELING.
            float v = EmotionState.expressedIntensity(e, emotionState.getIntensity(e), composure);
            if (v >= NAMEPLATE_FEELING && v > best) {
                best = v;
                shown = e;
            }
        }
        if (shown == null) return class_124.field_1068;
        return switch (shown) {
            case JOY, TRUST -> class_124.field_1060;
            case ANGER -> class_124.field_1061;
            case SADNESS -> class_124.field_1080;
            case FEAR -> class_124.field_1054;
            case DISGUST -> class_124.field_1077;
            case SURPRISE -> class_124.field_1075;
            case ANTICIPATION -> class_124.field_1065;
        };
    }

    public String debugForceWeigh(Goal.Type a, Goal.Type b) {
        // The test weighing lasts 60 ticks rather than the 40 used by plan().
        startWeigh(new Goal(a), b, 60);
        return getCurrentState();
    }

    public boolean debugIsWeighing() { return weighing; }

    /** Ends the deliberation and commits to the goal that was leading. */
    public String debugEndWeigh() {
        // Returns null when there is no deliberation to end.
        if (!weighing) return null;
        weighing = false;
        Goal g = weighPick;
        switchTo(g, villager.method_37908().method_8510());
        return GoalSpeechLabels.weighLabel(g.getType());
    }

    public void debugDrainRest() { needSystem.satisfy(NeedType.REST, -1f); }
    public float debugRestSatisfaction() { return needSystem.getSatisfaction(NeedType.REST); }

    public void debugDrainHunger() {
        // Hunger is emptied and three class_1802.field_8229 items are added, and replanNow makes
        // the next tick react.
        needSystem.satisfy(NeedType.HUNGER, -1f);
        inventory.addOrDrop(new class_1799(class_1802.field_8229, 3));
        replanNow = true;
    }

    public void debugForceGroundSleep() {
        groundSleep = true;
        // groundSleep makes sleep() skip the walk home; fallAsleep() lies down at once rather than
        // waiting for the next tick.
        force(new Goal(Goal.Type.SLEEP).withMaxTicks(2400));
        fallAsleep();
    }

    public void debugGivePick() {
        if (inventory.findPickaxe().method_7960()) inventory.addOrDrop(new class_1799(class_1802.field_8387));
    }

    public void debugForceMine(int ticksToWork) { force(new Goal(Goal.Type.MINE).withMaxTicks(ticksToWork)); }
    public void debugForceChop(int ticksToWork) { force(new Goal(Goal.Type.CHOP_WOOD).withMaxTicks(ticksToWork)); }
    public void debugForceFarm(int ticksToWork) { force(new Goal(Goal.Type.FARM).withMaxTicks(ticksToWork)); }
    public void debugForceForage(int ticksToWork) { force(new Goal(Goal.Type.FIND_FOOD).withMaxTicks(ticksToWork)); }

    public void debugForceBuild(int ticksToWork) {
        forcedBuildType = null;
        force(new Goal(Goal.Type.BUILD).withMaxTicks(ticksToWork));
    }

    public void debugForceBuildType(Blueprint.Type type, int ticksToWork) {
        // A project of another type is cancelled so the forced type can start; one of the same
        // type is resumed.
        if (buildingSystem.isBuilding() && buildingSystem.currentBuildType() != type) buildingSystem.cancelBuilding();
        forcedBuildType = type;
        force(new Goal(Goal.Type.BUILD).withMaxTicks(ticksToWork));
    }

    public void debugForceBuildAt(Blueprint.Type type, int ticksToWork) {
        // Any current project is cancelled and the site is set at the villager's own position
        // before the forced build starts.
        if (buildingSystem.isBuilding()) buildingSystem.cancelBuilding();
        buildingSystem.debugForceBuildAt(type, villager.method_24515());
        forcedBuildType = type;
        force(new Goal(Goal.Type.BUILD).withMaxTicks(ticksToWork));
    }

    public void debugGiveBuildingBlocks(int count) {
        // Given in stacks of at most 64: 150 blocks arrive as 64, 64 and 22.
        for (int left = count; left > 0; left -= 64) inventory.addOrDrop(new class_1799(class_1802.field_20412, Math.min(64, left)));
    }

    public void debugGiveSeeds(int count) {
        inventory.addOrDrop(new class_1799(class_1802.field_8317, count));
    }

    /** Engages the nearest hostile; true if now fighting. */
    public boolean debugForceEngage() {
        class_1309 foe = firstThreat();
        if (foe == null || !SapienceConfig.get().enableCombat) return false;
        combatSystem.enterCombat(foe);
        if (!combatSystem.isInCombat()) return false;
        switchTo(new Goal(Goal.Type.FIGHT).withContext("target", foe), villager.method_37908().method_8510());
        return true;
    }

    public void debugAddGrudge(UUID target, float amount) {
        // The grudge is only raised, never lowered, and replanNow makes the next tick consider
        // revenge or confrontation.
        psychologySystem.debugSetGrudge(target, Math.max(psychologySystem.getGrudge(target), amount));
        combatSystem.setVendettaTarget(target, false);
        replanNow = true;
    }

    public void debugAddLoyalty(UUID target, float amount) {
        psychologySystem.addLoyalty(target, amount);
        // Loyalty and the relationship rise by the same amount.
        socialNetwork.getOrCreate(target).onPositiveInteraction(amount);
    }

    public void debugForceSocialize(int ticksToTalk) {
        // The social block is cleared first so adjust() does not turn the forced chat into
        // wandering.
        socialRefusedUntil = 0;
        force(new Goal(Goal.Type.SOCIALIZE).withMaxTicks(ticksToTalk));
    }

    /** An adult line for the babyspeak probe; VillagerSpeech keeps children silent. */
    public void debugTrySayAdultLine() {
        speech.say(villager, "Morning, all. " + displayName() + ", at your service.", emotionState, true);
    }
}
