package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's player list (class_3324): players join and leave through it. */
public class class_3324 {
	private final MinecraftServer server;
	private final Map<UUID, class_3222> players = new ConcurrentHashMap<>();

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	public class_3222 method_14602(UUID uuid) {
		return players.get(uuid);
	}

	public class_3222 find(String name) {
		return players.values().stream().filter(p -> p.method_5477().getString().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No player online named " + name));
	}

	public void add(class_3222 player) {
		players.put(player.method_5667(), player);
		System.out.println(player.method_5477().getString() + " joined the game");
		// The JOIN event gets null as its packet sender in this stub, where Fabric passes a real
		// sender.
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
	}

	public void remove(class_3244 handler) {
		if (players.remove(handler.field_14140.method_5667()) != null) {
			System.out.println(handler.field_14140.method_5477().getString() + " left the game");
			ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
		}
	}
}
