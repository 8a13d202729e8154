/*
 * Keeps one village-wide political state: the government type, ruler, council, each villager's
 * social class, factions, laws and assassination plots. tick is meant to be called once per game
 * tick, and it runs periodic jobs by tick count: plots every 200, class and pruning passes every
 * 1200, faction regrouping every 2400 and discontent checks every 6000. Villager data is read from
 * SmartVillagerManager brains, and results go out to Chronicle, Diagnostics, emotions and nearby
 * players. Elections fill the ruler and council seats. Discontent with the ruler starts plots,
 * which are either discovered or carried out, and losing a ruler returns the village to anarchy
 * with a cooldown.
 */
package com.example.startermod.villager.society;

import com.example.startermod.StarterMod;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class SocietySystem {
    /**
     * Created lazily by getInstance and then shared by every caller, so all state below is one
     * global village.
     */
    private static SocietySystem instance;

    /**
     * Prestige orders the classes for the upward-move check in updateSocialClasses; NOBLE and
     * PRIEST both have 4, so moving between them never counts as a rise.
     */
    public enum SocialClass {
        RULER(5, "Ruler"), NOBLE(4, "Noble"), PRIEST(4, "Priest"),
        MERCHANT(3, "Merchant"), ARTISAN(2, "Artisan"), FARMER(1, "Farmer"), LABORER(0, "Laborer");
        public final int prestige; public final String title;
        SocialClass(int prestige, String title) { this.prestige = prestige; this.title = title; }
    }

    public enum GovernmentType { MONARCHY, DEMOCRACY, COUNCIL, THEOCRACY, MILITARY_JUNTA, ANARCHY }
    public enum FactionIdeology { TRADITIONALIST, PROGRESSIVE, MILITANT, PACIFIST, RELIGIOUS, MERCANTILE }

    /**
     * Members are rebuilt from scratch by updateFactionMemberships; influence is this faction's
     * share of the active brain count, and leaderId falls back to the lowest member id.
     */
    public static class Faction {
        public final String name; public final FactionIdeology ideology;
        public final List<UUID> members = new ArrayList<>();
        public UUID leaderId;
        public float influence = 0.1f;
        public Faction(String name, FactionIdeology ideology) { this.name = name; this.ideology = ideology; }
    }

    /**
     * Each law starts inactive with approval 0.5; the list is exposed through getLaws.
     */
    public static class Law {
        public final String name; public final String description;
        public boolean active; public float approval;
        public Law(String name, String description) { this.name = name; this.description = description; this.active = false; this.approval = 0.5f; }
    }

    /**
     * Plot progressTicks counts calls of progressPlots, one per 200 game ticks, so reaching the
     * 3001 needed for execution takes about 600,200 game ticks.
     */
    public static class AssassinationPlot {
        public final UUID targetId; public final UUID instigatorId;
        public final List<UUID> conspirators = new ArrayList<>();
        public int progressTicks; public float suspicion;
        public boolean executed; public boolean discovered;
        public AssassinationPlot(UUID targetId, UUID instigatorId) { this.targetId = targetId; this.instigatorId = instigatorId; }
    }

    /**
     * Starting in anarchy means the first tick with at least four active brains and no cooldown
     * holds an election.
     */
    private GovernmentType government = GovernmentType.ANARCHY;
    private UUID rulerId;
    private final List<UUID> councilMembers = new ArrayList<>();
    private final Map<UUID, SocialClass> socialClasses = new HashMap<>();
    private final List<Faction> factions = new ArrayList<>();
    private final List<Law> laws = new ArrayList<>();
    private final List<AssassinationPlot> plots = new ArrayList<>();
    /**
     * Decremented once per tick; set to 72000 after an election and to INTERREGNUM after the ruler
     * is lost.
     */
    private int electionCooldown;
    /**
     * Drives every modulo schedule in tick; clear resets it to 0.
     */
    private int tickCounter;
    private String villageName = "The Village";
    private static final int INTERREGNUM = 2400;

    public static SocietySystem getInstance() {
        if (instance == null) instance = new SocietySystem();
        return instance;
    }

    /**
     * Laws and factions are created once here; clear empties faction members but keeps these
     * objects.
     */
    private SocietySystem() { initializeLaws(); initializeFactions(); }

    private void initializeLaws() {
        laws.add(new Law("Curfew", "All villagers must sleep at night"));
        laws.add(new Law("Mandatory Work", "All able villagers must work during the day"));
        laws.add(new Law("Defense Duty", "All warriors must respond to threats"));
        laws.add(new Law("Resource Sharing", "Surplus food must be shared with the hungry"));
        laws.add(new Law("No Violence", "Villagers must not harm each other"));
        laws.add(new Law("Religious Freedom", "All beliefs are tolerated"));
        laws.add(new Law("Trade Tax", "Merchants pay 10% of trades to the village"));
        laws.add(new Law("Building Permit", "New structures require ruler approval"));
    }

    private void initializeFactions() {
        factions.add(new Faction("The Old Guard", FactionIdeology.TRADITIONALIST));
        factions.add(new Faction("The Reformers", FactionIdeology.PROGRESSIVE));
        factions.add(new Faction("The Iron Fist", FactionIdeology.MILITANT));
        factions.add(new Faction("The Merchants Guild", FactionIdeology.MERCANTILE));
    }

    /**
     * Jobs that share a multiple run in the order written; at tick 6000, for example, class
     * update, political check, plot progress and pruning all run, with pruning last.
     */
    public void tick(class_3218 world) {
        tickCounter++;
        if (electionCooldown > 0) electionCooldown--;
        if (tickCounter % 1200 == 0) updateSocialClasses();
        if (tickCounter % 2400 == 0) updateFactionMemberships();
        if (tickCounter % 6000 == 0) checkForPoliticalEvents(world);
        if (tickCounter % 200 == 0) progressPlots(world);
        if (tickCounter % 1200 == 0) pruneDead();

        // Once the village has a center, name it from the center's biome.
        if (!isNamed()) {
            class_2338 center = VillageManager.getInstance().getVillageCenter();
            if (center != null) generateName(world, center);
        }

        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();
        // This gate uses the active brain count, while electGovernment itself counts all brains
        // and needs at least three.
        if (government == GovernmentType.ANARCHY && pop >= 4 && electionCooldown <= 0) {
            electGovernment(world);
        }
    }

    /** Drops references to agents that are no longer known to the manager. */
    public void pruneDead() {
        // Any id missing from the manager's known set is dropped from classes and factions, and
        // plots lose any entry whose target or instigator is gone.
        Set<UUID> living = SmartVillagerManager.getInstance().getKnownIds();
        socialClasses.keySet().retainAll(living);
        for (Faction f : factions) f.members.retainAll(living);
        plots.removeIf(p -> !living.contains(p.targetId) || !living.contains(p.instigatorId));
        // A ruler gone without a death (despawned, unloaded) leaves office as if dead.
        if (rulerId != null && !living.contains(rulerId)) onVillagerDeath(rulerId);
    }

    /** Scrubs every society role a villager held when they die, and falls
     * back to anarchy if the ruler was lost. */
    public void onVillagerDeath(UUID id) {
        // A null id changes nothing.
        if (id == null) return;
        socialClasses.remove(id);
        councilMembers.remove(id);
        for (Faction f : factions) {
            f.members.remove(id);
            if (id.equals(f.leaderId)) f.leaderId = null;
        }
        plots.removeIf(p -> id.equals(p.targetId) || id.equals(p.instigatorId));
        // Losing the ruler forces anarchy and a 2400-tick wait before tick can call another
        // election.
        if (id.equals(rulerId)) {
            rulerId = null;
            government = GovernmentType.ANARCHY;
            electionCooldown = INTERREGNUM;
        }
    }

    private void updateSocialClasses() {
        // Rises are collected first and logged after the loop so they can be sorted.
        record Rise(UUID id, SocialClass to, String name) {}
        List<Rise> risen = new ArrayList<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            UUID id = brain.getVillager().method_5667();
            // Office outranks skills: the ruler check runs first, so a ruler who is also on the
            // council stays RULER, and a councillor who is high priest is NOBLE.
            if (id.equals(rulerId)) { socialClasses.put(id, SocialClass.RULER); continue; }
            if (councilMembers.contains(id)) { socialClasses.put(id, SocialClass.NOBLE); continue; }
            if (id.equals(ReligionSystem.getInstance().getHighPriestId())) { socialClasses.put(id, SocialClass.PRIEST); continue; }

            float combat = brain.getSkillSystem().getLevel(SkillType.COMBAT);
            float trading = brain.getSkillSystem().getLevel(SkillType.TRADING);
            float building = brain.getSkillSystem().getLevel(SkillType.BUILDING);
            float farming = brain.getSkillSystem().getLevel(SkillType.FARMING);

            // The prior class may be an office class, so a former ruler who now derives MERCHANT
            // (3 < 5) is reclassified without any log entry.
            SocialClass prior = socialClasses.get(id);
            SocialClass derived;
            // The first matching threshold wins: trading 0.6 with combat 0.9 gives MERCHANT, and
            // farming of exactly 0.3 falls through to LABORER.
            if (trading > 0.5f) derived = SocialClass.MERCHANT;
            else if (building > 0.5f || combat > 0.5f) derived = SocialClass.ARTISAN;
            else if (farming > 0.3f) derived = SocialClass.FARMER;
            else derived = SocialClass.LABORER;
            socialClasses.put(id, derived);
            // Only log genuine upward transitions, not lateral shifts or first classification.
            if (prior != null && derived.prestige > prior.prestige && derived.prestige >= SocialClass.ARTISAN.prestige) {
                String nm = brain.getVillager().method_5797() != null
                        ? brain.getVillager().method_5797().getString() : "A villager";
                risen.add(new Rise(id, derived, nm));
            }
        }
        // Deterministic insertion order so a simultaneous multi-rise logs reproducibly.
        risen.sort(java.util.Comparator.comparing(Rise::id));
        for (Rise r : risen) {
            Chronicle.record(Chronicle.Category.DEED, r.id(), null, 1,
                    r.name() + " became known as a " + r.to().title.toLowerCase(java.util.Locale.ROOT) + ".");
        }
    }

    public void electGovernment(class_3218 world) {
        // Sorting by id makes both voter order and candidate tie-breaks reproducible.
        ArrayList<VillagerBrain> brains = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
        brains.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667()));
        // With fewer than three brains there is no vote and no state change.
        if (brains.size() < 3) return;

        Map<UUID, Integer> votes = new HashMap<>();
        for (VillagerBrain voter : brains) {
            UUID bestCandidate = null;
            // Each voter picks the other villager with the highest score; the strict comparison
            // keeps the earlier, lower-id candidate on a tie.
            float bestScore = -999f;
            for (VillagerBrain candidate : brains) {
                if (candidate == voter) continue;
                float score = evaluateCandidate(voter, candidate);
                if (score > bestScore) { bestScore = score; bestCandidate = candidate.getVillager().method_5667(); }
            }
            if (bestCandidate != null) votes.merge(bestCandidate, 1, Integer::sum);
        }

        // The winner has the most votes; on equal votes the comparator ranks the larger UUID
        // higher, so with A and B on 2 votes each and A < B, B wins.
        UUID winner = votes.entrySet().stream()
                .max((a, b) -> {
                    int c = Integer.compare(a.getValue(), b.getValue());
                    return c != 0 ? c : a.getKey().compareTo(b.getKey()); // deterministic tie-break
                })
                .map(Map.Entry::getKey).orElse(null);

        if (winner != null) {
            rulerId = winner;
            government = chooseGovernment(winner);
            // 24000 * 3 = 72000 ticks before the cooldown reaches zero again.
            electionCooldown = 24000 * 3;
            councilMembers.clear();
            // The council is the top three vote-getters, with ties going to the smaller UUID, so
            // it can leave out the winner: if four villagers have 1 vote each, the winner is the
            // largest id and the council is the three smallest.
            votes.entrySet().stream()
                    .sorted((a, b) -> { int c = Integer.compare(b.getValue(), a.getValue()); return c != 0 ? c : a.getKey().compareTo(b.getKey()); })
                    .limit(3).forEach(e -> councilMembers.add(e.getKey()));

            VillagerBrain wb = getBrainById(winner);
            String wn = wb != null && wb.getVillagerName() != null ? wb.getVillagerName() : "A villager";
            String govWord = government.name().toLowerCase().replace('_', ' ');
            announceNearVillage(world, class_2561.method_43470("§6§l[" + villageName + "] §r§e" + wn
                    + " §7has been elected leader §8(" + govWord + ")"));
            Chronicle.record(Chronicle.Category.ELECTION, winner, null, 1,
                    wn + " rose to power — the village became a "
                            + government.name().toLowerCase().replace('_', ' ') + ".");
            Diagnostics.get().event("ELECTION", wn + " elected, government=" + government.name());

            // The winner gets strong joy; losers whose leadership is above 0.6 get mild anger and
            // sadness, and everyone else is unaffected.
            for (VillagerBrain brain : brains) {
                if (brain.getVillager().method_5667().equals(winner)) {
                    brain.getEmotionState().trigger(Emotion.JOY, 0.9f);
                } else {
                    Personality p = brain.getPersonality();
                    if (p.getLeadership() > 0.6f) {
                        brain.getEmotionState().trigger(Emotion.ANGER, 0.3f);
                        brain.getEmotionState().trigger(Emotion.SADNESS, 0.2f);
                    }
                }
            }
        }
    }

    /**
     * Devotion above 0.6 gives THEOCRACY before ideology is considered; AUTHORITARIAN gives
     * MONARCHY only with leadership above 0.7 and COUNCIL otherwise, and a missing brain gives
     * DEMOCRACY.
     */
    private GovernmentType chooseGovernment(UUID ruler) {
        VillagerBrain rb = getBrainById(ruler);
        if (rb == null) return GovernmentType.DEMOCRACY;
        if (ReligionSystem.getInstance().getDevotion(ruler) > 0.6f) return GovernmentType.THEOCRACY;
        float lead = rb.getPersonality().getLeadership();
        return switch (rb.getPsychologySystem().getIdeology()) {
            case AUTHORITARIAN -> lead > 0.7f ? GovernmentType.MONARCHY : GovernmentType.COUNCIL;
            case COLLECTIVIST -> GovernmentType.COUNCIL;
            case MILITANT -> GovernmentType.MILITARY_JUNTA;
            default -> GovernmentType.DEMOCRACY;
        };
    }

    /**
     * Worked score: leadership 0.8, agreeableness 0.5, conscientiousness 0.6 and neuroticism 0.4
     * give 2.4 + 0.75 + 1.2 - 0.4 = 3.95; a shared faction adds 2, and the voter's relationship
     * adds four times its disposition.
     */
    private float evaluateCandidate(VillagerBrain voter, VillagerBrain candidate) {
        float score = 0;
        Personality cp = candidate.getPersonality();
        score += cp.getLeadership() * 3;
        score += cp.getAgreeableness() * 1.5f;
        score += cp.getConscientiousness() * 2;
        score -= cp.getNeuroticism() * 1;
        Relationship rel = voter.getSocialNetwork().get(candidate.getVillager().method_5667());
        if (rel != null) score += rel.getOverallDisposition() * 4;
        Faction voterFaction = getFaction(voter.getVillager().method_5667());
        Faction candFaction = getFaction(candidate.getVillager().method_5667());
        // Both must belong to a faction; two villagers without one get no bonus.
        if (voterFaction != null && candFaction != null && voterFaction == candFaction) score += 2;
        return score;
    }

    /**
     * The instigator becomes the first conspirator; this method does not check for an existing
     * plot against the same target.
     */
    public AssassinationPlot startPlot(UUID instigator, UUID target) {
        AssassinationPlot plot = new AssassinationPlot(target, instigator);
        plot.conspirators.add(instigator);
        plots.add(plot);
        return plot;
    }

    public void joinPlot(AssassinationPlot plot, UUID villager) {
        // The contains check keeps each villager in the conspirator list only once.
        if (!plot.conspirators.contains(villager)) plot.conspirators.add(villager);
    }

    /**
     * Returns the live list, so changes made by callers affect progressPlots directly.
     */
    public List<AssassinationPlot> getPlots() { return plots; }

    /**
     * Replaces all current plots; null leaves the list empty.
     */
    public void restorePlots(List<AssassinationPlot> restored) {
        plots.clear();
        if (restored != null) plots.addAll(restored);
    }

    /**
     * Suspicion grows by vigilance * n / (1 + 0.5n) for n conspirators. With no guards, vigilance
     * is 0.1 and n is 3, so each call adds 0.12, and after 3001 calls it is about 360, below 800,
     * so the plot executes. With vigilance 1.1, each call adds 1.32, so the plot is discovered
     * near call 607, before it can execute.
     */
    private void progressPlots(class_3218 world) {
        Iterator<AssassinationPlot> it = plots.iterator();
        while (it.hasNext()) {
            AssassinationPlot plot = it.next();
            // Plots already flagged, such as restored ones, are dropped without further effect.
            if (plot.executed || plot.discovered) { it.remove(); continue; }
            plot.progressTicks++;

            float vigilance = villageVigilance();
            float stealth = 1.0f + plot.conspirators.size() * 0.5f;
            plot.suspicion += (vigilance * plot.conspirators.size() / stealth);

            // On discovery, every conspirator feels fear, the target records a betrayal by each
            // conspirator, and the ruler does the same except toward itself.
            if (plot.suspicion > 800) {
                plot.discovered = true;
                announceNearVillage(world, class_2561.method_43470("§c§l[Scandal!] §fAn assassination plot has been discovered!"));
                Chronicle.record("An assassination plot was uncovered.");
                VillagerBrain victim = getBrainById(plot.targetId);
                VillagerBrain ruler = rulerId != null ? getBrainById(rulerId) : null;
                for (UUID cId : plot.conspirators) {
                    VillagerBrain cb = getBrainById(cId);
                    if (cb != null) cb.getEmotionState().trigger(Emotion.FEAR, 0.8f);
                    if (victim != null && cId != null) victim.getSocialNetwork().getOrCreate(cId).onBetrayal();
                    if (ruler != null && cId != null && !cId.equals(rulerId)) ruler.getSocialNetwork().getOrCreate(cId).onBetrayal();
                }
                it.remove();
                continue;
            }

            // Plots with fewer than three conspirators never execute; they only build suspicion
            // until they are discovered.
            if (plot.conspirators.size() >= 3 && plot.progressTicks > 3000) {
                executePlot(plot, world);
                it.remove();
            }
        }
    }

    /**
     * The plot is marked executed even if the target's brain is gone; only a plot against the
     * current ruler changes the government.
     */
    private void executePlot(AssassinationPlot plot, class_3218 world) {
        plot.executed = true;
        VillagerBrain targetBrain = getBrainById(plot.targetId);
        if (targetBrain == null) return;

        if (plot.targetId.equals(rulerId)) {
            rulerId = null;
            government = GovernmentType.ANARCHY;
            electionCooldown = INTERREGNUM;
            String deposed = targetBrain.getVillagerName() != null ? targetBrain.getVillagerName() : "The ruler";
            announceNearVillage(world, class_2561.method_43470("§4§l[Coup!] §r§4" + deposed + " §7has been overthrown — anarchy reigns!"));
            Chronicle.record(Chronicle.Category.COUP, plot.instigatorId, plot.targetId, -1,
                    deposed + " was overthrown in a coup — anarchy reigns.");
            targetBrain.getEmotionState().trigger(Emotion.FEAR, 1.0f);
            targetBrain.getEmotionState().trigger(Emotion.SADNESS, 0.8f);
            VillagerBrain ib = getBrainById(plot.instigatorId);
            if (ib != null) ib.getEmotionState().trigger(Emotion.JOY, 0.7f);
        }
    }

    /**
     * Runs every 6000 ticks and only while a ruler exists.
     */
    private void checkForPoliticalEvents(class_3218 world) {
        if (rulerId == null) return;
        int unhappy = 0; UUID angriest = null; float angriestScore = 0;
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            UUID id = brain.getVillager().method_5667();
            if (id.equals(rulerId)) continue;
            Relationship rel = brain.getSocialNetwork().get(rulerId);
            float disposition = rel != null ? rel.getOverallDisposition() : 0;
            float anger = brain.getEmotionState().getIntensity(Emotion.ANGER);
            float leadership = brain.getPersonality().getLeadership();
            // A villager counts as unhappy only with disposition below -0.3 and anger above 0.3;
            // for example, disposition -0.5, anger 0.4 and leadership 0.6 give a plot score of
            // 1.5.
            if (disposition < -0.3f && anger > 0.3f) {
                unhappy++;
                float plotScore = -disposition + anger + leadership;
                // Deterministic: strictly higher score wins, ties broken by UUID order.
                if (plotScore > angriestScore
                        || (plotScore == angriestScore && (angriest == null || id.compareTo(angriest) < 0))) {
                    angriestScore = plotScore;
                    angriest = id;
                }
            }
        }

        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();
        // Integer division sets the bar: with 7 active villagers, 7 / 3 = 2, so 3 must be unhappy;
        // with 2 active villagers, 1 is enough.
        if (unhappy > pop / 3 && angriest != null) {
            // Only one plot against the current ruler can exist at a time.
            boolean existingPlot = plots.stream().anyMatch(p -> p.targetId.equals(rulerId));
            if (!existingPlot) {
                AssassinationPlot plot = startPlot(angriest, rulerId);
                // Recruitment is looser than the unhappiness test: any disposition below -0.2
                // joins, whatever the anger level, and joinPlot skips the instigator, who is
                // already listed.
                for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                    Relationship rel = brain.getSocialNetwork().get(rulerId);
                    if (rel != null && rel.getOverallDisposition() < -0.2f) {
                        joinPlot(plot, brain.getVillager().method_5667());
                    }
                }
                announceNearVillage(world, class_2561.method_43470("§8§oDiscontent stirs in the village — hushed voices, sidelong glances..."));
                Chronicle.record("Whispers of conspiracy moved through the village.");
            }
        }

        if (electionCooldown <= 0 && rulerId == null) {
            electGovernment(world);
        }
    }

    /**
     * A villager who had no faction before, or who ends up with none, is not logged as defecting.
     */
    private void updateFactionMemberships() {
        record Defection(UUID id, Faction from, Faction to, String name) {}
        // Capture the previous allegiance map so defections can be logged.
        Map<UUID, Faction> priorFaction = new HashMap<>();
        for (Faction f : factions) for (UUID id : f.members) priorFaction.put(id, f);

        // Membership is fully recomputed, so a faction can be left with no members.
        for (Faction f : factions) f.members.clear();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            Faction best = chooseFaction(brain);
            if (best != null) best.members.add(brain.getVillager().method_5667());
        }

        // Log defections deterministically (sort so simultaneous events order reproducibly).
        List<Defection> defections = new ArrayList<>();
        for (Faction f : factions) {
            for (UUID id : f.members) {
                Faction was = priorFaction.get(id);
                if (was != null && was != f) {
                    VillagerBrain b = getBrainById(id);
                    String nm = b != null && b.getVillager().method_5797() != null
                            ? b.getVillager().method_5797().getString() : "A villager";
                    defections.add(new Defection(id, was, f, nm));
                }
            }
        }
        defections.sort(java.util.Comparator.comparing(Defection::id));
        for (Defection d : defections) {
            Chronicle.record(Chronicle.Category.BOND, d.id(), null, 0,
                    d.name() + " left " + d.from().name + " to join " + d.to().name + ".");
        }

        for (Faction f : factions) {
            // For example, 3 members with 10 active brains give an influence of 0.3; the max keeps
            // the division safe when no brains are active.
            f.influence = (float) f.members.size() / Math.max(1, SmartVillagerManager.getInstance().getActiveBrainCount());
            // A faction whose leader is gone or no longer a member gets its lowest member id as leader.
            if (!f.members.contains(f.leaderId)) f.leaderId = f.members.isEmpty() ? null : java.util.Collections.min(f.members);
        }
    }

    /**
     * Ties keep the earlier faction in list order, and the best fit must exceed 0.4 or the
     * villager joins none; openness 0.2 with conscientiousness 0.5 gives a traditionalist fit of
     * 0.8 * 0.6 + 0.2 = 0.68.
     */
    private Faction chooseFaction(VillagerBrain brain) {
        Personality p = brain.getPersonality();
        float bestFit = -1; Faction bestFaction = null;
        for (Faction f : factions) {
            float fit = switch (f.ideology) {
                case TRADITIONALIST -> (1 - p.getOpenness()) * 0.6f + p.getConscientiousness() * 0.4f;
                case PROGRESSIVE -> p.getOpenness() * 0.6f + p.getExtraversion() * 0.4f;
                case MILITANT -> p.getBravery() * 0.5f + (1 - p.getAgreeableness()) * 0.5f;
                case PACIFIST -> p.getAgreeableness() * 0.6f + (1 - p.getBravery()) * 0.4f;
                case RELIGIOUS -> (1 - p.getOpenness()) * 0.3f + p.getConscientiousness() * 0.4f + p.getAgreeableness() * 0.3f;
                case MERCANTILE -> p.getExtraversion() * 0.4f + (1 - p.getAgreeableness()) * 0.3f + p.getConscientiousness() * 0.3f;
            };
            if (fit > bestFit) { bestFit = fit; bestFaction = f; }
        }
        return bestFit > 0.4f ? bestFaction : null;
    }

    /**
     * A linear scan that returns the first faction listing the id, or null.
     */
    public Faction getFaction(UUID villagerId) {
        for (Faction f : factions) if (f.members.contains(villagerId)) return f;
        return null;
    }

    /** Looks up the brain for a villager id through the manager. */
    private VillagerBrain getBrainById(UUID id) {
        return SmartVillagerManager.getInstance().getBrain(id);
    }

    /**
     * Starts at 0.1 and adds combat * 0.5 + conscientiousness * 0.3 for each WARRIOR or LEADER;
     * one warrior with combat 0.8 and conscientiousness 0.5 brings it to 0.65.
     */
    private float villageVigilance() {
        float v = 0.1f;
        VillageManager vm = VillageManager.getInstance();
        // Order by UUID so the floating-point sum is bit-stable across runs.
        List<VillagerBrain> sorted = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
        sorted.sort((a, b) -> a.getVillager().method_5667().compareTo(b.getVillager().method_5667()));
        for (VillagerBrain b : sorted) {
            VillageManager.VillageRole role = vm.getRole(b.getVillager().method_5667());
            if (role == VillageManager.VillageRole.WARRIOR || role == VillageManager.VillageRole.LEADER) {
                v += b.getSkillSystem().getLevel(SkillType.COMBAT) * 0.5f
                        + b.getPersonality().getConscientiousness() * 0.3f;
            }
        }
        return v;
    }

    private void announceNearVillage(class_3218 world, class_2561 msg) {
        // Every announcement is logged with the village name, whether or not any player receives
        // it.
        StarterMod.LOGGER.info("[{}] {}", villageName, msg.getString());
        // Only players within 100 blocks of the village center get the message (all players if there is no center).
        class_2338 center = VillageManager.getInstance().getVillageCenter();
        for (class_3222 player : world.method_18456()) {
            if (center != null && !player.method_24515().method_19771(center, 100.0)) continue;
            player.method_7353(msg, false);
        }
    }

    /**
     * Villagers not yet classified read as LABORER.
     */
    public SocialClass getSocialClass(UUID id) { return socialClasses.getOrDefault(id, SocialClass.LABORER); }
    public GovernmentType getGovernment() { return government; }
    public UUID getRulerId() { return rulerId; }
    /**
     * These getters return the live internal lists, not copies.
     */
    public List<UUID> getCouncilMembers() { return councilMembers; }
    public List<Faction> getFactions() { return factions; }
    public List<Law> getLaws() { return laws; }
    public String getVillageName() { return villageName; }
    public void setVillageName(String name) { this.villageName = name; }
    public void setGovernment(GovernmentType g) { this.government = g; }
    public void setRulerId(UUID id) { this.rulerId = id; }
    public int getElectionCooldown() { return electionCooldown; }
    public void setElectionCooldown(int c) { this.electionCooldown = c; }
    /**
     * Replaces the council's contents in place; null leaves it empty.
     */
    public void setCouncilMembers(List<UUID> members) { councilMembers.clear(); if (members != null) councilMembers.addAll(members); }

    /** Whether the village has been given a (biome-derived) name yet. */
    public boolean isNamed() { return !"The Village".equals(villageName); }

    /**
     * Names the village deterministically from the biome at {@code center}, so the
     * same world always gives the same name. One-shot: does nothing once named.
     */
    public void generateName(class_3218 world, class_2338 center) {
        if (isNamed() || center == null) return;

        // Uses the path of the biome key at the center, or "plains" if the biome has no key.
        String biomePath = world.method_23753(center).method_40230()
                .map(k -> k.method_29177().method_12832()).orElse("plains");

        String prefix;
        // The first match wins, so "snowy_taiga" becomes Frost, not Pine, and "birch_forest"
        // becomes Oak.
        if (biomePath.contains("desert") || biomePath.contains("badlands")) prefix = "Sun";
        else if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("ice")) prefix = "Frost";
        else if (biomePath.contains("taiga") || biomePath.contains("spruce")) prefix = "Pine";
        else if (biomePath.contains("forest") || biomePath.contains("grove")) prefix = "Oak";
        else if (biomePath.contains("jungle")) prefix = "Vine";
        else if (biomePath.contains("swamp")) prefix = "Mire";
        else if (biomePath.contains("savanna")) prefix = "Dust";
        else if (biomePath.contains("mountain") || biomePath.contains("peak") || biomePath.contains("hill")) prefix = "Stone";
        else if (biomePath.contains("ocean") || biomePath.contains("beach")) prefix = "Bay";
        else prefix = "Green";

        String[] suffixes = {"vale", "hold", "rest", "stead", "haven", "burg", "wick", "field"};
        // String.hashCode is fixed by the language, so the same prefix and biome always choose the
        // same suffix; floorMod keeps negative hashes in the range 0 to 7.
        long seed = ((prefix + biomePath).hashCode());
        String suffix = suffixes[(int) Math.floorMod(seed, (long) suffixes.length)];
        villageName = prefix + suffix;
        Chronicle.record(Chronicle.Category.FOUNDING, "", "",
                1, "The village of " + villageName + " was founded.");
    }

    /**
     * Resets all political state and the name, but keeps the laws and faction objects as they are;
     * the cooldown of 0 allows an election as soon as enough villagers are active.
     */
    public void clear() {
        socialClasses.clear();
        factions.forEach(f -> { f.members.clear(); f.leaderId = null; });
        plots.clear();
        councilMembers.clear();
        rulerId = null;
        government = GovernmentType.ANARCHY;
        villageName = "The Village";
        electionCooldown = 0;
        tickCounter = 0;
    }
}
