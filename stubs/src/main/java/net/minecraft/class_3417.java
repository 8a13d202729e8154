// Stand-in for Minecraft's net.minecraft.sound.SoundEvents (intermediary class_3417).
package net.minecraft;

/** The sounds the mod plays. */
public final class class_3417 {
    public static final class_3414 field_14559 = of("block.anvil.use");
    public static final class_3414 field_17265 = of("block.bell.use");
    public static final class_3414 field_14818 = of("entity.generic.swim");
    public static final class_3414 field_14706 = of("entity.player.attack.sweep");
    public static final class_3414 field_14625 = of("entity.player.attack.weak");
    public static final class_3414 field_15175 = of("entity.villager.ambient");
    public static final class_3414 field_19152 = of("entity.villager.celebrate");
    public static final class_3414 field_15008 = of("entity.villager.no");
    public static final class_3414 field_14815 = of("entity.villager.yes");

    private class_3417() {}

    private static class_3414 of(String path) {
        // Makes the sound event without registering it, unlike the game, which registers each in
        // the sound registry.
        return class_3414.method_47908(class_2960.method_60656(path));
    }
}
