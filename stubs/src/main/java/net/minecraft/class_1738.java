// Stand-in for Minecraft's net.minecraft.item.ArmorItem (intermediary class_1738).
package net.minecraft;

import java.util.Optional;

/** An armour piece: equippable in one slot, drawn with its material's equipment asset. */
public class class_1738 extends class_1792 {
    private static final class_5321<class_2378<class_10394>> ASSETS = class_5321.method_29180(class_2960.method_60656("equipment_asset"));

    class_1738(class_1304 slot, String material) {
        super(1);
        // Vanilla armour also gets attribute modifiers.
        with(class_9334.field_54196, new class_10192(slot,
            Optional.of(class_5321.method_29179(ASSETS, class_2960.method_60656(material)))));
    }
}
