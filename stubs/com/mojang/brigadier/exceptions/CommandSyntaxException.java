package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's error for a line that no command matches. */
public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
