/*
 * Checks, on a running server, the rules that SpeechBubbles and DramaDirector apply: priority
 * tiers, the ambient cap, the hush a scene beat spreads, the speech switch, and each player's
 * budget and repeat window for drama lines. Expiry is tested by moving the world clock forward
 * with setTime instead of ticking. Each test starts and closes its own server in the per-test
 * folder.
 */
package com.example.startermod.villager.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.host.TestServer;
import com.example.startermod.villager.communication.SpeechBubbles.Priority;

import java.nio.file.Path;
import java.util.Collections;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which speech bubbles may show (tiers, ambient cap, solemn hush) and which drama lines a player hears. */
class SpeechRulesTest {
    @TempDir
    Path runDir;

    @Test
    void aLiveHigherTierBlocksLowerOnesAndAmbientBubblesAreCappedAtSix() {
        try (TestServer s = TestServer.start(runDir)) {
            class_3218 w = s.world();
            class_1646 v = s.villager(2, 0);
            // A live DRAMA bubble blocks AMBIENT and SOCIAL bubbles on the same villager, but
            // another DRAMA bubble may replace it.
            assertTrue(SpeechBubbles.show(w, v, "A scene!", 100, Priority.DRAMA));
            assertFalse(SpeechBubbles.show(w, v, "chatter", 100, Priority.AMBIENT));
            assertFalse(SpeechBubbles.show(w, v, "hello", 100, Priority.SOCIAL));
            assertTrue(SpeechBubbles.show(w, v, "Another scene!", 100, Priority.DRAMA));
            // Moving 101 ticks past a 100-tick bubble expires the drama, so ambient chatter may
            // show again.
            w.setTime(w.method_8510() + 101);
            assertTrue(SpeechBubbles.show(w, v, "chatter", 100, Priority.AMBIENT), "an expired drama still blocks");

            // Five more villagers using show without a priority bring the live ambient bubbles to
            // six, counting v's.
            for (int i = 1; i <= 5; i++) assertTrue(SpeechBubbles.show(w, s.villager(2, i), "chatter " + i, 100));
            class_1646 seventh = s.villager(-2, 0);
            // A seventh ambient bubble is refused, but v may refresh its own. The seventh villager
            // may still speak at SOCIAL, which the cap does not limit.
            assertFalse(SpeechBubbles.show(w, seventh, "one too many", 100));
            assertTrue(SpeechBubbles.show(w, v, "still me", 100), "an own live ambient bubble can be updated");
            assertTrue(SpeechBubbles.show(w, seventh, "hello", 100, Priority.SOCIAL));

            // With speech turned off, even a DRAMA bubble is refused. The finally block turns
            // speech back on.
            SapienceConfig.get().enableSpeech = false;
            try {
                assertFalse(SpeechBubbles.show(w, s.villager(-2, 2), "muted", 100, Priority.DRAMA));
            } finally {
                SapienceConfig.get().enableSpeech = true;
            }
        }
    }

    @Test
    void aSceneBeatHushesAmbientBubblesWithin24BlocksFor400Ticks() {
        try (TestServer s = TestServer.start(runDir)) {
            class_3218 w = s.world();
            // near is 20 blocks from the speaker and far is 30, one inside and one outside the
            // 24-block hush.
            class_1646 speaker = s.villager(2, 0), near = s.villager(2, 20), far = s.villager(2, 30);
            assertTrue(SpeechBubbles.showSceneBeat(w, speaker, "She is gone.", 60));
            assertFalse(SpeechBubbles.show(w, near, "chatter", 60));
            assertTrue(SpeechBubbles.show(w, near, "Hush now.", 60, Priority.SOCIAL));
            assertTrue(SpeechBubbles.show(w, far, "chatter", 60));
            // Once 400 ticks have passed, a villager within range may chatter again. Its offset
            // from the speaker is (-4, 20), about 20.4 blocks.
            w.setTime(w.method_8510() + 400);
            assertTrue(SpeechBubbles.show(w, s.villager(-2, 20), "chatter", 60));
        }
    }

    @Test
    void dramaLinesReachNearbyPlayersFivePerMinuteWithoutRepeats() {
        try (TestServer s = TestServer.start(runDir)) {
            class_3218 w = s.world();
            double x = s.player().method_23317(), y = s.player().method_23318() - 1, z = s.player().method_23321();
            DramaDirector.submit(w, "far away", x + 40, y, z, 34);
            DramaDirector.submit(w, "line 0", x, y, z, 34);
            DramaDirector.submit(w, "line 0", x, y, z, 34);
            for (int i = 1; i <= 5; i++) DramaDirector.submit(w, "line " + i, x, y, z, 34);
            assertEquals(0, heard(s, "far away"));
            assertEquals(1, heard(s, "line 0"));
            assertEquals(1, heard(s, "line 4"));
            assertEquals(0, heard(s, "line 5"), "a sixth line within the minute");

            // A new minute renews the budget, but a line shown a tick ago is still a repeat.
            w.setTime(w.method_8510() + 1199);
            DramaDirector.submit(w, "line 4", x, y, z, 34);
            assertEquals(1, heard(s, "line 4"), "budget spent, yet heard");
            w.setTime(w.method_8510() + 601);
            DramaDirector.submit(w, "line 6", x, y, z, 34);
            assertEquals(1, heard(s, "line 6"));
            w.setTime(w.method_8510() + 1199);
            DramaDirector.submit(w, "line 7", x, y, z, 34);
            w.setTime(w.method_8510() + 1);
            DramaDirector.submit(w, "line 7", x, y, z, 34);
            assertEquals(1, heard(s, "line 7"), "the same line twice within 600 ticks, across a new minute");
        }
    }

    /**
     * Counts exact matches among the player's messages, so a line delivered twice would count 2.
     */
    private static int heard(TestServer s, String line) {
        return Collections.frequency(s.player().getMessages(), line);
    }
}
