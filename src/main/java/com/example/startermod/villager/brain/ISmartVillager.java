package com.example.startermod.villager.brain;

/**
 * Access to a villager's smart brain and its sapience genes.
 */
public interface ISmartVillager {
    VillagerBrain getSmartBrain();
    boolean hasSmartBrain();
    /**
     * The client render mixin casts the villager to this interface and stores this value when gene
     * colors are enabled.
     */
    int getSapienceGenes();
    void setSapienceGenes(int genes);
}
