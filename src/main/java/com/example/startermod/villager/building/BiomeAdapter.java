/*
 * Swaps a plan's default wood blocks, and for two palettes some stone blocks, for biome-specific
 * ones as a settlement is built. paletteFor reads the path of the registry id of the biome at a
 * position and picks one Palette through ordered substring checks. adapt then replaces one block
 * state at a time through per-block switch tables, copying the plan block's properties onto the
 * replacement for logs, fences, gates, slabs, stairs and doors. Nothing is cached, so a caller
 * placing many blocks can classify once and use the two-argument adapt.
 */
package com.example.startermod.villager.building;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

/**
 * Biome-flavoured building materials. {@link #paletteFor} classifies a site's
 * biome into one coarse {@link Palette}; {@link #adapt} then swaps the plan's
 * default oak wood/fence/door/slab/stairs blocks for the palette's own. In
 * sandstone and badlands palettes, stone, cobblestone and stone bricks are
 * swapped as well.
 *
 * <p>The biome check is a substring match on the path of the biome's registry id.
 */
public final class BiomeAdapter {

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private BiomeAdapter() {}

    /** The wood/fence family a settlement is built from. */
    public enum Palette {
        /**
         * Every map below gives SNOW the same block as SPRUCE, so SNOW builds look like SPRUCE
         * ones; SANDSTONE and BADLANDS also share ACACIA's fence, gate and door.
         */
        OAK, SPRUCE, BIRCH, ACACIA, JUNGLE, DARK_OAK, MANGROVE, CHERRY,
        SANDSTONE, BADLANDS, SNOW
    }

    /** Classify the biome at {@code pos}. Falls back to {@link Palette#OAK}. */
    public static Palette paletteFor(class_1937 world, class_2338 pos) {
        String id;
        try {
            // Only the path is matched, so the namespace plays no part; a biome with no registry
            // key yields an empty id, which matches no check below and ends as OAK.
            id = world.method_23753(pos).method_40230()
                    .map(k -> k.method_29177().method_12832()).orElse("");
        } catch (Exception e) {
            // Any failure in the lookup still leaves the caller with a palette, the plan's default
            // one.
            return Palette.OAK;
        }
        // Checks run in order and the first match wins, so order settles ids that contain several
        // keywords: "snowy_taiga" gives SNOW because snow is tested before taiga, and
        // "old_growth_birch_forest" gives BIRCH before the old_growth test is reached.
        if (id.contains("badlands") || id.contains("mesa")) return Palette.BADLANDS;
        if (id.contains("desert")) return Palette.SANDSTONE;
        if (id.contains("savanna")) return Palette.ACACIA;
        if (id.contains("jungle") || id.contains("bamboo")) return Palette.JUNGLE;
        if (id.contains("mangrove")) return Palette.MANGROVE;
        if (id.contains("cherry")) return Palette.CHERRY;
        if (id.contains("dark_forest")) return Palette.DARK_OAK;
        if (id.contains("birch")) return Palette.BIRCH;
        // These are plain substring tests, so an id such as "ice_spikes" also yields SNOW.
        if (id.contains("snow") || id.contains("frozen") || id.contains("ice")) return Palette.SNOW;
        if (id.contains("taiga") || id.contains("grove") || id.contains("spruce")
                || id.contains("old_growth")) return Palette.SPRUCE;
        return Palette.OAK;
    }

    /** Convenience: classify by biome then adapt. */
    public static class_2680 adapt(class_1937 world, class_2338 pos, class_2680 state) {
        // The biome is re-read on every call, so repeated calls with the same pos classify
        // identically but repeat the lookup.
        return adapt(paletteFor(world, pos), state);
    }

    /** Map one block to the palette's equivalent; other blocks pass through. */
    public static class_2680 adapt(Palette p, class_2680 state) {
        if (p == Palette.OAK) return state; // default plan palette is oak — no-op

        // Each plan block is matched by identity against the default branch of its map below, so
        // those default branches double as the list of blocks this method recognises.
        class_2248 src = state.method_26204();
        // Planks come back as a default state with no property copying, unlike the shaped blocks
        // that follow.
        if (src == class_2246.field_10161) return planks(p);
        // For SANDSTONE and BADLANDS the log target is the same block the stone branch below uses
        // for its third input, so the log's properties survive only where that block has them.
        if (src == class_2246.field_10431) return keepProperties(state, log(p));
        if (src == class_2246.field_10620) return keepProperties(state, fence(p));
        if (src == class_2246.field_10188) return keepProperties(state, fenceGate(p));
        if (src == class_2246.field_10119) return keepProperties(state, slab(p));
        if (src == class_2246.field_10563) return keepProperties(state, stairs(p));
        if (src == class_2246.field_10149) return keepProperties(state, door(p));
        // Spruce planks in the plan also take the palette's planks, unless the palette is already spruce.
        if (src == class_2246.field_9975 && p != Palette.SPRUCE && p != Palette.SNOW) return planks(p);

        // Stone swaps are reached only when no wood match returned above; the first two stone
        // inputs share one replacement, and every result here is a default state.
        if (p == Palette.SANDSTONE) {
            if (src == class_2246.field_10445 || src == class_2246.field_10340) return class_2246.field_9979.method_9564();
            if (src == class_2246.field_10056) return class_2246.field_10361.method_9564();
        } else if (p == Palette.BADLANDS) {
            if (src == class_2246.field_10445 || src == class_2246.field_10340) return class_2246.field_10344.method_9564();
            if (src == class_2246.field_10056) return class_2246.field_10518.method_9564();
        }
        // Anything unmatched, including stone under the wood palettes, is returned unchanged.
        return state;
    }

    /** The replacement with the plan block's facing, axis, half and the like, where it has them. */
    private static class_2680 keepProperties(class_2680 from, class_2680 to) {
        // Only the source's properties are visited: target properties the source lacks keep the
        // target's defaults, and source properties the target lacks are dropped, e.g. a stairs'
        // facing and half carry over to the palette's stairs.
        for (class_2769<?> property : from.method_28501()) to = copyProperty(from, to, property);
        return to;
    }

    /**
     * The type parameter captures the property's value type so the value read from the source can
     * be passed to the setter, which a wildcard property alone would not allow.
     */
    private static <T extends Comparable<T>> class_2680 copyProperty(class_2680 from, class_2680 to, class_2769<T> property) {
        return to.method_28498(property) ? to.method_11657(property, from.method_11654(property)) : to;
    }

    // --- per-block biome maps -------------------------------------------------

    private static class_2680 planks(Palette p) {
        // The default branch is reached only for OAK, since every other palette has a case.
        return switch (p) {
            case SPRUCE -> class_2246.field_9975.method_9564();
            case BIRCH -> class_2246.field_10148.method_9564();
            case ACACIA -> class_2246.field_10218.method_9564();
            case JUNGLE -> class_2246.field_10334.method_9564();
            case DARK_OAK -> class_2246.field_10075.method_9564();
            case MANGROVE -> class_2246.field_37577.method_9564();
            case CHERRY -> class_2246.field_42751.method_9564();
            case SANDSTONE -> class_2246.field_10467.method_9564();
            case BADLANDS -> class_2246.field_10483.method_9564();
            case SNOW -> class_2246.field_9975.method_9564();
            default -> class_2246.field_10161.method_9564();
        };
    }

    private static class_2680 log(Palette p) {
        return switch (p) {
            case SPRUCE -> class_2246.field_10037.method_9564();
            case BIRCH -> class_2246.field_10511.method_9564();
            case ACACIA -> class_2246.field_10533.method_9564();
            case JUNGLE -> class_2246.field_10306.method_9564();
            case DARK_OAK -> class_2246.field_10010.method_9564();
            case MANGROVE -> class_2246.field_37545.method_9564();
            case CHERRY -> class_2246.field_42729.method_9564();
            case SANDSTONE -> class_2246.field_10361.method_9564();
            case BADLANDS -> class_2246.field_10518.method_9564();
            case SNOW -> class_2246.field_10037.method_9564();
            default -> class_2246.field_10431.method_9564();
        };
    }

    private static class_2680 fence(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10020.method_9564();
            case BIRCH -> class_2246.field_10299.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10144.method_9564();
            case JUNGLE -> class_2246.field_10319.method_9564();
            case DARK_OAK -> class_2246.field_10132.method_9564();
            case MANGROVE -> class_2246.field_37565.method_9564();
            case CHERRY -> class_2246.field_42747.method_9564();
            default -> class_2246.field_10620.method_9564();
        };
    }

    private static class_2680 fenceGate(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10291.method_9564();
            case BIRCH -> class_2246.field_10513.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10457.method_9564();
            case JUNGLE -> class_2246.field_10041.method_9564();
            case DARK_OAK -> class_2246.field_10196.method_9564();
            case MANGROVE -> class_2246.field_37563.method_9564();
            case CHERRY -> class_2246.field_42745.method_9564();
            default -> class_2246.field_10188.method_9564();
        };
    }

    private static class_2680 slab(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10071.method_9564();
            case BIRCH -> class_2246.field_10257.method_9564();
            case ACACIA -> class_2246.field_10031.method_9564();
            case JUNGLE -> class_2246.field_10617.method_9564();
            case DARK_OAK -> class_2246.field_10500.method_9564();
            case MANGROVE -> class_2246.field_37564.method_9564();
            case CHERRY -> class_2246.field_42746.method_9564();
            case SANDSTONE -> class_2246.field_10007.method_9564();
            case BADLANDS -> class_2246.field_10624.method_9564();
            default -> class_2246.field_10119.method_9564();
        };
    }

    private static class_2680 stairs(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10569.method_9564();
            case BIRCH -> class_2246.field_10408.method_9564();
            case ACACIA -> class_2246.field_10256.method_9564();
            case JUNGLE -> class_2246.field_10122.method_9564();
            case DARK_OAK -> class_2246.field_10616.method_9564();
            case MANGROVE -> class_2246.field_37561.method_9564();
            case CHERRY -> class_2246.field_42744.method_9564();
            case SANDSTONE -> class_2246.field_10142.method_9564();
            case BADLANDS -> class_2246.field_10420.method_9564();
            default -> class_2246.field_10563.method_9564();
        };
    }

    private static class_2680 door(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10521.method_9564();
            case BIRCH -> class_2246.field_10352.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10232.method_9564();
            case JUNGLE -> class_2246.field_10627.method_9564();
            case DARK_OAK -> class_2246.field_10403.method_9564();
            case MANGROVE -> class_2246.field_37566.method_9564();
            case CHERRY -> class_2246.field_42748.method_9564();
            default -> class_2246.field_10149.method_9564();
        };
    }
}
