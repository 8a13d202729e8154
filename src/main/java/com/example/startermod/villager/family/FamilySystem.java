/*
 * Runs one villager's romance and family life as a staged state machine, advanced by tick(), which
 * is expected every FAMILY_TICK_STEP game ticks. Each stage reads the villager's personality and
 * updates its SocialNetwork relationships and EmotionState. Each stage also looks up the other
 * villager's FamilySystem through SmartVillagerManager brains, so both sides must agree on mutual
 * fondness, engagement and a wedding completed for both in one step. While married, time accrues
 * toward a child delay scaled by the configured pacing. tryHaveChild then creates a child whose
 * personality, genome, aptitudes and parent links come from both parents. toNbt and loadFromNbt
 * save and restore the stage, partner, lineage and every counter.
 */
package com.example.startermod.villager.family;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Counters use two clocks: marriageDuration, birthCooldown and partnerSeparationTicks move by
 * FAMILY_TICK_STEP per tick() and so count game ticks, while giftCooldown and heartbreakCooldown
 * drop by one per tick() call and courtshipTicks grows by pacing-based steps.
 */
public class FamilySystem {

    /**
     * tick() moves forward one stage at a time (lookForPartner, pursueInterest, progressCourtship,
     * prepareWedding); INTERESTED, COURTING and ENGAGED fall back to SINGLE through romance(), and
     * leaving MARRIED goes through onPartnerDeath.
     */
    public enum MarriageState {
        SINGLE, INTERESTED, COURTING, ENGAGED, MARRIED
    }

    /**
     * Collaborators fixed at construction: personality is only read, while social and emotions
     * receive this villager's own relationship and emotion changes.
     */
    private final class_1646 villager;
    private final Personality personality;
    private final SocialNetwork social;
    private final EmotionState emotions;
    
    /**
     * Restored by loadFromNbt; an unrecognised saved name leaves it as it was.
     */
    private MarriageState marriageState = MarriageState.SINGLE;
    /**
     * The villager being pursued, courted, engaged to or married; romance(), checkRomanticCollapse
     * and onPartnerDeath clear it when the bond ends.
     */
    private UUID partnerId;
    /**
     * Children's UUIDs; addChild skips duplicates, onChildDeath removes one, and its size against
     * maxChildren() decides whether a child is still wanted.
     */
    private final List<UUID> children = new ArrayList<>();
    /**
     * Stay null unless initParents or loadFromNbt sets them; isBloodRelative treats a null parent
     * as no link.
     */
    private UUID parentA;
    private UUID parentB;
    /**
     * Reset to 0 on entering COURTING; progressCourtship compares it with COURTSHIP_THRESHOLD.
     */
    private int courtshipTicks;
    /**
     * Game ticks spent married; passing childDelay() makes the villager consider a child.
     */
    private int marriageDuration;
    /**
     * Shared by courtship gifts (set to 600) and jealousy (set to 400), so either event also holds
     * off the other.
     */
    private int giftCooldown;
    /**
     * Game ticks until another child is allowed; zero or below means ready.
     */
    private int birthCooldown;
    private boolean wantsChild;
    /**
     * Game ticks of absence of a partner that has no registered brain; see
     * worryAboutAbsentPartner.
     */
    private int partnerSeparationTicks;
    /**
     * tick() calls during which lookForPartner does nothing; set by rejection and by mourning.
     */
    private int heartbreakCooldown;

    /**
     * At 40 game ticks per tick() this is 3000 calls in a row with the partner neither in range
     * nor registered.
     */
    static final int PRESUMED_DEAD_SEPARATION = 120000; // separation ticks after which an unseen partner counts as dead

    /**
     * At pacing 1, progressCourtship adds 1 per tick() spent near the partner, so 2400 such calls
     * are needed; pacing 3 adds 3 and needs 800.
     */
    private static final int COURTSHIP_THRESHOLD = 2400;
    /**
     * Needed for engagement on top of the courtship count; checked with >=.
     */
    private static final float MARRIAGE_AFFECTION_THRESHOLD = 0.6f;
    /**
     * Own affection must exceed this; the other side's fondness must reach 60% of it (0.21), both
     * to begin interest and to avoid a later rejection.
     */
    private static final float INTEREST_THRESHOLD = 0.35f;
    private static final int FAMILY_TICK_STEP = 40; // game ticks between tick() calls
    private static final int HEARTBREAK_COOLDOWN = 180; // tick() calls before a rejected villager looks again
    private static final int MOURNING_COOLDOWN = 600;   // bereavement: no new romance for this many tick() calls
    /**
     * bloodlineAtRisk compares the larger of the registered and observed population with this,
     * inclusive.
     */
    private static final int INCEST_NECESSITY_POP = 6;
    /**
     * Whether the interest was within the method_5739 threshold of 6 on the previous
     * pursueInterest call, so JOY fires only on arrival.
     */
    private boolean interestWasNear;
    
    /** Frequency multiplier for family events: higher is faster, never below 0.1. */
    private float pacing() { return Math.max(0.1f, (float)SapienceConfig.get().familyPacing); }
    /** Cap on children per family. */
    private int maxChildren() { return SapienceConfig.get().maxChildrenPerFamily; }
    
    /**
     * Game ticks of marriage before a child is wanted and between births: 72000 at pacing 1, 36000
     * at pacing 2, and at most 720000 because pacing is floored at 0.1.
     */
    private long childDelay() { return (long)(72000f / pacing()); }

    /**
     * Starts SINGLE with every counter at zero and no parents; initParents or loadFromNbt fill in
     * history.
     */
    public FamilySystem(class_1646 villager, Personality personality, SocialNetwork social, EmotionState emotions) {
        this.villager = villager;
        this.personality = personality;
        this.social = social;
        this.emotions = emotions;
    }

    /** Records this villager's parents and bonds to them as family. */
    public void initParents(UUID a, UUID b) {
        this.parentA = a;
        this.parentB = b;
        // Either id may be null, for example an unknown parent; bondToParent then skips it.
        bondToParent(a);
        bondToParent(b);
    }

    /**
     * Creates the relationship if needed, marks it FAMILY and applies a 3.0 gift so the bond
     * starts warm.
     */
    private void bondToParent(UUID parent) {
        if (parent == null) return;
        Relationship rel = social.getOrCreate(parent);
        rel.setType(Relationship.Type.FAMILY);
        rel.onGift(3.0f);
    }

    public UUID getParentA() { return parentA; }
    public UUID getParentB() { return parentB; }
    
    /**
     * The two cooldowns drop first, so a cooldown of 1 has already expired when this call's
     * handlers check it.
     */
    public void tick() {
        if (giftCooldown > 0) giftCooldown--;
        
        if (heartbreakCooldown > 0) heartbreakCooldown--;

        // One handler runs per call; when a handler advances the state, the next stage's handler
        // waits for the next call.
        switch (marriageState) {
            case SINGLE -> lookForPartner();
            case INTERESTED -> pursueInterest();
            case COURTING -> progressCourtship();
            case ENGAGED -> prepareWedding();
            case MARRIED -> {
                // Marriage slowly strengthens the bond
                if (partnerId != null) {
                    Relationship rel = social.get(partnerId);
                    if (rel != null) rel.onPositiveInteraction(0.01f);
                    
                    class_1646 partner = findVillager(partnerId);
                    if (partner != null) {
                        checkJealousy(partner);
                    }
                }
            }
        }
        
        // Checked after the switch, so a wedding made by prepareWedding in this call already
        // counts its first 40 ticks here.
        if (marriageState == MarriageState.MARRIED) {
            marriageDuration += FAMILY_TICK_STEP;
            // In steps of 40 the cooldown can end slightly below zero when childDelay() is not a
            // multiple of 40; tryHaveChild treats that as ready.
            if (birthCooldown > 0) birthCooldown -= FAMILY_TICK_STEP;
            
            // Re-evaluated every call once eligible: with agreeableness 0.4 or lower it becomes
            // false, and after a birth it turns true again next call while birthCooldown holds the
            // birth back.
            if (marriageDuration > childDelay() && children.size() < maxChildren()) {
                wantsChild = personality.getAgreeableness() > 0.4f;
            }
            
            // With enableChildren off, wantsChild may stay true but no birth is attempted.
            if (wantsChild && SapienceConfig.get().enableChildren) {
                tryHaveChild();
            }
        }
        // Runs in every state; outside ENGAGED and MARRIED it only clears the separation counter.
        worryAboutAbsentPartner();
    }

    // Worry grows while the partner is out of sight; after PRESUMED_DEAD_SEPARATION the partner
    // is presumed dead and grief is handled once by onPartnerDeath.
    private void worryAboutAbsentPartner() {
        if (partnerId == null || (marriageState != MarriageState.MARRIED && marriageState != MarriageState.ENGAGED)) {
            partnerSeparationTicks = 0;
            return;
        }
        // The partner counts as nearby only if findVillager finds it inside its 32 box and
        // method_5739 is under 32.
        class_1646 partner = findVillager(partnerId);
        boolean nearby = partner != null && villager.method_5739(partner) < 32;
        if (nearby) {
            // Reunion after a long absence
            if (partnerSeparationTicks > 2400) {
                emotions.trigger(Emotion.JOY, 0.4f);
                emotions.trigger(Emotion.TRUST, 0.2f);
            }
            partnerSeparationTicks = 0;
            return;
        }
        // A partner out of range but still registered with SmartVillagerManager never accumulates
        // separation, so only an unregistered partner can be presumed dead.
        if (SmartVillagerManager.getInstance().hasBrain(partnerId)) {
            // Partner still has a brain, so they are not dead.
            partnerSeparationTicks = 0;
            return;
        }
        // Grows by 40 per call; 120000 is reached after 3000 calls.
        partnerSeparationTicks += FAMILY_TICK_STEP;
        if (presumedDead(partnerSeparationTicks)) {
            onPartnerDeath();
            partnerSeparationTicks = 0;
        } else if (partnerSeparationTicks == 2400) {
            emotions.trigger(Emotion.ANTICIPATION, 0.3f);
        } else if (partnerSeparationTicks == 6000) {
            emotions.trigger(Emotion.FEAR, 0.4f);
            emotions.trigger(Emotion.SADNESS, 0.3f);
        } else if (partnerSeparationTicks >= 12000 && partnerSeparationTicks % 6000 == 0) {
            emotions.trigger(Emotion.SADNESS, 0.5f);
        }
    }

    /**
     * Inclusive: exactly 120000 counts as dead.
     */
    static boolean presumedDead(int separationTicks) {
        return separationTicks >= PRESUMED_DEAD_SEPARATION;
    }

    /**
     * True from 6000 game ticks of separation, the same point that triggers FEAR; back to false
     * once the partner is nearby or registered.
     */
    public boolean isWorriedAboutPartner() {
        return partnerSeparationTicks >= 6000;
    }
    
    /**
     * Looks for one rival close to the partner; it produces at most one episode per call and does
     * nothing while giftCooldown runs.
     */
    private void checkJealousy(class_1646 partner) {
        if (giftCooldown > 0) return; // shares cooldown to prevent spam looping

        SmartVillagerManager manager = SmartVillagerManager.getInstance();
        for (class_1646 other : getNearbyVillagers(10.0)) {
            // Candidates come from the 10 box around this villager; only those under 5 from the
            // partner by method_5739 remain.
            if (other == partner || partner.method_5739(other) >= 5.0f) continue;

            // Jealousy needs a romantic interest: the rival in the partner, or the partner in the rival.
            VillagerBrain otherBrain = manager.getBrain(other);
            VillagerBrain partnerBrain = manager.getBrain(partner);
            boolean otherCourtsPartner = otherBrain != null
                && otherBrain.getFamilySystem().isRomanticallyInterestedIn(partner.method_5667());
            boolean partnerCourtsOther = partnerBrain != null
                && partnerBrain.getFamilySystem().isRomanticallyInterestedIn(other.method_5667());
            // Closeness alone is not enough; without romantic interest on either side the next
            // candidate is checked.
            if (!otherCourtsPartner && !partnerCourtsOther) continue;

            emotions.trigger(Emotion.ANGER, 0.2f);
            emotions.trigger(Emotion.SADNESS, 0.15f);

            Relationship rel = social.get(partnerId);
            // Anger and sadness fire even when no relationship with the partner exists; only the
            // 0.1 penalty needs one.
            if (rel != null) rel.onNegativeInteraction(0.1f);

            // The first qualifying rival ends the scan, and the 400-call cooldown also delays
            // courtship gifts.
            giftCooldown = 400;
            return;
        }
    }

    /** How fond {@code brain}'s villager is of {@code who}; 0 for a stranger. */
    private float fondnessToward(VillagerBrain brain, UUID who) {
        Relationship rel = brain.getSocialNetwork().get(who);
        return rel != null ? rel.getAffection() : 0f;
    }

    /**
     * Drops a romance back to SINGLE when either side's affection has collapsed.
     * When the other side lost interest, or for an engagement no longer courts this villager
     * (bound to another, or single), this villager takes it as a rejection: a heartbreak
     * cooldown and a rejection event. Returns true when the bond dissolved.
     */
    private boolean checkRomanticCollapse(Relationship rel) {
        // INTERESTED is not courting, so a rejection at that stage reaches onRomanticRejection
        // with wasCourting false.
        boolean wasCourting = marriageState == MarriageState.COURTING || marriageState == MarriageState.ENGAGED;
        // Own affection under 0.28 ends the bond quietly: no heartbreak cooldown and no rejection
        // event.
        if (rel.getAffection() < 0.28f) {
            partnerId = null;
            marriageState = MarriageState.SINGLE;
            return true;
        }
        SmartVillagerManager manager = SmartVillagerManager.getInstance();
        class_1646 other = findVillager(partnerId);
        VillagerBrain otherBrain = other != null ? manager.getBrain(other) : null;
        if (otherBrain == null) {
            return false; // out of sight: no new information, keep the bond
        }
        // && binds tighter than ||, so there are two alternatives: the other's fondness below
        // 0.21, or an ENGAGED bond the other no longer reciprocates; fondness 0.3 while they court
        // someone else still rejects an engagement.
        if (fondnessToward(otherBrain, villager.method_5667()) < INTEREST_THRESHOLD * 0.6f
                || marriageState == MarriageState.ENGAGED
                    && !otherBrain.getFamilySystem().isRomanticallyInterestedIn(villager.method_5667())) {
            // Kept before partnerId is cleared so the rejection event can say who rejected.
            UUID rejecter = partnerId;
            String rejecterName = otherBrain.displayName(); // before dissolution clears the link
            partnerId = null;
            marriageState = MarriageState.SINGLE;
            heartbreakCooldown = HEARTBREAK_COOLDOWN;
            // Without a registered brain for this villager the state still resets, but no
            // rejection event is raised.
            VillagerBrain selfBrain = manager.getBrain(villager);
            if (selfBrain != null) {
                selfBrain.onRomanticRejection(rejecter, rejecterName, wasCourting);
            }
            return true;
        }
        return false;
    }

    private void lookForPartner() {
        if (heartbreakCooldown > 0) return; // heartbroken: don't court straight away
        // Villagers with sociability under 0.3 never start a romance.
        if (personality.getSociability() < 0.3f) return;

        SmartVillagerManager manager = SmartVillagerManager.getInstance();
        // Candidates come from the 16 box; nearby.size() also feeds bloodlineAtRisk.
        List<class_1646> nearby = new ArrayList<>(getNearbyVillagers(16));
        // Nearest first, ties broken by UUID, so the candidate pick is deterministic.
        nearby.sort(Comparator
            .comparingDouble((class_1646 o) -> villager.method_5858(o))
            .thenComparing((Function<class_1646, UUID>) class_1297::method_5667));
        for (class_1646 other : nearby) {
            Relationship rel = social.get(other.method_5667());
            // Only villagers this one already has a relationship with are considered.
            if (rel == null) continue;

            // The other's brain may be null; isBloodRelative then checks only this side's parent
            // and child links.
            VillagerBrain otherBrain = manager.getBrain(other);
            // RULE: Never seek romance with blood relatives — unless the bloodline is at risk.
            if (isBloodRelative(other, otherBrain) && !bloodlineAtRisk(nearby.size())) continue;

            // The first candidate in sorted order that passes every check wins; later ones are not
            // compared.
            if (rel.getAffection() > INTEREST_THRESHOLD && rel.getTrust() > 0.2f) {
                // One-sided fondness isn't enough: the other must also be somewhat fond of this villager.
                float theirAffection = otherBrain != null ? fondnessToward(otherBrain, villager.method_5667()) : 0f;
                // An unregistered villager scores 0 and is skipped. Example: own affection 0.5 and
                // trust 0.3 pass, but their fondness 0.2 < 0.21, so no interest.
                if (theirAffection < INTEREST_THRESHOLD * 0.6f) continue;
                partnerId = other.method_5667();
                marriageState = MarriageState.INTERESTED;
                emotions.trigger(Emotion.ANTICIPATION, 0.3f);
                emotions.trigger(Emotion.JOY, 0.2f);
                return;
            }
        }
    }

    // Blood relatives only become candidates when the local population is this small.
    private boolean bloodlineAtRisk(int observedNearby) {
        int pop = com.example.startermod.villager.village.VillageManager.getInstance().getLocalPopulation(villager.method_5667());
        // observedNearby + 1 counts this villager too. Example: 4 registered and 7 seen gives
        // max(4, 8) = 8 > 6, so relatives stay excluded; 5 registered and 3 seen gives 5, and they
        // qualify.
        return Math.max(pop, observedNearby + 1) <= INCEST_NECESSITY_POP;
    }
    
    /**
     * Only parent, child and shared-parent links count; relations further out are not checked.
     */
    private boolean isBloodRelative(class_1646 other, VillagerBrain otherBrain) {
        UUID otherId = other.method_5667();
        // They are MY parent
        if (otherId.equals(parentA) || otherId.equals(parentB)) return true;
        // They are MY child
        if (children.contains(otherId)) return true;
        // For siblings: only those who share at least one parent. An unknown brain is no evidence.
        if (otherBrain == null) return false;
        FamilySystem otherFamily = otherBrain.getFamilySystem();
        UUID myId = villager.method_5667();
        // I am THEIR parent
        if (myId.equals(otherFamily.getParentA()) || myId.equals(otherFamily.getParentB())) return true;
        UUID otherParentA = otherFamily.getParentA();
        UUID otherParentB = otherFamily.getParentB();
        // A shared parent on either side makes a sibling or half-sibling; null parents never
        // match.
        if (parentA != null && (parentA.equals(otherParentA) || parentA.equals(otherParentB))) return true;
        return parentB != null && (parentB.equals(otherParentA) || parentB.equals(otherParentB));
    }

    private String bloodlineBirthNote(class_1646 parentAEntity, Personality parentAPersonality,
                                      class_1646 parentBEntity, Personality parentBPersonality,
                                      Personality childPersonality) {
        // Names fall back to placeholders when method_5797 is null; the favoured name is whichever
        // parent is closer on the child's standout trait.
        String nameA = parentAEntity.method_5797() != null ? parentAEntity.method_5797().getString() : "a villager";
        String nameB = parentBEntity.method_5797() != null ? parentBEntity.method_5797().getString() : "their partner";
        String favored = favoredParentIsA(childPersonality, parentAPersonality, parentBPersonality) ? nameA : nameB;
        return "§7A child is born to " + nameA + " and " + nameB + ". It already has " + favored + "'s "
            + standoutTrait(childPersonality) + ".";
    }

    /** True when the child's most distinctive trait is closer to parent A's than to parent B's. */
    static boolean favoredParentIsA(Personality childPersonality, Personality parentAPersonality, Personality parentBPersonality) {
        // Ties go to parent A. Example: standout extraversion with child 0.8, A 0.6 and B 0.9
        // gives 0.2 against 0.1, so B.
        int dim = standoutDim(childPersonality);
        return Math.abs(dimValue(childPersonality, dim) - dimValue(parentAPersonality, dim))
            <= Math.abs(dimValue(childPersonality, dim) - dimValue(parentBPersonality, dim));
    }

    /** Index of the Big Five dimension furthest from the neutral 0.5. */
    static int standoutDim(Personality p) {
        // Strict > keeps the lower index on ties: openness 0.9 and neuroticism 0.1 both deviate by
        // 0.4, so openness (0) wins.
        float[] deviations = {
            Math.abs(p.getOpenness() - 0.5f), Math.abs(p.getConscientiousness() - 0.5f),
            Math.abs(p.getExtraversion() - 0.5f), Math.abs(p.getAgreeableness() - 0.5f),
            Math.abs(p.getNeuroticism() - 0.5f)
        };
        int best = 0;
        for (int i = 1; i < 5; i++) {
            if (deviations[i] > deviations[best]) best = i;
        }
        return best;
    }

    /**
     * Indices follow the deviation array order; any index outside 0 to 3 maps to neuroticism.
     */
    static float dimValue(Personality p, int dim) {
        return switch (dim) {
            case 0 -> p.getOpenness();
            case 1 -> p.getConscientiousness();
            case 2 -> p.getExtraversion();
            case 3 -> p.getAgreeableness();
            default -> p.getNeuroticism();
        };
    }

    static String standoutTrait(Personality p) {
        int best = standoutDim(p);
        // Zero deviation counts as the high side, so an exact 0.5 reads as the first phrase.
        float v = dimValue(p, best) - 0.5f;
        return switch (best) {
            case 0 -> v >= 0f ? "curious streak" : "careful way";
            case 1 -> v >= 0f ? "discipline" : "free spirit";
            case 2 -> v >= 0f ? "boldness" : "quiet nature";
            case 3 -> v >= 0f ? "warm heart" : "sharp tongue";
            default -> v >= 0f ? "nervous streak" : "steady nerves";
        };
    }
    
    /** The bond with the partner while the romance stands; null once it has fallen back to SINGLE. */
    private Relationship romance() {
        // Has side effects: a missing partner or relationship resets the state to SINGLE before
        // returning null.
        if (partnerId == null) { marriageState = MarriageState.SINGLE; return null; }

        Relationship rel = social.get(partnerId);
        if (rel == null) { marriageState = MarriageState.SINGLE; partnerId = null; return null; }

        // A collapse also clears partnerId and the state, so callers just stop on null.
        return checkRomanticCollapse(rel) ? null : rel;
    }

    private void pursueInterest() {
        Relationship rel = romance();
        if (rel == null) return;
        
        class_1646 partner = findVillager(partnerId);
        // One spark of joy when they first come together, not a steady drip while they linger.
        boolean nearNow = partner != null && villager.method_5739(partner) < 6;
        if (nearNow) {
            rel.onPositiveInteraction(0.1f);
            // (int)(5 * pacing()) truncates: 5 at pacing 1, 0 at pacing 0.1.
            courtshipTicks += (int)(5 * pacing());
            if (!interestWasNear) emotions.trigger(Emotion.JOY, 0.1f);
        }
        // Updated every call, including when the partner is not found, so leaving and returning
        // fires JOY again.
        interestWasNear = nearNow;
        
        // Strictly above 0.5, whether or not the partner is near; courtshipTicks restarts so
        // courtship is timed from this point.
        if (rel.getAffection() > 0.5f) {
            marriageState = MarriageState.COURTING;
            courtshipTicks = 0;
            announceRomance("is courting", "I can't stop thinking about %p%.");
        }
    }
    
    private void progressCourtship() {
        Relationship rel = romance();
        if (rel == null) return;

        class_1646 partner = findVillager(partnerId);
        if (partner != null && villager.method_5739(partner) < 8) {
            // The cast truncates pacing, so 0.5 would give 0; Math.max keeps the step at least 1.
            courtshipTicks += Math.max(1, (int)pacing());
            
            // Gifts need agreeableness above 0.4 and an expired cooldown; 600 calls is 24000 game
            // ticks between gifts.
            if (giftCooldown <= 0 && personality.getAgreeableness() > 0.4f) {
                rel.onGift(0.2f);
                giftCooldown = 600;
                emotions.trigger(Emotion.JOY, 0.2f);
                
                if (villager.method_37908() instanceof class_3218 serverWorld) {
                    serverWorld.method_65096(net.minecraft.class_2398.field_11201,
                        villager.method_23317(), villager.method_23318() + 2.0, villager.method_23321(),
                        3, 0.5, 0.3, 0.5, 0.0);
                }
            }
            
            villager.method_5988().method_6226(partner, 30f, 30f);
        } else if (partner != null) {
            checkJealousy(partner);
        }
        
        // Tested every call, near or not, so stored progress and affection alone can trigger
        // engagement.
        if (courtshipTicks >= COURTSHIP_THRESHOLD && rel.getAffection() >= MARRIAGE_AFFECTION_THRESHOLD) {
            marriageState = MarriageState.ENGAGED;
            emotions.trigger(Emotion.JOY, 0.8f);
            emotions.trigger(Emotion.ANTICIPATION, 0.6f);
            
            if (villager.method_37908() instanceof class_3218 serverWorld) {
                serverWorld.method_65096(net.minecraft.class_2398.field_11201,
                    villager.method_23317(), villager.method_23318() + 2.5, villager.method_23321(),
                    10, 1.0, 0.5, 1.0, 0.0);
            }
            announceRomance("hopes to marry", "I hope %p% will have me.");
        }
    }
    
    private void prepareWedding() {
        // romance() may reset this villager to SINGLE here, ending the engagement.
        if (romance() == null) return;
        
        class_1646 partner = findVillager(partnerId);
        // Out of findVillager's range, the engagement simply waits.
        if (partner == null) { return; }
        
        // Under 3 the wedding is attempted; otherwise method_6335 is called toward the partner and
        // the check repeats next call.
        if (villager.method_5739(partner) < 3) {
            // Marry only when the partner is also ENGAGED to us, and complete both sides in one step.
            VillagerBrain partnerBrain = SmartVillagerManager.getInstance().getBrain(partner);
            FamilySystem partnerFamily = partnerBrain != null ? partnerBrain.getFamilySystem() : null;
            // After this the partner is MARRIED, so its own prepareWedding does not run a second
            // wedding.
            if (partnerFamily != null && partnerFamily.isEngagedTo(villager.method_5667())) {
                marry();
                partnerFamily.acceptMarriage(villager.method_5667());
            }
        } else {
            villager.method_5942().method_6335(partner, 0.6);
        }
    }
    
    /**
     * The initiating side alone emits particles, logs, writes the Chronicle entry and notifies
     * players; acceptMarriage makes only the state and bond updates.
     */
    private void marry() {
        marriageState = MarriageState.MARRIED;
        marriageDuration = 0;
        birthCooldown = 0; // Start immediately
        emotions.trigger(Emotion.JOY, 1.0f);
        emotions.trigger(Emotion.TRUST, 0.8f);
        
        // getOrCreate covers a partner with no stored relationship; the type becomes
        // ROMANTIC_PARTNER.
        Relationship rel = social.getOrCreate(partnerId);
        rel.setType(Relationship.Type.ROMANTIC_PARTNER);
        rel.onPositiveInteraction(1.0f);

        // Announcements run only on a class_3218 world; elsewhere only state and bond change.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            serverWorld.method_65096(net.minecraft.class_2398.field_11220,
                villager.method_23317(), villager.method_23318() + 2.0, villager.method_23321(),
                30, 2.0, 2.0, 2.0, 0.1);
            serverWorld.method_65096(net.minecraft.class_2398.field_11201,
                villager.method_23317(), villager.method_23318() + 3.0, villager.method_23321(),
                20, 1.5, 1.0, 1.5, 0.0);
            
            String selfName = villager.method_5797() != null ? villager.method_5797().getString() : "A villager";
            class_1646 partnerEntity = findVillager(partnerId);
            String partnerName = (partnerEntity != null && partnerEntity.method_5797() != null) ? partnerEntity.method_5797().getString() : "another villager";
            StarterMod.LOGGER.info("[Wedding] {} married {}.", selfName, partnerName);
            com.example.startermod.villager.village.Chronicle.record(
                com.example.startermod.villager.village.Chronicle.Category.MARRIAGE, villager.method_5667(), partnerId, 1,
                selfName + " and " + partnerName + " were married.");
                    com.example.startermod.villager.diagnostics.Diagnostics.get().event("MARRIAGE", villager, selfName + " wed " + partnerName);
            // Players under 32 from the villager by method_5739 get the chat message.
            for (class_3222 player : serverWorld.method_18456()) {
                if (player.method_5739(villager) < 32) {
                    player.method_7353(
                        class_2561.method_43470("§6§l[Wedding!] §r§6" + selfName + " §7and §6" + partnerName + " §7are married! ❤"), false);
                }
            }

            // Public celebration: everyone close by is lifted
            for (class_1646 neighbor : getNearbyVillagers(16)) {
                // Only neighbours with a registered brain feel the 0.5 joy.
                VillagerBrain nBrain =
                    SmartVillagerManager.getInstance().getBrain(neighbor);
                if (nBrain != null) nBrain.getEmotionState().trigger(Emotion.JOY, 0.5f);
            }
        }
    }
    
    /**
     * Returns true only when a child was created; each early false leaves cooldowns and wantsChild
     * untouched.
     */
    public boolean tryHaveChild() {
        if (marriageState != MarriageState.MARRIED || !wantsChild) return false;
        if (birthCooldown > 0) return false;
        if (partnerId == null) return false;
        // Compared with >=, so reaching maxVillagePopulation already blocks a birth.
        if (SmartVillagerManager.getInstance().getActiveBrainCount() >= SapienceConfig.get().maxVillagePopulation) {
            return false; // population cap reached
        }
        
        class_1646 partner = findVillager(partnerId);
        // The partner must be found and no more than 8 away by method_5739.
        if (partner == null || villager.method_5739(partner) > 8) return false;
        
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            class_1646 child = new class_1646(class_1299.field_6077, serverWorld);
            child.method_5814(villager.method_23317(), villager.method_23318(), villager.method_23321());
            child.method_7217(true);

            serverWorld.method_8649(child);

            // Gentle particles and a sound mark the birth.
            serverWorld.method_65096(net.minecraft.class_2398.field_11201,
                child.method_23317(), child.method_23318() + 0.6, child.method_23321(),
                6, 0.4, 0.3, 0.4, 0.0);
            serverWorld.method_65096(net.minecraft.class_2398.field_11211,
                child.method_23317(), child.method_23318() + 0.6, child.method_23321(),
                8, 0.5, 0.4, 0.5, 0.0);
            serverWorld.method_8396(null, child.method_24515(),
                class_3417.field_19152, class_3419.field_15254, 0.8f, 1.1f);
            
            // Both parents watch the newborn for a moment
            VillagerBrain selfBrainAtBirth = SmartVillagerManager.getInstance().getBrain(villager);
            if (selfBrainAtBirth != null) selfBrainAtBirth.lookAtSustained(child, 60);
            VillagerBrain partnerBrainAtBirth = SmartVillagerManager.getInstance().getBrain(partner);
            if (partnerBrainAtBirth != null) partnerBrainAtBirth.lookAtSustained(child, 60);
            com.example.startermod.villager.diagnostics.Diagnostics.get().event("BIRTH", villager, "a child was born");
            
            SmartVillagerManager manager = SmartVillagerManager.getInstance();
            VillagerBrain partnerBrain = manager.getBrain(partner);

            // The child's personality and genome are each blended from both parents.
            Personality partnerPers = partnerBrain != null ? partnerBrain.getPersonality()
                : Personality.randomize(new java.util.Random(partner.method_5667().hashCode()));
            Genome partnerGenome = partnerBrain != null ? partnerBrain.getGenome()
                : Genome.fromSeed(new java.util.Random(partner.method_5667().hashCode()));

            // Seeded from the child's UUID hash; the genome below uses hash * 31 + 1765, so the
            // two draws use different seeds.
            Personality childPersonality = Personality.blend(personality, partnerPers,
                new java.util.Random(child.method_5667().hashCode()));
            VillagerBrain childBrain = new VillagerBrain(child, childPersonality);

            VillagerBrain selfBrain = manager.getBrain(villager);
            Genome myGenome = selfBrain != null ? selfBrain.getGenome()
                : Genome.fromSeed(new java.util.Random(villager.method_5667().hashCode()));
            childBrain.setGenome(Genome.blend(myGenome, partnerGenome,
                new java.util.Random(child.method_5667().hashCode() * 31L + 1765L)));
            childBrain.getMemoryBank().rememberLocation("home", villager.method_24515());
            // The child's brain is registered under its UUID, so getBrain and hasBrain can find it
            // from here on.
            manager.setBrain(child.method_5667(), childBrain);
            
            // Genetic lineage: the child knows whose blood it carries
            childBrain.getFamilySystem().initParents(villager.method_5667(), partnerId);

            // Inherit a predisposition for both parents' top crafts (not maxed out, but talented)
            if (selfBrain != null) {
                com.example.startermod.villager.skills.SkillSystem selfSkills = selfBrain.getSkillSystem();
                com.example.startermod.villager.skills.SkillType bestSkill = selfSkills.getBestSkill();
                childBrain.getSkillSystem().inheritAptitude(bestSkill, selfSkills.getLevel(bestSkill));
            }

            // Without a registered partner brain the partner gets no child link, no cooldown and
            // no skill inheritance.
            if (partnerBrain != null) {
                partnerBrain.getSocialNetwork().getOrCreate(child.method_5667()).setType(
                    Relationship.Type.FAMILY);
                partnerBrain.getSocialNetwork().getOrCreate(child.method_5667()).onGift(3.0f);
                partnerBrain.getFamilySystem().addChild(child.method_5667());
                // The partner waits the same delay before the next child.
                partnerBrain.getFamilySystem().onPartnerGaveBirth();
                
                // Inherit the partner's top skill as well
                com.example.startermod.villager.skills.SkillSystem partnerSkills = partnerBrain.getSkillSystem();
                com.example.startermod.villager.skills.SkillType partnerBestSkill = partnerSkills.getBestSkill();
                childBrain.getSkillSystem().inheritAptitude(partnerBestSkill, partnerSkills.getLevel(partnerBestSkill));
            }
            
            // The note uses the partner personality chosen above, whether registered or seeded.
            DramaDirector.submit(serverWorld,
                bloodlineBirthNote(villager, personality, partner, partnerPers, childPersonality),
                child.method_23317(), child.method_23318(), child.method_23321(), 34.0);
            
            // This side records the child here; the partner's copy came from addChild.
            children.add(child.method_5667());
            wantsChild = false;
            // Both parents now wait a full childDelay(); the partner got the same through
            // onPartnerGaveBirth.
            birthCooldown = (int)childDelay();
            emotions.trigger(Emotion.JOY, 1.0f);
            emotions.trigger(Emotion.TRUST, 0.5f);
            
            // Add parent relationships
            social.getOrCreate(child.method_5667()).setType(Relationship.Type.FAMILY);
            social.getOrCreate(child.method_5667()).onGift(3.0f);

            if (serverWorld != null) {
                serverWorld.method_65096(net.minecraft.class_2398.field_11211, 
                    child.method_23317(), child.method_23318() + 1.0, child.method_23321(), 
                    15, 1.0, 0.5, 1.0, 0.0);
                
                // Names follow the same placeholder rule as marry().
                String parentAName = villager.method_5797() != null ? villager.method_5797().getString() : "A villager";
                String parentBName = (partner != null && partner.method_5797() != null) ? partner.method_5797().getString() : "their partner";
                StarterMod.LOGGER.info("[Birth] A child was born to {} and {}.", parentAName, parentBName);
                            com.example.startermod.villager.village.Chronicle.record(
                    com.example.startermod.villager.village.Chronicle.Category.BIRTH, villager.method_5667(), partnerId, 1,
                    "A child was born to " + parentAName + " and " + parentBName + ".");
                for (class_3222 player : serverWorld.method_18456()) {
                    if (player.method_5739(villager) < 32) {
                        player.method_7353(
                            class_2561.method_43470("§a§l[Birth!] §r§7A child is born to §a" + parentAName + " §7and §a" + parentBName + "§7! ✨"), false);
                    }
                }

                // Public celebration: everyone close by is lifted
                for (class_1646 neighbor : getNearbyVillagers(16)) {
                    VillagerBrain nBrain =
                        SmartVillagerManager.getInstance().getBrain(neighbor);
                    if (nBrain != null) nBrain.getEmotionState().trigger(Emotion.JOY, 0.3f);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * SINGLE and INTERESTED count as seeking; from COURTING on the villager wants to stay near the
     * partner.
     */
    public boolean shouldSeekPartner() { return marriageState == MarriageState.SINGLE || marriageState == MarriageState.INTERESTED; }
    public boolean shouldBeNearPartner() { return marriageState == MarriageState.COURTING || marriageState == MarriageState.ENGAGED || marriageState == MarriageState.MARRIED; }

    /** The partner is gone: grief for a spouse or fiancé, a mourning cooldown, and singlehood again. */
    public void onPartnerDeath() {
        // Grief only for a fiancé or spouse; losing an interest or courtship resets without it.
        if (marriageState == MarriageState.MARRIED || marriageState == MarriageState.ENGAGED) {
            emotions.trigger(Emotion.SADNESS, 1.0f);
            emotions.trigger(Emotion.ANGER, 0.3f);
            // max keeps a longer heartbreak already running: 600 calls, or 24000 game ticks.
            heartbreakCooldown = Math.max(heartbreakCooldown, MOURNING_COOLDOWN);
            recordBereavement("was left to mourn their partner");
        }
        // The reset runs in every state, so calling this while SINGLE just clears the fields.
        marriageState = MarriageState.SINGLE;
        partnerId = null;
        marriageDuration = 0;
        birthCooldown = 0;
        partnerSeparationTicks = 0;
    }

    public void onChildDeath(UUID childId) {
        // Grief only for an id actually in the list; unknown or repeated ids do nothing.
        if (childId != null && children.remove(childId)) {
            emotions.trigger(Emotion.SADNESS, 1.0f);
            emotions.trigger(Emotion.ANGER, 0.2f);
            recordBereavement("grieves the loss of their child");
        }
    }

    /**
     * Makes a romance public: records it in the Chronicle and shows a speech bubble
     * naming the partner.
     */
    private void announceRomance(String chronicleVerb, String bubble) {
        // Needs a partner and a class_3218 world; otherwise nothing is recorded.
        if (partnerId == null || !(villager.method_37908() instanceof class_3218 serverWorld)) return;
        // Both sides reach the same stage on the same tick; only one of them announces it.
        if (!announcesRomance(villager.method_5667(), partnerId)) return;
        String selfName = villager.method_5797() != null ? villager.method_5797().getString() : "A villager";
        class_1646 partnerEntity = findVillager(partnerId);
        String partnerName = (partnerEntity != null && partnerEntity.method_5797() != null)
            ? partnerEntity.method_5797().getString() : null;
        // Used when the partner is out of findVillager's range or unnamed: the partner brain's
        // name, then "someone".
        if (partnerName == null) {
            VillagerBrain partnerBrain = SmartVillagerManager.getInstance().getBrain(partnerId);
            partnerName = (partnerBrain != null && partnerBrain.getVillagerName() != null
                && !partnerBrain.getVillagerName().isBlank()) ? partnerBrain.getVillagerName() : "someone";
        }
        com.example.startermod.villager.village.Chronicle.record(
            com.example.startermod.villager.village.Chronicle.Category.BOND, villager.method_5667(), partnerId, 1,
            selfName + " " + chronicleVerb + " " + partnerName + ".");
        // The %p% placeholder becomes the partner's name; the bubble is passed 80 and DRAMA
        // priority.
        SpeechBubbles.show(serverWorld, villager,
            bubble.replace("%p%", partnerName), 80,
            SpeechBubbles.Priority.DRAMA);
    }

    // One announcement per bond: the lower-UUID side speaks when both stand at the same stage.
    static boolean announcesRomance(UUID self, UUID partner) {
        // A null on either side returns false; equal UUIDs count as lower. Example: if self sorts
        // before partner, compareTo is negative and self speaks, while the partner's call returns
        // false.
        return partner != null && self != null && self.compareTo(partner) <= 0;
    }

    private void recordBereavement(String phrase) {
        String selfName = villager.method_5797() != null ? villager.method_5797().getString() : "A villager";
        // Logged as a DEATH entry with no second villager and the argument -1.
        com.example.startermod.villager.village.Chronicle.record(
            com.example.startermod.villager.village.Chronicle.Category.DEATH, villager.method_5667(), null,
            -1, selfName + " " + phrase + ".");
    }

    /**
     * Scans the entities in this villager's box grown by 32 and returns the first with a matching
     * UUID, or null.
     */
    private class_1646 findVillager(UUID id) {
        net.minecraft.class_238 box = villager.method_5829().method_1014(32);
        for (net.minecraft.class_1297 entity : villager.method_37908().method_8335(villager, box)) {
            if (entity instanceof class_1646 candidate && candidate.method_5667().equals(id)) return candidate;
        }
        return null;
    }
    
    /**
     * Same box search with the given range; this villager is excluded, so callers never see
     * themselves.
     */
    private List<class_1646> getNearbyVillagers(double range) {
        List<class_1646> result = new ArrayList<>();
        net.minecraft.class_238 box = villager.method_5829().method_1014(range);
        for (net.minecraft.class_1297 entity : villager.method_37908().method_8335(villager, box)) {
            if (entity instanceof class_1646 candidate && candidate != villager) result.add(candidate);
        }
        return result;
    }
    
    public MarriageState getMarriageState() { return marriageState; }
    public UUID getPartnerId() { return partnerId; }
    /**
     * Read-only view; callers cannot change the list through it.
     */
    public List<UUID> getChildren() { return Collections.unmodifiableList(children); }
    public boolean isMarried() { return marriageState == MarriageState.MARRIED; }
    
    /** True while this villager is engaged to {@code who}. */
    public boolean isEngagedTo(UUID who) {
        // False for a null id or any state other than ENGAGED.
        return marriageState == MarriageState.ENGAGED && who != null && who.equals(partnerId);
    }

    /** True while this villager is interested in, courting, or engaged to {@code who}. */
    public boolean isRomanticallyInterestedIn(UUID who) {
        // Excludes MARRIED, so checkJealousy and checkRomanticCollapse do not count a spouse as a
        // romantic interest.
        return who != null && who.equals(partnerId)
            && (marriageState == MarriageState.INTERESTED || marriageState == MarriageState.COURTING
                || marriageState == MarriageState.ENGAGED);
    }

    /** Completes the wedding on this side; called by the partner once they have married. */
    public void acceptMarriage(UUID spouseId) {
        // Sets MARRIED whatever the prior state; counters restart as in marry(), so both spouses
        // start the child delay together.
        this.partnerId = spouseId;
        this.marriageState = MarriageState.MARRIED;
        this.marriageDuration = 0;
        this.birthCooldown = 0;
        emotions.trigger(Emotion.JOY, 1.0f);
        emotions.trigger(Emotion.TRUST, 0.8f);
        Relationship rel = social.getOrCreate(spouseId);
        rel.setType(Relationship.Type.ROMANTIC_PARTNER);
        rel.onPositiveInteraction(1.0f);
    }
    
    public class_2487 toNbt() {
        // Children are written as c0, c1 and so on in a nested compound with a count; a null
        // partner or parent is left out.
        class_2487 nbt = new class_2487();
        nbt.method_10582("state", marriageState.name());
        if (partnerId != null) nbt.method_25927("partner", partnerId);
        nbt.method_10569("courtship", courtshipTicks);
        nbt.method_10569("marriageDuration", marriageDuration);
        nbt.method_10569("heartbreak", heartbreakCooldown);
        nbt.method_10569("separation", partnerSeparationTicks);
        nbt.method_10569("birthCooldown", birthCooldown);
        nbt.method_10569("giftCooldown", giftCooldown);
        nbt.method_10556("wantsChild", wantsChild);
        if (parentA != null) nbt.method_25927("parentA", parentA);
        if (parentB != null) nbt.method_25927("parentB", parentB);
        class_2487 childrenNbt = new class_2487();
        for (int i = 0; i < children.size(); i++) childrenNbt.method_25927("c" + i, children.get(i));
        childrenNbt.method_10569("count", children.size());
        nbt.method_10566("children", childrenNbt);
        return nbt;
    }
    
    /**
     * Ignores null and ids already present.
     */
    public void addChild(UUID childId) {
        if (childId != null && !children.contains(childId)) {
            children.add(childId);
        }
    }

    /** The partner had a child: this villager waits the same delay before the next one. */
    public void onPartnerGaveBirth() {
        // tryHaveChild stays blocked until a later tick() re-evaluates wantsChild and the cooldown
        // runs out.
        wantsChild = false;
        birthCooldown = (int)childDelay();
    }

    /**
     * State, partner and parents keep their current values when their keys are absent; the int and
     * boolean fields are overwritten from the compound.
     */
    public void loadFromNbt(class_2487 nbt) {
        if (nbt.method_10545("state")) {
            // An unrecognised name throws, the exception is ignored, and the current state stays.
            try { marriageState = MarriageState.valueOf(nbt.method_10558("state")); }
            catch (Exception ignored) {}
        }
        if (nbt.method_10545("partner")) partnerId = nbt.method_25926("partner");
        courtshipTicks = nbt.method_10550("courtship");
        marriageDuration = nbt.method_10550("marriageDuration");
        heartbreakCooldown = nbt.method_10550("heartbreak");
        partnerSeparationTicks = nbt.method_10550("separation");
        birthCooldown = nbt.method_10550("birthCooldown");
        giftCooldown = nbt.method_10550("giftCooldown");
        wantsChild = nbt.method_10577("wantsChild");
        if (nbt.method_10545("parentA")) parentA = nbt.method_25926("parentA");
        if (nbt.method_10545("parentB")) parentB = nbt.method_25926("parentB");
        class_2487 childrenNbt = nbt.method_10562("children");
        // Reads consecutive c-keys until one is missing, at most 256, appending them to the
        // current list.
        for (int i = 0; i < 256 && childrenNbt.method_10545("c" + i); i++) {
            children.add(childrenNbt.method_25926("c" + i));
        }
    }
}
