/*
 * Boots a MinecraftServer per test, drives it with typed console lines through run, and checks
 * what gets printed, since setUp sends System.out and System.err into one buffer. Tests that need
 * the bot first start a DiscordStandIn with two known users, then write bot.properties pointing at
 * it before building the server. Output that comes from other threads is polled with await.
 * tearDown stops the server and the Discord side, then restores the streams.
 */
package com.example.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import discord.DiscordStandIn;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod as the stand-in server loads it, with the bot talking to the stand-in Discord. */
class DiscordAuthTest {
	/**
	 * Relative to the working directory; setUp deletes both files here, so each test starts
	 * unregistered and unconfigured.
	 */
	private static final Path CONFIG = Path.of("config/discordauth");
	/**
	 * An 18-digit ID that startWithDiscord makes the Discord user alice, so direct messages to it
	 * print as "to alice".
	 */
	private static final String ALICE = "111111111111111111";
	/**
	 * Matches a held player's status tail: all four effects in this order, then invulnerable true,
	 * in the order the player adds them.
	 */
	private static final String FROZEN = "effects \\[resistance.*slowness.*jump_boost.*mining_fatigue.*\\], invulnerable true";

	/**
	 * Gets both System.out and System.err after setUp, so server, mod and Discord lines share one
	 * text.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream console = System.out;
	private MinecraftServer server;
	private DiscordStandIn discord;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(CONFIG);
		Files.deleteIfExists(CONFIG.resolve("players.json"));
		Files.deleteIfExists(CONFIG.resolve("bot.properties"));
		// Autoflush puts each println in the buffer at once for await; UTF-8 matches output() for
		// the Cyrillic and emoji lines.
		PrintStream capture = new PrintStream(output, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
	}

	@AfterEach
	void tearDown() throws Exception {
		if (server != null) {
			server.run("stop");
		}
		if (discord != null) {
			discord.close();
		}
		System.setOut(console);
		System.setErr(console);
	}

	private void startWithDiscord(String token) throws Exception {
		// Port 0 gives the HTTP side a free port, which apiUrl reports; the bot is accepted only
		// with token "secret".
		discord = new DiscordStandIn(0, "secret", ALICE + ":alice", "222222222222222222:bob");
		Files.writeString(CONFIG.resolve("bot.properties"), "bot_token=" + token + "\napi_url=" + discord.apiUrl() + "\n");
		server = new MinecraftServer();
	}

	private void run(String... lines) {
		for (String line : lines) {
			server.run(line);
		}
	}

	private String output() {
		return output.toString(StandardCharsets.UTF_8);
	}

	/** Waits for the pattern in the output and returns its first group, if any. */
	private String await(String regex) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		// Polls up to 200 times, 50 ms apart (about ten seconds), over the whole output, so text
		// printed earlier also matches.
		for (int i = 0; i < 200; i++) {
			Matcher matcher = pattern.matcher(output());
			if (matcher.find()) {
				// With a capture group, as in registeredSteveJoins, only the group comes back,
				// such as the message ID.
				return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
			}
			Thread.sleep(50);
		}
		return fail("no " + regex + " in:\n" + output());
	}

	/** Registers Steve with Alice's ID, then rejoins him so he needs her confirmation. */
	private String registeredSteveJoins() throws InterruptedException {
		// The first join and register create the link; rejoining is what triggers the Discord
		// prompt.
		run("join Steve", "Steve /register " + ALICE, "leave Steve", "join Steve");
		await("Проверьте Discord");
		String messageId = await("message (\\d+) to alice:");
		// Waits until the bot's own ✅ shows on the prompt before the test reacts.
		await("AuthBot reacted ✅ to message " + messageId);
		return messageId;
	}

	@Test
	void modStartsFromItsManifestAndWritesAPlaceholderBotConfig() throws Exception {
		server = new MinecraftServer();
		run("/register " + ALICE);
		assertTrue(output().contains("Initializing Discord Auth Mod"));
		assertTrue(output().contains("discord-auth - Hello Fabric world!"));
		assertTrue(output().contains("Discord bot token not configured!"));
		assertTrue(Files.readString(CONFIG.resolve("bot.properties")).contains("bot_token=YOUR_BOT_TOKEN_HERE"));
		assertTrue(output().contains("[Server] Эта команда доступна только для игроков!"));
	}

	@Test
	void clientAndDatagenEntrypointsLoad() throws Exception {
		server = new MinecraftServer("client", "datagen");
		assertTrue(output().contains("Hello Fabric world!"));
	}

	@Test
	void unregisteredPlayerIsFrozenAndHeldInPlace() throws Exception {
		server = new MinecraftServer();
		// A 0.05-block nudge is left alone, but (5, 70, 3), about 8.4 blocks away, is pulled back
		// to (0, 64, 0) next tick.
		run("join Steve", "move Steve 0.05 64 0", "tick 1", "status Steve", "move Steve 5 70 3", "tick 1", "status Steve");
		assertTrue(output().contains("[Steve] §eДобро пожаловать! Используйте §a/register [Discord User ID]"));
		assertTrue(output().contains("[Steve] §7Чтобы получить Discord ID"));
		await("Steve at \\(0.05, 64.0, 0.0\\).*" + FROZEN);
		await("Steve at \\(0.0, 64.0, 0.0\\).*" + FROZEN);
	}

	@Test
	void registerRejectsConsoleMalformedIdsAndUnknownUsers() throws Exception {
		server = new MinecraftServer();
		run("join Steve", "Steve /register 1234567890123456", "Steve /register 12345678901234567890",
				"Steve /register 1234567890123456a", "Steve /register 12345678901234567", "Steve /register", "status Steve");
		// Counts occurrences: three format errors, for 16 digits, 20 digits and a letter; 17
		// digits fails only the lookup.
		assertEquals(3, output().split("Неверный формат Discord ID!").length - 1);
		assertTrue(output().contains("[Steve] §cПользователь Discord не найден!"));
		assertTrue(output().contains("[Steve] Unknown or incomplete command: register"));
		await(FROZEN);
	}

	@Test
	void playerWhoLeavesIsNoLongerHeld() throws Exception {
		server = new MinecraftServer();
		run("join Steve");
		class_3222 steve = server.method_3760().find("Steve");
		run("leave Steve");
		// Teleports the kept player object after it left; x staying 5 after a tick shows the hold
		// ended.
		steve.method_48105(steve.method_51469(), 5, 70, 3, Set.of(), 0, 0, false);
		run("tick 1");
		assertEquals(5, steve.method_73189().field_1352);
	}

	@Test
	void registerLinksOneDiscordUserToOnePlayer() throws Exception {
		startWithDiscord("secret");
		// 333… is unknown, Steve links Alice, Alex is refused Alice's ID, and Steve's second
		// register fails.
		run("join Steve", "join Alex", "Steve /register 333333333333333333", "Steve /register " + ALICE,
				"Alex /register " + ALICE, "Steve /register 222222222222222222", "status Steve");
		assertTrue(output().contains("[Steve] §cПользователь Discord не найден!"));
		assertTrue(output().contains("[Steve] §aРегистрация успешна!"));
		assertTrue(output().contains("[Alex] §cОшибка регистрации!"));
		assertTrue(output().contains("[Steve] §cОшибка регистрации!"));
		assertTrue(output().contains("Steve at (0.0, 64.0, 0.0) yaw 0.0 pitch 0.0, velocity (0.0, 0.0, 0.0), effects [], invulnerable false"));
		assertTrue(Files.readString(CONFIG.resolve("players.json")).contains("\"discordId\": \"" + ALICE + "\""));
	}

	@Test
	void registeredPlayerIsReleasedByTheLinkedUsersCheckMark() throws Exception {
		startWithDiscord("secret");
		String messageId = registeredSteveJoins();
		run("move Steve 5 70 3", "tick 1");
		// A 👍 from the linked user doesn't release him; the sleep gives the bot time to handle it.
		discord.react(ALICE, messageId, "👍");
		Thread.sleep(500);
		run("status Steve");
		await("Steve at \\(0.0, 64.0, 0.0\\).*" + FROZEN);
		discord.react(ALICE, messageId, "✅");
		await("\\[Steve\\] §aАвторизация успешна!");
		run("status Steve");
		await("effects \\[\\], invulnerable false");
	}

	@Test
	void unconfirmedPlayerIsKickedAndALateCheckMarkExpires() throws Exception {
		startWithDiscord("secret");
		String messageId = registeredSteveJoins();
		// Nothing happens through tick 5999; the 6000th tick kicks the unconfirmed player.
		run("tick 5999");
		assertFalse(output().contains("kicked"));
		run("tick 1");
		assertTrue(output().contains("Steve was kicked: §cВремя авторизации истекло!"));
		discord.react(ALICE, messageId, "✅");
		await("in reply to " + messageId + ":\n⚠️ Сессия авторизации истекла или не найдена.");
	}

	@Test
	void registeredPlayersAreReadBackAfterARestart() throws Exception {
		startWithDiscord("secret");
		run("join Steve", "Steve /register " + ALICE, "stop");
		server = new MinecraftServer();
		run("join Steve");
		await("Loaded 1 registered players");
		await("message \\d+ to alice:");
		await("AuthBot reacted ✅");
	}

	@Test
	void wrongTokenLeavesTheBotOff() throws Exception {
		// The Discord side rejects this token, so the bot never starts and even Alice's ID is not
		// found.
		startWithDiscord("wrong");
		run("join Steve", "Steve /register " + ALICE);
		assertTrue(output().contains("Failed to start Discord bot"));
		assertTrue(output().contains("[Steve] §cПользователь Discord не найден!"));
	}

	@Test
	void stoppingTheServerShutsTheBotDown() throws Exception {
		startWithDiscord("secret");
		// The test stops the server itself and clears the field so tearDown doesn't stop it again.
		assertFalse(server.run("stop"));
		server = null;
		await("bot disconnected from the gateway");
	}
}
