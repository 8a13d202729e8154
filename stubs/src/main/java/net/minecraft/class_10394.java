// Stand-in for Minecraft's net.minecraft.item.equipment.EquipmentAsset (intermediary class_10394).
package net.minecraft;

/** The look of worn equipment; only named through RegistryKey<EquipmentAsset>. */
public interface class_10394 {
}
