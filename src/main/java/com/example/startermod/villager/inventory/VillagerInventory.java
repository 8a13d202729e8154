/*
 * Keeps a fixed 27-slot item store for one villager and answers the queries its behaviour needs:
 * counts by item or category, best food or weapon, and the first tool of a kind. Stacks come in
 * through addItem or addOrDrop and leave through removeItem, the take methods, the equip methods
 * or dropAll; toNbt and loadFromNbt persist them. The slot list is the only shared state. Most
 * finders return the live stack from that list, so a caller that shrinks the returned stack
 * changes the inventory directly. The owning villager supplies the world, position and equipment
 * slots used for dropping, equipping and saving.
 */
package com.example.startermod.villager.inventory;

import com.example.startermod.villager.diagnostics.Diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1810;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

public class VillagerInventory {
    /**
     * Fixed slot count. Every full-range loop, isFull and isNearFull rely on it, and loadFromNbt
     * rejects saved slots outside 0 to 26.
     */
    private static final int INVENTORY_SIZE = 27;
    /**
     * Starts with every slot set to the empty-stack constant rather than null, so each element can
     * be queried without a null check; slots that empty out are reset to that same constant.
     */
    private final class_2371<class_1799> items = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
    /**
     * Owner whose world, coordinates and equipment slots are read or written by the dropping,
     * equipping and saving methods.
     */
    private final class_1646 villager;

    public VillagerInventory(class_1646 villager) {
        this.villager = villager;
    }

    // Add item to inventory, returns true if successfully added
    public boolean addItem(class_1799 stack) {
        // Fill the first empty slot, merging into matching stacks met before it
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            // Slots are scanned in index order, so merging only reaches matching stacks that come
            // before the first empty slot. For example, slot 0 holding 60 of a matching item with
            // a limit of 64 and an incoming 10 takes 4 and leaves 6, and slot 1, if empty, then
            // receives those 6.
            class_1799 existing = items.get(i);
            if (existing.method_7960()) {
                // The slot receives a copy, and the method returns at once without looking at
                // later slots.
                items.set(i, stack.method_7972());
                return true;
            }
            if (class_1799.method_31577(existing, stack) && existing.method_7947() < existing.method_7914()) {
                int space = existing.method_7914() - existing.method_7947();
                int toAdd = Math.min(space, stack.method_7947());
                // Merging moves count out of the argument into the stored stack. After a false
                // return, the argument holds only what did not merge, which is what addOrDrop then
                // drops.
                existing.method_7933(toAdd);
                stack.method_7934(toAdd);
                if (stack.method_7960()) {
                    return true;
                }
            }
        }
        // Inventory full
        return false;
    }

    // Add item, or drop it on the ground if inventory is full
    public void addOrDrop(class_1799 stack) {
        // Null and empty stacks are ignored, so nothing is stored and no item entity is spawned
        // for them.
        if (stack == null || stack.method_7960()) return;
        if (addItem(stack)) return;
        if (stack.method_7960()) return;

        // Dropping happens only in a server world; in any other world the leftover is neither
        // stored nor dropped.
        if (this.villager.method_37908() instanceof class_3218 serverWorld) {
            // Spawns a copy half a block above the villager's feet, the same offset dropAll uses.
            serverWorld.method_8649(new class_1542(serverWorld,
                this.villager.method_23317(), this.villager.method_23318() + 0.5, this.villager.method_23321(), stack.method_7972()));
        }
    }

    // Remove items from inventory (returns removed items)
    public class_1799 removeItem(class_1792 item, int count) {
        // A count of zero or less skips the loop and returns the empty stack. If the inventory
        // holds fewer than requested, whatever was found is returned.
        int remaining = count;
        class_1799 result = class_1799.field_8037;

        for (int i = 0; i < INVENTORY_SIZE && remaining > 0; i++) {
            class_1799 slot = items.get(i);
            // Matches by item identity only, so stacks of the same item with different components
            // are all drawn from, in slot order.
            if (slot.method_7909() == item) {
                int toTake = Math.min(remaining, slot.method_7947());
                if (result.method_7960()) {
                    // The result is a fresh stack of the bare item with the total taken, not a
                    // split of any slot, so components on the source stacks do not carry over.
                    result = new class_1799(item, toTake);
                } else {
                    result.method_7933(toTake);
                }
                slot.method_7934(toTake);
                if (slot.method_7960()) {
                    // An emptied slot is reset to the shared empty constant so later empty checks
                    // and merges treat it as free.
                    items.set(i, class_1799.field_8037);
                }
                remaining -= toTake;
            }
        }
        return result;
    }

    // Count items of a certain type
    public int countItem(class_1792 item) {
        int count = 0;
        for (class_1799 stack : items) {
            if (stack.method_7909() == item) {
                // Adds up counts across every slot holding the item, whatever their components.
                count += stack.method_7947();
            }
        }
        return count;
    }

    // Check if inventory contains an item
    public boolean hasItem(class_1792 item) {
        return countItem(item) > 0;
    }

    // Check if inventory contains enough of an item
    public boolean hasItem(class_1792 item, int count) {
        // A count of zero or less is always satisfied, even when the item is absent.
        return countItem(item) >= count;
    }

    // Count logs of any type
    public int countLogs() {
        int c = 0;
        for (class_1799 s : items) {
            // Matches by the name obtained from class_7923.field_41178: any item whose id path
            // ends in "_log" counts, with no fixed list to keep up to date.
            if (!s.method_7960() && class_7923.field_41178.method_10221(s.method_7909()).method_12832().endsWith("_log")) c += s.method_7947();
        }
        return c;
    }

    // Count stone-type resources
    private static final Set<class_1792> STONE_ITEMS = Set.of(
        class_1802.field_20412, class_1802.field_20391,
        class_1802.field_28866, class_1802.field_29025,
        class_1802.field_20394, class_1802.field_20401,
        class_1802.field_20407, class_1802.field_27021);
    /**
     * Sums counts of items found in the STONE_ITEMS set; any other item contributes nothing.
     */
    public int countStone() {
        int c = 0;
        for (class_1799 s : items) {
            if (!s.method_7960() && STONE_ITEMS.contains(s.method_7909())) c += s.method_7947();
        }
        return c;
    }

    // Check if inventory has any food
    public boolean hasAnyFood() {
        for (class_1799 stack : items) {
            // A stack counts as food when it carries the class_9334.field_50075 component,
            // whatever its item type.
            if (stack.method_57826(class_9334.field_50075)) {
                return true;
            }
        }
        return false;
    }

    // Count total food items
    public int countFood() {
        int c = 0;
        for (class_1799 stack : items) {
            if (stack.method_57826(class_9334.field_50075)) {
                c += stack.method_7947();
            }
        }
        return c;
    }

    // Get the best (highest nutrition) food item
    public class_1799 getBestFood() {
        // Starts at nutrition 0 and compares with a strict greater-than, so food with no nutrition
        // is never picked, and on a tie the earliest slot wins. The returned stack is the live
        // inventory entry.
        class_1799 best = class_1799.field_8037;
        int bestNutrition = 0;
        for (class_1799 stack : items) {
            var foodComponent = stack.method_57824(class_9334.field_50075);
            if (foodComponent != null && foodComponent.comp_2491() > bestNutrition) {
                bestNutrition = foodComponent.comp_2491();
                best = stack;
            }
        }
        return best;
    }

    // "Eat a meal": prefer ordinary food; the prized food is conserved and only
    // dipped into when no other food remains.
    private static final Set<class_1792> PRIZED_FOOD = Set.of(
        class_1802.field_8463, class_1802.field_8367, class_1802.field_8071);
    public class_1799 getMealFood() {
        class_1799 best = class_1799.field_8037;
        int bestNutrition = 0;
        for (class_1799 stack : items) {
            var foodComponent = stack.method_57824(class_9334.field_50075);
            // Same scan as getBestFood, except that items in PRIZED_FOOD are passed over.
            if (foodComponent != null && !PRIZED_FOOD.contains(stack.method_7909())
                    && foodComponent.comp_2491() > bestNutrition) {
                bestNutrition = foodComponent.comp_2491();
                best = stack;
            }
        }
        // no other food → fall back to the prized food itself
        return best.method_7960() ? getBestFood() : best;
    }

    // Get best weapon (swords > axes, by material tier)
    public class_1799 getBestWeapon() {
        class_1799 best = class_1799.field_8037;
        // Non-weapons score -1, which never beats this starting value, so with no weapon present
        // the empty stack is returned; on equal scores the earliest slot is kept.
        int bestTier = -1;
        for (class_1799 stack : items) {
            class_1792 item = stack.method_7909();
            int tier = weaponTier(item);
            if (tier > bestTier) {
                bestTier = tier;
                best = stack;
            }
        }
        return best;
    }

    private int weaponTier(class_1792 item) {
        int materialRank = materialRank(item);
        // The base values keep the two kinds apart. The highest class_1743 score is 50 + 6 = 56,
        // still below the lowest class_1829 score of 100, so material only decides within a kind.
        if (item instanceof class_1829) return 100 + materialRank;
        if (item instanceof class_1743) return 50 + materialRank;
        return -1; // not a weapon
    }

    private int materialRank(class_1792 item) {
        // Ranks by substrings of the item's string form, checked top to bottom, so the first
        // matching word decides the rank.
        String id = item.toString().toLowerCase();
        if (id.contains("netherite")) return 6;
        if (id.contains("diamond")) return 5;
        if (id.contains("iron")) return 4;
        if (id.contains("stone")) return 3;
        if (id.contains("golden") || id.contains("gold")) return 2;
        if (id.contains("wood")) return 1;
        return 0; // unknown material
    }

    // Find a pickaxe in inventory
    public class_1799 findPickaxe() {
        for (class_1799 stack : items) {
            // Returns the first matching stack by slot order, not the best one; the other find
            // methods below behave the same way.
            if (stack.method_7909() instanceof class_1810) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    // Find axe in inventory
    public class_1799 findAxe() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1743) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    // Find a shovel in inventory
    public class_1799 findShovel() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1821) return stack;
        }
        return class_1799.field_8037;
    }

    // Find a hoe in inventory
    public class_1799 findHoe() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1794) return stack;
        }
        return class_1799.field_8037;
    }

    // Check if inventory has any block items
    public boolean hasBlocks() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1747) {
                return true;
            }
        }
        return false;
    }

    // The first stack holding this block's item, or empty.
    public class_1799 getBlockStack(class_2248 block) {
        class_1792 blockItem = block.method_8389();
        for (class_1799 stack : items) {
            // Compared by item identity, so this returns the first stack of the item whatever its
            // count or components.
            if (stack.method_7909() == blockItem) return stack;
        }
        return class_1799.field_8037;
    }

    // Get any block that can be used for building (dirt, cobblestone, etc.)
    public class_1799 getAnyBuildingBlock() {
        for (class_1799 stack : items) {
            // Only block items whose block passes isBuildingBlock qualify; the first such stack in
            // slot order is returned live.
            if (stack.method_7909() instanceof class_1747 blockItem) {
                class_2248 block = blockItem.method_7711();
                if (isBuildingBlock(block)) {
                    return stack;
                }
            }
        }
        return class_1799.field_8037;
    }

    /** Total building blocks available. */
    public int countBuildingBlocks() {
        int count = 0;
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1747 bi && isBuildingBlock(bi.method_7711())) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /** Remove up to {@code max} building blocks. */
    public List<class_1799> takeBuildingBlocks(int max) {
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        // Stops once max is reached, so a max of zero or less returns an empty list. For example,
        // with max 10 and building stacks of 6 and 8, it takes all 6, then 4 of the 8, leaving 4
        // behind.
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960() || !(s.method_7909() instanceof class_1747 bi)
                    || !isBuildingBlock(bi.method_7711())) continue;
            int n = Math.min(s.method_7947(), max - taken);
            // Splitting moves count out of the slot's own stack, so the returned stacks keep their
            // components and the inventory shrinks by the same amount.
            out.add(s.method_7971(n));
            // Emptied slots are reset to the shared constant, matching removeItem.
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    public static boolean isBuildingBlock(class_2248 b) {
        // Exact identity checks against a fixed set of blocks; a block outside this list never
        // counts, even if it could be placed.
        return b == class_2246.field_10445 || b == class_2246.field_9989 || b == class_2246.field_10340
            || b == class_2246.field_10056 || b == class_2246.field_10104 || b == class_2246.field_10566
            || b == class_2246.field_10253 || b == class_2246.field_10474 || b == class_2246.field_10508
            || b == class_2246.field_10115 || b == class_2246.field_28888 || b == class_2246.field_29031
            || b == class_2246.field_9979 || b == class_2246.field_10361 || b == class_2246.field_10467
            || b == class_2246.field_10344 || b == class_2246.field_10518 || b == class_2246.field_10483
            || b == class_2246.field_10415 || b == class_2246.field_10491 || b == class_2246.field_10225
            || b == class_2246.field_10161 || b == class_2246.field_9975 || b == class_2246.field_10148
            || b == class_2246.field_10218 || b == class_2246.field_10334 || b == class_2246.field_10075
            || b == class_2246.field_37577 || b == class_2246.field_42751 || b == class_2246.field_10431
            || b == class_2246.field_10037 || b == class_2246.field_10511 || b == class_2246.field_10533
            || b == class_2246.field_10306 || b == class_2246.field_10010 || b == class_2246.field_37545
            || b == class_2246.field_42729;
    }

    /** Whether the item counts as a mining drop. */
    public static boolean isMiningDrop(class_1792 it) {
        // Fixed identity list; countMiningDrops and takeMiningDrops both use it, so changing it
        // changes both.
        return it == class_1802.field_33400 || it == class_1802.field_33401
            || it == class_1802.field_33402 || it == class_1802.field_8620
            || it == class_1802.field_8695 || it == class_1802.field_27022
            || it == class_1802.field_8713 || it == class_1802.field_8665
            || it == class_1802.field_8725 || it == class_1802.field_8759
            || it == class_1802.field_8477 || it == class_1802.field_8687
            || it == class_1802.field_8155 || it == class_1802.field_27063
            || it == class_1802.field_8145
            || it == class_1802.field_8601;
    }

    public int countMiningDrops() {
        int n = 0;
        for (class_1799 s : items) if (!s.method_7960() && isMiningDrop(s.method_7909())) n += s.method_7947();
        return n;
    }

    /** Take up to {@code max} mining drops out of the inventory. */
    public List<class_1799> takeMiningDrops(int max) {
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        // Same split-and-clear walk as takeBuildingBlocks, filtered by isMiningDrop instead.
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960() || !isMiningDrop(s.method_7909())) continue;
            int n = Math.min(s.method_7947(), max - taken);
            out.add(s.method_7971(n));
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    /** Take up to {@code max} food items out of the inventory. */
    public List<class_1799> takeFood(int max) {
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            // Uses the same food component test as hasAnyFood and countFood, so what counts as
            // food is judged the same way here.
            if (s.method_7960() || !s.method_57826(class_9334.field_50075)) continue;
            int n = Math.min(s.method_7947(), max - taken);
            out.add(s.method_7971(n));
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    /** Nearly full: at most two free slots left. */
    public boolean isNearFull() { return getUsedSlots() >= (INVENTORY_SIZE - 2); }

    // Equip best weapon from inventory into the hand slot.
    public void equipBestWeapon() {
        class_1799 weapon = getBestWeapon();
        if (weapon.method_7960()) return;
        // Split from the best stack itself, so its enchantments, damage and name come along.
        class_1799 drawn = weapon.method_7971(1);
        // The slot is located again by indexOf because getBestWeapon returns only the stack, not
        // where it sits.
        if (weapon.method_7960()) items.set(items.indexOf(weapon), class_1799.field_8037);
        if (!drawn.method_7960()) {
            // The hand slot is overwritten as it stands; unequipWeapon is the method that moves a
            // held item back into the inventory.
            villager.method_5673(class_1304.field_6173, drawn);
        }
    }

    // Fill each empty armor slot (helmet, chest, legs, boots) with the first fitting armor piece
    public void equipBestArmor() {
        // Each slot in this array is filled at most once per call, and only when it is currently
        // empty; equipped pieces are never swapped for better ones.
        class_1304[] slots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
        for (class_1304 slot : slots) {
            class_1799 current = villager.method_6118(slot);
            if (current.method_7960()) {
                for (int i = 0; i < INVENTORY_SIZE; i++) {
                    class_1799 stack = items.get(i);
                    class_10192 equippable = stack.method_57824(class_9334.field_54196);
                    // A piece qualifies only when it is a class_1738 item and its class_10192
                    // component names this exact slot, so items with the component but another
                    // slot are passed over.
                    if (stack.method_7909() instanceof class_1738 && equippable != null && equippable.comp_3174() == slot) {
                        // The whole stack is copied into the slot and the inventory slot is
                        // cleared, and the break stops the search for this slot at the first fit.
                        villager.method_5673(slot, stack.method_7972());
                        items.set(i, class_1799.field_8037);
                        break;
                    }
                }
            }
        }
    }

    // Return the held weapon to the inventory.
    public void unequipWeapon() {
        class_1799 held = villager.method_6118(class_1304.field_6173);
        if (!held.method_7960()) {
            // A copy goes through addOrDrop, so with a full inventory it lands on the ground in a
            // server world; the hand is cleared either way.
            addOrDrop(held.method_7972());
            villager.method_5673(class_1304.field_6173, class_1799.field_8037);
        }
    }

    // Get count of used slots
    public int getUsedSlots() {
        int used = 0;
        for (class_1799 stack : items) {
            if (!stack.method_7960()) used++;
        }
        return used;
    }

    // Check if inventory is full (no empty slots)
    public boolean isFull() {
        return getUsedSlots() >= INVENTORY_SIZE;
    }

    // Drop all items on the ground
    public void dropAll(class_3218 world) {
        double x = this.villager.method_23317();
        double y = this.villager.method_23318() + 0.5;
        double z = this.villager.method_23321();

        // Each slot gets its own item entity, spawned from a copy before the slot is cleared.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            class_1799 stack = items.get(i);
            if (!stack.method_7960()) {
                world.method_8649(new class_1542(world, x, y, z, stack.method_7972()));
                items.set(i, class_1799.field_8037);
            }
        }
        // Also drop equipped items
        for (class_1304 slot : class_1304.values()) {
            class_1799 equipped = this.villager.method_6118(slot);
            if (!equipped.method_7960()) {
                world.method_8649(new class_1542(world, x, y, z, equipped.method_7972()));
                this.villager.method_5673(slot, class_1799.field_8037);
            }
        }
    }

    // Get all non-empty stacks as a list
    public List<class_1799> getAllItems() {
        // The list holds the live stacks, not copies, so changing an element changes the
        // inventory; clearing or adding entries does not.
        List<class_1799> result = new ArrayList<>();
        for (class_1799 stack : items) {
            if (!stack.method_7960()) {
                result.add(stack);
            }
        }
        return result;
    }

    // Save to NBT with the full item components, so enchantments, names and the like
    // survive a reload.
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2499 list = new class_2499();
        // Registries come from the villager's world; when there is none, the reduced id-and-count
        // format below is written instead.
        var registries = this.villager.method_37908() != null ? this.villager.method_37908().method_30349() : null;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            class_1799 stack = items.get(i);
            if (!stack.method_7960()) {
                class_2487 slotNbt = new class_2487();
                // The slot index is stored so that gaps survive the round trip; empty slots are
                // not written at all.
                slotNbt.method_10569("Slot", i);
                if (registries != null) {
                    slotNbt.method_10566("Stack", stack.method_57358(registries)); // full components codec
                } else { // fallback only (should not normally happen outside a registry context)
                    Diagnostics.get().event("INVENTORY_NO_REGISTRY", "saved item without components (no registry at save time)");
                    // This path keeps only the item id and count, so components are lost for
                    // stacks saved here.
                    slotNbt.method_10582("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
                    slotNbt.method_10569("Count", stack.method_7947());
                }
                list.add(slotNbt);
            }
        }
        nbt.method_10566("Items", list);
        return nbt;
    }

    // Load from NBT (prefers the full "Stack" component codec; falls back to the plain id+Count
    // pair).
    public void loadFromNbt(class_2487 nbt) {
        // Read up front so each entry can choose between the component format and the id-and-count
        // format.
        var registries = this.villager.method_37908() != null ? this.villager.method_37908().method_30349() : null;
        class_2499 list = nbt.method_10554("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 slotNbt = list.method_10602(i);
            // Slots not named in the list keep whatever they held before, since nothing is cleared
            // first.
            int slot = slotNbt.method_10550("Slot");
            if (slot < 0 || slot >= INVENTORY_SIZE) {
                Diagnostics.get().event("INVENTORY_SLOT_OOB", "slot " + slot + " of " + INVENTORY_SIZE);
                continue;
            }
            // An entry with a Stack value but no available registries falls through to the id
            // branch, and if it has no id, nothing is loaded for it.
            if (slotNbt.method_10545("Stack") && registries != null) {
                class_1799.method_57360(registries, slotNbt.method_10580("Stack"))
                    .ifPresent(s -> { if (!s.method_7960()) items.set(slot, s); }); // full-fidelity load
            } else if (slotNbt.method_10545("id")) {
                String id = slotNbt.method_10558("id");
                int count = slotNbt.method_10550("Count");
                // unknown ids resolve to the registry default (air) and are skipped
                class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(id));
                // An id that is not registered resolves to the default item and is skipped, so
                // unknown entries leave the slot untouched.
                if (item != class_1802.field_8162) {
                    items.set(slot, new class_1799(item, count));
                }
            }
        }
    }
}
