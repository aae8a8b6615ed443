/*
 * Registers the "register <discordId>" command, which links the calling player to a Discord
 * account. The handler runs three checks in order (player source, ID format, user lookup through
 * DiscordBot) before AuthManager.registerPlayer stores the link. Each failure messages the sender
 * and returns 0; success returns 1.
 */
package com.example.discordauth;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class RegisterCommand {
    
    public static void register(CommandDispatcher<class_2168> dispatcher, AuthManager authManager, DiscordBot discordBot) {
        // StringArgumentType.string() accepts one unquoted word or a quoted string, and the
        // command runs only when the argument is present.
        dispatcher.register(class_2170.method_9247("register")
            .then(class_2170.method_9244("discordId", StringArgumentType.string())
                .executes(context -> execute(context, authManager, discordBot))
            )
        );
    }
    
    private static int execute(CommandContext<class_2168> context, AuthManager authManager, DiscordBot discordBot) {
        class_2168 source = context.getSource();
        
        // Sources that are not players, such as the console, get a feedback reply and result 0.
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Эта команда доступна только для игроков!"));
            return 0;
        }
        
        String discordId = StringArgumentType.getString(context, "discordId");
        
        // matches() tests the whole string, so "123456789012345678" (18 digits) passes while
        // "12345" or "12a456..." fails.
        if (!discordId.matches("\\d{17,19}")) {
            player.method_7353(class_2561.method_43470("§cНеверный формат Discord ID!"), false);
            player.method_7353(class_2561.method_43470("§7ID должен состоять из цифр (17-19 символов)"), false);
            return 0;
        }
        
        // The cheap format check comes first so the bot is only queried for plausible IDs.
        if (!discordBot.userExists(discordId)) {
            player.method_7353(class_2561.method_43470("§cПользователь Discord не найден!"), false);
            player.method_7353(class_2561.method_43470("§7Убедитесь, что бот может видеть этого пользователя на сервере."), false);
            return 0;
        }
        
        // A false result can mean either case named in the message, so both are reported.
        if (authManager.registerPlayer(player, discordId)) {
            player.method_7353(class_2561.method_43470("§aРегистрация успешна!"), false);
            player.method_7353(class_2561.method_43470("§7Теперь при входе вам нужно будет подтверждать авторизацию в Discord."), false);
            DiscordAuth.LOGGER.info("Player {} registered with Discord ID {}", player.method_5477().getString(), discordId);
            return 1;
        } else {
            player.method_7353(class_2561.method_43470("§cОшибка регистрации!"), false);
            player.method_7353(class_2561.method_43470("§7Возможно, вы уже зарегистрированы или этот Discord ID уже используется."), false);
            return 0;
        }
    }
}
