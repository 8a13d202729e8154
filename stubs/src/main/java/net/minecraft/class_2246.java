// Stand-in for Minecraft's net.minecraft.block.Blocks (intermediary class_2246).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The blocks: the 132 the mod names plus the saplings and the sweet berry bush. */
public final class class_2246 {
    /** Every block, in declaration order (class_1802 gives each one with an item form its BlockItem). */
    static final List<class_2248> ALL = new ArrayList<>();

    private static final int S = class_2248.SOLID, D = class_2248.SOLID | class_2248.DIRT,
        GONE = class_2248.REPLACEABLE | class_2248.PASSABLE | class_2248.NO_ITEM,
        FLOWER = class_2248.PLANT | class_2248.PASSABLE, HELD = class_2248.SUPPORTED | class_2248.PASSABLE;
    private static final class_2754<class_2350> F = class_2741.field_12481;
    private static final class_2746 LIT = class_2741.field_12548;

    public static final class_2248 field_10124 = block("air", GONE);
    /**
     * Water and lava get no level property in this stub, unlike vanilla fluid blocks, so each has
     * only one state.
     */
    public static final class_2248 field_10382 = block("water", GONE).fluid(class_3612.field_15910);
    public static final class_2248 field_10164 = block("lava", GONE).fluid(class_3612.field_15908);
    public static final class_2248 field_10036 = block("fire", GONE);
    public static final class_2248 field_22089 = block("soul_fire", GONE);

    public static final class_2248 field_10340 = block("stone", S).drops("cobblestone", 1);
    public static final class_2248 field_28888 = block("deepslate", S).drops("cobbled_deepslate", 1);
    public static final class_2248 field_29031 = block("cobbled_deepslate", S);
    public static final class_2248 field_10445 = block("cobblestone", S);
    public static final class_2248 field_9989 = block("mossy_cobblestone", S);
    public static final class_2248 field_10115 = block("andesite", S);
    public static final class_2248 field_10508 = block("diorite", S);
    public static final class_2248 field_10474 = block("granite", S);
    public static final class_2248 field_27165 = block("tuff", S);
    public static final class_2248 field_10056 = block("stone_bricks", S);
    public static final class_2248 field_10552 = block("chiseled_stone_bricks", S);
    public static final class_2248 field_10252 = block("stone_brick_wall", 0);
    public static final class_2248 field_10104 = block("bricks", S);
    public static final class_2248 field_10092 = block("magma_block", S);
    public static final class_2248 field_10415 = block("terracotta", S);
    public static final class_2248 field_10153 = block("quartz_block", S);
    public static final class_2248 field_10237 = block("quartz_slab", 0);
    public static final class_2248 field_10491 = block("snow_block", S);
    public static final class_2248 field_10225 = block("packed_ice", S).drops("", 0);
    public static final class_2248 field_10314 = block("red_wool", S);

    public static final class_2248 field_10566 = block("dirt", D);
    public static final class_2248 field_10219 = block("grass_block", D).drops("dirt", 1);
    public static final class_2248 field_10253 = block("coarse_dirt", D);
    public static final class_2248 field_10520 = block("podzol", D).drops("dirt", 1);
    public static final class_2248 field_28685 = block("rooted_dirt", D);
    public static final class_2248 field_10362 = block("farmland", 0).drops("dirt", 1);
    public static final class_2248 field_10194 = block("dirt_path", 0).drops("dirt", 1);
    public static final class_2248 field_10102 = block("sand", S);
    public static final class_2248 field_10255 = block("gravel", S);

    public static final class_2248 field_9979 = block("sandstone", S);
    public static final class_2248 field_10361 = block("cut_sandstone", S);
    public static final class_2248 field_10467 = block("smooth_sandstone", S);
    public static final class_2248 field_10007 = block("sandstone_slab", 0);
    /**
     * Stairs carry only a facing in this stub; vanilla stairs also have half, shape and
     * waterlogged, so upside-down or corner stairs have no state here.
     */
    public static final class_2248 field_10142 = block("sandstone_stairs", 0, F);
    public static final class_2248 field_10344 = block("red_sandstone", S);
    public static final class_2248 field_10518 = block("cut_red_sandstone", S);
    public static final class_2248 field_10483 = block("smooth_red_sandstone", S);
    public static final class_2248 field_10624 = block("red_sandstone_slab", 0);
    public static final class_2248 field_10420 = block("red_sandstone_stairs", 0, F);

    /**
     * Logs have no axis property in this stub, unlike vanilla, so a sideways log cannot be
     * represented.
     */
    public static final class_2248 field_10431 = block("oak_log", S);
    public static final class_2248 field_10161 = block("oak_planks", S);
    /**
     * Slabs have no properties in this stub, while vanilla slabs have a type (bottom, top or
     * double) and waterlogged.
     */
    public static final class_2248 field_10119 = block("oak_slab", 0);
    public static final class_2248 field_10563 = block("oak_stairs", 0, F);
    public static final class_2248 field_10620 = block("oak_fence", 0);
    public static final class_2248 field_10188 = gate("oak_fence_gate");
    public static final class_2248 field_10149 = add(new class_2323("oak_door"));
    public static final class_2248 field_10503 = add(new class_2397("oak_leaves", "oak_sapling"));
    public static final class_2248 field_10037 = block("spruce_log", S);
    public static final class_2248 field_9975 = block("spruce_planks", S);
    public static final class_2248 field_10071 = block("spruce_slab", 0);
    public static final class_2248 field_10569 = block("spruce_stairs", 0, F);
    public static final class_2248 field_10020 = block("spruce_fence", 0);
    public static final class_2248 field_10291 = gate("spruce_fence_gate");
    public static final class_2248 field_10521 = add(new class_2323("spruce_door"));
    public static final class_2248 field_10511 = block("birch_log", S);
    public static final class_2248 field_10148 = block("birch_planks", S);
    public static final class_2248 field_10257 = block("birch_slab", 0);
    public static final class_2248 field_10408 = block("birch_stairs", 0, F);
    public static final class_2248 field_10299 = block("birch_fence", 0);
    public static final class_2248 field_10513 = gate("birch_fence_gate");
    public static final class_2248 field_10352 = add(new class_2323("birch_door"));
    public static final class_2248 field_10306 = block("jungle_log", S);
    public static final class_2248 field_10334 = block("jungle_planks", S);
    public static final class_2248 field_10617 = block("jungle_slab", 0);
    public static final class_2248 field_10122 = block("jungle_stairs", 0, F);
    public static final class_2248 field_10319 = block("jungle_fence", 0);
    public static final class_2248 field_10041 = gate("jungle_fence_gate");
    public static final class_2248 field_10627 = add(new class_2323("jungle_door"));
    public static final class_2248 field_10533 = block("acacia_log", S);
    public static final class_2248 field_10218 = block("acacia_planks", S);
    public static final class_2248 field_10031 = block("acacia_slab", 0);
    public static final class_2248 field_10256 = block("acacia_stairs", 0, F);
    public static final class_2248 field_10144 = block("acacia_fence", 0);
    public static final class_2248 field_10457 = gate("acacia_fence_gate");
    public static final class_2248 field_10232 = add(new class_2323("acacia_door"));
    public static final class_2248 field_10010 = block("dark_oak_log", S);
    public static final class_2248 field_10075 = block("dark_oak_planks", S);
    public static final class_2248 field_10500 = block("dark_oak_slab", 0);
    public static final class_2248 field_10616 = block("dark_oak_stairs", 0, F);
    public static final class_2248 field_10132 = block("dark_oak_fence", 0);
    public static final class_2248 field_10196 = gate("dark_oak_fence_gate");
    public static final class_2248 field_10403 = add(new class_2323("dark_oak_door"));
    public static final class_2248 field_37545 = block("mangrove_log", S);
    public static final class_2248 field_37577 = block("mangrove_planks", S);
    public static final class_2248 field_37564 = block("mangrove_slab", 0);
    public static final class_2248 field_37561 = block("mangrove_stairs", 0, F);
    public static final class_2248 field_37565 = block("mangrove_fence", 0);
    public static final class_2248 field_37563 = gate("mangrove_fence_gate");
    public static final class_2248 field_37566 = add(new class_2323("mangrove_door"));
    public static final class_2248 field_42729 = block("cherry_log", S);
    public static final class_2248 field_42751 = block("cherry_planks", S);
    public static final class_2248 field_42746 = block("cherry_slab", 0);
    public static final class_2248 field_42744 = block("cherry_stairs", 0, F);
    public static final class_2248 field_42747 = block("cherry_fence", 0);
    public static final class_2248 field_42745 = gate("cherry_fence_gate");
    public static final class_2248 field_42748 = add(new class_2323("cherry_door"));
    public static final class_2248 field_9973 = add(new class_2323("iron_door"));

    public static final class_2248 field_10394 = block("oak_sapling", FLOWER);
    public static final class_2248 field_10217 = block("spruce_sapling", FLOWER);
    public static final class_2248 field_10575 = block("birch_sapling", FLOWER);
    public static final class_2248 field_16999 = add(new class_3830("sweet_berry_bush"));
    public static final class_2248 field_10293 = add(new class_2302("wheat"));
    public static final class_2248 field_10226 = block("allium", FLOWER);
    public static final class_2248 field_10573 = block("azure_bluet", FLOWER);
    public static final class_2248 field_10086 = block("blue_orchid", FLOWER);
    public static final class_2248 field_9995 = block("cornflower", FLOWER);
    public static final class_2248 field_10182 = block("dandelion", FLOWER);
    public static final class_2248 field_10548 = block("lily_of_the_valley", FLOWER);
    public static final class_2248 field_10048 = block("orange_tulip", FLOWER);
    public static final class_2248 field_10554 = block("oxeye_daisy", FLOWER);
    public static final class_2248 field_10449 = block("poppy", FLOWER);

    public static final class_2248 field_10336 = block("torch", HELD);
    public static final class_2248 field_10099 = block("wall_torch", class_2248.PASSABLE, F); // item: the torch
    public static final class_2248 field_22092 = block("soul_torch", HELD);
    /**
     * The sign has no rotation or waterlogged property in this stub, unlike vanilla's standing
     * sign.
     */
    public static final class_2248 field_10121 = add(new class_2248("oak_sign", HELD) {
        @Override
        public class_2586 newBlockEntity(class_2338 pos) { return new class_2625(pos); }
    });
    /**
     * Chests carry only facing in this stub; vanilla adds a type for single or double chests, and
     * waterlogged.
     */
    public static final class_2248 field_10034 = add(new class_2248("chest", 0, F) {
        @Override
        public class_2586 newBlockEntity(class_2338 pos) { return new class_2595(pos); }
    });
    public static final class_2248 field_10069 = add(new class_2244("red_bed"));
    public static final class_2248 field_16328 = block("barrel", S);
    public static final class_2248 field_10504 = block("bookshelf", S).drops("book", 3);
    public static final class_2248 field_9980 = block("crafting_table", S);
    public static final class_2248 field_10181 = block("furnace", S, F, LIT);
    public static final class_2248 field_16334 = block("smoker", S, F, LIT);
    public static final class_2248 field_16333 = block("blast_furnace", S, F, LIT);
    public static final class_2248 field_17350 = block("campfire", 0, F, LIT).withDefault(LIT, true).drops("charcoal", 2);
    /**
     * Breaking the soul campfire gives its own item in this stub, while vanilla drops soul soil
     * without silk touch.
     */
    public static final class_2248 field_23860 = block("soul_campfire", 0, F, LIT).withDefault(LIT, true);
    public static final class_2248 field_10535 = block("anvil", 0, F);
    public static final class_2248 field_10333 = block("brewing_stand", 0);
    public static final class_2248 field_10593 = block("cauldron", 0);
    public static final class_2248 field_9983 = block("ladder", 0, F);
    public static final class_2248 field_10285 = block("glass_pane", 0).drops("", 0);
    public static final class_2248 field_10576 = block("iron_bars", 0);

    private class_2246() {}

    /** Host: the block with this id ("minecraft:stone" or "stone"), or null (commands look blocks up by id). */
    public static class_2248 byId(String id) {
        String path = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        for (class_2248 b : ALL) if (b.id.equals(path)) return b;
        return null;
    }

    private static <B extends class_2248> B add(B block) {
        ALL.add(block);
        return block;
    }

    private static class_2248 block(String id, int flags, class_2769<?>... properties) {
        return add(new class_2248(id, flags, properties));
    }

    /**
     * Fence gates get only facing and open in this stub; vanilla gates also have powered and
     * in_wall.
     */
    private static class_2248 gate(String id) {
        return block(id, 0, F, class_2741.field_12537);
    }
}
