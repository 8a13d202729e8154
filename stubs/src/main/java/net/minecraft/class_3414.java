// Stand-in for Minecraft's net.minecraft.sound.SoundEvent (intermediary class_3414).
package net.minecraft;

/** A sound, known by its id. */
public final class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) {
        this.id = id;
    }

    /** of(id) */
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }

    /**
     * Only toString is overridden, so two sounds with one id are not equal, unlike Minecraft's
     * record SoundEvent.
     */
    @Override
    public String toString() { return "SoundEvent[" + id + "]"; }
}
