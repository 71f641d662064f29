// Stand-in for Minecraft's server-side player connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    public volatile String disconnectMessage;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only records the reason; the game's version closes the connection.
     */
    public void m_9942_(Component message) {
        disconnectMessage = message.getString();
        System.out.println("[Server] Disconnected " + player.m_36316_().getName() + ": " + disconnectMessage);
    }
}
