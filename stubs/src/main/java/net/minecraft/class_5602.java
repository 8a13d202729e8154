// Stand-in for Minecraft's net.minecraft.client.render.entity.model.EntityModelLayers (intermediary class_5602).
package net.minecraft;

/** The model layers the mod and the villager renderer use. */
public final class class_5602 {
    /** PLAYER_INNER_ARMOR */
    public static final class_5601 field_27579 = new class_5601("player#inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final class_5601 field_27580 = new class_5601("player#outer_armor");
    /** Villager body, used by the villager renderer stand-in (host name). */
    public static final class_5601 VILLAGER = new class_5601("villager#main");

    private class_5602() {}
}
