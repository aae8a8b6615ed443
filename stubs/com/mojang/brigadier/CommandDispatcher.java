package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's dispatcher: keeps the registered command trees and runs a typed line
 * through them, one word a node.
 */
public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		List<ArgumentBuilder<S, ?>> nodes = roots;
		Command<S> command = null;
		for (String word : input.trim().split(" +")) {
			ArgumentBuilder<S, ?> match = null;
			for (ArgumentBuilder<S, ?> node : nodes) {
				// The first accepting node wins with no backtracking, and argument nodes take any
				// word; Brigadier weighs every child that parses.
				if (node.accepts(word, arguments)) {
					match = node;
					break;
				}
			}
			if (match == null) {
				command = null;
				break;
			}
			nodes = match.getArguments();
			command = match.getCommand();
		}
		if (command == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return command.run(new CommandContext<>(source, arguments));
	}
}
