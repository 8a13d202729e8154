/*
 * Writes config/sapience.json under the run directory and reloads it through /sapience reload,
 * checking clamping of out-of-range values, the one-time migration of files without a current
 * version, and what a broken file does. reload writes the text, runs the command and reads success
 * from its reply. backToDefaults writes a minimal version-2 file and loads it after every test,
 * since the loaded config outlives the test.
 */
package com.example.startermod.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config/sapience.json file as /sapience reload reads it: clamping, the v2 migration, broken files. */
class SapienceConfigTest {
    @TempDir
    Path runDir;

    private Path file() { return runDir.resolve("config/sapience.json"); }

    /** A reload of {@code json} by the operator; true when it reported success. */
    private boolean reload(TestServer s, String json) throws Exception {
        // Creates config/ when absent and does nothing when it exists.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), json);
        return s.run("/sapience reload").contains("Sapience config reloaded.");
    }

    @AfterEach
    void backToDefaults() throws Exception {
        // A version-2 file with no other key loads every default and triggers no migration.
        Files.writeString(file(), "{\"configVersion\": 2}");
        SapienceConfig.load(); // the config is global: leave the defaults to the next test
    }

    @Test
    void outOfRangeValuesAreClampedUnknownKeysIgnoredMissingKeysDefaulted() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            // Worked: speechRadius 1 rises to 4, familyPacing 99 falls to 10, noSuchKey is
            // dropped, and the absent simulationDistance takes 96.
            assertTrue(reload(s, "{\"configVersion\": 2, \"speechRadius\": 1, \"familyPacing\": 99, \"noSuchKey\": 5}"));
            SapienceConfig c = SapienceConfig.get();
            assertEquals(4, c.speechRadius);
            assertEquals(10.0, c.familyPacing, 1e-9);
            assertEquals(96, c.simulationDistance);
        }
    }

    @Test
    void aMissingFileIsWrittenAndAnOldOneMigratedOnceAndRewritten() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            // With no file, reload still succeeds and writes the defaults, speechRadius 16 among
            // them.
            Files.deleteIfExists(file());
            assertTrue(s.run("/sapience reload").contains("Sapience config reloaded."));
            assertTrue(Files.readString(file()).contains("\"speechRadius\": 16"), "no defaults written");
            // The written defaults are current: the user's edit to them stands on the next load.
            Files.writeString(file(), Files.readString(file()).replace("\"enableSpeech\": true", "\"enableSpeech\": false"));
            assertTrue(s.run("/sapience reload").contains("Sapience config reloaded."));
            assertFalse(SapienceConfig.get().enableSpeech, "a migration undid the edit to the written defaults");
            // No configVersion marks the file as old: the migration forces enableSpeech and
            // alwaysShowNames true and enableGeneColors false, whatever the file said.
            assertTrue(reload(s, "{\"enableSpeech\": false, \"alwaysShowNames\": false, \"enableGeneColors\": true,"
                + " \"showWelcome\": false}"));
            SapienceConfig c = SapienceConfig.get();
            assertTrue(c.enableSpeech && c.alwaysShowNames && !c.enableGeneColors);
            assertFalse(c.showWelcome, "the migration touches only its three options");
            // The migrated file is saved back at version 2, so it is not migrated again.
            String saved = Files.readString(file());
            assertTrue(saved.contains("\"configVersion\": 2") && saved.contains("\"enableGeneColors\": false"), saved);
            // Already at v2: the user's choice now stands.
            assertTrue(reload(s, "{\"configVersion\": 2, \"enableSpeech\": false}"));
            assertFalse(SapienceConfig.get().enableSpeech);
        }
    }

    @Test
    void aBrokenFileFailsResetsToDefaultsAndIsLeftAsIs() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            // A truncated object, an empty file and a string where a number belongs; each round
            // first loads speechRadius 30 so a reset to 16 is visible.
            for (String broken : new String[] {"{\"speechRadius\": ", "", "{\"speechRadius\": \"loud\"}"}) {
                assertTrue(reload(s, "{\"configVersion\": 2, \"speechRadius\": 30}"));
                assertFalse(reload(s, broken), "reload of '" + broken + "' reported success");
                assertTrue(s.printed().contains("Sapience config reload failed (see log)."));
                assertEquals(16, SapienceConfig.get().speechRadius, "not reset to the defaults after '" + broken + "'");
                // The failed reload leaves the broken text on disk unchanged.
                assertEquals(broken, Files.readString(file()));
            }
        }
    }
}
