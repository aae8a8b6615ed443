/*
 * Links game-account UUIDs to Discord user IDs and holds each joining player in a pending session
 * until they register or confirm through Discord. A join leads to an auth session for a known UUID
 * and to a registration session otherwise. A disconnect drops both kinds of session, and the
 * server tick advances them and ends auth sessions that reach the timeout. The UUID-to-PlayerData
 * map is read from a JSON file in the constructor and rewritten whole after each successful
 * registration, while pending sessions live only in memory. DiscordBot calls back through
 * getAuthSession and completeAuth when a reaction confirms a login.
 */
package com.example.discordauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Управляет регистрацией и авторизацией игроков
 */
public class AuthManager {
    private static final String DATA_FILE = "config/discordauth/players.json";
    /**
     * Compared against each AuthSession's own tick count, which only grows when tick below runs,
     * so the limit is counted in server ticks rather than wall-clock time.
     */
    private static final int AUTH_TIMEOUT = 6000; // 5 минут в тиках (20 тиков = 1 сек)

    /**
     * Keyed by game UUID and the only state that survives a restart, through loadData and
     * saveData; registerPlayer keeps each Discord ID to one entry.
     */
    private final Map<UUID, PlayerData> registeredPlayers;
    /**
     * Holds at most one session per UUID, because a later startAuthSession for the same player
     * replaces the earlier entry.
     */
    private final Map<UUID, AuthSession> pendingAuth;
    private final Map<UUID, RegistrationSession> pendingRegistration;
    private final Gson gson;

    public AuthManager() {
        this.registeredPlayers = new ConcurrentHashMap<>();
        this.pendingAuth = new ConcurrentHashMap<>();
        this.pendingRegistration = new ConcurrentHashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Loading here means the registered set is filled before any join can query it.
        loadData();
    }

    /**
     * Вызывается при входе игрока на сервер
     */
    public void onPlayerJoin(class_3222 player) {
        UUID uuid = player.method_5667();

        if (registeredPlayers.containsKey(uuid)) {
            // Игрок зарегистрирован - начать авторизацию
            startAuthSession(player);
        } else {
            // Новый игрок - начать регистрацию
            player.method_7353(class_2561.method_43470("§eДобро пожаловать! Используйте §a/register [Discord User ID]§e для регистрации."), false);
            player.method_7353(class_2561.method_43470("§7Чтобы получить Discord ID: ПКМ на себе в Discord → Копировать ID пользователя"), false);
            startRegistrationSession(player);
        }
    }

    /**
     * Вызывается при выходе игрока
     */
    public void onPlayerDisconnect(class_3222 player) {
        UUID uuid = player.method_5667();
        // Removing the entries stops tick from processing them; a reconnect goes through
        // onPlayerJoin and builds fresh sessions.
        pendingAuth.remove(uuid);
        pendingRegistration.remove(uuid);
    }

    /**
     * Начинает сессию авторизации
     */
    public void startAuthSession(class_3222 player) {
        UUID uuid = player.method_5667();
        PlayerData data = registeredPlayers.get(uuid);
        // Unregistered UUIDs get no session; onPlayerJoin calls this only after its containsKey
        // check.
        if (data == null) return;

        AuthSession session = new AuthSession(player, data.getDiscordId());
        pendingAuth.put(uuid, session);

        // Заморозить игрока
        session.freezePlayer();

        // Отправить сообщение в Discord
        player.method_7353(class_2561.method_43470("§eПроверьте Discord для подтверждения входа!"), false);
        player.method_7353(class_2561.method_43470("§7У вас есть 5 минут для авторизации."), false);

        // Without a bot the session still starts, so the player stays held until tick times the
        // session out.
        DiscordBot bot = DiscordAuth.getDiscordBot();
        if (bot != null) {
            bot.sendAuthRequest(data.getDiscordId(), uuid, player.method_5477().getString());
        }
    }

    /**
     * Начинает сессию регистрации
     */
    public void startRegistrationSession(class_3222 player) {
        UUID uuid = player.method_5667();
        RegistrationSession session = new RegistrationSession(player);
        pendingRegistration.put(uuid, session);
        session.freezePlayer();
    }

    /**
     * Регистрирует игрока
     */
    public boolean registerPlayer(class_3222 player, String discordId) {
        UUID uuid = player.method_5667();

        // Проверить, не зарегистрирован ли уже
        if (registeredPlayers.containsKey(uuid)) {
            // Refusing re-registration keeps an existing Discord link from being overwritten
            // through this method.
            return false;
        }

        // Проверить, не используется ли Discord ID другим игроком
        for (PlayerData data : registeredPlayers.values()) {
            // A linear scan over all registrations using exact string equality, so IDs that differ
            // only in whitespace count as different.
            if (data.getDiscordId().equals(discordId)) {
                return false;
            }
        }

        PlayerData data = new PlayerData(uuid, player.method_5477().getString(), discordId);
        registeredPlayers.put(uuid, data);
        // The link is written to disk before the player is released; a write failure is only
        // logged and the in-memory entry stays.
        saveData();

        // The player is released without an auth session here; Discord confirmation first applies
        // on a later join.
        RegistrationSession session = pendingRegistration.remove(uuid);
        if (session != null) {
            session.unfreezePlayer();
        }

        return true;
    }

    /**
     * Завершает авторизацию
     */
    public void completeAuth(UUID playerUuid) {
        AuthSession session = pendingAuth.get(playerUuid);
        if (session != null) {
            // complete unfreezes and messages the player, then the entry is removed; an unknown
            // UUID does nothing.
            session.complete();
            pendingAuth.remove(playerUuid);
        }
    }

    /**
     * Получает сессию авторизации по UUID игрока
     */
    public AuthSession getAuthSession(UUID playerUuid) {
        return pendingAuth.get(playerUuid);
    }

    /**
     * Получает Discord ID игрока
     */
    public String getDiscordId(UUID playerUuid) {
        PlayerData data = registeredPlayers.get(playerUuid);
        return data != null ? data.getDiscordId() : null;
    }

    /**
     * Вызывается каждый тик сервера
     */
    public void tick(MinecraftServer server) {
        // Проверить таймауты авторизации
        Iterator<Map.Entry<UUID, AuthSession>> iterator = pendingAuth.entrySet().iterator();
        // ConcurrentHashMap iterators are weakly consistent, so changes made by other threads
        // during the loop don't throw, and iterator.remove drops only the current entry.
        while (iterator.hasNext()) {
            Map.Entry<UUID, AuthSession> entry = iterator.next();
            AuthSession session = entry.getValue();

            // Ticking before the check means the timeout fires on the 6000th call: ticksElapsed
            // reaches 6000 and isTimedOut returns true in that same pass.
            session.tick();

            if (session.isTimedOut(AUTH_TIMEOUT)) {
                // The player is looked up by UUID; if they have already left, only the map entry
                // is removed.
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    player.field_13987.method_52396(class_2561.method_43470("§cВремя авторизации истекло!"));
                }
                iterator.remove();
            }
        }

        // Обновить сессии регистрации
        Iterator<Map.Entry<UUID, RegistrationSession>> regIterator = pendingRegistration.entrySet().iterator();
        // Registration sessions are only ticked here, never timed out or removed; they end through
        // registerPlayer or a disconnect.
        while (regIterator.hasNext()) {
            Map.Entry<UUID, RegistrationSession> entry = regIterator.next();
            RegistrationSession session = entry.getValue();
            session.tick();
        }
    }

    /**
     * Загружает данные игроков из файла
     */
    private void loadData() {
        try {
            Path path = Paths.get(DATA_FILE);
            // A missing file leaves the map empty with nothing logged, and an empty file makes
            // Gson return null, which is skipped.
            if (Files.exists(path)) {
                try (Reader reader = new FileReader(path.toFile())) {
                    // The TypeToken keeps the generic types, so Gson turns the JSON object keys
                    // back into UUIDs.
                    Type type = new TypeToken<Map<UUID, PlayerData>>(){}.getType();
                    Map<UUID, PlayerData> loaded = gson.fromJson(reader, type);
                    if (loaded != null) {
                        registeredPlayers.putAll(loaded);
                    }
                }
                DiscordAuth.LOGGER.info("Loaded {} registered players", registeredPlayers.size());
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse failure the server continues with whatever entries were loaded,
            // possibly none.
            DiscordAuth.LOGGER.error("Failed to load player data", e);
        }
    }

    /**
     * Сохраняет данные игроков в файл
     */
    private void saveData() {
        try {
            Path path = Paths.get(DATA_FILE);
            // Creates the config folder on the first save so the writer doesn't fail on a missing
            // directory.
            Files.createDirectories(path.getParent());
            Writer writer = new FileWriter(path.toFile());
            // The whole map is serialized on every call and replaces the file's previous contents.
            gson.toJson(registeredPlayers, writer);
            writer.close();
        } catch (IOException e) {
            DiscordAuth.LOGGER.error("Failed to save player data", e);
        }
    }
}
