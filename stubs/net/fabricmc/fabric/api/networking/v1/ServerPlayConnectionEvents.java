package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's player connection events. */
public final class ServerPlayConnectionEvents {
	public static final Event<Join> JOIN = new Event<>(handlers -> (handler, sender, server) ->
			handlers.forEach(h -> h.onPlayReady(handler, sender, server)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(handlers -> (handler, server) ->
			handlers.forEach(h -> h.onPlayDisconnect(handler, server)));

	public interface Join {
		/**
		 * Fabric types sender as PacketSender; here it is any Object.
		 */
		void onPlayReady(class_3244 handler, Object sender, MinecraftServer server);
	}

	public interface Disconnect {
		void onPlayDisconnect(class_3244 handler, MinecraftServer server);
	}
}
