package com.example.startermod.villager.society;

import java.util.UUID;

/** A villager who moved from one faction to another. */
record Defection(UUID id, SocietySystem.Faction from, SocietySystem.Faction to, String name) {}
