package com.example.startermod.config;

import com.example.startermod.StarterMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Externalized configuration for the Sapience mod.
 * Players can directly edit the JSON config file.
 */
public class SapienceConfig {
    /**
     * Pretty printing keeps the saved file readable for players who edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so a reference swapped by load() is seen by every thread calling get(). The fields
     * inside stay mutable and are not synchronized.
     */
    private static volatile SapienceConfig INSTANCE = new SapienceConfig();

    /** Bump when defaults change, so users get migrated once on upgrade. */
    private static final int CURRENT_CONFIG_VERSION = 2;

    // ======= Master Switch =======
    public boolean enabled = true;
    /**
     * Gson keeps field defaults for keys missing from the file, so a file without configVersion
     * reads as 0 and is migrated once.
     */
    public int configVersion = 0;

    // ======= Feature Toggles =======
    public boolean enableSpeech = true;
    public boolean enableBuilding = true;
    public boolean enableStructureRepair = true;
    public boolean enableGathering = true;
    public boolean allowTerrainModification = true;
    public boolean enableCombat = true;
    public boolean enableLethalVillagerFeuds = false;
    public boolean enableCombatVsPlayers = false;
    public boolean preventZombieConversion = true;
    public boolean tutorialMode = true;
    public boolean enableFollowing = false;
    public boolean enableMarriage = true;
    public boolean enableChildren = true;
    public boolean enableReligion = true;
    public boolean enablePolitics = true;
    public boolean enableMilitary = true;
    public boolean nameVillagers = true;       // Generate personal names for villagers
    public boolean alwaysShowNames = true;     // Leave personal names visible above heads
    public boolean showWelcome = true;          // Welcome message on world join
    public boolean enableConsciousness = true;   // Introspection, memory, culture, relationships
    public boolean showInteractionAnalysis = false; // Show interaction math in chat
    public boolean enableVillagerArmor = true;       // Auto-equip military roles with gear
    public boolean enableHeldItems = false;           // Show tools in hands during tasks
    public boolean enableGeneColors = false;          // DNA-stored color tinting (opt-in)

    // ======= Performance Tuning =======
    public double introspectionFrequency = 0.7; // Multiplier 0.0–10.0: higher = reflect more often, lower = save CPU.
    public int simulationDistance = 96;       // blocks — skip all logic for far-away villagers
    public double villageClusterRadius = 64.0; // blocks — villagers this close form one "social group"
    public boolean performanceMode = false;    // reduce per-tick work
    public boolean forceActive = false;        // keep Sapience running even without villages
    public boolean enableDiagnostics = true;   // diagnostics collection

    // ======= Family / Social =======
    public int maxChildrenPerFamily = 3;

    // ======= Village / Expansion =======
    public int maxVillagePopulation = 50;      // Soft population cap

    // ======= Living-detail tuning (1.0 = default pace; lower = stingier) =======
    public double speechFrequency = 1.0;       // organic chatter + bubble rate
    public int    speechRadius = 16;           // villagers within this block-range can overhear a convo
    public double socialBondSpeed = 1.0;       // villager-to-villager friendship/rivalry growth rate
    public double familyPacing = 1.0;          // romance→marriage / babies-on-the-way rate

    public static SapienceConfig get() { return INSTANCE; }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sapience.json");
    }

    /**
     * Loads from disk. Returns true if the saved file was parsed cleanly (or a default
     * file was written), false if we fell back to defaults after an error or the
     * default or migrated file could not be written. This lets {@link #reload()}
     * report failures honestly.
     */
    public static boolean load() {
        Path p = path();
        try {
            if (Files.exists(p)) {
                String json = Files.readString(p);
                // Because the class has a no-arg constructor, fields absent from the JSON keep
                // their initializer values rather than Java zero values.
                SapienceConfig loaded = GSON.fromJson(json, SapienceConfig.class);
                if (loaded == null) {
                    // Gson returns null for an empty or whitespace-only document.
                    // Don't silently "succeed" with a null INSTANCE — treat it as an error.
                    throw new JsonSyntaxException(
                            "config parsed to null (empty or malformed JSON)");
                }
                // Clamp runs before migrate. migrate only sets booleans, so the order does not
                // affect any numeric range.
                loaded.clamp(); // sanitize hand-edited / corrupted values
                // One-shot migration so existing configs pick up newer defaults once.
                if (loaded.configVersion < CURRENT_CONFIG_VERSION) {
                    loaded.migrate();
                    loaded.configVersion = CURRENT_CONFIG_VERSION;
                    // Published before save() because save() writes INSTANCE. If that write fails,
                    // the migrated config stays live even though load returns false.
                    INSTANCE = loaded; // save() writes INSTANCE
                    if (!save()) return false;
                    StarterMod.LOGGER.info("Sapience: migrated config to v{}", CURRENT_CONFIG_VERSION);
                }
                INSTANCE = loaded; // published only once sanitized and migrated
                StarterMod.LOGGER.info("Sapience: config loaded from {}", p);
            } else {
                // A fresh file is already current: no migration may later undo the user's edits.
                INSTANCE.configVersion = CURRENT_CONFIG_VERSION;
                if (!save()) return false;
                StarterMod.LOGGER.info("Sapience: wrote default config to {}", p);
            }
            return true;
        } catch (Exception e) {
            // Reset to a clean default instance so every subsequent call sees the same state.
            StarterMod.LOGGER.error("Sapience: failed to load config, using defaults", e);
            // Any failure, including a parse error or unreadable file, discards the previous
            // INSTANCE. All settings fall back to field defaults, and the file itself is left as
            // it was.
            INSTANCE = new SapienceConfig();
            return false;
        }
    }

    /** Writes the current config; false if the file could not be written. */
    public static boolean save() {
        try {
            // Creates the config directory when it is absent, and does nothing when it already
            // exists.
            Files.createDirectories(path().getParent());
            // Writes whatever INSTANCE holds at call time, pretty printed, replacing the whole
            // file.
            Files.writeString(path(), GSON.toJson(INSTANCE));
            return true;
        } catch (IOException e) {
            StarterMod.LOGGER.error("Sapience: failed to save config", e);
            return false;
        }
    }

    /**
     * Re-reads the on-disk config and clamps the values.
     * Returns true on success, false if something about the file was unusable.
     */
    public static boolean reload() {
        // Same path as startup. A bad file therefore also resets the live settings to defaults,
        // not just the fields that failed.
        return load();
    }

    /** Migration: adjust features + defaults for older saved configs. */
    private void migrate() {
        // v2: speech on and names floating over heads.
        enableSpeech = true;
        // These values are forced on every migration from below v2, overriding what the old file
        // said.
        alwaysShowNames = true;
        // Gene-driven color tinting is turned off explicitly.
        enableGeneColors = false;
    }

    /** Bound user-editable numeric fields to sane ranges. */
    private void clamp() {
        // Each pair pins a value into its range. For example, simulationDistance 500 becomes 256
        // and 8 becomes 16.
        if (simulationDistance < 16) simulationDistance = 16;
        if (simulationDistance > 256) simulationDistance = 256;
        if (villageClusterRadius < 20.0) villageClusterRadius = 20.0;
        if (villageClusterRadius > 200.0) villageClusterRadius = 200.0;
        // Only a lower bound here, so any non-negative child cap is kept as written.
        if (maxChildrenPerFamily < 0) maxChildrenPerFamily = 0;
        if (maxVillagePopulation < 4) maxVillagePopulation = 4;
        if (maxVillagePopulation > 300) maxVillagePopulation = 300;
        if (speechFrequency < 0.0) speechFrequency = 0.0;
        if (speechFrequency > 10.0) speechFrequency = 10.0;
        if (introspectionFrequency < 0.0) introspectionFrequency = 0.0;
        if (introspectionFrequency > 10.0) introspectionFrequency = 10.0;
        if (socialBondSpeed < 0.1) socialBondSpeed = 0.1;
        if (socialBondSpeed > 10.0) socialBondSpeed = 10.0;
        if (familyPacing < 0.1) familyPacing = 0.1;
        if (familyPacing > 10.0) familyPacing = 10.0;
        if (speechRadius < 4) speechRadius = 4;
        if (speechRadius > 64) speechRadius = 64;
    }
}
