/*
 * Holds one villager's short-term emotion intensities and slower-moving mood, each with one slot
 * per Emotion, indexed by ordinal and kept between 0 and 1. trigger and approachFromContagion
 * raise intensities, and decay fades them linearly while folding them into mood as a moving
 * average. The query methods read these arrays to derive a dominant emotion, valence, arousal and
 * compound emotion. toNbt and loadFromNbt store and restore both arrays under each emotion's name.
 */
package com.example.startermod.villager.emotion;

import com.example.startermod.villager.math.ResponseCurve;

import net.minecraft.class_2487;

public class EmotionState {
    /**
     * The enum array is cached once so the per-call loops do not fetch it again.
     */
    private static final Emotion[] VALUES = Emotion.values();
    private final float[] intensities = new float[VALUES.length];
    private final float[] mood = new float[VALUES.length];
    private static final float MOOD_INERTIA = 0.995F;
    private static final float MOOD_INFLUENCE = 0.005F;

    public void trigger(Emotion emotion, float intensity) {
        float current = this.intensities[emotion.ordinal()];
        // Example: triggering JOY by 0.4 from 0.8 caps JOY at 1.0 and lowers SADNESS by 0.1,
        // stopping at 0.
        this.intensities[emotion.ordinal()] = Math.min(1.0F, current + intensity);
        Emotion opposite = emotion.getOpposite();
        float oppCurrent = this.intensities[opposite.ordinal()];
        this.intensities[opposite.ordinal()] = Math.max(0.0F, oppCurrent - intensity * 0.25F);
    }

    // Emotional contagion approaches the room's tone rather than slamming to
    // it, unlike `trigger`, which reacts to something that happened directly.
    //
    // `ceiling`: contagion never pushes a feeling past this.
    // `fraction`: how far this particular villager gets there — their
    // susceptibility to what's around them.
    public void approachFromContagion(Emotion emotion, float ceiling, float fraction) {
        float current = this.intensities[emotion.ordinal()];
        // This path never lowers a feeling; if the current value is already at or above the
        // ceiling, it is left alone.
        if (current >= ceiling) return;

        float f = Math.max(0.0F, Math.min(1.0F, fraction));
        float next = current + (ceiling - current) * f;
        this.intensities[emotion.ordinal()] = Math.min(ceiling, next);
    }

    public void decay() {
        this.decay(1.0F);
    }

    // Joy's inflow into mood scales with wellbeing01 (0..1; 1 = fine).
    // All other emotions feed mood at a fixed rate.
    public void decay(float wellbeing01) {
        // Wellbeing is clamped into 0 to 1, so out-of-range values act as the nearest bound.
        float w = Math.max(0.0F, Math.min(1.0F, wellbeing01));

        for (Emotion e : VALUES) {
            int i = e.ordinal();
            float current = this.intensities[i];
            if (current > 0.0F) {
                float decayed = current - e.getDecayRate();
                this.intensities[i] = Math.max(0.0F, decayed);
            }

            float currentMood = this.mood[i];
            // Mood is fed from the intensity after this step's decay. For example, FEAR at 0.5
            // decays to 0.42, and a mood of 0 then becomes 0.0021.
            float influence = this.intensities[i] * MOOD_INFLUENCE;
            if (e == Emotion.JOY) influence *= w; // the only damped inflow

            float newMood = currentMood * MOOD_INERTIA + influence;
            this.mood[i] = Math.min(1.0F, newMood);
        }
    }

    public float getIntensity(Emotion emotion) {
        return this.intensities[emotion.ordinal()];
    }

    public float getMood(Emotion emotion) {
        return this.mood[emotion.ordinal()];
    }

    public Emotion getDominantEmotion() {
        // Ties go to the earlier emotion. The JOY default is never returned on its own, because
        // any result at or below 0.05 gives null.
        Emotion dominant = Emotion.JOY;
        float highest = 0.0F;

        for(Emotion e : VALUES) {
            float v = this.intensities[e.ordinal()];
            if (v > highest) {
                highest = v;
                dominant = e;
            }
        }

        return highest > 0.05F ? dominant : null;
    }

    public Emotion getDominantMood() {
        Emotion dominant = Emotion.JOY;
        float highest = 0.0F;

        for(Emotion e : VALUES) {
            float v = this.mood[e.ordinal()];
            if (v > highest) {
                highest = v;
                dominant = e;
            }
        }

        // Mood uses a lower cutoff than intensity because it builds slowly.
        return highest > 0.02F ? dominant : null;
    }

    public float getValence() {
        float positive = this.intensities[Emotion.JOY.ordinal()] + this.intensities[Emotion.TRUST.ordinal()];
        float negative = this.intensities[Emotion.SADNESS.ordinal()] + this.intensities[Emotion.FEAR.ordinal()] + this.intensities[Emotion.ANGER.ordinal()] + this.intensities[Emotion.DISGUST.ordinal()];
        // Dividing by at least 1 keeps small totals from being inflated: JOY 0.3 and FEAR 0.1 give
        // 0.2, not 0.5. Larger totals are normalised into the range -1 to 1. SURPRISE and
        // ANTICIPATION count on neither side.
        return (positive - negative) / Math.max(1.0F, positive + negative);
    }

    public float getArousal() {
        float high = this.intensities[Emotion.FEAR.ordinal()] + this.intensities[Emotion.ANGER.ordinal()] + this.intensities[Emotion.SURPRISE.ordinal()] + this.intensities[Emotion.JOY.ordinal()];
        float low = this.intensities[Emotion.SADNESS.ordinal()] + this.intensities[Emotion.TRUST.ordinal()];
        // Uses the same normalisation as valence. DISGUST and ANTICIPATION are left out of both
        // sums.
        return (high - low) / Math.max(1.0F, high + low);
    }

    // Expression masking: only fear and sadness can be hidden.
    public static final float MASK_DEPTH = 0.85f;

    // What gets shown: the felt intensity, scaled down by composure, but only
    // for fear and sadness — everything else shows at its honest level.
    public static float expressedIntensity(Emotion e, float felt, float composure) {
        if (e != Emotion.FEAR && e != Emotion.SADNESS) return felt;
        float c = Math.max(0.0F, Math.min(1.0F, composure));
        // Full composure leaves 15% showing. Felt 0.8 with composure 0.5 shows 0.8 × (1 − 0.425) =
        // 0.46.
        return felt * (1.0F - c * MASK_DEPTH);
    }

    public float getOverallIntensity() {
        float total = 0.0F;

        for(float v : this.intensities) {
            total += v;
        }

        // The result is the mean over all eight emotions, so isCalm requires the intensities to
        // sum to less than 0.8.
        return total / (float)VALUES.length;
    }

    public boolean isCalm() {
        return this.getOverallIntensity() < 0.1F;
    }

    public boolean isDistressed() {
        return this.intensities[Emotion.FEAR.ordinal()] > 0.5F || this.intensities[Emotion.SADNESS.ordinal()] > 0.6F || this.intensities[Emotion.ANGER.ordinal()] > 0.6F;
    }

    public Emotion.CompoundEmotion getCompoundEmotion() {
        Emotion first = null;
        Emotion second = null;
        float firstVal = 0.0F;
        float secondVal = 0.0F;

        // Single pass that tracks the two highest intensities. A value equal to the current top
        // goes into second place.
        for(Emotion e : VALUES) {
            float v = this.intensities[e.ordinal()];
            if (v > firstVal) {
                second = first;
                secondVal = firstVal;
                first = e;
                firstVal = v;
            } else if (v > secondVal) {
                second = e;
                secondVal = v;
            }
        }

        // Both thresholds must pass, and even then only the pairs listed in Emotion.blendWith give
        // a result; any other pair yields null.
        return first != null && second != null && firstVal > 0.3F && secondVal > 0.2F ? first.blendWith(second) : null;
    }

    /**
     * Writes two nested class_2487 objects, "intensities" and "mood", each holding one value per
     * emotion under the emotion's name.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2487 intensityNbt = new class_2487();
        class_2487 moodNbt = new class_2487();

        for(Emotion e : VALUES) {
            intensityNbt.method_10548(e.name(), this.intensities[e.ordinal()]);
            moodNbt.method_10548(e.name(), this.mood[e.ordinal()]);
        }

        nbt.method_10566("intensities", intensityNbt);
        nbt.method_10566("mood", moodNbt);
        return nbt;
    }

    public static EmotionState fromNbt(class_2487 nbt) {
        EmotionState state = new EmotionState();
        state.loadFromNbt(nbt);
        return state;
    }

    /**
     * A key missing from either tag leaves that slot unchanged; on a state fresh from fromNbt,
     * that slot is still the array default of 0. Values that are present pass through
     * ResponseCurve.clamp01 before being stored.
     */
    public void loadFromNbt(class_2487 nbt) {
        class_2487 intensityNbt = nbt.method_10562("intensities");
        class_2487 moodNbt = nbt.method_10562("mood");

        for(Emotion e : VALUES) {
            if (intensityNbt.method_10545(e.name())) {
                this.intensities[e.ordinal()] = ResponseCurve.clamp01(intensityNbt.method_10583(e.name()));
            }

            if (moodNbt.method_10545(e.name())) {
                this.mood[e.ordinal()] = ResponseCurve.clamp01(moodNbt.method_10583(e.name()));
            }
        }

    }
}
