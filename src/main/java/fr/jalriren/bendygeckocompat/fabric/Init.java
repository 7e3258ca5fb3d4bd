/*
 * Fabric client entry point that logs startup, then runs the shared GeckoLibCompat setup with this
 * logger.
 */
package fr.jalriren.bendygeckocompat.fabric;

import fr.jalriren.bendygeckocompat.GeckoLibCompat;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Init implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("bendygeckocompat");

	@Override
	public void onInitializeClient() {
		LOGGER.info("Initializing BendyGeckoCompat for Fabric");
		// Runs after the log line, so that line appears before any output from the shared setup.
		GeckoLibCompat.init(LOGGER);
	}
}
