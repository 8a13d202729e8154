// Stand-in for Minecraft's net.minecraft.entity.player.PlayerEntity (intermediary class_1657).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A player: name, abilities, permission level, a 36-slot inventory whose slot 0 is the main hand. */
public abstract class class_1657 extends class_1309 {
    private final String name;
    private final class_1656 abilities = new class_1656();
    private final class_1799[] inventory = new class_1799[36];
    private int permissionLevel;
    /** Host: the villager whose trade screen the player last opened (vanilla interactMob), or null. */
    public class_1646 openTradeScreenWith;

    protected class_1657(class_1937 world, String name) {
        super(class_1299.field_6097, world);
        this.name = name;
        // Offline-mode UUID, as a server without authentication derives it from the name.
        method_5826(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        java.util.Arrays.fill(inventory, class_1799.field_8037);
    }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(name); }

    /** getPose: players crouch while sneaking. */
    @Override
    public class_4050 method_18376() {
        return method_5715() && method_6032() > 0 ? class_4050.field_18081 : super.method_18376();
    }

    /** getAbilities */
    public class_1656 method_31549() { return abilities; }

    /** isCreative */
    public boolean method_7337() { return abilities.field_7477; }

    /** isSpectator */
    public boolean method_7325() { return false; }

    /** hasPermissionLevel */
    public boolean method_64475(int level) { return permissionLevel >= level; }

    /** Host: the operator level (0 = none, 2 = may use cheats/op commands, 4 = owner). */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public int getPermissionLevel() { return permissionLevel; }

    /** sendMessage (chat, or the action bar when overlay); recorded by server players. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    /** Host: inventory slot i (0..35; slot 0 is what the main hand holds). */
    public class_1799 getInventoryStack(int slot) { return inventory[slot]; }

    /** Host: puts a stack into inventory slot i (slot 0 is the main hand). */
    public void setInventoryStack(int slot, class_1799 stack) { inventory[slot] = stack; }

    /** giveItemStack: merges into matching stacks, then empty slots; false when it did not all fit. */
    public boolean method_7270(class_1799 stack) {
        for (int i = 0; i < inventory.length && !stack.method_7960(); i++) {
            class_1799 s = inventory[i];
            if (!s.method_7960() && class_1799.method_31577(s, stack)) {
                int move = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
                if (move > 0) {
                    s.method_7933(move);
                    stack.method_7934(move);
                }
            }
        }
        for (int i = 0; i < inventory.length && !stack.method_7960(); i++) {
            if (inventory[i].method_7960()) {
                inventory[i] = stack.method_7971(Math.min(stack.method_7947(), stack.method_7914()));
            }
        }
        return stack.method_7960();
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory[0] : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory[0] = stack;
        else super.method_5673(slot, stack);
    }

    /** Creative and spectator players take no damage. */
    @Override
    boolean isInvulnerableTo(class_1282 source) { return method_7337() || method_7325(); }

    @Override
    boolean removeWhenDead() { return false; }
}
