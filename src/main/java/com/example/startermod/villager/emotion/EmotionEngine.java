/*
 * Turns perceived stimuli into emotion changes for one villager, and keeps that villager's
 * EmotionState and Personality together. Stimuli arrive through processStimulus, which scales them
 * by reactivity and triggers fixed mixes of emotions. Some stimuli also consult the SocialNetwork
 * to add betrayal, grief or proximity reactions. spreadEmotions pulls the villager toward the
 * strongest emotion shared by nearby villagers. tick drives decay and mood. All changes go into
 * the one EmotionState passed at construction, which getState also exposes.
 */
package com.example.startermod.villager.emotion;

import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.List;
import java.util.UUID;

public class EmotionEngine {
    private final EmotionState state;
    private final Personality personality;

    /**
     * Holds one slot per emotion, indexed by ordinal. It is rewritten at the start of every
     * spreadEmotions call, so its contents only mean anything inside that call.
     */
    private final float[] ambientScratch = new float[Emotion.values().length];
    /**
     * Scales the room's average intensity into the ceiling that contagion may raise this villager
     * to. A room average of 0.4 allows at most 0.24.
     */
    private static final float TRANSMISSION = 0.6f;

    /**
     * If the room's strongest average emotion is below this level, contagion does nothing at all.
     */
    private static final float CONTAGION_ONSET = 0.15f;

    public EmotionEngine(EmotionState state, Personality personality) {
        this.state = state;
        this.personality = personality;
    }

    /**
     * Every reaction is based on the stimulus intensity times the personality's emotional
     * reactivity. For example, an explosion of intensity 1.0 with reactivity 0.8 adds 0.72 FEAR
     * and 0.64 SURPRISE. Each trigger also lowers the triggered emotion's opposite by a quarter of
     * the amount added.
     */
    public void processStimulus(Stimulus stimulus, SocialNetwork socialNetwork) {
        float reactivity = this.personality.getEmotionalReactivity();
        float intensity = stimulus.getIntensity() * reactivity;

        // There is no default branch, so stimulus types not listed here leave the state unchanged.
        // Within a case, the order of triggers matters when they hit opposite emotions, because
        // each one partly undoes the other and clamping happens between them.
        switch(stimulus.getType()) {
            case HOSTILE_ENTITY_NEARBY:
                this.state.trigger(Emotion.FEAR, intensity * (1.0F + this.personality.getAnxietyProneness()));
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.3F);
                break;
            // FEAR and ANGER are opposites. The FEAR trigger first removes 0.175 times intensity
            // from ANGER, and the ANGER trigger then removes 0.125 times intensity from FEAR, so
            // swapping these lines changes the result.
            case PLAYER_ATTACK:
            case HURT:
                this.state.trigger(Emotion.FEAR, intensity * 0.7F);
                this.state.trigger(Emotion.ANGER, intensity * 0.5F);
                this.state.trigger(Emotion.SURPRISE, intensity * 0.3F);
                // The betrayal and grief extras run only when the stimulus names a source entity.
                // They add to the base emotions already triggered above.
                if (stimulus.getSourceEntity() != null) {
                    this.processBetrayal(stimulus.getSourceEntity(), socialNetwork, intensity);
                }
                break;
            case PLAYER_GIFT:
                this.state.trigger(Emotion.JOY, intensity * 0.8F);
                this.state.trigger(Emotion.TRUST, intensity * 0.5F);
                this.state.trigger(Emotion.SURPRISE, intensity * 0.2F);
                break;
            case PLAYER_TRADE:
                this.state.trigger(Emotion.JOY, intensity * 0.3F);
                this.state.trigger(Emotion.TRUST, intensity * 0.2F);
                break;
            case EXPLOSION:
                this.state.trigger(Emotion.FEAR, intensity * 0.9F);
                this.state.trigger(Emotion.SURPRISE, intensity * 0.8F);
                break;
            case FIRE_NEARBY:
                this.state.trigger(Emotion.FEAR, intensity * 0.6F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.3F);
                break;
            case FOOD_NEARBY:
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.4F);
                this.state.trigger(Emotion.JOY, intensity * 0.2F);
                break;
            case VILLAGER_DEATH:
                this.state.trigger(Emotion.SADNESS, intensity * 0.9F);
                this.state.trigger(Emotion.FEAR, intensity * 0.4F);
                if (stimulus.getSourceEntity() != null) {
                    this.processGrief(stimulus.getSourceEntity(), socialNetwork, intensity);
                }
                break;
            case VILLAGER_NEARBY:
                // Joy from company scales with sociability, so a sociability of 0 gives none. The
                // relationship reaction below ignores the stimulus intensity entirely.
                this.state.trigger(Emotion.JOY, intensity * this.personality.getSociability() * 0.2F);
                if (stimulus.getSourceEntity() != null) {
                    this.processEntityProximity(stimulus.getSourceEntity(), socialNetwork);
                }
                break;
            case WEATHER_THUNDER:
                // In several cases FEAR is multiplied by anxiety proneness, so a villager with
                // zero anxiety gets no fear from thunder, night, darkness, alarms, loud sounds or
                // armed players.
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.4F);
                this.state.trigger(Emotion.SURPRISE, intensity * 0.2F);
                break;
            case WEATHER_RAIN:
                this.state.trigger(Emotion.SADNESS, intensity * 0.1F);
                this.state.trigger(Emotion.DISGUST, intensity * 0.1F);
                break;
            case NIGHT_TIME:
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.3F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.1F);
                break;
            case DAY_TIME:
                this.state.trigger(Emotion.JOY, intensity * 0.15F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.1F);
                break;
            case ITEM_ON_GROUND:
                this.state.trigger(Emotion.ANTICIPATION, intensity * this.personality.getCuriosity() * 0.3F);
                break;
            case HEALED:
                this.state.trigger(Emotion.JOY, intensity * 0.6F);
                this.state.trigger(Emotion.TRUST, intensity * 0.3F);
                break;
            case LOUD_SOUND:
                this.state.trigger(Emotion.SURPRISE, intensity * 0.5F);
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.3F);
                break;
            case SOUND_ALARM:
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.4F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.3F);
                this.state.trigger(Emotion.SURPRISE, intensity * 0.2F);
                break;
            case STARTLED:
                this.state.trigger(Emotion.SURPRISE, intensity * 0.9F);
                this.state.trigger(Emotion.FEAR, intensity * 0.5F);
                break;
            case OUTNUMBERED:
                // Fear here never drops below half the intensity. Anxiety proneness 1 raises it to
                // the full intensity.
                this.state.trigger(Emotion.FEAR, intensity * (0.5F + this.personality.getAnxietyProneness() * 0.5F));
                break;
            case ALLY_IN_DISTRESS:
                this.state.trigger(Emotion.FEAR, intensity * 0.3F);
                // Braver villagers build more anticipation here, from 0.3 up to 0.6 times
                // intensity.
                this.state.trigger(Emotion.ANTICIPATION, intensity * (0.3F + this.personality.getBravery() * 0.3F));
                break;
            case INJURED_ALLY:
                this.state.trigger(Emotion.SADNESS, intensity * 0.3F * this.personality.getAgreeableness());
                this.state.trigger(Emotion.TRUST, intensity * 0.1F);
                break;
            case ARMED_PLAYER:
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.3F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.2F);
                break;
            case DARKNESS:
                this.state.trigger(Emotion.FEAR, intensity * this.personality.getAnxietyProneness() * 0.3F);
                break;
            case SMELL_COOKING:
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.4F);
                this.state.trigger(Emotion.JOY, intensity * 0.15F);
                break;
            case SMELL_SMOKE:
                this.state.trigger(Emotion.TRUST, intensity * 0.1F);
                this.state.trigger(Emotion.ANTICIPATION, intensity * 0.1F);
        }

    }

    /**
     * Only an attacker this villager was fond of, with disposition above 0.3, adds sadness and
     * extra anger. Strangers and disliked attackers add nothing beyond the base reaction.
     */
    private void processBetrayal(UUID attacker, SocialNetwork socialNetwork, float intensity) {
        if (socialNetwork != null) {
            Relationship rel = socialNetwork.get(attacker);
            if (rel != null && rel.getOverallDisposition() > 0.3F) {
                this.state.trigger(Emotion.SADNESS, intensity * 0.5F);
                this.state.trigger(Emotion.ANGER, intensity * 0.3F);
            }
        }
    }

    /**
     * Extra grief applies only to a deceased villager with disposition above 0.5. For example,
     * intensity 0.4 and closeness 0.8 add min(1, 0.4 + 0.4) = 0.8 SADNESS and 0.4 × 0.8 × 0.3 =
     * 0.096 ANGER, and trigger still caps the total at 1.
     */
    private void processGrief(UUID deceased, SocialNetwork socialNetwork, float intensity) {
        if (socialNetwork != null) {
            Relationship rel = socialNetwork.get(deceased);
            if (rel != null) {
                float closeness = rel.getOverallDisposition();
                if (closeness > 0.5F) {
                    this.state.trigger(Emotion.SADNESS, Math.min(1.0F, intensity + closeness * 0.5F));
                    this.state.trigger(Emotion.ANGER, intensity * closeness * 0.3F);
                }
            }
        }
    }

    /**
     * Dispositions from -0.3 to 0.3 inclusive produce no reaction. A disposition of 0.6 adds 0.06
     * JOY and 0.03 TRUST, and a disposition of -0.6 adds 0.06 ANGER and 0.03 DISGUST.
     */
    private void processEntityProximity(UUID entityId, SocialNetwork socialNetwork) {
        if (socialNetwork != null) {
            Relationship rel = socialNetwork.get(entityId);
            if (rel != null) {
                float disposition = rel.getOverallDisposition();
                if (disposition > 0.3F) {
                    this.state.trigger(Emotion.JOY, disposition * 0.1F);
                    this.state.trigger(Emotion.TRUST, disposition * 0.05F);
                } else if (disposition < -0.3F) {
                    this.state.trigger(Emotion.ANGER, Math.abs(disposition) * 0.1F);
                    this.state.trigger(Emotion.DISGUST, Math.abs(disposition) * 0.05F);
                }
            }
        }
    }

    // No per-call allocation — emotion totals go into a reused array
    // (ambientScratch), and the room summary is computed from that.
    public void spreadEmotions(List<EmotionState> nearbyVillagerStates) {
        // Returning early on an empty list also prevents dividing by a zero count below.
        if (!nearbyVillagerStates.isEmpty()) {
            // This value is the fraction of the gap that this villager closes in one call. A
            // sociability of 0.5 closes 5%, and zero or negative sociability disables contagion.
            float susceptibility = this.personality.getSociability() * 0.1F;
            if (!(susceptibility <= 0.0F)) {
                // Tally room emotion into the reusable scratch array (zero, sum).
                for (int i = 0; i < this.ambientScratch.length; i++) {
                    this.ambientScratch[i] = 0.0F;
                }

                for (EmotionState other : nearbyVillagerStates) {
                    for (Emotion e : Emotion.values()) {
                        this.ambientScratch[e.ordinal()] += other.getIntensity(e);
                    }
                }

                // Find which emotion the room is most charged with, by average intensity.
                int n = nearbyVillagerStates.size();
                Emotion roomDominant = null;
                float roomLevel = 0.0F;

                // The comparison is strict and starts from 0, so emotions averaging zero are never
                // chosen, and on a tie the earlier emotion in declaration order wins.
                for (Emotion e : Emotion.values()) {
                    float avg = this.ambientScratch[e.ordinal()] / n;
                    if (avg > roomLevel) {
                        roomLevel = avg;
                        roomDominant = e;
                    }
                }

                if (roomDominant == null || roomLevel < CONTAGION_ONSET) return;

                // Approach the room's tone rather than slam straight to it.
                this.state.approachFromContagion(roomDominant, roomLevel * TRANSMISSION, susceptibility);
            }
        }
    }

    public void tick() {
        // Full wellbeing, so joy feeds mood at its normal rate.
        this.tick(1.0F);
    }

    // wellbeing01 damps how much joy feeds into mood.
    public void tick(float wellbeing01) {
        this.state.decay(wellbeing01);
    }

    public EmotionState getState() {
        return this.state;
    }
}
