/*
 * Checks Relationship and SocialNetwork through their public calls: the lasting trust ceiling a
 * betrayal sets, also after an NBT round trip; tier changes driven by repeated hurts, and the
 * one-time drain of those shifts; and a network tick that prunes down to 128 relationships. Each
 * test builds its own objects, so nothing is shared between tests.
 */
package com.example.startermod.villager.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The relationship rules the gift, hurt, grudge and politics jobs rest on. */
class SocialRulesTest {
    @Test
    void aBetrayalCapsTrustForGoodEvenAcrossASave() {
        // Betraying first and then giving twenty full gifts shows the ceiling holds however much
        // is given. The same twenty gifts after toNbt and fromNbt show the betrayed flag and its
        // cap are saved as well.
        Relationship r = new Relationship(UUID.randomUUID());
        r.onBetrayal();
        for (int i = 0; i < 20; i++) r.onGift(1f);
        assertEquals(0.3f, r.getTrust(), 1e-6);
        Relationship reloaded = Relationship.fromNbt(r.toNbt());
        for (int i = 0; i < 20; i++) reloaded.onGift(1f);
        assertEquals(0.3f, reloaded.getTrust(), 1e-6);
        assertTrue(reloaded.wasBetrayed());

        // Betrayed while fully trusted: trust drops to the ceiling, and a later gift never lowers it.
        Relationship trusted = new Relationship(UUID.randomUUID());
        for (int i = 0; i < 10; i++) trusted.onGift(1f);
        trusted.onBetrayal();
        float after = trusted.getTrust();
        trusted.onGift(1f);
        assertTrue(trusted.getTrust() >= after, "a gift lowered trust from " + after + " to " + trusted.getTrust());
        assertTrue(after <= 0.3f, "trust " + after + " left above the betrayal ceiling 0.3");
    }

    @Test
    void tiersFollowTheDispositionFamilyStaysFamilyAndEachShiftIsReportedOnce() {
        SocialNetwork n = new SocialNetwork();
        UUID foe = UUID.randomUUID(), kin = UUID.randomUUID();
        // The kin is set to FAMILY before any hurt. Twelve hurts to each id then show the foe
        // moving to ENEMY while FAMILY is left alone.
        n.getOrCreate(kin).setType(Relationship.Type.FAMILY);
        for (int i = 0; i < 12; i++) {
            n.getOrCreate(foe).onHurt(1f);
            n.getOrCreate(kin).onHurt(1f);
        }
        assertEquals(Relationship.Type.ENEMY, n.get(foe).getType());
        assertEquals(Relationship.Type.FAMILY, n.get(kin).getType());
        // Only the foe's STRANGER to ENEMY change is expected. The second drain coming back empty
        // shows drainTierShifts clears what it returns.
        assertEquals(List.of(new SocialNetwork.TierShift(foe, Relationship.Type.STRANGER, Relationship.Type.ENEMY)),
            n.drainTierShifts());
        assertEquals(List.of(), n.drainTierShifts());
    }

    @Test
    void aNetworkTickDropsHusksKeepsTheCapOf128AndSparesFamilyAndTheLiked() {
        SocialNetwork n = new SocialNetwork();
        // Fixed small UUIDs make pruning predictable, since ties are expected to break by lowest
        // id. The filler ids 100 to 230 differ only in their low word.
        UUID husk = new UUID(0, 0), kin = new UUID(0, 1), liked = new UUID(0, 2);
        n.getOrCreate(husk);
        n.getOrCreate(kin).setType(Relationship.Type.FAMILY);
        // Kin, liked and the 131 fillers get two interactions each, and the husk gets none. That
        // makes 134 entries, so the tick must drop 6 to reach 128.
        for (int k = 0; k < 2; k++) {
            n.getOrCreate(kin).onNeutralInteraction();
            n.getOrCreate(liked).onGift(1f);
            for (int i = 0; i < 131; i++) n.getOrCreate(new UUID(0, 100 + i)).onNeutralInteraction();
        }
        n.tick(0);
        assertEquals(128, n.getRelationshipCount());
        assertNull(n.get(husk));
        assertNotNull(n.get(kin));
        assertNotNull(n.get(liked));
        // Once the husk is gone, five more must go. The fillers are all alike, so ids 100 through
        // 104 are dropped and 105 is the first one kept.
        assertNull(n.get(new UUID(0, 104)), "the least meaningful go first, lowest id first");
        assertNotNull(n.get(new UUID(0, 105)));
        // Liked got gifts while the fillers got only neutral interactions, so liked is the best
        // friend. Nobody was hurt, so there is no worst enemy.
        assertEquals(liked, n.getBestFriend());
        assertNull(n.getWorstEnemy());
    }
}
