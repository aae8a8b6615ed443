/*
 * Client-side entry point whose initializer does nothing, so this class adds no client setup.
 */
package com.example;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DiscordauthClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {

	}
}
