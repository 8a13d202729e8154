// Stand-in for Minecraft's net.minecraft.sound.BlockSoundGroup (intermediary class_2498).
package net.minecraft;

/** The sounds of a block; only the place sound is used. */
public final class class_2498 {
    public static final class_2498 field_11544 = new class_2498(class_3414.method_47908(class_2960.method_60656("block.stone.place")));
    private final class_3414 placeSound;

    private class_2498(class_3414 placeSound) {
        this.placeSound = placeSound;
    }

    /** getPlaceSound */
    public class_3414 method_10598() { return placeSound; }
}
