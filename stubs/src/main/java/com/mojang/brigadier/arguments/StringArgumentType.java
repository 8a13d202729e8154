// Stand-in for Mojang Brigadier's com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: one word or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also has a quotable phrase, string(), that reads quoted text; this stub has only
     * these two kinds.
     */
    private enum Kind { WORD, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (kind) {
            case GREEDY:
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return rest;
            default:
                return reader.readUnquotedString();
        }
    }
}
