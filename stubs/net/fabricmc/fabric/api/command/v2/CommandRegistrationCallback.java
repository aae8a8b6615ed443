package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

/** Stand-in for Fabric API's command registration event. */
public interface CommandRegistrationCallback {
	Event<CommandRegistrationCallback> EVENT = new Event<>(handlers -> (dispatcher, registryAccess, environment) ->
			handlers.forEach(handler -> handler.register(dispatcher, registryAccess, environment)));

	/**
	 * Fabric types these as CommandRegistryAccess and RegistrationEnvironment, not Object.
	 */
	void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
