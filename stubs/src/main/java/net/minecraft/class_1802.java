// Stand-in for Minecraft's net.minecraft.item.Items (intermediary class_1802).
package net.minecraft;

/** The items; each registers itself in class_7923.field_41178 (Registries.ITEM) under "minecraft:<path>". */
public final class class_1802 {
    public static final class_1792 field_8162 = reg("air", new class_1792(64));

    public static final class_1792 field_8583 = block("oak_log", class_2246.field_10431);
    public static final class_1792 field_8118 = block("oak_planks", class_2246.field_10161);
    public static final class_1792 field_8684 = block("spruce_log", class_2246.field_10037);
    public static final class_1792 field_8113 = block("spruce_planks", class_2246.field_9975);
    public static final class_1792 field_8170 = block("birch_log", class_2246.field_10511);
    public static final class_1792 field_8191 = block("birch_planks", class_2246.field_10148);
    public static final class_1792 field_8125 = block("jungle_log", class_2246.field_10306);
    public static final class_1792 field_8842 = block("jungle_planks", class_2246.field_10334);
    public static final class_1792 field_8820 = block("acacia_log", class_2246.field_10533);
    public static final class_1792 field_8651 = block("acacia_planks", class_2246.field_10218);
    public static final class_1792 field_8652 = block("dark_oak_log", class_2246.field_10010);
    public static final class_1792 field_8404 = block("dark_oak_planks", class_2246.field_10075);
    public static final class_1792 field_37512 = block("mangrove_log", class_2246.field_37545);
    public static final class_1792 field_37507 = block("mangrove_planks", class_2246.field_37577);
    public static final class_1792 field_42692 = block("cherry_log", class_2246.field_42729);
    public static final class_1792 field_42687 = block("cherry_planks", class_2246.field_42751);
    public static final class_1792 field_20391 = block("stone", class_2246.field_10340);
    public static final class_1792 field_20412 = block("cobblestone", class_2246.field_10445);
    public static final class_1792 field_28866 = block("deepslate", class_2246.field_28888);
    public static final class_1792 field_29025 = block("cobbled_deepslate", class_2246.field_29031);
    public static final class_1792 field_20394 = block("granite", class_2246.field_10474);
    public static final class_1792 field_20401 = block("diorite", class_2246.field_10508);
    public static final class_1792 field_20407 = block("andesite", class_2246.field_10115);
    public static final class_1792 field_27021 = block("tuff", class_2246.field_27165);
    public static final class_1792 field_20395 = block("stone_bricks", class_2246.field_10056);
    public static final class_1792 field_8536 = block("bookshelf", class_2246.field_10504);
    public static final class_1792 field_8810 = block("torch", class_2246.field_10336);
    public static final class_1792 field_8317 = block("wheat_seeds", class_2246.field_10293);
    public static final class_1792 field_17535 = block("oak_sapling", class_2246.field_10394);
    public static final class_1792 field_17536 = block("spruce_sapling", class_2246.field_10217);
    public static final class_1792 field_17537 = block("birch_sapling", class_2246.field_10575);

    public static final class_1792 field_8229 = food("bread", 5, 6.0f);
    public static final class_1792 field_8046 = food("beef", 3, 1.8f);
    public static final class_1792 field_8176 = food("cooked_beef", 8, 12.8f);
    /**
     * Both golden apples get only nutrition and saturation from food(), so unlike vanilla neither
     * grants status effects, and the enchanted one differs only by its id.
     */
    public static final class_1792 field_8463 = food("golden_apple", 4, 9.6f);
    public static final class_1792 field_8367 = food("enchanted_golden_apple", 4, 9.6f);
    public static final class_1792 field_8071 = food("golden_carrot", 6, 14.4f);
    // as in vanilla, sweet berries are both food and the item that plants the bush
    public static final class_1792 field_16998 = reg("sweet_berries",
        new class_1747(class_2246.field_16999, 64).with(class_9334.field_50075, new class_4174(2, 0.4f)));

    /**
     * Each sword is built with no tool material, so iron, stone and wooden swords differ only by
     * id, whereas vanilla gives each tier its own attack damage and durability.
     */
    public static final class_1792 field_8371 = reg("iron_sword", new class_1829());
    public static final class_1792 field_8528 = reg("stone_sword", new class_1829());
    public static final class_1792 field_8091 = reg("wooden_sword", new class_1829());
    /**
     * Axes, pickaxes, shovels and hoes likewise take no material here, so their tiers are alike
     * apart from the id, unlike vanilla, where mining speed and durability differ by tier.
     */
    public static final class_1792 field_8475 = reg("iron_axe", new class_1743());
    public static final class_1792 field_8062 = reg("stone_axe", new class_1743());
    public static final class_1792 field_8403 = reg("iron_pickaxe", new class_1810());
    public static final class_1792 field_8387 = reg("stone_pickaxe", new class_1810());
    public static final class_1792 field_8699 = reg("iron_shovel", new class_1821());
    public static final class_1792 field_8609 = reg("iron_hoe", new class_1794());
    public static final class_1792 field_8743 = reg("iron_helmet", new class_1738(class_1304.field_6169, "iron"));
    public static final class_1792 field_8523 = reg("iron_chestplate", new class_1738(class_1304.field_6174, "iron"));
    public static final class_1792 field_8396 = reg("iron_leggings", new class_1738(class_1304.field_6172, "iron"));
    public static final class_1792 field_8660 = reg("iron_boots", new class_1738(class_1304.field_6166, "iron"));
    public static final class_1792 field_8255 = reg("shield", new class_1792(1));
    public static final class_1792 field_8102 = reg("bow", new class_1753());
    public static final class_1792 field_8399 = reg("crossbow", new class_1764());
    public static final class_1792 field_8547 = reg("trident", new class_1835());
    public static final class_1792 field_8448 = reg("name_tag", new class_1807());
    public static final class_1792 field_8086 = reg("villager_spawn_egg", new class_1826());

    public static final class_1792 field_8861 = item("wheat");
    public static final class_1792 field_8600 = item("stick");
    public static final class_1792 field_8529 = item("book");
    public static final class_1792 field_8713 = item("coal");
    public static final class_1792 field_8665 = item("charcoal");
    public static final class_1792 field_33400 = item("raw_iron");
    public static final class_1792 field_33401 = item("raw_copper");
    public static final class_1792 field_33402 = item("raw_gold");
    public static final class_1792 field_8620 = item("iron_ingot");
    public static final class_1792 field_27022 = item("copper_ingot");
    public static final class_1792 field_8695 = item("gold_ingot");
    public static final class_1792 field_8477 = item("diamond");
    public static final class_1792 field_8687 = item("emerald");
    public static final class_1792 field_8759 = item("lapis_lazuli");
    public static final class_1792 field_8725 = item("redstone");
    public static final class_1792 field_8155 = item("quartz");
    public static final class_1792 field_27063 = item("amethyst_shard");
    public static final class_1792 field_8145 = item("flint");
    public static final class_1792 field_8601 = item("glowstone_dust");

    static {
        class_2246.field_10099.item = field_8810; // the torch item also places the wall torch
        // every other block with an item form gets a plain block item
        for (class_2248 b : class_2246.ALL) {
            if (b.item == null && !b.has(class_2248.NO_ITEM)) {
                block(b.id, b, b == class_2246.field_10069 ? 1 : b == class_2246.field_10121 ? 16 : 64);
            }
        }
    }

    private class_1802() {}

    /** Host: makes sure the items are registered (class_7923 and Block.asItem call it). */
    static void init() {}

    private static <I extends class_1792> I reg(String path, I item) {
        return class_7923.ITEMS.add(class_2960.method_60656(path), item);
    }

    private static class_1792 item(String path) {
        return reg(path, new class_1792(64));
    }

    private static class_1792 block(String path, class_2248 block) {
        return reg(path, new class_1747(block, 64));
    }

    private static void block(String path, class_2248 block, int maxCount) {
        reg(path, new class_1747(block, maxCount));
    }

    private static class_1792 food(String path, int nutrition, float saturation) {
        return reg(path, new class_1792(64).with(class_9334.field_50075, new class_4174(nutrition, saturation)));
    }
}
