package com.example.discordauth;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discord Authorization Mod
 * Требует авторизацию через Discord для входа на сервер
 */
public class DiscordAuth implements ModInitializer {
	public static final String MOD_ID = "discordauth";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Static so AuthManager can reach the bot; both stay null until onInitialize runs.
	 */
	private static DiscordBot discordBot;
	private static AuthManager authManager;

	@Override
	public void onInitialize() {
		LOGGER.info("Initializing Discord Auth Mod");

		// Инициализировать менеджер аутентификации
		authManager = new AuthManager();

		// Инициализировать Discord бота
		discordBot = new DiscordBot(authManager);
		// start blocks on awaitReady, so mod init waits for Discord; without a token it returns
		// early and jda stays null.
		discordBot.start();

		// Зарегистрировать команды
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			RegisterCommand.register(dispatcher, authManager, discordBot);
		});

		// Обработчик входа игрока
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// field_14140 is passed on as the player joining or leaving.
			authManager.onPlayerJoin(handler.field_14140);
		});

		// Обработчик выхода игрока
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			authManager.onPlayerDisconnect(handler.field_14140);
		});

		// Обработчик тиков сервера для контроля авторизации
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs once per server tick and drives every timeout and position hold.
			authManager.tick(server);
		});

		// Отключить бота при остановке сервера
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> discordBot.shutdown());
	}

	public static DiscordBot getDiscordBot() {
		return discordBot;
	}

	public static AuthManager getAuthManager() {
		return authManager;
	}
}
