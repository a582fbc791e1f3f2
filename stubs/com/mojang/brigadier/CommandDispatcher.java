// Stand-in for Brigadier's CommandDispatcher (HOST.md).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Matches only space-separated literal words, unlike Brigadier, which also parses typed
     * arguments and redirects.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> candidates = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = candidates.stream()
                    .filter(candidate -> candidate.getLiteral().equals(word) && candidate.getRequirement().test(source))
                    .findFirst()
                    .orElse(null);
            if (node == null) {
                break;
            }
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
