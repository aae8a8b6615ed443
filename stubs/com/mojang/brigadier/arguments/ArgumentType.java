package com.mojang.brigadier.arguments;

/** Stand-in for Brigadier's argument type: turns one typed word into a value. */
public interface ArgumentType<T> {
	T parse(String word);
}
