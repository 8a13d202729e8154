package com.example.startermod.villager.personality;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * The Big Five personality model, stored as floats in [0, 1].
 */
public class Personality {

    /** 0 = conventional/practical, 1 = curious/imaginative */
    private float openness;
    /** 0 = impulsive/chaotic, 1 = disciplined/reliable */
    private float conscientiousness;
    /** 0 = shy/quiet, 1 = bold/gregarious */
    private float extraversion;
    /** 0 = hostile/antagonistic, 1 = friendly/compassionate */
    private float agreeableness;
    /** 0 = calm/stable, 1 = anxious/volatile */
    private float neuroticism;

    public Personality(float openness, float conscientiousness, float extraversion,
                       float agreeableness, float neuroticism) {
        // Every construction path clamps, so all five fields stay in [0, 1]. This includes
        // profiles blended from parents and values read from NBT.
        this.openness = clamp(openness);
        this.conscientiousness = clamp(conscientiousness);
        this.extraversion = clamp(extraversion);
        this.agreeableness = clamp(agreeableness);
        this.neuroticism = clamp(neuroticism);
    }

    /** Nudge traits by the given deltas, keeping each within [0, 1]. */
    public void drift(float dOpenness, float dConscientiousness, float dExtraversion,
                      float dAgreeableness, float dNeuroticism) {
        this.openness = clamp(openness + dOpenness);
        this.conscientiousness = clamp(conscientiousness + dConscientiousness);
        this.extraversion = clamp(extraversion + dExtraversion);
        this.agreeableness = clamp(agreeableness + dAgreeableness);
        this.neuroticism = clamp(neuroticism + dNeuroticism);
    }

    /** Random profile, centered on 0.5 with plenty of individual variation. */
    public static Personality randomize(Random random) {
        return new Personality(
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random));
    }

    private static float gaussianTrait(Random random) {
        // The standard deviation is 0.2 around 0.5. A draw of +1.0 gives 0.7, and draws beyond
        // ±2.5 are clamped to 0 or 1.
        return clamp((float) (0.5 + random.nextGaussian() * 0.2));
    }

    /**
     * A personality blended from two parents. Each trait is the parental average
     * plus a small random drift, so siblings of the same parents still differ.
     */
    public static Personality blend(Personality a, Personality b, Random random) {
        return new Personality(
                inherit(a.openness, b.openness, random),
                inherit(a.conscientiousness, b.conscientiousness, random),
                inherit(a.extraversion, b.extraversion, random),
                inherit(a.agreeableness, b.agreeableness, random),
                inherit(a.neuroticism, b.neuroticism, random));
    }

    private static float inherit(float a, float b, Random random) {
        float parentAvg = (a + b) / 2f;
        // Drift has a standard deviation of 0.045. Parents at 0.8 and 0.4 give a child near 0.6,
        // usually within about ±0.09.
        return clamp(parentAvg + (float) (random.nextGaussian() * 0.045));
    }

    private static float clamp(float value) {
        // Math.min and Math.max pass NaN through, so without this check NaN would escape the [0,
        // 1] range. It maps to the neutral midpoint instead.
        if (Float.isNaN(value)) return 0.5f;
        return Math.max(0f, Math.min(1f, value));
    }

    // --- Raw traits ---
    public float getOpenness() { return openness; }
    public float getConscientiousness() { return conscientiousness; }
    public float getExtraversion() { return extraversion; }
    public float getAgreeableness() { return agreeableness; }
    public float getNeuroticism() { return neuroticism; }

    // --- Derived dispositions ---

    /** How sharply something can mark a villager. Neuroticism dominates; low
     *  agreeableness adds a hair-trigger, extraversion carries the feeling. */
    public float getEmotionalReactivity() {
        // The weights in every derived disposition sum to 1. With all traits in [0, 1], each
        // result also stays in [0, 1].
        return neuroticism * 0.6f + (1 - agreeableness) * 0.2f + extraversion * 0.2f;
    }

    /** Mostly openness, with some extraversion. */
    public float getCuriosity() {
        return openness * 0.7f + extraversion * 0.3f;
    }

    /** Fear threshold. Low neuroticism -> hard to scare. */
    public float getBravery() {
        return (1 - neuroticism) * 0.5f + extraversion * 0.3f + openness * 0.2f;
    }

    /** Willingness to approach, chat, or follow. */
    public float getSociability() {
        return extraversion * 0.6f + agreeableness * 0.4f;
    }

    /** Mostly conscientiousness, helped by practicality and agreeableness. */
    public float getWorkEthic() {
        return conscientiousness * 0.7f + (1 - openness) * 0.15f + agreeableness * 0.15f;
    }

    /** How readily they believe a player's word and follow their lead. */
    public float getTrustingness() {
        return agreeableness * 0.6f + (1 - neuroticism) * 0.4f;
    }

    /** Open and undisciplined: imaginative and unbound by routine. */
    public float getCreativity() {
        return openness * 0.7f + (1 - conscientiousness) * 0.3f;
    }

    /** Assertive, organized, emotionally steady: someone others follow. */
    public float getLeadership() {
        // For example, E=0.8, C=0.7, A=0.5, N=0.2 gives 0.32 + 0.21 + 0.075 + 0.12 = 0.725, just
        // over the 0.72 cutoff for BORN_LEADER.
        return extraversion * 0.4f + conscientiousness * 0.3f + (1 - agreeableness) * 0.15f
                + (1 - neuroticism) * 0.15f;
    }

    /** Mostly neuroticism, with some introversion. */
    public float getAnxietyProneness() {
        return neuroticism * 0.7f + (1 - extraversion) * 0.3f;
    }

    /** Scattered and quick to act. */
    public float getImpulsiveness() {
        return (1 - conscientiousness) * 0.5f + extraversion * 0.3f + neuroticism * 0.2f;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // These single-letter keys are the saved format, and fromNbt reads the same keys. Renaming
        // one resets that trait to 0.5 on older saves.
        nbt.method_10548("O", openness);
        nbt.method_10548("C", conscientiousness);
        nbt.method_10548("E", extraversion);
        nbt.method_10548("A", agreeableness);
        nbt.method_10548("N", neuroticism);
        return nbt;
    }

    public static Personality fromNbt(class_2487 nbt) {
        // A trait whose key check fails falls back to 0.5. The constructor clamps whatever is
        // read.
        return new Personality(
                nbt.method_10545("O") ? nbt.method_10583("O") : 0.5f,
                nbt.method_10545("C") ? nbt.method_10583("C") : 0.5f,
                nbt.method_10545("E") ? nbt.method_10583("E") : 0.5f,
                nbt.method_10545("A") ? nbt.method_10583("A") : 0.5f,
                nbt.method_10545("N") ? nbt.method_10583("N") : 0.5f);
    }

    @Override
    public String toString() {
        return String.format("Personality[O=%.2f C=%.2f E=%.2f A=%.2f N=%.2f]",
                openness, conscientiousness, extraversion, agreeableness, neuroticism);
    }
}
