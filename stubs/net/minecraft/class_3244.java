package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's player network handler (class_3244). */
public class class_3244 {
	public final class_3222 field_14140;
	private final MinecraftServer server;

	public class_3244(MinecraftServer server, class_3222 player) {
		this.server = server;
		this.field_14140 = player;
	}

	/** Kicks the player with the reason. */
	public void method_52396(class_2561 reason) {
		System.out.println(field_14140.method_5477().getString() + " was kicked: " + reason.getString());
		server.method_3760().remove(this);
	}
}
