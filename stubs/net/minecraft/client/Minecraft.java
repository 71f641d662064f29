// Stand-in for Minecraft's client: its pack repository, and the player and server once joined.
package net.minecraft.client;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final PackRepository packs = new PackRepository();
    public volatile ServerPlayer f_91074_;
    public volatile MinecraftServer server;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public MinecraftServer m_91089_() {
        return server;
    }

    public PackRepository m_91099_() {
        return packs;
    }
}
