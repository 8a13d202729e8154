/*
 * Checks how the family system settles engagements on a running server. Romances are loaded
 * through the same NBT path a save would use, then 200 ticks let the brains resolve them. A
 * villager engaged to someone already married goes back to single with no partner. A villager
 * engaged to a partner who is still courting stays attached.
 */
package com.example.startermod.villager.family;

import static com.example.startermod.host.TestServer.brain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.family.FamilySystem.MarriageState;

import java.nio.file.Path;

import net.minecraft.class_1646;
import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** In the brain's family life, an engagement ends in a wedding, or in a rejection once the other is bound to someone else. */
class FamilyRulesTest {
    @TempDir
    Path dir;

    /** who's romance, as a save would bring it back, and who's fondness for the other. */
    private static void romance(class_1646 who, MarriageState state, class_1646 other) {
        // A minimal compound holding only the state and partner fields, which loadFromNbt is given
        // here.
        class_2487 nbt = new class_2487();
        nbt.method_10582("state", state.name());
        nbt.method_25927("partner", other.method_5667());
        brain(who).getFamilySystem().loadFromNbt(nbt);
        // Ten gifts of 1 make the fondness strong on both sides, so only the partner's state
        // separates the two engagements.
        for (int i = 0; i < 10; i++) brain(who).getSocialNetwork().getOrCreate(other.method_5667()).onGift(1f);
    }

    @Test
    void anEngagementToOneMarriedToAnotherIsTurnedDownButOneWhoStillCourtsIsAwaited() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 jilted = s.villager(2, 0), wed = s.villager(3, 1), spouse = s.villager(3, -1);
            class_1646 waiting = s.villager(-2, 0), suitor = s.villager(-3, 1);
            s.tick(1);
            romance(jilted, MarriageState.ENGAGED, wed);
            romance(wed, MarriageState.MARRIED, spouse);
            brain(wed).getSocialNetwork().getOrCreate(jilted.method_5667()).onGift(1f); // still fond of them
            romance(spouse, MarriageState.MARRIED, wed);
            romance(waiting, MarriageState.ENGAGED, suitor);
            romance(suitor, MarriageState.COURTING, waiting);
            // 200 ticks give the engaged brains time to act on their partners' states.
            s.tick(200);
            assertEquals(MarriageState.SINGLE, brain(jilted).getFamilySystem().getMarriageState());
            assertNull(brain(jilted).getFamilySystem().getPartnerId());
            assertNotEquals(MarriageState.SINGLE, brain(waiting).getFamilySystem().getMarriageState());
        }
    }
}
