/*
 * Reads the current state out of the SocietySystem, ReligionSystem and VillageManager singletons
 * and the Chronicle into one Data object, writes it as pretty-printed JSON, and on load pushes a
 * parsed Data object back into the same singletons. Positions are stored as packed longs, ids and
 * enum values as strings, and absent values use sentinels: empty strings, Long.MIN_VALUE, or null
 * for the graveyard anchor. Loading converts each value separately and skips or warns on entries
 * that fail to parse, so one bad id or enum name doesn't stop the rest. Both directions catch
 * every exception and log it; neither throws to the caller.
 */
package com.example.startermod.villager.village;

import com.example.startermod.StarterMod;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.society.SocietySystem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Persists the village, society and religion state as JSON in the world
 * folder, so it survives server restarts.
 */
public final class CivilizationState {

    private CivilizationState() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson fills this through its no-argument constructor, so keys missing from a file keep these
     * initial values, while an explicit JSON null sets the field to null, which is why loadFrom
     * checks the lists and maps for null.
     */
    private static class Data {
        String villageName = "The Village";
        String government = "ANARCHY";
        String rulerId = "";
        String belief = "";                       // "" = none established
        /**
         * Long.MIN_VALUE means no position; any other value is a block position packed with
         * method_10063.
         */
        long templeLoc = Long.MIN_VALUE;
        long villageCenter = Long.MIN_VALUE;
        int dayAge = 0;
        int threatsSurvived = 0;
        List<Long> burialSites = new ArrayList<>();
        List<String> chronicle = new ArrayList<>();   // structured records
        List<Long> structures = new ArrayList<>();
        List<Long> storageChests = new ArrayList<>();
        List<Long> fellingDebts = new ArrayList<>();
        /**
         * Null when no anchor exists; saveTo maps the raw sentinel Long.MIN_VALUE to null here.
         */
        Long graveyardAnchor = null;
        List<String> repairable = new ArrayList<>();
        Map<String, Float> devotion = new HashMap<>();
        List<String> converted = new ArrayList<>();
        String highPriestId = "";
        Map<String, Long> lastRitualDay = new HashMap<>();
        long lastFuneralTick = -100_000L;
        // Governance carryover.
        int electionCooldown = 0;
        List<String> councilMembers = new ArrayList<>();
        List<PlotData> plots = new ArrayList<>();
    }

    /**
     * Ids are strings because Data is written as plain JSON; an empty target or instigator makes
     * loadFrom skip the plot.
     */
    private static class PlotData {
        String target = "";
        String instigator = "";
        List<String> conspirators = new ArrayList<>();
        int progressTicks = 0;
        float suspicion = 0f;
    }

    /**
     * The file is named sapience_civ.json and resolved against the directory the server returns
     * for class_5218.field_24188.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("sapience_civ.json");
    }

    public static void save(MinecraftServer server) {
        saveTo(file(server));
    }

    public static void load(MinecraftServer server) {
        loadFrom(file(server));
    }

    /** Core save implementation shared by {@link #save(MinecraftServer)}. */
    public static void saveTo(Path path) {
        // Any exception before the write leaves the existing file unchanged; the failure is only
        // logged.
        try {
            SocietySystem  soc = SocietySystem.getInstance();
            ReligionSystem rel = ReligionSystem.getInstance();
            VillageManager vm  = VillageManager.getInstance();

            // Starts from a fresh Data so that any field not set below keeps its initial value in
            // the output.
            Data d = new Data();
            d.villageName = soc.getVillageName();
            d.government  = soc.getGovernment().name();
            d.rulerId     = soc.getRulerId() != null ? soc.getRulerId().toString() : "";
            d.belief      = rel.isBeliefEstablished() ? rel.getVillageBelief().name() : "";
            d.templeLoc   = rel.getTempleLocation() != null ? rel.getTempleLocation().method_10063() : Long.MIN_VALUE;
            d.villageCenter = vm.getVillageCenter() != null ? vm.getVillageCenter().method_10063() : Long.MIN_VALUE;
            d.dayAge          = vm.getDayAge();
            d.threatsSurvived = vm.getThreatsSurvived();
            // Lists are copied so later changes in VillageManager don't alter the snapshot during
            // serialization.
            d.burialSites     = new ArrayList<>(vm.getBurialSitesRaw());
            d.chronicle       = Chronicle.encodedForPersistence();
            d.structures      = new ArrayList<>(vm.getStructuresRaw());
            d.repairable      = vm.getRepairableEncoded();
            d.storageChests   = vm.getStorageChestsRaw();
            d.fellingDebts    = vm.getFellingDebtsRaw();
            // The raw getter is called twice; the sentinel check turns "no anchor" into a JSON
            // null.
            d.graveyardAnchor = vm.getGraveyardAnchorRaw() == Long.MIN_VALUE ? null : vm.getGraveyardAnchorRaw();

            // UUID and enum keys become strings because JSON object keys must be strings.
            rel.getDevotionMap().forEach((k, v) -> d.devotion.put(k.toString(), v));
            for (UUID id : rel.getConvertedSet()) d.converted.add(id.toString());
            d.highPriestId = rel.getHighPriestId() != null ? rel.getHighPriestId().toString() : "";
            rel.getLastRitualDayMap().forEach((r, day) -> d.lastRitualDay.put(r.name(), day));
            d.lastFuneralTick = rel.getLastFuneralTick();

            d.electionCooldown = soc.getElectionCooldown();
            for (UUID id : soc.getCouncilMembers()) d.councilMembers.add(id.toString());
            // Null conspirator ids are dropped; a null target or instigator is written as an empty
            // string.
            for (SocietySystem.AssassinationPlot p : soc.getPlots()) {
                PlotData pd = new PlotData();
                pd.target = p.targetId != null ? p.targetId.toString() : "";
                pd.instigator = p.instigatorId != null ? p.instigatorId.toString() : "";
                for (UUID c : p.conspirators) if (c != null) pd.conspirators.add(c.toString());
                pd.progressTicks = p.progressTicks;
                pd.suspicion = p.suspicion;
                d.plots.add(pd);
            }

            // Writes the whole document at once, replacing any previous contents.
            Files.writeString(path, GSON.toJson(d));
        } catch (Exception e) {
            StarterMod.LOGGER.error("Sapience: failed to save civilization state", e);
        }
    }

    /** Core load implementation shared by {@link #load(MinecraftServer)}. */
    public static void loadFrom(Path path) {
        try {
            // A missing file changes nothing, so the singletons keep whatever state they already
            // hold.
            if (!Files.exists(path)) return;
            Data d = GSON.fromJson(Files.readString(path), Data.class);
            if (d == null) {
                // Null here means the file exists but parsed no object (empty or corrupt
                // file); warn instead of silently keeping defaults.
                StarterMod.LOGGER.warn("Sapience: civilization state file exists but deserialized to null; keeping defaults (file may be empty/corrupt)");
                return;
            }

            SocietySystem  soc = SocietySystem.getInstance();
            ReligionSystem rel = ReligionSystem.getInstance();
            VillageManager vm  = VillageManager.getInstance();

            soc.setVillageName(d.villageName);
            // An unknown government name keeps the current value and logs a warning.
            try { soc.setGovernment(SocietySystem.GovernmentType.valueOf(d.government)); }
            catch (Exception e) { StarterMod.LOGGER.warn("Sapience: invalid government type '{}' in save; keeping default", d.government); }
            // A malformed ruler id is ignored without a warning, leaving the current ruler.
            if (d.rulerId != null && !d.rulerId.isEmpty()) { try { soc.setRulerId(UUID.fromString(d.rulerId)); } catch (Exception ignored) {} }
            if (d.belief != null && !d.belief.isEmpty()) {
                try { rel.setVillageBelief(ReligionSystem.Belief.valueOf(d.belief)); }
                catch (Exception e) { StarterMod.LOGGER.warn("Sapience: invalid belief '{}' in save; keeping default", d.belief); }
            }
            // Only non-sentinel positions are unpacked with method_10092; a sentinel leaves the
            // current position in place.
            if (d.templeLoc != Long.MIN_VALUE) rel.setTempleLocation(class_2338.method_10092(d.templeLoc));
            if (d.villageCenter != Long.MIN_VALUE) vm.setVillageCenter(class_2338.method_10092(d.villageCenter));

            // These are applied without null checks, so a file lacking them restores day 0, zero
            // threats and empty lists from Data's initial values.
            vm.setDayAge(d.dayAge);
            vm.setThreatsSurvived(d.threatsSurvived);
            vm.setBurialSites(d.burialSites);
            vm.setStructures(d.structures);
            vm.setRepairableEncoded(d.repairable);
            // Null checks here cover an explicit JSON null; in that case the manager keeps its
            // current list.
            if (d.storageChests != null) vm.setStorageChestsRaw(d.storageChests);
            if (d.fellingDebts != null) vm.setFellingDebtsRaw(d.fellingDebts);
            if (d.graveyardAnchor != null) vm.setGraveyardAnchorRaw(d.graveyardAnchor);
            // Chronicle.load clears the log first, so a null chronicle list leaves it empty.
            Chronicle.load(d.chronicle);

            if (d.devotion != null) {
                Map<UUID, Float> dev = new HashMap<>();
                // Entries whose key is not a valid UUID are dropped one by one; the rest are still
                // restored.
                d.devotion.forEach((k, v) -> { try { dev.put(UUID.fromString(k), v); } catch (Exception ignored) {} });
                rel.restoreDevotion(dev);
            }
            if (d.converted != null) {
                Set<UUID> conv = new HashSet<>();
                for (String s : d.converted) { try { conv.add(UUID.fromString(s)); } catch (Exception ignored) {} }
                rel.restoreConverted(conv);
            }
            if (d.highPriestId != null && !d.highPriestId.isEmpty()) {
                try { rel.setHighPriestId(UUID.fromString(d.highPriestId)); } catch (Exception ignored) {}
            }
            if (d.lastRitualDay != null) {
                Map<ReligionSystem.Ritual, Long> rits = new HashMap<>();
                d.lastRitualDay.forEach((k, v) -> { try { rits.put(ReligionSystem.Ritual.valueOf(k), v); } catch (Exception ignored) {} });
                rel.restoreLastRitualDay(rits);
            }
            // Set unconditionally, so a file without this key resets it to Data's initial -100000.
            rel.setLastFuneralTick(d.lastFuneralTick);
            soc.setElectionCooldown(d.electionCooldown);
            if (d.councilMembers != null) {
                List<UUID> council = new ArrayList<>();
                for (String s : d.councilMembers) { try { council.add(UUID.fromString(s)); } catch (Exception ignored) {} }
                soc.setCouncilMembers(council);
            }
            if (d.plots != null) {
                List<SocietySystem.AssassinationPlot> restored = new ArrayList<>();
                for (PlotData pd : d.plots) {
                    // Plots without both a target and an instigator are skipped before any
                    // parsing.
                    if (pd == null || pd.target == null || pd.instigator == null ||
                        pd.target.isEmpty() || pd.instigator.isEmpty()) continue;
                    try {
                        // A bad target or instigator id throws here and drops that plot; a bad
                        // conspirator id drops only that conspirator.
                        SocietySystem.AssassinationPlot p = new SocietySystem.AssassinationPlot(
                            UUID.fromString(pd.target), UUID.fromString(pd.instigator));
                        if (pd.conspirators != null)
                            for (String c : pd.conspirators) { try { p.conspirators.add(UUID.fromString(c)); } catch (Exception ignored) {} }
                        p.progressTicks = pd.progressTicks;
                        p.suspicion = pd.suspicion;
                        restored.add(p);
                    } catch (Exception ignored) {}
                }
                // Replaces the plot list with only the plots that parsed, which may be fewer than
                // were saved.
                soc.restorePlots(restored);
            }
            StarterMod.LOGGER.info("Sapience: loaded civilization '{}' (day {}, {} threats survived)",
                d.villageName, d.dayAge, d.threatsSurvived);
        } catch (Exception e) {
            // Fields applied before the failure stay applied; the rest keep their previous values.
            StarterMod.LOGGER.error("Sapience: failed to load civilization state", e);
        }
    }
}
