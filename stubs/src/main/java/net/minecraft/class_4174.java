// Stand-in for Minecraft's net.minecraft.component.type.FoodComponent (intermediary class_4174).
package net.minecraft;

/** Food value of an item: nutrition (comp_2491) and saturation (comp_2492). */
public record class_4174(int comp_2491, float comp_2492) {
}
