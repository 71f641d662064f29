// Stand-in for the game and its mod loader. The working directory is the game folder. It loads the mod
// on the client dist, joins a player to its own server in this process with the pack ids given as
// arguments selected, then ticks 20 times a second while each line of standard input turns on one more
// pack. At the end of input the player plays 6 more seconds, then the mod's pending work is awaited.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import dev.prilelia.xrayreporter.XrayReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Main {
    public static final String PLAYER_NAME = "Player";

    public static void main(String[] args) throws Exception {
        // With the default parallelism on two cores, async work would bypass the common pool and not be awaited
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
        Configurator.setRootLevel(Level.INFO);
        loadMod(XrayReporter.class);
        join(List.of(args));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        long endTick = Long.MAX_VALUE;
        for (long tick = 0; tick < endTick; tick++) {
            for (String id; (id = lines.poll()) != null; ) {
                selectPack(id);
            }
            if (endTick == Long.MAX_VALUE && !reader.isAlive()) endTick = tick + 120;
            tick();
            Thread.sleep(50);
        }
        waitForPendingWork();
    }

    /** Does the loader's part: constructs the mod on the client dist and posts common setup on its bus. */
    public static void loadMod(Class<?> modClass) throws Exception {
        DistExecutor.dist = Dist.CLIENT;
        ModLoadingContext.get().modId = modClass.getAnnotation(Mod.class).value();
        modClass.getConstructor().newInstance();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
    }

    /** Starts a new server, loading its config, and joins the player to it with the given packs selected. */
    public static void join(List<String> packIds) throws IOException {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91099_().selected.clear();
        packIds.forEach(Main::selectPack);
        ModLoadingContext.get().loadConfigs(ModConfig.Type.SERVER);
        MinecraftServer server = new MinecraftServer();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        mc.f_91074_ = new ServerPlayer(server, new GameProfile(id, PLAYER_NAME));
        mc.server = server;
        System.out.println("[Server] " + PLAYER_NAME + " (" + id + ") joined");
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public static void selectPack(String id) {
        Minecraft.m_91087_().m_91099_().selected.add(new Pack(id));
    }

    public static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Waits for the scans on the common pool, then for the work they queued on the server thread. */
    public static void waitForPendingWork() throws Exception {
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        Minecraft.m_91087_().m_91089_().waitForQueuedWork();
    }
}
