package net.minecraft;

/** Stand-in for Minecraft's status effect list (class_1294): each effect is known by its name. */
public final class class_1294 {
	public static final String field_5907 = "resistance";
	public static final String field_5909 = "slowness";
	public static final String field_5913 = "jump_boost";
	public static final String field_5901 = "mining_fatigue";
}
