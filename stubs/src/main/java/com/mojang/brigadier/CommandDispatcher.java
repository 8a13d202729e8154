// Stand-in for Mojang Brigadier's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/** Holds the command tree and runs typed command lines (without the leading '/') against it. */
public class CommandDispatcher<S> {
    // The game's wording for these errors (English translations of Brigadier's built-in errors).
    static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line word by word down the tree, then runs the last node's command and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            int errors = 0;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                // A node whose requirement fails is invisible, exactly as if it did not exist.
                if (!child.canUse(source)) {
                    continue;
                }
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw reader.error(EXPECTED_SEPARATOR);
                    }
                    if (value != null) {
                        arguments.put(child.getName(), value);
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                    errors++;
                    reader.setCursor(start);
                }
            }
            if (next == null) {
                if (errors == 1) {
                    throw error;
                }
                throw reader.error(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
            }
            node = next;
            if (!reader.canRead()) {
                break;
            }
            if (!reader.canRead(2)) {
                // A lone trailing space: nothing more to parse, yet input is left over.
                throw reader.error(UNKNOWN_ARGUMENT);
            }
            reader.skip();
        }
        if (node.getCommand() == null) {
            throw reader.error(UNKNOWN_COMMAND);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
