package net.minecraft;

/** Stand-in for Minecraft's command source (class_2168): a player, or the console when null. */
public class class_2168 {
	private final class_3222 player;

	public class_2168(class_3222 player) {
		this.player = player;
	}

	public Object method_9228() {
		return player;
	}

	public void method_9213(class_2561 message) {
		if (player != null) {
			player.method_7353(message, false);
		} else {
			System.out.println("[Server] " + message.getString());
		}
	}
}
