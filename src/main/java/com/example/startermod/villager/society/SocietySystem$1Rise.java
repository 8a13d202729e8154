package com.example.startermod.villager.society;

import java.util.UUID;

/**
 * A villager who moved into a new social class; {@code to} is the class they
 * reached.
 */
record Rise(UUID id, SocietySystem.SocialClass to, String name) {}
