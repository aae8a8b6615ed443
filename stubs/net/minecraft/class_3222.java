package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's server-side player (class_3222): an offline-mode UUID from its name, a
 * position, view angles, velocity, effects and an invulnerable flag. Messages to it are printed.
 */
public class class_3222 {
	public final class_3244 field_13987;
	private final String name;
	private final UUID uuid;
	private final class_3218 world;
	private final Map<String, class_1293> effects = new LinkedHashMap<>();
	private class_243 position = new class_243(0, 64, 0);
	private class_243 velocity = class_243.field_1353;
	private float yaw;
	private float pitch;
	private boolean invulnerable;

	public class_3222(MinecraftServer server, class_3218 world, String name) {
		this.name = name;
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.world = world;
		this.field_13987 = new class_3244(server, this);
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_2561 method_5477() {
		return class_2561.method_43470(name);
	}

	public void method_7353(class_2561 message, boolean overlay) {
		System.out.println("[" + name + "] " + message.getString());
	}

	public class_243 method_73189() {
		return position;
	}

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	public void method_6092(class_1293 effect) {
		// Always replaces an effect of the same name, unlike Minecraft's addStatusEffect, which
		// weighs it against the existing one and returns a boolean.
		effects.put(effect.effect, effect);
	}

	public void method_6016(String effect) {
		effects.remove(effect);
	}

	public void method_5684(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public class_3218 method_51469() {
		return world;
	}

	/** Teleports the player. */
	public void method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch, boolean resetCamera) {
		// World, flags and camera reset are ignored; Minecraft uses them to place the player.
		this.position = new class_243(x, y, z);
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public void method_18799(class_243 velocity) {
		this.velocity = velocity;
	}

	@Override
	public String toString() {
		return name + " at " + position + " yaw " + yaw + " pitch " + pitch + ", velocity " + velocity + ", effects "
				+ effects.values() + ", invulnerable " + invulnerable;
	}
}
