package com.example.startermod.villager.memory;

/**
 * Constants are persisted by name(), so renames break loading of saved memories.
 */
public enum MemoryType {
    EPISODIC,    // Things that happened
    SEMANTIC,    // Facts learned
    SPATIAL,     // Place memories
    SOCIAL,      // Relationship facts
    EMOTIONAL    // Emotional peak states
}
