/*
 * Holds a player in place while registration is pending. The constructor snapshots position, yaw
 * and pitch, and freezePlayer adds four class_1293 entries and sets a flag. Each tick() call
 * returns the player to the snapshot if they have drifted. unfreezePlayer undoes exactly what
 * freezePlayer did.
 */
package com.example.discordauth;

import java.util.Collections;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public class RegistrationSession {
    private final class_3222 player;
    private final class_243 originalPosition;
    private final float originalYaw;
    private final float originalPitch;
    /**
     * Number of tick() calls since the session was created.
     */
    private int ticksElapsed;
    
    public RegistrationSession(class_3222 player) {
        this.player = player;
        // The snapshot is taken once here, so every later correction returns the player to where
        // the session began.
        this.originalPosition = player.method_73189();
        this.originalYaw = player.method_36454();
        this.originalPitch = player.method_36455();
        this.ticksElapsed = 0;
    }
    
    public void freezePlayer() {
        player.method_6092(new class_1293(class_1294.field_5907, Integer.MAX_VALUE, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5909, Integer.MAX_VALUE, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5913, Integer.MAX_VALUE, 250, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5901, Integer.MAX_VALUE, 255, false, false, false));
        player.method_5684(true);
    }
    
    /**
     * Removes entries by the same four class_1294 keys that freezePlayer adds and resets the flag
     * to false, so a key added to one method must be added to the other.
     */
    public void unfreezePlayer() {
        player.method_6016(class_1294.field_5907);
        player.method_6016(class_1294.field_5909);
        player.method_6016(class_1294.field_5913);
        player.method_6016(class_1294.field_5901);
        player.method_5684(false);
    }
    
    public void tick() {
        ticksElapsed++;
        // Only a difference above 0.1 from the snapshot triggers a correction, for example a 0.5
        // step. The teleport keeps the player's current world and restores the saved rotation.
        if (player.method_73189().method_1022(originalPosition) > 0.1) {
            player.method_48105(
                player.method_51469(), 
                originalPosition.field_1352, 
                originalPosition.field_1351, 
                originalPosition.field_1350, 
                Collections.emptySet(), 
                originalYaw, 
                originalPitch, 
                false
            );
            // Motion is cleared after the teleport so leftover movement does not carry the player
            // off again before the next check.
            player.method_18799(class_243.field_1353); // ZERO vector
        }
    }
    
    public class_3222 getPlayer() {
        return player;
    }
}
