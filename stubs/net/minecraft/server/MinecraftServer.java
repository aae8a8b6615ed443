package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/**
 * Stand-in for a Minecraft server with Fabric Loader, not the game: it reads fabric.mod.json from
 * the classpath, creates and calls each "main" entrypoint (the "client" ones too when started with
 * client, the "fabric-datagen" ones with datagen), registers the commands, then runs typed lines:
 * join NAME, leave NAME, move NAME X Y Z, NAME /command, /command, tick N, status NAME, stop.
 */
public class MinecraftServer {
	private final class_3324 playerManager = new class_3324(this);
	private final class_3218 world = new class_3218();
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

	public MinecraftServer(String... sides) throws IOException, ReflectiveOperationException {
		Event.clearAll();
		JsonObject entrypoints;
		try (Reader manifest = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			entrypoints = JsonParser.parseReader(manifest).getAsJsonObject().getAsJsonObject("entrypoints");
		}
		List<String> kinds = new ArrayList<>(List.of("main"));
		for (String side : sides) {
			kinds.add(side.equals("datagen") ? "fabric-datagen" : side);
		}
		for (String kind : kinds) {
			// An entrypoint kind missing from fabric.mod.json gives a null array and a failure
			// here, unlike Fabric Loader, which just finds no entrypoints of that kind.
			for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
				Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
				if (entrypoint instanceof ModInitializer mod) {
					mod.onInitialize();
				} else if (entrypoint instanceof ClientModInitializer client) {
					client.onInitializeClient();
				} else {
					((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(new FabricDataGenerator());
				}
			}
		}
		// Commands are registered with null registry access and null environment in this stub,
		// where Fabric passes real values for both.
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(args);
		System.out.println("Server started. Type: join NAME, leave NAME, move NAME X Y Z, NAME /command, /command, tick N, status NAME, stop");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && server.run(line); line = in.readLine()) {
		}
	}

	/** Runs one typed line; returns false once the server has stopped. */
	public boolean run(String line) {
		String[] words = line.trim().split(" +");
		try {
			switch (words[0]) {
				case "join" -> playerManager.add(new class_3222(this, world, words[1]));
				case "leave" -> playerManager.remove(playerManager.find(words[1]).field_13987);
				case "move" -> {
					class_3222 player = playerManager.find(words[1]);
					player.method_48105(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
							Double.parseDouble(words[4]), Set.of(), player.method_36454(), player.method_36455(), false);
				}
				case "tick" -> {
					for (int i = Integer.parseInt(words[1]); i > 0; i--) {
						// Only END_SERVER_TICK fires in this stub; a real Fabric server also fires
						// START_SERVER_TICK before each tick.
						ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
					}
				}
				case "status" -> System.out.println(playerManager.find(words[1]));
				case "stop" -> {
					// Only SERVER_STOPPING fires in this stub; a real Fabric server fires
					// SERVER_STOPPED after it too.
					ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
					return false;
				}
				default -> {
					if (words[0].startsWith("/")) {
						execute(new class_2168(null), line);
					} else if (words.length > 1 && words[1].startsWith("/")) {
						execute(new class_2168(playerManager.find(words[0])), line);
					} else {
						System.out.println("Unknown line: " + line);
					}
				}
			}
		} catch (RuntimeException e) {
			System.out.println("Error: " + e.getMessage());
		}
		return true;
	}

	private void execute(class_2168 source, String line) {
		try {
			dispatcher.execute(line.substring(line.indexOf('/') + 1), source);
		} catch (CommandSyntaxException e) {
			source.method_9213(class_2561.method_43470(e.getMessage()));
		}
	}
}
