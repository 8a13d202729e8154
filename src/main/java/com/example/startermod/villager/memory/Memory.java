/*
 * Holds one remembered event: fixed details, plus a strength that decay lowers and reinforce
 * raises, and a recall count. Strength starts between 0.5 and 1.0 depending on emotional
 * intensity, and isForgotten reports once decay has driven it to zero. isLongTermWorthy and
 * getImportance combine intensity, recalls and strength into decisions. toNbt and fromNbt use the
 * same keys; optional fields are left out when null and loaded numbers are clamped back into
 * range.
 */
package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

public class Memory {
    private final MemoryType type;
    private final String description;
    private final long timestamp;
    private final class_2338 location;
    private final UUID relatedEntity;
    private final Emotion emotionalTag;
    private final float emotionalIntensity;
    private float strength; // 0.0 to 1.0
    private int recallCount;

    public Memory(MemoryType type, String description, long timestamp, class_2338 location,
                  UUID relatedEntity, Emotion emotionalTag, float emotionalIntensity) {
        this.type = type;
        this.description = description;
        this.timestamp = timestamp;
        this.location = location;
        this.relatedEntity = relatedEntity;
        this.emotionalTag = emotionalTag;
        // Clamping here bounds every value derived from intensity below, e.g. an input of 1.5 is
        // stored as 1.0.
        this.emotionalIntensity = ResponseCurve.clamp01(emotionalIntensity);
        // Emotionally intense memories start stronger.
        this.strength = 0.5f + this.emotionalIntensity * 0.5f;
        this.recallCount = 0;
    }

    // Priority = emotional intensity plus how often the memory has been recalled.
    public float getImportance() {
        // The recall share saturates at 10 recalls, so the result stays within [0, 1]; intensity
        // 0.5 with 3 recalls gives 0.3 + 0.12 = 0.42.
        return emotionalIntensity * 0.6f + Math.min(1.0f, recallCount * 0.1f) * 0.4f;
    }

    public void decay(float amount) {
        // An amount larger than the remaining strength lands exactly on 0, which isForgotten
        // counts as forgotten.
        this.strength = Math.max(0, this.strength - amount);
    }

    // Raises the strength to at least the given floor without otherwise reinforcing it.
    public void floorStrength(float min) {
        if (this.strength < min) {
            this.strength = min;
        }
    }

    public void reinforce() {
        // The count still rises when strength is already capped at 1.0, so importance keeps
        // growing up to 10 recalls.
        this.strength = Math.min(1.0f, this.strength + 0.1f);
        this.recallCount++;
    }

    public boolean isForgotten() {
        return this.strength <= 0;
    }

    // Only memories that are emotionally vivid, frequently recalled, or still
    // strong get promoted to long-term storage. Pure routine noise stays short-term.
    public boolean isLongTermWorthy() {
        // Any one condition is enough; intensity 0.3, one recall and strength 0.65 fails all
        // three.
        return emotionalIntensity > 0.5f || recallCount >= 3 || strength > 0.7f;
    }

    public MemoryType getType() { return type; }
    public String getDescription() { return description; }
    public long getTimestamp() { return timestamp; }
    public class_2338 getLocation() { return location; }
    public UUID getRelatedEntity() { return relatedEntity; }
    public Emotion getEmotionalTag() { return emotionalTag; }
    public float getEmotionalIntensity() { return emotionalIntensity; }
    public float getStrength() { return strength; }
    public int getRecallCount() { return recallCount; }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("type", type.name());
        nbt.method_10582("desc", description);
        nbt.method_10544("time", timestamp);
        // Absent optional fields are simply not written; fromNbt checks each key and passes null
        // when it is missing.
        if (location != null) nbt.method_10544("loc", location.method_10063());
        if (relatedEntity != null) nbt.method_25927("entity", relatedEntity);
        if (emotionalTag != null) nbt.method_10582("emotion", emotionalTag.name());
        nbt.method_10548("emoIntensity", emotionalIntensity);
        nbt.method_10548("strength", strength);
        nbt.method_10569("recalls", recallCount);
        return nbt;
    }

    public static Memory fromNbt(class_2487 nbt) {
        // The constructor recomputes strength from intensity and zeroes the recall count, so the
        // saved values must be restored after it.
        Memory m = new Memory(
                MemoryType.valueOf(nbt.method_10558("type")),
                nbt.method_10558("desc"),
                nbt.method_10537("time"),
                nbt.method_10545("loc") ? class_2338.method_10092(nbt.method_10537("loc")) : null,
                nbt.method_10545("entity") ? nbt.method_25926("entity") : null,
                nbt.method_10545("emotion") ? Emotion.valueOf(nbt.method_10558("emotion")) : null,
                // Clamped so corrupt data can't push it outside [0, 1].
                ResponseCurve.clamp01(nbt.method_10583("emoIntensity"))
        );
        m.strength = ResponseCurve.clamp01(nbt.method_10583("strength"));
        // A negative saved recall count is raised to 0.
        m.recallCount = Math.max(0, nbt.method_10550("recalls"));
        return m;
    }
}
