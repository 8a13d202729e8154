/*
 * Defines eight basic emotions, each with a fixed per-decay-step fade rate, a display adjective
 * and a paired opposite. It also maps certain pairs of emotions to a compound emotion.
 * EmotionState uses the opposite pairing to damp one feeling when its counterpart is triggered,
 * and uses the blend table to name the mood formed by the two strongest feelings.
 */
package com.example.startermod.villager.emotion;

public enum Emotion {
    JOY(0.05f),
    SADNESS(0.02f),
    FEAR(0.08f),
    ANGER(0.04f),
    DISGUST(0.03f),
    SURPRISE(0.15f),
    TRUST(0.01f),
    ANTICIPATION(0.06f);
    /**
     * Amount subtracted from an intensity on each EmotionState.decay call. For example, SURPRISE
     * at 0.15 takes a full 1.0 to zero in seven calls, while TRUST at 0.01 needs a hundred.
     */
    private final float decayRate;

    Emotion(float decayRate) {
        this.decayRate = decayRate;
    }

    public float getDecayRate() {
        return this.decayRate;
    }

    public String adjective() {
        return switch (this) {
            case JOY -> "happy";
            case SADNESS -> "sad";
            case FEAR -> "afraid";
            case ANGER -> "angry";
            case DISGUST -> "disgusted";
            case SURPRISE -> "shaken";
            case TRUST -> "safe";
            case ANTICIPATION -> "on edge";
        };
    }

    /**
     * Pairs are symmetric: each emotion's opposite maps back to it, so triggering either side of a
     * pair suppresses the other.
     */
    public Emotion getOpposite() {
        return switch (this) {
            case JOY -> SADNESS;
            case SADNESS -> JOY;
            case FEAR -> ANGER;
            case ANGER -> FEAR;
            case DISGUST -> TRUST;
            case SURPRISE -> ANTICIPATION;
            case TRUST -> DISGUST;
            case ANTICIPATION -> SURPRISE;
        };
    }

    /**
     * Order of the two emotions does not matter, since each pair is checked both ways. Only eight
     * specific pairs blend; any other pair, including an emotion paired with itself, returns null.
     */
    public CompoundEmotion blendWith(Emotion other) {
        if (this == JOY && other == TRUST || this == TRUST && other == JOY) {
            return CompoundEmotion.LOVE;
        } else if (this == TRUST && other == FEAR || this == FEAR && other == TRUST) {
            return CompoundEmotion.SUBMISSION;
        } else if (this == FEAR && other == SURPRISE || this == SURPRISE && other == FEAR) {
            return CompoundEmotion.AWE;
        } else if (this == SURPRISE && other == SADNESS || this == SADNESS && other == SURPRISE) {
            return CompoundEmotion.DISAPPROVAL;
        } else if (this == SADNESS && other == DISGUST || this == DISGUST && other == SADNESS) {
            return CompoundEmotion.REMORSE;
        } else if (this == DISGUST && other == ANGER || this == ANGER && other == DISGUST) {
            return CompoundEmotion.CONTEMPT;
        } else if (this == ANGER && other == ANTICIPATION || this == ANTICIPATION && other == ANGER) {
            return CompoundEmotion.AGGRESSIVENESS;
        } else {
            return this == ANTICIPATION && other == JOY || this == JOY && other == ANTICIPATION ? CompoundEmotion.OPTIMISM : null;
        }
    }

    public static enum CompoundEmotion {
        LOVE,
        SUBMISSION,
        AWE,
        DISAPPROVAL,
        REMORSE,
        CONTEMPT,
        AGGRESSIVENESS,
        OPTIMISM;

        private CompoundEmotion() {
        }
    }
}
