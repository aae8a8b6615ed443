/*
 * Holds one registered player in place while their Discord confirmation is pending. The
 * constructor snapshots position and view angles, and freezePlayer applies four effects plus
 * invulnerability. tick moves the player back to the snapshot, and complete or unfreezePlayer
 * undoes the freeze. AuthManager drives tick and isTimedOut on every server tick.
 */
package com.example.discordauth;

import java.util.Collections;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Сессия авторизации игрока
 */
public class AuthSession {
    private final class_3222 player;
    private final String discordId;
    /**
     * Captured once in the constructor, so the anchor is where the player stood when the session
     * was created.
     */
    private final class_243 originalPosition;
    private final float originalYaw;
    private final float originalPitch;
    /**
     * Counts tick calls made before completion; after complete it stops growing.
     */
    private int ticksElapsed;
    private boolean completed;

    public AuthSession(class_3222 player, String discordId) {
        this.player = player;
        this.discordId = discordId;
        this.originalPosition = player.method_73189();
        this.originalYaw = player.method_36454();
        this.originalPitch = player.method_36455();
        this.ticksElapsed = 0;
        this.completed = false;
    }

    /**
     * Замораживает игрока на месте
     */
    public void freezePlayer() {
        // Применить эффекты
        player.method_6092(new class_1293(class_1294.field_5907, Integer.MAX_VALUE, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5909, Integer.MAX_VALUE, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5913, Integer.MAX_VALUE, 250, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5901, Integer.MAX_VALUE, 255, false, false, false));

        // Сделать неуязвимым
        player.method_5684(true);
    }

    /**
     * Размораживает игрока
     */
    public void unfreezePlayer() {
        // Removes the same four effects freezePlayer adds, so an effect added there needs a
        // matching removal here.
        player.method_6016(class_1294.field_5907);
        player.method_6016(class_1294.field_5909);
        player.method_6016(class_1294.field_5913);
        player.method_6016(class_1294.field_5901);
        player.method_5684(false);
    }

    /**
     * Удерживает игрока на месте
     */
    public void tick() {
        if (completed) return;

        ticksElapsed++;

        // Проверить перемещение
        if (player.method_73189().method_1022(originalPosition) > 0.1) {
            // Drift up to 0.1 is tolerated; beyond that the player is teleported back with the
            // stored yaw and pitch, and method_18799 is given class_243.field_1353, so movement is
            // undone each tick.
            player.method_48105(player.method_51469(), originalPosition.field_1352, originalPosition.field_1351,
                    originalPosition.field_1350, Collections.emptySet(), originalYaw, originalPitch, false);
            player.method_18799(class_243.field_1353);
        }
    }

    /**
     * Завершает авторизацию
     */
    public void complete() {
        // The guard makes a second call a no-op, so the player isn't unfrozen or messaged twice.
        if (completed) return;
        completed = true;
        unfreezePlayer();
        player.method_7353(class_2561.method_43470("§aАвторизация успешна! Добро пожаловать на сервер!"), false);
        DiscordAuth.LOGGER.info("Player {} authenticated successfully", player.method_5477().getString());
    }

    /**
     * Проверяет, истекло ли время сессии
     */
    public boolean isTimedOut(int maxTicks) {
        // A completed session never reports a timeout, whatever its tick count.
        return ticksElapsed >= maxTicks && !completed;
    }

    public String getDiscordId() {
        return discordId;
    }

    public class_3222 getPlayer() {
        return player;
    }

    public boolean isCompleted() {
        return completed;
    }
}
