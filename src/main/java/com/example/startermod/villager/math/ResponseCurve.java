package com.example.startermod.villager.math;

/**
 * Small bag of response-curve shaping functions. Curves map a [0, 1] input to a [0, 1]
 * output so values can behave non-linearly (saturating, accelerating, or suppressing)
 * instead of as straight lines.
 *
 * <p>The unit-range functions clamp their input to [0, 1] and return a value in [0, 1];
 * {@link #clamp(float, float, float)} clamps into the given range and
 * {@link #logistic(float, float, float)} runs over any real-valued input.</p>
 */
public final class ResponseCurve {
    private ResponseCurve() {
    }

    /**
     * NaN maps to 0 instead of slipping through both comparisons, so a bad input can never carry
     * NaN into strengths or intensities.
     */
    public static float clamp01(float x) {
        return Float.isNaN(x) ? 0.0f : (x < 0.0f ? 0.0f : (x > 1.0f ? 1.0f : x));
    }

    /** Clamp {@code x} into [lo, hi]. */
    public static float clamp(float x, float lo, float hi) {
        // NaN maps to lo, matching clamp01's choice of the lower bound.
        return Float.isNaN(x) ? lo : (x < lo ? lo : (x > hi ? hi : x));
    }

    /** Identity on a clamped input. */
    public static float linear(float x) {
        return clamp01(x);
    }

    /** Quadratic ease-in: {@code x * x}. Slow start, accelerating toward 1. */
    public static float quadratic(float x) {
        float c = clamp01(x);
        return c * c;
    }

    /** Inverse: {@code 1 - x}. */
    public static float inverse(float x) {
        return 1.0f - clamp01(x);
    }

    /**
     * Standard logistic (sigmoid) centered at {@code x0} with steepness {@code k}:
     * {@code 1 / (1 + e^(-k(x - x0)))}. Output is in [0, 1].
     */
    public static float logistic(float x, float x0, float k) {
        // Input is not clamped. x == x0 gives 0.5, and a negative k turns the rising curve into a
        // falling one.
        return 1.0f / (1.0f + (float) Math.exp(-k * (x - x0)));
    }
}
