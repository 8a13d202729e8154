// Stand-in for Minecraft's net.minecraft.village.VillagerProfession (intermediary class_3852).
package net.minecraft;

/** A villager profession; the mod only names the type. */
public final class class_3852 {
}
