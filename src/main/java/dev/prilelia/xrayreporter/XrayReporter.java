/*
 * Mod entry point that, at construction, registers the server config, a common-setup listener on
 * the mod bus, itself on the Forge event bus, and one Packet type on a shared network channel.
 * Common setup then registers the Event class's handlers, but only on the physical client.
 */
package dev.prilelia.xrayreporter;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("xrayreporter")
public class XrayReporter {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String MODID = "xrayreporter";
    /**
     * Both version checks return true, so peers with any protocol version string are accepted on
     * either side.
     */
    public static final SimpleChannel NETWORK = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(MODID, "network"),
            () -> "1.0",
            s -> true,
            s -> true
    );
    public XrayReporter() {
        LOGGER.info("[XrayReporter] Mod initializing...");

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::commonSetup);
        LOGGER.info("[XrayReporter] Registered common setup listener");

        MinecraftForge.EVENT_BUS.register(this);
        LOGGER.info("[XrayReporter] Registered to Forge event bus");

        // Discriminator 0 identifies Packet on this channel, so any further message type needs a
        // different index.
        NETWORK.registerMessage(0, Packet.class,
                Packet::encode,
                Packet::decode,
                Packet.Handler::handle
        );
        LOGGER.info("[XrayReporter] Registered network packet");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("[XrayReporter] Common setup event fired");
        // The nested supplier keeps the client-only body from running on a dedicated server.
        DistExecutor.runWhenOn(Dist.CLIENT, () -> () -> {
            LOGGER.info("[XrayReporter] Registering client-side Event handler");
            // Registering the Class object subscribes its static handler methods, not instance
            // ones.
            MinecraftForge.EVENT_BUS.register(Event.class);
        });
    }
}
