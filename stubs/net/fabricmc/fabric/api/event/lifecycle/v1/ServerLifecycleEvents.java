package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server lifecycle event fired when the server stops. */
public final class ServerLifecycleEvents {
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(handlers -> server ->
			handlers.forEach(h -> h.onServerStopping(server)));

	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}
}
