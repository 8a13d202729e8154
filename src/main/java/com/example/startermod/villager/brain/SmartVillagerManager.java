package com.example.startermod.villager.brain;

import com.example.startermod.StarterMod;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1646;

/**
 * Manages VillagerBrain instances for smart villagers.
 * Singleton pattern - one manager for the entire mod.
 */
public class SmartVillagerManager {
    private static SmartVillagerManager instance;

    /** Map of villager UUID to their brain */
    private final Map<UUID, VillagerBrain> brains = new ConcurrentHashMap<>();
    
    /**
     * Created on first call and never replaced afterwards.
     */
    public static SmartVillagerManager getInstance() {
        if (instance == null) {
            instance = new SmartVillagerManager();
        }
        return instance;
    }
    
    /**
     * Gets or creates a brain for a smart villager.
     */
    public VillagerBrain getOrCreateBrain(class_1646 villager) {
        // ConcurrentHashMap runs the factory at most once per UUID, so construction and the log
        // line happen once. Later calls with another entity object for the same UUID get the
        // existing brain.
        return brains.computeIfAbsent(villager.method_5667(), id -> {
            StarterMod.LOGGER.info("Creating smart brain for villager {}", id);
            return new VillagerBrain(villager);
        });
    }
    
    /**
     * Gets existing brain for a villager, or null.
     */
    public VillagerBrain getBrain(class_1646 villager) {
        return brains.get(villager.method_5667());
    }
    
    /**
     * Gets brain by villager UUID.
     */
    public VillagerBrain getBrain(UUID id) {
        return brains.get(id);
    }
    
    /**
     * Places an existing brain under a UUID.
     */
    public void setBrain(UUID id, VillagerBrain brain) {
        // Replaces any brain already under that UUID without running its discard cleanup.
        brains.put(id, brain);
    }

    /**
     * Removes a brain for a villager (e.g., when villager dies).
     */
    public void removeBrain(UUID villagerId) {
        // Unlike tickAll, this does not call onDiscard on the gathering system.
        brains.remove(villagerId);
    }

    /**
     * Drops brains whose villager is gone (null, removed or dead), running the
     * gathering system's discard cleanup before each removal.
     */
    public void tickAll() {
        // Removing through the values view deletes the map entry; onDiscard runs before the entry
        // goes.
        brains.values().removeIf(brain -> {
            class_1646 v = brain.getVillager();
            boolean gone = v == null || v.method_31481() || !v.method_5805();
            if (gone) {
                GatheringSystem gs = brain.getGatheringSystem();
                if (gs != null) gs.onDiscard();
            }
            return gone;
        });
    }
    
    /**
     * Gets the number of active smart villager brains.
     */
    public int getActiveBrainCount() {
        return brains.size();
    }

    /** Count of villagers currently building (not repairing). */
    public int countBuilding() {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            BuildingSystem bs = b.getBuildingSystem();
            if (bs != null && bs.isBuilding() && !bs.isRepairing()) n++;
        }
        return n;
    }
    
    /**
     * Checks if a villager has a registered brain.
     */
    public boolean hasBrain(UUID id) {
        return brains.containsKey(id);
    }

    /**
     * The UUIDs of every villager with a registered brain, as a live view of the map's keys.
     */
    public Set<UUID> getKnownIds() {
        // Changes to the map show through, and removing from this set removes the brain. Iteration
        // is weakly consistent and does not throw ConcurrentModificationException.
        return brains.keySet();
    }

    /**
     * All registered brains, as a live view of the map's values.
     */
    public Collection<VillagerBrain> getAllBrains() {
        // Same live, weakly consistent view; removing an element removes its brain.
        return brains.values();
    }

    /** Count of villagers currently building a {@code type}. */
    public int countBuildingOfType(Blueprint.Type type) {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            BuildingSystem bs = b.getBuildingSystem();
            // Unlike countBuilding, repairs are not excluded; only currentBuildType is compared.
            if (bs != null && bs.currentBuildType() == type) n++;
        }
        return n;
    }

    /** Same as {@link #countBuildingOfType} but counts only other builders in the asker's own village. */
    public int countBuildingOfTypeInVillage(Blueprint.Type type, UUID asker) {
        VillageManager vm = VillageManager.getInstance();
        int n = 0;
        for (Map.Entry<UUID, VillagerBrain> e : brains.entrySet()) {
            // The asker is never counted, even if it is building that type itself.
            if (e.getKey().equals(asker)) continue;
            BuildingSystem bs = e.getValue().getBuildingSystem();
            if (bs != null && bs.currentBuildType() == type && vm.sameVillage(asker, e.getKey())) n++;
        }
        return n;
    }
    
    /**
     * Clears all brains (for shutdown or reload).
     */
    public void clear() {
        // No onDiscard cleanup runs for the cleared brains.
        brains.clear();
    }
}
