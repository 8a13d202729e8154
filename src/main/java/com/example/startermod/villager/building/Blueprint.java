/*
 * Builds the ordered list of block placements for one building type at a given origin, so a caller
 * can put a structure up block by block. The constructor runs the generator for the type, and each
 * generator appends entries through place and placeDoor using coordinates local to the origin. A
 * later write to a cell simply adds another entry after the earlier ones. The constructor then
 * drops every entry at cells that were first given a solid block and later air, keeping doors, and
 * sorts the rest from the bottom layer up and around the center of the footprint. A static cache
 * keyed by type reports how many of a type's entries use up building material.
 */
package com.example.startermod.villager.building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;

/**
 * A building blueprint: a named template with size and block layout.
 * Generates block positions relative to an origin.
 */
public class Blueprint {

    /**
     * Building kinds, each with a display name and a declared size in blocks along x, y and z. The
     * generators below work from their own literal dimensions and do not read these size fields.
     */
    public enum Type {
        SMALL_HOUSE("Small House", 7, 5, 7),
        FARM_PLOT("Farm Plot", 7, 2, 7),
        FARM_PATCH("Garden Patch", 5, 2, 5),
        WALL_SEGMENT("Wall Segment", 5, 4, 1),
        WATCHTOWER("Watchtower", 5, 10, 5),
        STORAGE_HUT("Storage Hut", 5, 4, 5),
        WELL("Well", 3, 4, 3),
        CAMPFIRE_AREA("Gathering Place", 5, 2, 5),
        BRIDGE("Bridge", 7, 3, 3),
        FENCE_GATE("Fence Gate", 3, 2, 1),
        // Large structures
        TEMPLE("Temple", 15, 10, 15),
        TOWN_HALL("Town Hall", 11, 7, 11),
        BARRACKS("Barracks", 9, 5, 13),
        PRISON("Prison", 7, 5, 7),
        MARKET_STALL("Market Stall", 5, 4, 3),
        BLACKSMITH_SHOP("Blacksmith Shop", 7, 5, 7),
        LIBRARY("Library", 9, 6, 9),
        TAVERN("Tavern", 9, 5, 9),
        LARGE_HOUSE("Large House", 9, 6, 9),
        MANOR("Manor", 13, 8, 11),
        TRAINING_ARENA("Training Arena", 11, 3, 11),
        WAREHOUSE("Warehouse", 11, 6, 7),
        GARDEN("Garden", 7, 2, 7),
        MONUMENT("Monument", 3, 8, 3),
        WALL_CORNER("Wall Corner", 3, 4, 3),
        GATE("Gate", 5, 5, 3),
        MINE_ENTRANCE("Mine Entrance", 5, 4, 5),
        // Wilderness / survival shelters
        SURVIVAL_SHELTER("Survival Shelter", 5, 4, 5),
        DUGOUT("Earthen Dugout", 3, 5, 3),
        IGLOO("Igloo", 5, 5, 5),
        DESERT_HUT("Desert Hut", 5, 5, 5),
        COTTAGE("Cottage", 4, 3, 3),
        GROUP_HOUSE("Group House", 7, 4, 5);

        private final String name;
        /**
         * Public and final, so callers read the declared size directly; for SMALL_HOUSE it is 7 by
         * 5 by 7.
         */
        public final int sizeX, sizeY, sizeZ;

        Type(String name, int sx, int sy, int sz) {
            this.name = name;
            this.sizeX = sx;
            this.sizeY = sy;
            this.sizeZ = sz;
        }

        /**
         * Returns the readable label passed to the constructor, for example "Small House", not the
         * constant's name.
         */
        public String getDisplayName() { return name; }
    }

    /**
     * One entry of the build list: an absolute position with the origin already added, and the
     * state to put there. Several entries may share a position, for example a wall block followed
     * by the glass written over it.
     */
    public record BlockPlacement(class_2338 pos, class_2680 state) {}

    private final Type type;
    private final class_2338 origin;
    /**
     * Filled only by the constructor. Once the constructor returns, the list is in its final build
     * order, and getPlacements hands out this same list.
     */
    private final List<BlockPlacement> placements = new ArrayList<>();

    /**
     * Generation runs eagerly here. Every instance pays for a full layout, filter and sort, and
     * that includes the throwaway instances built for cost counting.
     */
    public Blueprint(Type type, class_2338 origin) {
        this.type = type;
        this.origin = origin;
        // Must run after type and origin are set, because every generator reads origin through
        // place.
        generatePlacements();
    }

    /**
     * Three steps in a fixed order: generator, then opening filter, then sort. The filter relies
     * on insertion order to tell whether air came after a solid block at the same cell, so running
     * it after the sort would give different openings.
     */
    private void generatePlacements() {
        switch (type) {
            case SMALL_HOUSE -> generateSmallHouse();
            case FARM_PLOT -> generateFarmPlot();
            case FARM_PATCH -> generateFarmPatch();
            case WALL_SEGMENT -> generateWallSegment();
            case WATCHTOWER -> generateWatchtower();
            case STORAGE_HUT -> generateStorageHut();
            case WELL -> generateWell();
            case CAMPFIRE_AREA -> generateCampfireArea();
            case TEMPLE -> generateTemple();
            case TOWN_HALL -> generateTownHall();
            case BARRACKS -> generateBarracks();
            case PRISON -> generatePrison();
            case MARKET_STALL -> generateMarketStall();
            case BLACKSMITH_SHOP -> generateBlacksmithShop();
            case LIBRARY -> generateLibrary();
            case TAVERN -> generateTavern();
            case LARGE_HOUSE -> generateLargeHouse();
            case MANOR -> generateManor();
            case TRAINING_ARENA -> generateTrainingArena();
            case WAREHOUSE -> generateWarehouse();
            case GARDEN -> generateGarden();
            case MONUMENT -> generateMonument();
            case WALL_CORNER -> generateWallCorner();
            case GATE -> generateGate();
            case MINE_ENTRANCE -> generateMineEntrance();
            case SURVIVAL_SHELTER -> generateSurvivalShelter();
            case DUGOUT -> generateDugout();
            case IGLOO -> generateIgloo();
            case DESERT_HUT -> generateDesertHut();
            case COTTAGE -> generateCottage();
            case GROUP_HOUSE -> generateGroupHouse();
            // Reached by every type without its own case, which here means BRIDGE and FENCE_GATE;
            // both get the small-house layout.
            default -> generateSmallHouse();
        }
        // A cell that gets air after a solid block was placed there is an opening
        // (doorway, window hole). Drop every placement at such cells, except doors.
        Set<Long> openings = new HashSet<>();
        // Holds the cells that already have a non-air entry at the moment each entry is read.
        // Because of this, only air that comes after a solid block marks an opening.
        Set<Long> solidSeen = new HashSet<>();
        for (BlockPlacement p : placements) {
            // Uses the position's long form as the set key, so cells compare by value.
            long key = p.pos().method_10063();
            if (p.state().method_26215()) {                  // AIR — opening
                // Air written into a cell that has no solid entry yet is not an opening. It stays
                // in the list as an air entry, as with the dugout cavity and the mine shaft below
                // y = 0.
                if (solidSeen.contains(key)) openings.add(key);
            } else {
                solidSeen.add(key);
            }
        }
        // Removal covers every entry at an opening cell, including entries written after the air.
        // In the small house, (3,1,0) holds cobble, then air, then the door: the cobble and air go
        // and the door stays, while (3,2,0) ends up with no entry at all.
        if (!openings.isEmpty()) {
            // Doors are kept by block class, so a door placed in an opening survives. Any other
            // block written later at that cell is dropped together with the wall and the air, for
            // example the front glass in the manor's entry column at y = 3.
            placements.removeIf(p ->
                openings.contains(p.pos().method_10063())
                && !(p.state().method_26204() instanceof class_2323));
        }
        // Sort blocks bottom-to-top so support blocks are placed before blocks that rest on them.
        // Within each layer, order by angle around the footprint center, then by distance from it.
        double cx = 0.0;
        double cz = 0.0;
        // Guards the MAX and MIN starting values; if the list is empty, the center stays at 0,0
        // and there is nothing to sort.
        if (!placements.isEmpty()) {
            // Bounding box of the footprint in absolute x and z. The y axis is left out because
            // layers are ordered separately.
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPlacement p : placements) {
                minX = Math.min(minX, p.pos().method_10263());
                maxX = Math.max(maxX, p.pos().method_10263());
                minZ = Math.min(minZ, p.pos().method_10260());
                maxZ = Math.max(maxZ, p.pos().method_10260());
            }
            // The center may fall on a half block. For a small house with origin x = 0, the roof
            // overhang spans x = -1 to 7, so cx = 3.0, the door column; with origin x = 100 it
            // would be 103.0.
            cx = (minX + maxX) / 2.0;
            cz = (minZ + maxZ) / 2.0;
        }
        // Effectively final copies, so the comparator lambdas can capture the center.
        final double fcx = cx, fcz = cz;
        // Orders by y first, then by the atan2 angle from -pi to pi, then by distance from the
        // center. With the center at (3,3), cell (3,0) has angle -pi/2 and comes before (6,3) at 0
        // and (0,3) at pi. List.sort is stable, so entries for the same cell keep their write
        // order and later glass still follows the wall it replaces.
        placements.sort(Comparator
                .comparingInt((BlockPlacement p) -> p.pos().method_10264())
                .thenComparingDouble(p -> Math.atan2(p.pos().method_10260() - fcz, p.pos().method_10263() - fcx))
                .thenComparingDouble(p -> Math.hypot(p.pos().method_10263() - fcx, p.pos().method_10260() - fcz)));
    }

    /**
     * Cobble floor and walls three high on a 7 by 7 footprint, with a planks roof at y = 4 that
     * overhangs by one block. Glass is set into the walls and furnishings go inside. The doorway
     * is cut with air and then filled by placeDoor, so after filtering only the door remains at
     * (3,1,0).
     */
    private void generateSmallHouse() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 door = class_2246.field_10149.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // h is the wall height, and the roof sits directly above it at h + 1.
        int w = 7, d = 7, h = 3;

        // Floor
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++)
                place(x, 0, z, cobble);

        // Walls (1 block thick, 3 tall)
        for (int y = 1; y <= h; y++) {
            for (int x = 0; x < w; x++) {
                place(x, y, 0, cobble);       // front wall
                place(x, y, d - 1, cobble);   // back wall
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, cobble);       // side wall
                place(w - 1, y, z, cobble);   // side wall
            }
        }

        // Door opening in the center of the front wall (z = 0)
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        // The upper doorway cell gets no door entry, so the filter leaves (3,2,0) empty.
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());

        // Windows on the front wall flanking the door.
        place(w / 2 - 1, 2, 0, glass);
        // With w = 7 these are x = 2 and x = 4 at y = 2. They follow the cobble already there, so
        // each cell holds two entries.
        place(w / 2 + 1, 2, 0, glass);

        // Side windows.
        place(0, 2, d / 2, glass);
        // With d = 7 the side windows sit at z = 3, y = 2, in the middle of each side wall.
        place(w - 1, 2, d / 2, glass);

        // Back wall window.
        place(w / 2, 2, d - 1, glass);

        // Roof (flat)
        for (int x = -1; x <= w; x++)
            for (int z = -1; z <= d; z++)
                place(x, h + 1, z, planks);

        // Interior light
        place(w / 2, h, d / 2, torch);

        // Furnishings in the back corners
        place(w / 2 - 2, 1, d - 2,
                class_2246.field_9980.method_9564());
        // With w = 7 the crafting table lands at x = 1 and the furnace at x = 5, both at z = 5,
        // just inside the back wall at z = 6.
        place(w / 2 + 2, 1, d - 2,
                class_2246.field_10181.method_9564());

        // Bed (foot, then head), facing south
        place(w / 2, 1, 1,
                class_2246.field_10069.method_9564()
                        .method_11657(class_2244.field_9967,
                                class_2742.field_12557)
                        .method_11657(class_2741.field_12481,
                                class_2350.field_11035));
        // The head is one block further along z than the foot, at z = 2. Both halves use the same
        // facing value.
        place(w / 2, 1, 2,
                class_2246.field_10069.method_9564()
                        .method_11657(class_2244.field_9967,
                                class_2742.field_12560)
                        .method_11657(class_2741.field_12481,
                                class_2350.field_11035));

        // Front door
        placeDoor(w / 2, 0);
    }

    /**
     * A 4 by 3 shelter of a single layer with no floor. It has log corners, plank side and back
     * walls at y = 1, glass at (2,1,0), slabs at y = 2 over rows z = 1 and z = 2, a bed, and a
     * door at (1,0). Nothing here writes air, so the opening filter leaves this layout untouched.
     */
    private void generateCottage() {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 slab = class_2246.field_10119.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        // The front row z = 0 gets only its corner logs, the glass and the door; the other walls
        // fill x or z between the corners.
        int w = 4, d = 3;

        // Single tier log corners
        place(0, 1, 0, log);
        place(w - 1, 1, 0, log);
        place(0, 1, d - 1, log);
        place(w - 1, 1, d - 1, log);
        for (int z = 1; z < d - 1; z++) {
            place(0, 1, z, planks);
            place(w - 1, 1, z, planks);
        }
        for (int x = 1; x < w - 1; x++) {
            place(x, 1, d - 1, planks);
        }

        // Window
        place(2, 1, 0, glass);

        // Slab roof
        for (int x = 0; x < w; x++) place(x, 2, 1, slab);
        // The z = 1 slab row spans the full width from x = 0 to 3, while the z = 2 row covers only
        // x = 1 and 2, between the corner logs.
        for (int x = 1; x < w - 1; x++) place(x, 2, d - 1, slab);

        // Bed facing east
        place(1, 1, 1, class_2246.field_10069.method_9564().method_11657(class_2244.field_9967, class_2742.field_12557).method_11657(class_2741.field_12481, class_2350.field_11034));
        place(2, 1, 1, class_2246.field_10069.method_9564().method_11657(class_2244.field_9967, class_2742.field_12560).method_11657(class_2741.field_12481, class_2350.field_11034));

        placeDoor(1, 0);
    }

    /**
     * Makes openings by skipping cells instead of writing air. The door column, the two front
     * window cells at y = 2, and the side cells at z = 2, y = 2 are left out of the wall loops,
     * and glass is added afterwards. So the opening filter has nothing to remove here, and the
     * door is the only entry at its cell.
     */
    private void generateGroupHouse() {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 7, d = 5, h = 2;
        // dxc = 3 is both the door column and the middle of the front wall.
        int dxc = w / 2;

        for (int y = 1; y <= h; y++) {
            place(0, y, 0, log); place(w-1, y, 0, log);
            place(0, y, d-1, log); place(w-1, y, d-1, log);
            for (int x = 1; x < w-1; x++) {
                // At y = 2, x = 2 and x = 4 are windows and x = 3 is the door, so only x = 1 and x
                // = 5 get planks on the front. At y = 1 only x = 3 is skipped.
                boolean door = (x == dxc), win = (y == 2 && (x == dxc-1 || x == dxc+1));
                if (!door && !win) place(x, y, 0, planks);
                place(x, y, d-1, planks);
            }
            for (int z = 1; z < d-1; z++) {
                // z = 2 at y = 2 is the window cell on both side walls; at y = 1 those cells get
                // planks.
                if (!(y == 2 && z == 2)) {
                    place(0, y, z, planks); place(w-1, y, z, planks);
                }
            }
        }
        place(dxc-1, 2, 0, glass); place(dxc+1, 2, 0, glass);
        place(0, 2, 2, glass); place(w-1, 2, 2, glass);
        // Flat roof at y = 3 covering exactly the 7 by 5 footprint, from x = 0 to 6 and z = 0 to
        // 4, with no overhang.
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) place(x, h+1, z, roof);

        // Four beds side by side at x = 1, 2, 4 and 5, with x = 3 left free in line with the door.
        // Each foot is at z = 2 and each head at z = 3, against the back wall at z = 4.
        for (int bx : new int[]{1, 2, 4, 5}) {
            place(bx, 1, d-3, class_2246.field_10069.method_9564().method_11657(class_2244.field_9967, class_2742.field_12557).method_11657(class_2741.field_12481, class_2350.field_11035));
            place(bx, 1, d-2, class_2246.field_10069.method_9564().method_11657(class_2244.field_9967, class_2742.field_12560).method_11657(class_2741.field_12481, class_2350.field_11035));
        }
        // Torches on the floor at (1,1,1) and (5,1,1), one in from the front corners.
        place(1, 1, 1, torch); place(w-2, 1, 1, torch);

        placeDoor(dxc, 0);
    }

    /**
     * A 5 by 5 bed at y = 0 running from x, z = 1 to 5 inside the 7 by 7 footprint. Water goes at
     * (3,0,3) instead of farmland, so the outer ring is left with no entries.
     */
    private void generateFarmPlot() {
        class_2680 farmland = class_2246.field_10362.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();

        int size = 7;
        // Farmland inside a one-block margin, water source in the center
        for (int x = 1; x < size - 1; x++) {
            for (int z = 1; z < size - 1; z++) {
                if (x == size / 2 && z == size / 2) {
                    place(x, 0, z, water);
                } else {
                    place(x, 0, z, farmland);
                }
            }
        }
    }

    /**
     * The same pattern at 3 by 3, from x, z = 1 to 3, with water at (2,0,2); the outer ring of the
     * 5 by 5 footprint is left empty.
     */
    private void generateFarmPatch() {
        class_2680 farmland = class_2246.field_10362.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();
        for (int x = 1; x < 4; x++) {
            for (int z = 1; z < 4; z++) {
                if (x == 2 && z == 2) {
                    place(x, 0, z, water);
                } else {
                    place(x, 0, z, farmland);
                }
            }
        }
    }

    /**
     * A wall five long and one thick, running along x. It has cobble at y = 0, stone at y = 1 and
     * 2, and top blocks at y = 3 only on even x, which is x = 0, 2 and 4.
     */
    private void generateWallSegment() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 stone = class_2246.field_10056.method_9564();

        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 3; y++) {
                place(x, y, 0, y == 0 ? cobble : stone);
            }
            // Battlements on top
            if (x % 2 == 0) {
                place(x, 3, 0, stone);
            }
        }
    }

    /**
     * Four cobble pillars eight high, a planks deck at y = 7, a fence railing at y = 8, and a
     * ladder column at (1, y, 0). The deck and the railing both skip the cell at x = 1, z = 0, so
     * the ladder can pass up through them.
     */
    private void generateWatchtower() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        // Facing east: the ladder hangs on the west of its cell, on the north-west pillar.
        class_2680 ladder = class_2246.field_9983.method_9564().method_11657(class_2741.field_12481, class_2350.field_11034);
        class_2680 torch = class_2246.field_10336.method_9564();

        int size = 5;
        // The deck sits at height - 1 = 7, and the railing and torch at height = 8, on top of the
        // deck.
        int height = 8;

        // 4 corner pillars
        for (int y = 0; y < height; y++) {
            place(0, y, 0, cobble);
            place(size - 1, y, 0, cobble);
            place(0, y, size - 1, cobble);
            place(size - 1, y, size - 1, cobble);
        }

        // Platform at top, with a hatch where the ladder comes up
        for (int x = 0; x <= size - 1; x++) {
            for (int z = 0; z <= size - 1; z++) {
                // Skips only the hatch cell (1,7,0), which the ladder loop below fills instead of
                // planks.
                if (x != 1 || z != 0) place(x, height - 1, z, planks);
            }
        }

        // Fence railing on top, open above the ladder
        for (int x = 0; x <= size - 1; x++) {
            // Leaves x = 1 open in the front railing, directly above the ladder's top.
            if (x != 1) place(x, height, 0, fence);
            place(x, height, size - 1, fence);
        }
        for (int z = 1; z < size - 1; z++) {
            place(0, height, z, fence);
            place(size - 1, height, z, fence);
        }

        // Ladder up one side, beside the pillar and through the hatch
        for (int y = 0; y < height; y++) {
            // The ladder runs from y = 0 to 7. Its top entry is the hatch cell, and its lowest
            // entry sits at ground level beside the pillar at (0, 0, 0).
            place(1, y, 0, ladder);
        }

        // Light at top
        place(size / 2, height, size / 2, torch);
    }

    /**
     * A 5 by 5 planks box with walls from y = 1 to 3 and an air doorway at (2, 1..2, 0). It has
     * two chests against the back wall and a slab roof at y = 4 that overhangs by one block. No
     * door block is added, so the filter leaves the doorway open with no entries.
     */
    private void generateStorageHut() {
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        class_2680 slab = class_2246.field_10119.method_9564();

        int size = 5;

        // Floor
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                place(x, 0, z, planks);

        // Walls
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < size; x++) {
                place(x, y, 0, planks);
                place(x, y, size - 1, planks);
            }
            for (int z = 1; z < size - 1; z++) {
                place(0, y, z, planks);
                place(size - 1, y, z, planks);
            }
        }

        // Door
        place(size / 2, 1, 0, class_2246.field_10124.method_9564());
        // Air after the wall planks makes (2,1,0) and (2,2,0) openings; both the planks and the
        // air are removed.
        place(size / 2, 2, 0, class_2246.field_10124.method_9564());

        // Chests inside
        place(1, 1, size - 2, chest);
        // The chests stand at (1,1,3) and (3,1,3), one block in from the back wall at z = 4.
        place(size - 2, 1, size - 2, chest);

        // Flat roof
        for (int x = -1; x <= size; x++)
            for (int z = -1; z <= size; z++)
                place(x, 4, z, slab);
    }

    /**
     * Reaches below the origin: the corner pillars run from y = -2 to 1, and water fills the
     * center column at y = -2 and -1. Fence posts at y = 2 carry a 3 by 3 cobble roof at y = 3.
     * Only the corners are walled, so the edge cells between them stay empty.
     */
    private void generateWell() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();

        // Corner pillars
        for (int y = -2; y <= 1; y++) {
            place(0, y, 0, cobble);
            place(2, y, 0, cobble);
            place(0, y, 2, cobble);
            place(2, y, 2, cobble);
        }

        // Water
        place(1, -2, 1, water);
        // Two water entries deep at the center (1, y, 1); no air is written at y = 0 or above, so
        // nothing is filtered here.
        place(1, -1, 1, water);

        // Posts + roof
        place(0, 2, 0, fence);
        place(2, 2, 0, fence);
        place(0, 2, 2, fence);
        place(2, 2, 2, fence);
        for (int x = 0; x <= 2; x++)
            for (int z = 0; z <= 2; z++)
                place(x, 3, z, cobble);
    }

    /**
     * A plus shape on a single layer at y = 0, with the campfire in the center, cobble one step
     * out and logs two steps out on each axis. The corners of the 5 by 5 footprint stay empty, and
     * the layout has nine entries in all.
     */
    private void generateCampfireArea() {
        class_2680 campfire = class_2246.field_17350.method_9564();
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();

        // Cobblestone ring
        place(1, 0, 2, cobble);
        place(3, 0, 2, cobble);
        place(2, 0, 1, cobble);
        place(2, 0, 3, cobble);

        // Campfire center
        place(2, 0, 2, campfire);

        // Log seats
        place(0, 0, 2, log);
        place(4, 0, 2, log);
        place(2, 0, 0, log);
        place(2, 0, 4, log);
    }

    // --- Large structures ---

    private void generateBox(class_2680 wallBlock, class_2680 floorBlock, class_2680 roofBlock, int w, int h, int d, boolean door) {
        // Floor
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) place(x, 0, z, floorBlock);
        
        // Walls
        for (int y = 1; y <= h; y++) {
            // Shared by the boxed buildings. It lays a w by d floor at y = 0, hollow walls from y
            // = 1 to h, and a roof at h + 1. Side walls run z = 1 to d - 2, so the front and back
            // rows alone cover the corners and no corner is written twice per layer.
            for (int x = 0; x < w; x++) {
                place(x, y, 0, wallBlock);
                place(x, y, d - 1, wallBlock);
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, wallBlock);
                place(w - 1, y, z, wallBlock);
            }
        }
        
        // Door opening
        if (door) {
            // cx = w / 2 rounds down, giving the middle column for odd widths: 5 wide gives 2, 9
            // wide gives 4, 11 wide gives 5. Only air is written; callers that want a door call
            // placeDoor at that column.
            int cx = w / 2;
            place(cx, 1, 0, class_2246.field_10124.method_9564());
            place(cx, 2, 0, class_2246.field_10124.method_9564());
        }
        
        // Roof
        for (int x = -1; x <= w; x++) {
            // x runs from -1 to w and z from -1 to d, a one-block overhang on every side. For w =
            // 9 that is 11 columns.
            for (int z = -1; z <= d; z++) {
                place(x, h + 1, z, roofBlock);
            }
        }
    }

    /**
     * A 15 by 15 quartz hall. It has a solid pedestal, eight perimeter columns, bands of glass in
     * the walls, a doorway three blocks high with no door, a slab roof at y = 9 with overhang, and
     * four inner pillars with torches.
     */
    private void generateTemple() {
        class_2680 quartz = class_2246.field_10153.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_22092.method_9564();
        class_2680 slab = class_2246.field_10237.method_9564();
        
        int size = 15;
        
        // Huge pedestal
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) place(x, 0, z, quartz);
        
        // Columns
        int[] px = {0, 7, 14, 0, 14, 0, 7, 14};
        int[] pz = {0, 0, 0, 7, 7, 14, 14, 14};
        for (int i = 0; i < px.length; i++) {
            for (int y = 1; y <= 8; y++) {
                place(px[i], y, pz[i], quartz);
            }
        }
        
        // Walls between pillars with window rows
        for (int y = 1; y <= 8; y++) {
            for (int x = 1; x < 14; x++) {
                // Glass goes where y is 3 to 6 and x % 3 == 1, which is x = 1, 4, 7, 10 and 13. At
                // x = 7 this glass follows the column quartz already in the cell, so those cells
                // hold two entries.
                place(x, y, 0, (y >= 3 && y <= 6 && x % 3 == 1) ? glass : quartz);
                place(x, y, 14, (y >= 3 && y <= 6 && x % 3 == 1) ? glass : quartz);
            }
            for (int z = 1; z < 14; z++) {
                place(0, y, z, (y >= 3 && y <= 6 && z % 3 == 1) ? glass : quartz);
                place(14, y, z, (y >= 3 && y <= 6 && z % 3 == 1) ? glass : quartz);
            }
        }
        
        // Door
        place(7, 1, 0, class_2246.field_10124.method_9564());
        place(7, 2, 0, class_2246.field_10124.method_9564());
        place(7, 3, 0, class_2246.field_10124.method_9564());
        
        // Roof
        for (int x = -1; x <= 15; x++) for (int z = -1; z <= 15; z++) place(x, 9, z, slab);
        
        // Interior pillars
        for (int y = 1; y <= 8; y++) {
            // Four inner pillars on the diagonals at 4 and 10, running the full wall height from y
            // = 1 to 8.
            place(4, y, 4, quartz);
            place(10, y, 4, quartz);
            place(4, y, 10, quartz);
            place(10, y, 10, quartz);
        }
        // One floor torch in the middle of the hall; the four at y = 5 sit in the inner pillar
        // cells after the quartz.
        place(7, 1, 7, torch);
        place(4, 5, 4, torch);
        place(10, 5, 4, torch);
        place(4, 5, 10, torch);
        place(10, 5, 10, torch);
    }

    /**
     * An 11 by 11 stone-brick box with walls six high, a planks floor, a roof at y = 7, and a
     * doorway at x = 5. Two-high windows go on all four walls. Nothing but the doorway air is
     * filtered.
     */
    private void generateTownHall() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stoneBrick, planks, stoneBrick, 11, 6, 11, true);
        
        // Windows on the front and back walls
        for (int i = 2; i <= 8; i += 3) {
            place(i, 3, 0, glass);
            place(i, 4, 0, glass);
            place(i, 3, 10, glass);
            place(i, 4, 10, glass);
        }
        // Windows on the side walls
        for (int i = 2; i <= 8; i += 3) {
            place(0, 3, i, glass);
            place(0, 4, i, glass);
            place(10, 3, i, glass);
            place(10, 4, i, glass);
        }
        
        // Two torches at y = 4 on the center line z = 5, and a crafting table on the floor in the
        // middle of the room.
        place(3, 4, 5, torch);
        place(7, 4, 5, torch);
        place(5, 1, 5, class_2246.field_9980.method_9564());
    }

    /**
     * A 9 by 13 stone box split into three rooms by stone partitions at z = 4 and z = 8. Each
     * partition has an air doorway at x = 4, in line with the front opening, and each room gets
     * one torch.
     */
    private void generateBarracks() {
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stone, planks, stoneBrick, 9, 4, 13, true);
        
        // Side windows
        for (int z = 2; z <= 10; z+=4) {
            place(0, 3, z, class_2246.field_10285.method_9564());
            place(8, 3, z, class_2246.field_10285.method_9564());
        }
        
        // Interior partition walls
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x < 8; x++) {
                // The partitions run x = 1 to 7, between the side walls, and y = 1 to 3, up to the
                // underside of the roof at y = 5 minus one empty layer at y = 4.
                place(x, y, 4, stone);
                place(x, y, 8, stone);
            }
        }
        // Doorways through the partitions
        place(4, 1, 4, class_2246.field_10124.method_9564());
        place(4, 2, 4, class_2246.field_10124.method_9564());
        place(4, 1, 8, class_2246.field_10124.method_9564());
        place(4, 2, 8, class_2246.field_10124.method_9564());
        
        // z = 2, 6 and 10 are the middles of the three rooms, one torch each at y = 3.
        place(4, 3, 2, torch);
        place(4, 3, 6, torch);
        place(4, 3, 10, torch);
    }

    /**
     * Built with door = false, so the front wall is solid until the bars are laid; the single
     * doorway is cut afterwards at x = 3.
     */
    private void generatePrison() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 bars = class_2246.field_10576.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(cobble, cobble, cobble, 7, 4, 7, false);
        
        // Front wall of iron bars
        for (int x = 1; x < 6; x++) {
            for (int y = 1; y <= 3; y++) {
                place(x, y, 0, bars);
            }
        }
        // Air at (3,1,0) and (3,2,0) creates openings. The cobble, bars and air there are all
        // dropped, and no door is added.
        place(3, 1, 0, class_2246.field_10124.method_9564());
        place(3, 2, 0, class_2246.field_10124.method_9564());
        
        // Bars dividing the cells
        for (int y = 1; y <= 3; y++) {
            // Bars at x = 3 for z = 2 to 5 split the interior into two cells. z = 1 is left free
            // as a walkway just behind the front.
            place(3, y, 2, bars);
            place(3, y, 3, bars);
            place(3, y, 4, bars);
            place(3, y, 5, bars);
        }
        // The torch goes at (3,3,0), above the doorway, in a front cell that still holds cobble
        // and bars; stable sorting keeps it after them.
        place(3, 3, 0, torch);
    }

    /**
     * A 5 by 3 planks platform with four fence posts from y = 1 to 3 and a wool canopy at y = 4
     * overhanging by one block. The canopy runs x = -1 to 5 and z = -1 to 3. No air is written, so
     * nothing is filtered.
     */
    private void generateMarketStall() {
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 wool = class_2246.field_10314.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        // Stand platform
        for (int x = 0; x < 5; x++) for (int z = 0; z < 3; z++) place(x, 0, z, planks);
        
        // Corner posts
        for (int y = 1; y <= 3; y++) {
            place(0, y, 0, fence);
            place(4, y, 0, fence);
            place(0, y, 2, fence);
            place(4, y, 2, fence);
        }
        // Wool roof
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 3; z++) {
                place(x, 4, z, wool);
            }
        }
        
        // A crafting table sits in the middle of the platform, and the two entries below stand on
        // the back edge at z = 2, between the corner posts.
        place(2, 1, 1, class_2246.field_9980.method_9564());
        place(1, 1, 2, class_2246.field_16328.method_9564());
        place(3, 1, 2, class_2246.field_16328.method_9564());
    }

    /**
     * A 7 by 7 stone box with walls four high, a cobble floor, a roof at y = 5 and a doorway at x
     * = 3. Windows go at y = 3. Workshop blocks line the back and the right side, and two torches
     * hang at y = 3.
     */
    private void generateBlacksmithShop() {
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stone, cobble, stoneBrick, 7, 4, 7, true);
        
        // Windows
        place(2, 3, 0, class_2246.field_10285.method_9564());
        // Front windows at x = 2 and 4 flank the doorway column x = 3; the side windows at z = 3
        // face each other.
        place(4, 3, 0, class_2246.field_10285.method_9564());
        place(0, 3, 3, class_2246.field_10285.method_9564());
        place(6, 3, 3, class_2246.field_10285.method_9564());
        
        // Two furnaces side by side at z = 5, just inside the back wall at z = 6; the next entries
        // fill the rest of that row and the right side.
        place(1, 1, 5, class_2246.field_10181.method_9564());
        place(2, 1, 5, class_2246.field_10181.method_9564());
        place(3, 1, 5, class_2246.field_16333.method_9564());
        place(5, 1, 3, class_2246.field_10535.method_9564());
        place(5, 1, 5, class_2246.field_10593.method_9564());
        place(3, 3, 3, torch);
        place(1, 3, 1, torch);
    }

    /**
     * A 9 by 9 stone box with walls five high, planks floor and roof, and a doorway at x = 4.
     * Two-high windows go on every wall, and bookshelves two high line the inside of three walls.
     * A crafting table stands in the center and torches hang at y = 4.
     */
    private void generateLibrary() {
        class_2680 stone = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 shelf = class_2246.field_10504.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stone, planks, planks, 9, 5, 9, true);
        
        // Windows
        for (int i = 2; i <= 6; i+=4) {
            // i = 2 and 6 give two windows per wall at y = 3 and 4. Those at x = 2 and x = 6 on
            // the front flank the doorway column.
            place(i, 3, 0, glass);
            place(i, 4, 0, glass);
            place(i, 3, 8, glass);
            place(i, 4, 8, glass);
            place(0, 3, i, glass);
            place(0, 4, i, glass);
            place(8, 3, i, glass);
            place(8, 4, i, glass);
        }
        
        // Bookshelves along the back and side walls
        for (int y = 1; y <= 2; y++) {
            // Shelves run along z = 7 from x = 1 to 7, and along x = 1 and x = 7 from z = 1 to 7,
            // one block in from the walls. The cells (1, y, 7) and (7, y, 7) are written twice.
            for (int x = 1; x < 8; x++) place(x, y, 7, shelf);
            for (int z = 1; z < 8; z++) {
                place(1, y, z, shelf);
                place(7, y, z, shelf);
            }
        }
        place(4, 1, 4, class_2246.field_9980.method_9564());
        place(4, 4, 4, torch);
        place(4, 4, 1, torch);
    }

    /**
     * A 9 by 9 planks box with walls four high, a roof at y = 5, and a doorway at x = 4.
     * Single-block windows go at y = 3. A slab counter stands across the back with entries behind
     * it in the back wall row, and crafting tables and torches fill the room.
     */
    private void generateTavern() {
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 sprucePlanks = class_2246.field_9975.method_9564();
        class_2680 pane = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(planks, sprucePlanks, planks, 9, 4, 9, true);
        
        // Windows
        place(2, 3, 0, pane);
        place(6, 3, 0, pane);
        place(0, 3, 2, pane);
        place(0, 3, 6, pane);
        place(8, 3, 2, pane);
        place(8, 3, 6, pane);
        
        // Slab counter
        for (int x = 2; x <= 6; x++) place(x, 1, 7, class_2246.field_10119.method_9564());
        place(2, 1, 8, class_2246.field_16328.method_9564());
        place(4, 1, 8, class_2246.field_16328.method_9564());
        place(6, 1, 8, class_2246.field_16328.method_9564());
        place(2, 2, 8, class_2246.field_16328.method_9564());
        place(6, 2, 8, class_2246.field_16328.method_9564());
        
        // Crafting tables at (2,1,3) and (6,1,3), on either side of the straight path from the
        // doorway to the counter.
        place(2, 1, 3, class_2246.field_9980.method_9564());
        place(6, 1, 3, class_2246.field_9980.method_9564());
        place(4, 3, 4, torch);
        place(1, 3, 1, torch);
        place(7, 3, 1, torch);
    }

    /**
     * A 9 by 9 stone box with walls five high, planks floor and roof, and a doorway at x = 4.
     * Two-high windows at x or z = 2, 4 and 6 go on all four walls. Furnishings sit in the corners
     * and torches hang at y = 4.
     */
    private void generateLargeHouse() {
        class_2680 stone = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 window = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stone, planks, planks, 9, 5, 9, true);
        
        // Windows
        for (int i = 2; i <= 6; i+=2) {
            place(i, 3, 0, window);
            place(i, 4, 0, window);
            place(i, 3, 8, window);
            place(i, 4, 8, window);
        }
        for (int i = 2; i <= 6; i+=2) {
            place(0, 3, i, window);
            place(0, 4, i, window);
            place(8, 3, i, window);
            place(8, 4, i, window);
        }
        // Crafting table and chest along the back at z = 7, and a furnace in the front-left corner
        // at (1,1,1).
        place(2, 1, 7, class_2246.field_9980.method_9564());
        place(6, 1, 7, class_2246.field_10034.method_9564());
        place(1, 1, 1, class_2246.field_10181.method_9564());
        place(4, 4, 4, torch);
        place(1, 4, 7, torch);
        place(7, 4, 7, torch);
    }

    /**
     * A 13 by 11 house with a planks floor, walls seven high, an overhanging stone roof at y = 8,
     * and a doorway three high with no door. Windows go on all four walls. An inner wall at x = 6
     * splits the house in two, with a doorway through it, and furnishings and torches sit in each
     * half.
     */
    private void generateManor() {
        class_2680 stone = class_2246.field_10056.method_9564();
        class_2680 quartz = class_2246.field_10153.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        
        int w = 13, d = 11, tH = 8;
        
        // Floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, planks);
            }
        }
        
        // Walls: stone bricks below, quartz above
        for (int y = 1; y <= tH - 1; y++) {
            // The wall material switches above y = 4: stone bricks for y = 1 to 4, and quartz for
            // y = 5 to 7.
            class_2680 wall = (y <= 4) ? stone : quartz;
            for (int x = 0; x < w; x++) {
                place(x, y, 0, wall);
                place(x, y, d - 1, wall);
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, wall);
                place(w - 1, y, z, wall);
            }
        }
        
        // Entryway
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());
        place(w / 2, 3, 0, class_2246.field_10124.method_9564());
        
        // Overhanging roof
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= d; z++) {
                place(x, tH, z, stone);
            }
        }
        
        // Windows
        for (int x = 2; x <= w - 3; x += 4) {
            place(x, 3, 0, glass);
            place(x, 4, 0, glass);
            place(x, 6, 0, glass);
            place(x, 3, d - 1, glass);
            place(x, 4, d - 1, glass);
            place(x, 6, d - 1, glass);
        }
        // z = 2, 5 and 8 along both sides, two high at y = 3 and 4. d - 3 = 8 is the last step.
        for (int z = 2; z <= d - 3; z += 3) {
            place(0, 3, z, glass);
            place(0, 4, z, glass);
            place(w - 1, 3, z, glass);
            place(w - 1, 4, z, glass);
        }
        
        // Central dividing wall
        for (int y = 1; y <= tH - 1; y++) {
            // The dividing wall at x = 6 spans z = 1 to 9 between the outer walls and rises to y =
            // 7, just under the roof. It shares its column with the front entry.
            for (int z = 1; z < d - 1; z++) {
                place(w / 2, y, z, stone);
            }
        }
        // Doorway through the dividing wall
        place(w / 2, 1, d / 2, class_2246.field_10124.method_9564());
        place(w / 2, 2, d / 2, class_2246.field_10124.method_9564());
        
        // Furnishings
        place(3, 1, d / 2, class_2246.field_9980.method_9564());
        place(9, 1, d / 2, class_2246.field_10034.method_9564());
        place(10, 1, d - 2, class_2246.field_10181.method_9564());
        place(3, 5, 3, torch);
        place(3, 5, 7, torch);
        place(9, 5, 3, torch);
        place(9, 5, 7, torch);
    }

    private void generateTrainingArena() {
        class_2680 sand = class_2246.field_10102.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        // s = 11 sets the arena size; s / 2 = 5 is both the entrance column and the center.
        int s = 11;
        
        for (int x = 0; x < s; x++) {
            for (int z = 0; z < s; z++) {
                // The whole 11 by 11 ground layer is sand at y = 0.
                place(x, 0, z, sand);
            }
        }
        
        for (int x = 0; x < s; x++) {
            // A fence ring at y = 1. The side loop runs z = 1 to 9, so each corner gets fence
            // once.
            place(x, 1, 0, fence);
            place(x, 1, s - 1, fence);
        }
        for (int z = 1; z < s - 1; z++) {
            place(0, 1, z, fence);
            place(s - 1, 1, z, fence);
        }
        
        // Corner log posts
        for (int y = 1; y <= 2; y++) {
            // Log posts at the four corners for y = 1 and 2. At y = 1 they follow the fence
            // already there, so each of those cells holds two entries.
            place(0, y, 0, log);
            place(s - 1, y, 0, log);
            place(0, y, s - 1, log);
            place(s - 1, y, s - 1, log);
        }
        // Air after the fence at (5,1,0) opens the entrance; the filter removes both entries, and
        // the post below is not affected.
        place(s / 2, 1, 0, class_2246.field_10124.method_9564());
        // A fence post two high in the middle of the arena at (5, 1..2, 5).
        place(s / 2, 1, s / 2, fence);
        place(s / 2, 2, s / 2, fence);
        // Torches at y = 3, on top of the log posts.
        place(0, 3, 0, torch);
        place(s - 1, 3, 0, torch);
        place(0, 3, s - 1, torch);
        place(s - 1, 3, s - 1, torch);
    }

    /**
     * An 11 by 7 stone box with walls five high, a roof at y = 6, and a doorway at x = 5. It has
     * high windows, rows of chests along both long walls, and two more blocks at the ends of the
     * middle aisle. Torches hang at y = 4.
     */
    private void generateWarehouse() {
        class_2680 stone = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_9975.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        generateBox(stone, planks, planks, 11, 5, 7, true);
        
        // High windows
        for (int i = 2; i <= 8; i+=3) {
            // i = 2, 5 and 8 at y = 4 on the front and back walls, one layer below the roof.
            place(i, 4, 0, class_2246.field_10285.method_9564());
            place(i, 4, 6, class_2246.field_10285.method_9564());
        }
        
        // Chest rows
        for (int x = 1; x <= 9; x+=2) {
            // Chests at x = 1, 3, 5, 7 and 9, along z = 5 and along z = 1. The next loop stacks a
            // second layer on the z = 5 row only.
            place(x, 1, 5, chest);
            place(x, 1, 1, chest);
        }
        for (int x = 1; x <= 9; x+=2) {
            place(x, 2, 5, chest);
        }
        
        // One entry at each end of the aisle, at (1,1,3) and (9,1,3), against the side walls.
        place(1, 1, 3, class_2246.field_16328.method_9564());
        place(9, 1, 3, class_2246.field_16328.method_9564());
        
        // Three torches along the aisle at z = 3, x = 2, 5 and 8, one below the roof.
        place(5, 4, 3, torch);
        place(2, 4, 3, torch);
        place(8, 4, 3, torch);
    }

    /**
     * A 7 by 7 grass plot with crossing paths, a fence ring at y = 1 with an opening at the front,
     * plants in the four quarters, and water at the center of the cross. Only the front fence
     * opening is filtered.
     */
    private void generateGarden() {
        class_2680 grass = class_2246.field_10219.method_9564();
        class_2680 path = class_2246.field_10194.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        int s = 7;
        
        for (int x = 0; x < s; x++) {
            for (int z = 0; z < s; z++) {
                place(x, 0, z, grass);
            }
        }
        for (int i = 0; i < s; i++) {
            // Paths along x = 3 and z = 3 form a cross over the grass. Each path entry follows the
            // grass at its cell, and the center cell gets both paths.
            place(s/2, 0, i, path);
            place(i, 0, s/2, path);
        }
        
        // Fence border
        for (int x = 0; x < s; x++) {
            place(x, 1, 0, fence);
            place(x, 1, s - 1, fence);
        }
        for (int z = 1; z < s - 1; z++) {
            place(0, 1, z, fence);
            place(s - 1, 1, z, fence);
        }
        
        // Air after the fence at (3,1,0) opens the gate; the filter removes the fence and the air,
        // leaving the path below.
        place(s/2, 1, 0, class_2246.field_10124.method_9564());

        // Plants
        place(1, 1, 1, class_2246.field_10182.method_9564());
        place(2, 1, 1, class_2246.field_10449.method_9564());
        place(1, 1, 2, class_2246.field_10086.method_9564());
        place(5, 1, 1, class_2246.field_10226.method_9564());
        place(5, 1, 2, class_2246.field_9995.method_9564());
        place(1, 1, 5, class_2246.field_10048.method_9564());
        place(2, 1, 5, class_2246.field_10554.method_9564());
        place(5, 1, 5, class_2246.field_10548.method_9564());
        place(5, 1, 4, class_2246.field_10573.method_9564());
        place(s/2, 0, s/2, class_2246.field_10382.method_9564()); // Water in the center
    }

    // --- Monumental & Defensive Structures ---

    private void generateMonument() {
        // Decorative monument
        class_2680 stone = class_2246.field_10056.method_9564();
        class_2680 decor = class_2246.field_10552.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        
        // Base
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                place(x, 0, z, stone);
            }
        }
        
        // Spire pillar
        for (int y = 1; y <= 6; y++) {
            // The decor block goes at the bottom and top of the spire, y = 1 and y = 6, with stone
            // between.
            place(1, y, 1, (y == 1 || y == 6) ? decor : stone);
        }
        
        // Capstone with torch
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // The capstone is a full 3 by 3 layer at y = 7, wider than the single-column spire
                // beneath it.
                place(x, 7, z, decor);
            }
        }
        // A torch on the center of the capstone at y = 8, the highest entry.
        place(1, 8, 1, torch);
    }

    /**
     * An L made of three cells along x and three along z, sharing (0,0), so each layer holds five
     * cells. It has cobble at y = 0, brick at y = 1 and 2, and crenels at y = 3 on the corner and
     * the two ends only.
     */
    private void generateWallCorner() {
        // Structural corner piece for walls
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 brick = class_2246.field_10056.method_9564();
        
        for (int y = 0; y < 3; y++) {
            // Cobble only on the bottom layer y = 0, brick for y = 1 and 2.
            class_2680 b = (y == 0) ? cobble : brick;
            place(0, y, 0, b);
            place(1, y, 0, b);
            place(2, y, 0, b);
            place(0, y, 1, b);
            place(0, y, 2, b);
        }
        
        // Crenels at (0,3,0), (2,3,0) and (0,3,2): the corner and the two arm ends, with the cells
        // between left open.
        place(0, 3, 0, brick);
        place(2, 3, 0, brick);
        place(0, 3, 2, brick);
    }

    /**
     * Two brick pillars three deep at x = 0 and x = 4 from y = 0 to 4. A cobble arch at y = 4
     * bridges them, gate blocks fill the middle row at y = 1, and torches stand on the pillars. No
     * air is written, so nothing is filtered.
     */
    private void generateGate() {
        class_2680 brick = class_2246.field_10056.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 fenceGate = class_2246.field_10188.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        
        // Left Pillar
        for (int y = 0; y <= 4; y++) {
            place(0, y, 0, brick);
            place(0, y, 1, brick);
            place(0, y, 2, brick);
        }
        
        // Right Pillar
        for (int y = 0; y <= 4; y++) {
            place(4, y, 0, brick);
            place(4, y, 1, brick);
            place(4, y, 2, brick);
        }
        
        // Overhead Arch
        for (int x = 1; x <= 3; x++) {
            for (int z = 0; z <= 2; z++) {
                // The arch fills x = 1 to 3 across the full depth z = 0 to 2 at y = 4, level with
                // the pillar tops.
                place(x, 4, z, cobble);
            }
        }
        
        // Gate
        place(1, 1, 1, fenceGate);
        place(2, 1, 1, fenceGate);
        place(3, 1, 1, fenceGate);
        
        // Torches on the pillars
        place(0, 5, 1, torch);
        place(4, 5, 1, torch);
    }

    /**
     * A 5 by 5 stone hut with walls three high, a planks roof at y = 4 that overhangs by one, and
     * an air doorway at x = 2. A shaft drops from the floor center to y = -8, with a ladder column
     * in the next cell. Fences and torches mark the shaft mouth.
     */
    private void generateMineEntrance() {
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 ladder = class_2246.field_9983.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        
        // Floor
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                place(x, 0, z, stone);
            }
        }
        // Walls
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 5; x++) {
                place(x, y, 0, stone);
                place(x, y, 4, stone);
            }
            for (int z = 1; z < 4; z++) {
                place(0, y, z, stone);
                place(4, y, z, stone);
            }
        }
        
        // Door
        place(2, 1, 0, class_2246.field_10124.method_9564());
        // Air after the wall stone makes (2,1,0) and (2,2,0) openings; both cells end up with no
        // entry.
        place(2, 2, 0, class_2246.field_10124.method_9564());
        
        // Roof
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 5; z++) {
                place(x, 4, z, planks);
            }
        }
        
        // Shaft from the floor down 8 blocks, with a ladder column beside it
        place(2, 0, 2, class_2246.field_10124.method_9564());
        // Below y = 0 nothing solid was written first. These eight air entries stay in the list as
        // air placements.
        for (int y = -1; y >= -8; y--) {
            place(2, y, 2, class_2246.field_10124.method_9564());
        }
        // A ladder from y = -8 to 0 in the next cell at z = 3, with no facing set. At y = 0 it
        // follows the floor stone, and neither entry is removed because that cell never gets air.
        for (int y = -8; y <= 0; y++) {
            place(2, y, 3, ladder);
        }
        // Fences on both sides of the shaft mouth at x = 1 and 3, with torches at y = 2 nearer the
        // front.
        place(1, 1, 2, fence);
        place(3, 1, 2, fence);
        place(1, 2, 1, torch);
        place(3, 2, 1, torch);
    }

    // --- Wilderness shelters ---

    private void generateSurvivalShelter() {
        // 5x5 cobblestone box, 3 tall, with a planks floor and slab roof.
        class_2680 wall = class_2246.field_10445.method_9564();
        class_2680 floor = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();

        // A 5 by 5 box with walls from y = 1 to 3, a doorway at x = 2, and a roof at y = 4
        // overhanging by one block.
        generateBox(wall, floor, roof, 5, 3, 5, true);
        // Windows flanking the door
        place(1, 2, 0, class_2246.field_10285.method_9564());
        place(3, 2, 0, class_2246.field_10285.method_9564());
        // A floor torch at the center (2,1,2), beside the bed at x = 1.
        place(2, 1, 2, class_2246.field_10336.method_9564());
        // Bed (foot, then head), facing south
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12557)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        place(1, 1, 3, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12560)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        // The door goes into the opening that generateBox cut at w / 2 = 2, so the filter keeps
        // only the door at (2,1,0).
        placeDoor(2, 0);
    }

    /**
     * Carves a 3 by 2 cavity two deep beneath a planks cover. An entrance column runs down at (1,
     * 0, 0) and (1, -1, 0), with a door at its bottom. Every air entry here is written before
     * anything solid at its cell, so the opening filter keeps them all as air placements.
     */
    private void generateDugout() {
        // Earthen dugout: a cavity dug below ground level, covered with planks.
        class_2680 cover = class_2246.field_10161.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        // Hollow interior at y=-1..-2
        for (int x = 0; x <= 2; x++) {
            for (int z = 1; z <= 2; z++) {
                place(x, -1, z, class_2246.field_10124.method_9564());
                place(x, -2, z, class_2246.field_10124.method_9564());
            }
        }
        // Entrance at z=0
        place(1, -1, 0, class_2246.field_10124.method_9564());
        // (1,0,0) stays as air with no cover, and is the way down to the door one layer below.
        place(1, 0, 0, class_2246.field_10124.method_9564());
        // Cover over the cavity
        for (int x = 0; x <= 2; x++) {
            for (int z = 1; z <= 2; z++) {
                place(x, 0, z, cover);
            }
        }
        // Cover goes at z = 0 on both sides of the entrance. The door below is added directly
        // because placeDoor always uses y = 1. It follows the air already at (1,-1,0), and both
        // entries stay in the list.
        place(0, 0, 0, cover);
        place(2, 0, 0, cover);
        // Door in the entrance, one block below ground level
        placements.add(new BlockPlacement(origin.method_10069(1, -1, 0),
                class_2246.field_10149.method_9564()
                        .method_11657(class_2741.field_12481,
                                class_2350.field_11035)
                        .method_11657(class_2741.field_12533,
                                class_2756.field_12607)));
        // Torch + chest inside
        place(0, -2, 1, torch);
        // A chest beside the torch along x = 0 at the cavity floor y = -2.
        place(0, -2, 2, chest);
        // Bed (foot, then head), facing south
        place(2, -2, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12557)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        // The bed's head is at (2,-2,2), filling the x = 2 side of the cavity floor.
        place(2, -2, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12560)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
    }

    /**
     * A snow floor and walls two high on a 5 by 5 base. A 3 by 3 snow roof sits at y = 3 inside
     * the wall ring, with one more block on top. It has a doorway at the front, an ice window at
     * the back, and a torch, bed and chest inside.
     */
    private void generateIgloo() {
        // Snow igloo on a 5x5 base with a stepped dome roof.
        class_2680 snow = class_2246.field_10491.method_9564();
        class_2680 ice = class_2246.field_10225.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // Floor + walls (2 tall)
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                place(x, 0, z, snow);
            }
        }
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < 5; x++) {
                place(x, y, 0, snow);
                place(x, y, 4, snow);
            }
            for (int z = 1; z < 4; z++) {
                place(0, y, z, snow);
                place(4, y, z, snow);
            }
        }
        // Dome roof: 3x3 layer with a single block on top
        for (int x = 1; x <= 3; x++)
            for (int z = 1; z <= 3; z++)
                place(x, 3, z, snow);
        // A single block at (2,4,2) caps the 3 by 3 layer, giving the roof its stepped shape.
        place(2, 4, 2, snow);
        // Door opening in the front wall (z=0)
        place(2, 1, 0, class_2246.field_10124.method_9564());
        // Air after snow at (2,1,0) and (2,2,0) makes both cells openings. The door added at the
        // end keeps (2,1,0) filled, while (2,2,0) is left empty.
        place(2, 2, 0, class_2246.field_10124.method_9564());
        // Ice window on the back wall
        place(2, 2, 4, ice);
        // A floor torch at the center (2,1,2), next to the bed head at (1,1,2).
        place(2, 1, 2, torch);
        // Bed (foot, then head), facing south
        place(1, 1, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12557)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12560)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        // Chest inside
        place(3, 1, 3, class_2246.field_10034.method_9564());
        // Door in the opening
        placeDoor(2, 0);
    }

    /**
     * A 5 by 5 sandstone box with walls three high and a slab roof at y = 4. Cut blocks stand at
     * the corners, and air vents are cut at y = 3 on the front and sides. A torch, bed, chest and
     * door finish it.
     */
    private void generateDesertHut() {
        // 5x5x3 sandstone hut with corner posts and a slab roof.
        class_2680 sand = class_2246.field_9979.method_9564();
        class_2680 smooth = class_2246.field_10467.method_9564();
        class_2680 cut = class_2246.field_10361.method_9564();
        class_2680 slab = class_2246.field_10007.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // Floor + walls
        generateBox(sand, smooth, slab, 5, 3, 5, true);
        // Corner posts
        for (int y = 1; y <= 3; y++) {
            // Cut blocks follow the walls at the four corners for y = 1 to 3, so each corner cell
            // holds two entries.
            place(0, y, 0, cut);
            place(4, y, 0, cut);
            place(0, y, 4, cut);
            place(4, y, 4, cut);
        }
        // Ventilation holes on the front wall
        place(1, 3, 0, class_2246.field_10124.method_9564());
        // Air at y = 3 after the walls makes these four vent cells openings; the filter removes
        // every entry there, which leaves holes.
        place(3, 3, 0, class_2246.field_10124.method_9564());
        // Side vents
        place(0, 3, 2, class_2246.field_10124.method_9564());
        place(4, 3, 2, class_2246.field_10124.method_9564());
        // A floor torch at the center (2,1,2), beside the bed head at (1,1,2).
        place(2, 1, 2, torch);
        // Bed (foot, then head), facing south
        place(1, 1, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12557)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967,
                        class_2742.field_12560)
                .method_11657(class_2741.field_12481,
                        class_2350.field_11035));
        // Chest
        place(3, 1, 3, class_2246.field_10034.method_9564());
        // Door on front wall x=2 (matches generateBox door column w/2 for 5-wide).
        placeDoor(2, 0);
    }

    private void place(int x, int y, int z, class_2680 state) {
        // Adds the local offset to origin and appends. Nothing checks for earlier entries at that
        // cell, so repeated calls for one cell just add more entries.
        placements.add(new BlockPlacement(origin.method_10069(x, y, z), state));
    }

    /**
     * Places the lower half of a south-facing door at floor level (y = 1)
     * at the given local x/z.
     */
    private void placeDoor(int localX, int localZ) {
        // Door blocks pass the opening filter by class, so this entry survives where generateBox
        // or a generator wrote air at the same cell.
        placements.add(new BlockPlacement(origin.method_10069(localX, 1, localZ),
                class_2246.field_10149.method_9564()
                        .method_11657(class_2741.field_12481,
                                class_2350.field_11035)
                        .method_11657(class_2741.field_12533,
                                class_2756.field_12607)));
    }

    public Type getType() { return type; }
    public class_2338 getOrigin() { return origin; }
    /**
     * Returns the internal list itself, not a copy. A caller that changes it changes this
     * blueprint's order and count.
     */
    public List<BlockPlacement> getPlacements() { return placements; }
    /**
     * Counts every entry, including air placements and cells written more than once.
     */
    public int getTotalBlocks() { return placements.size(); }

    // ========== Building material cost ==========

    /**
     * Counts the placements of a building type that consume building material.
     *
     * <p>A throwaway Blueprint is generated at the world origin and its placements are
     * counted if they are "real": non-air, not a fluid, and not a torch, chest, ladder,
     * farmland, crafting table, furnace, campfire, bed or door. Results are cached per type.
     */
    public static int getConsumableBlockCount(Type type) {
        // computeIfAbsent builds the blueprint only the first time a type is asked for. Shifting
        // the origin moves every cell key equally, so the filter keeps the same entries and the
        // count fits any site.
        return CONSUMABLE_CACHE.computeIfAbsent(type, t -> {
            int n = 0;
            // Counts entries, not distinct cells. A window cell holding both a wall block and
            // glass adds two, while an opening cell adds nothing because the filter removed its
            // entries.
            for (BlockPlacement p : new Blueprint(t, class_2338.field_10980).getPlacements()) {
                if (isConsumable(p.state())) n++;
            }
            return n;
        });
    }

    /**
     * An EnumMap keyed by type and filled lazily. As a static field it is set up when the class
     * initializes, before any call to getConsumableBlockCount can run.
     */
    private static final Map<Type, Integer> CONSUMABLE_CACHE = new EnumMap<>(Type.class);

    /**
     * Returns false for air, for any state holding a fluid, and for the listed fixtures; every
     * other state counts as building material.
     */
    private static boolean isConsumable(class_2680 s) {
        if (s.method_26215()) return false;                       // AIR (empty cells)
        // A non-empty fluid state excludes water and any other state that holds fluid.
        if (!s.method_26227().method_15769()) return false;       // fluids
        if (s.method_27852(class_2246.field_10382)) return false; // water (also covered by the fluid check)
        if (s.method_27852(class_2246.field_17350)) return false; // campfire
        if (s.method_27852(class_2246.field_10336)) return false; // torch
        if (s.method_27852(class_2246.field_10034)) return false; // chest
        if (s.method_27852(class_2246.field_9983)) return false;  // ladder
        if (s.method_27852(class_2246.field_10362)) return false; // farmland
        if (s.method_27852(class_2246.field_9980)) return false;  // crafting table
        if (s.method_27852(class_2246.field_10181)) return false; // furnace
        // Beds and doors are matched by block class, so every bed or door variant is excluded, not
        // only the ones placed in this class.
        if (s.method_26204() instanceof class_2244) return false; // beds
        if (s.method_26204() instanceof class_2323) return false; // doors
        return true;
    }
}
