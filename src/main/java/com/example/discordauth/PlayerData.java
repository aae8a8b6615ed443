/*
 * Holds one registered player's UUID and name with the linked Discord user ID, all fixed at
 * construction; only the Discord ID is exposed.
 */
package com.example.discordauth;

import java.util.UUID;

/**
 * Данные зарегистрированного игрока, сохраняются в players.json
 */
public class PlayerData {
    private final UUID uuid;
    private final String name;
    private final String discordId;

    public PlayerData(UUID uuid, String name, String discordId) {
        this.uuid = uuid;
        this.name = name;
        this.discordId = discordId;
    }

    public String getDiscordId() {
        return discordId;
    }
}
