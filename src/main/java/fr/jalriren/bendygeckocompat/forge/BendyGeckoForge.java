/*
 * Registers the mod with Forge, logs a warning when it is loaded outside a client, and starts
 * GeckoLibCompat with the shared logger once the mod event bus delivers client setup.
 */
package fr.jalriren.bendygeckocompat.forge;

import fr.jalriren.bendygeckocompat.GeckoLibCompat;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("bendygeckocompat")
public class BendyGeckoForge {
    public static final Logger LOGGER = LoggerFactory.getLogger("bendygeckocompat");

    public BendyGeckoForge() {
        if (!FMLLoader.getDist().isClient()) {
            LOGGER.warn("[bendygeckocompat] Loading a client-only mod on server-side");
        }
    }

    /**
     * Subscribes on the MOD bus, which carries FMLClientSetupEvent; the handler is static, so no
     * instance is needed.
     */
    @Mod.EventBusSubscriber(modid = "bendygeckocompat", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            LOGGER.info("Initializing BendyGeckoCompat for Forge");
            GeckoLibCompat.init(LOGGER);
        }
    }
}
