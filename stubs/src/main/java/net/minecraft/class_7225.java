// Stand-in for Minecraft's net.minecraft.registry.RegistryWrapper (intermediary class_7225).
package net.minecraft;

/** Registry access; only the nested WrapperLookup is used, as the registries argument of ItemStack.toNbt/fromNbt. */
public interface class_7225 {
    /** RegistryWrapper.WrapperLookup: all registries, looked up by key. */
    interface class_7874 {
    }
}
