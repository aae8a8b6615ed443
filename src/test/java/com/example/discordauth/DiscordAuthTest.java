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

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod as the stand-in server loads it. */
class DiscordAuthTest {
	private static final Path CONFIG = Path.of("config/discordauth");
	private static final String ALICE = "111111111111111111";
	private static final String FROZEN = "effects \\[resistance.*slowness.*jump_boost.*mining_fatigue.*\\], invulnerable true";

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream console = System.out;
	private MinecraftServer server;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(CONFIG);
		Files.deleteIfExists(CONFIG.resolve("players.json"));
		Files.deleteIfExists(CONFIG.resolve("bot.properties"));
		PrintStream capture = new PrintStream(output, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
	}

	@AfterEach
	void tearDown() throws Exception {
		if (server != null) {
			server.run("stop");
		}
		System.setOut(console);
		System.setErr(console);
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
		for (int i = 0; i < 200; i++) {
			Matcher matcher = pattern.matcher(output());
			if (matcher.find()) {
				return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
			}
			Thread.sleep(50);
		}
		return fail("no " + regex + " in:\n" + output());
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
		steve.method_48105(steve.method_51469(), 5, 70, 3, Set.of(), 0, 0, false);
		run("tick 1");
		assertEquals(5, steve.method_73189().field_1352);
	}
}
