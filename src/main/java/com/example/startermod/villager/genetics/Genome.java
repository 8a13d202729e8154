/*
 * Holds two heritable traits, hue and vigor, each clamped into 0..1 with NaN replaced by 0.5, and
 * derives display values from them. New genomes come from a random seed or from blending two
 * parents, where each trait is the parents' average plus small Gaussian noise. The traits map to
 * an 8-bit color value, a cosine warmth score, named bands and a decay factor, and round-trip
 * through class_2487 under the keys "hue" and "vigor".
 */
package com.example.startermod.villager.genetics;

import java.util.Random;

import net.minecraft.class_2487;

public class Genome {
    private final float hue;
    private final float vigor;

    public Genome(float hue) {
        this(hue, 0.5f);
    }

    public Genome(float hue, float vigor) {
        this.hue = clamp(hue);
        this.vigor = clamp(vigor);
    }

    public float getHue() {
        return hue;
    }

    public float getVigor() {
        return vigor;
    }

    public static Genome fromSeed(Random random) {
        return new Genome((float) random.nextDouble(), (float) random.nextDouble());
    }

    public static Genome blend(Genome a, Genome b, Random random) {
        return new Genome(
            inherit(a.hue, b.hue, random),
            inherit(a.vigor, b.vigor, random)
        );
    }

    private static float inherit(float a, float b, Random random) {
        float parentAvg = (a + b) / 2.0f;
        // The noise has a standard deviation of 0.045; for example, parents 0.2 and 0.4 average
        // 0.3, and a Gaussian draw of 1.0 gives 0.345 before clamping.
        return clamp(parentAvg + (float) (random.nextGaussian() * 0.045));
    }

    private static float clamp(float v) {
        if (Float.isNaN(v)) return 0.5f;
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    public int packColor() {
        // Hue 0.5 gives round(127.5) = 128, and hue 1.0 gives 255.
        return Math.round(clamp(hue) * 255.0f) & 0xFF;
    }

    public float warmth() {
        return warmth(hue);
    }

    public static float warmth(float hue) {
        // Peaks at 1 for hue 0 or 1 and bottoms out at 0 for hue 0.5, so the scale wraps around;
        // hue 0.25 gives 0.5.
        return (float) ((Math.cos(clamp(hue) * 2.0 * Math.PI) + 1.0) * 0.5);
    }

    public String hueName() {
        float h = clamp(hue);
        // Rust covers both ends of the wrapped hue scale.
        if (h < 0.045f || h >= 0.96f) return "rust";
        if (h < 0.11f) return "amber";
        if (h < 0.19f) return "gold";
        if (h < 0.30f) return "olive";
        if (h < 0.42f) return "sage";
        if (h < 0.54f) return "teal";
        if (h < 0.66f) return "sky";
        if (h < 0.78f) return "indigo";
        if (h < 0.88f) return "violet";
        return "rose";
    }

    public float vigorDecayFactor() {
        // Runs from 1.0 at vigor 0 down to 0.85 at vigor 1.
        return 1.0f - clamp(vigor) * 0.15f;
    }

    public String vigorName() {
        float v = clamp(vigor);
        if (v < 0.25f) return "frail";
        if (v < 0.5f) return "wiry";
        if (v < 0.75f) return "sturdy";
        return "hardy";
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("hue", hue);
        nbt.method_10548("vigor", vigor);
        return nbt;
    }

    /**
     * A missing key falls back to 0.5, and the constructor clamps whatever value is stored.
     */
    public static Genome fromNbt(class_2487 nbt) {
        return new Genome(
            nbt.method_10545("hue") ? nbt.method_10583("hue") : 0.5f,
            nbt.method_10545("vigor") ? nbt.method_10583("vigor") : 0.5f
        );
    }
}
