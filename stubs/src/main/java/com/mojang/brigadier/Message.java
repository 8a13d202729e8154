// Stand-in for Mojang Brigadier's com.mojang.brigadier.Message.
package com.mojang.brigadier;

/** A piece of text that can be shown to a command's user. */
public interface Message {
    String getString();
}
