/*
 * Runs the Discord side of login confirmation. It connects a bot and sends a registered player's
 * linked Discord user a direct message carrying a check-mark reaction. When that same user adds
 * the reaction, it completes the player's pending session. AuthManager calls sendAuthRequest, JDA
 * calls onMessageReactionAdd when reactions arrive, and the two meet through pendingMessages,
 * which maps a sent message ID to the player's UUID. The token and an optional API base URL come
 * from a properties file read in the constructor, so start must follow construction, and shutdown
 * closes the connection.
 */
package com.example.discordauth;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.message.react.MessageReactionAddEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.data.DataObject;

/**
 * Discord бот для обработки авторизации
 */
public class DiscordBot extends ListenerAdapter {
    private static final String CONFIG_FILE = "config/discordauth/bot.properties";
    /**
     * The same string is added as the bot's reaction and matched against incoming reactions.
     */
    private static final String DEFAULT_EMOJI = "✅"; // Зеленая галочка по умолчанию

    private JDA jda;
    private final AuthManager authManager;
    /**
     * Entries leave when a matching reaction arrives or the player's next message replaces theirs.
     */
    private final Map<String, UUID> pendingMessages; // messageId -> playerUuid
    private String botToken;
    /**
     * Null unless api_url is set in the properties file; start overrides the endpoints only when
     * it is non-null.
     */
    private String apiUrl;

    public DiscordBot(AuthManager authManager) {
        this.authManager = authManager;
        this.pendingMessages = new ConcurrentHashMap<>();
        loadConfig();
    }

    public void start() {
        // The placeholder check catches a config that still holds loadConfig's default value;
        // returning early leaves jda null, so sendAuthRequest only logs and userExists returns
        // false.
        if (botToken == null || botToken.isEmpty() || botToken.equals("YOUR_BOT_TOKEN_HERE")) {
            DiscordAuth.LOGGER.error("Discord bot token not configured!");
            DiscordAuth.LOGGER.error("Please edit config/discordauth/bot.properties and add your bot token");
            return;
        }

        try {
            // These intents cover message and reaction events, and registering this listener lets
            // onMessageReactionAdd receive them.
            JDABuilder builder = JDABuilder.createDefault(botToken)
                    .enableIntents(
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.DIRECT_MESSAGES,
                            GatewayIntent.MESSAGE_CONTENT,
                            GatewayIntent.GUILD_MESSAGE_REACTIONS
                    )
                    .addEventListeners(this);
            // api_url points the bot at another Discord API; its gateway address is asked from it too.
            if (apiUrl != null) {
                // A blocking HTTP read of apiUrl plus "/gateway" whose JSON url field becomes the
                // gateway this session controller returns; any failure lands in the catch and the
                // bot doesn't start.
                String gateway = DataObject.fromJson(new URL(apiUrl + "/gateway").openStream()).getString("url");
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl))
                        .setSessionController(new SessionControllerAdapter() {
                            @Override
                            public String getGateway() {
                                return gateway;
                            }
                        });
            }
            jda = builder.build();

            // Blocks the calling thread, here the mod initializer, until the connection is ready
            // or fails.
            jda.awaitReady();
            DiscordAuth.LOGGER.info("Discord bot connected successfully!");
        } catch (Exception e) {
            DiscordAuth.LOGGER.error("Failed to start Discord bot", e);
        }
    }

    /**
     * Отправляет запрос на авторизацию в Discord
     */
    public void sendAuthRequest(String discordUserId, UUID playerUuid, String playerName) {
        if (jda == null) {
            DiscordAuth.LOGGER.error("Discord bot is not initialized!");
            return;
        }

        // Each step is queued asynchronously and logs its own failure, so this method returns at
        // once, and a failure at any stage leaves no pending message for the player.
        jda.retrieveUserById(discordUserId).queue(
                user -> {
                    user.openPrivateChannel().queue(
                            channel -> {
                                String message = "🔐 **Запрос авторизации**\n\n" +
                                        "Игрок: `" + playerName + "`\n" +
                                        "Попытка входа на сервер Minecraft.\n\n" +
                                        "Нажмите на реакцию ✅ ниже для подтверждения входа.\n" +
                                        "У вас есть 5 минут для подтверждения.";

                                channel.sendMessage(message).queue(
                                        msg -> {
                                            // The reaction is queued but not awaited, so the
                                            // message is registered whether or not adding it
                                            // succeeds.
                                            msg.addReaction(Emoji.fromUnicode(DEFAULT_EMOJI)).queue();
                                            // Registered only after sending succeeds, so a
                                            // reaction that arrives earlier is ignored. The
                                            // player's older message no longer confirms.
                                            pendingMessages.values().remove(playerUuid);
                                            pendingMessages.put(msg.getId(), playerUuid);
                                            DiscordAuth.LOGGER.info("Auth request sent to Discord user {} for player {}", discordUserId, playerName);
                                        },
                                        error -> DiscordAuth.LOGGER.error("Failed to send auth message to user {}", discordUserId, error)
                                );
                            },
                            error -> DiscordAuth.LOGGER.error("Failed to open private channel with user {}", discordUserId, error)
                    );
                },
                error -> DiscordAuth.LOGGER.error("Failed to retrieve Discord user {}", discordUserId, error)
        );
    }

    @Override
    public void onMessageReactionAdd(MessageReactionAddEvent event) {
        // Skipping bots also ignores the bot's own check-mark added in sendAuthRequest.
        if (event.getUser() == null || event.getUser().isBot()) {
            return;
        }

        String messageId = event.getMessageId();
        Emoji emoji = event.getEmoji();
        // Custom emojis keep the empty string, so they never match DEFAULT_EMOJI.
        String emojiString = "";

        if (emoji.getType() == Emoji.Type.UNICODE) {
            emojiString = emoji.getName();
        }

        // Проверить, есть ли это сообщение в ожидающих
        if (!pendingMessages.containsKey(messageId)) {
            return;
        }

        // Проверить правильность эмодзи
        if (!emojiString.equals(DEFAULT_EMOJI)) {
            // Checked before the removal below, so a wrong emoji leaves the entry in place for a
            // correct reaction.
            return;
        }

        // Once removed, this message can't confirm again; a later reaction on it stops at the
        // containsKey check.
        UUID playerUuid = pendingMessages.remove(messageId);
        AuthSession session = authManager.getAuthSession(playerUuid);

        // Reached when the session timed out, the player left, or auth already completed; the user
        // gets the reply under their reaction's message.
        if (session == null) {
            event.retrieveMessage().queue(msg -> {
                msg.reply("⚠️ Сессия авторизации истекла или не найдена.").queue();
            });
            return;
        }

        // Проверить, что Discord ID совпадает
        String expectedDiscordId = session.getDiscordId();
        String actualDiscordId = event.getUser().getId();

        // Only the Discord user linked to the session can confirm; the reactor's ID must match it
        // exactly.
        if (!expectedDiscordId.equals(actualDiscordId)) {
            return;
        }

        // Авторизация успешна
        authManager.completeAuth(playerUuid);
        // completeAuth has already unfrozen the player and dropped the session, but the session
        // object is still held, so its player is available for the log.
        DiscordAuth.LOGGER.info("Player {} authorized via Discord", session.getPlayer().method_5477().getString());
    }

    /**
     * Проверяет существование Discord пользователя
     */
    public boolean userExists(String discordId) {
        // complete() blocks until the lookup finishes; any error, including an unknown ID, yields
        // false, as does a bot that never started.
        if (jda == null) return false;

        try {
            User user = jda.retrieveUserById(discordId).complete();
            return user != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Загружает токен бота из конфига
     */
    private void loadConfig() {
        try {
            Path path = Paths.get(CONFIG_FILE);
            Properties props = new Properties();

            // A missing api_url leaves apiUrl null, and a missing bot_token becomes the empty
            // string.
            if (Files.exists(path)) {
                try (InputStream input = new FileInputStream(path.toFile())) {
                    props.load(input);
                }
                botToken = props.getProperty("bot_token", "");
                apiUrl = props.getProperty("api_url");
            } else {
                // Создать конфиг файл по умолчанию
                Files.createDirectories(path.getParent());
                // On the first run a template with the placeholder is written and botToken is set
                // to empty, so start refuses to connect until the file is edited.
                props.setProperty("bot_token", "YOUR_BOT_TOKEN_HERE");

                try (OutputStream output = new FileOutputStream(path.toFile())) {
                    props.store(output, "Discord Bot Configuration");
                }

                botToken = "";
                DiscordAuth.LOGGER.info("Created default config file at {}", CONFIG_FILE);
            }
        } catch (IOException e) {
            // On an I/O error botToken stays null, which start also treats as not configured.
            DiscordAuth.LOGGER.error("Failed to load bot config", e);
        }
    }

    public void shutdown() {
        // Guarded because start may return before the client is built.
        if (jda != null) {
            jda.shutdown();
        }
    }
}
