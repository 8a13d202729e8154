// Stand-in for Fabric API's net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

/** Lets mods add commands to the server's dispatcher; fired once when the server starts. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(ls -> (dispatcher, access, env) -> {
        for (CommandRegistrationCallback l : ls) l.register(dispatcher, access, env);
    });

    void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess,
                  class_2170.class_5364 environment);
}
