// Stand-in for Forge's NetworkEvent: the context a packet handler gets on the server.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the sender's server thread, in order. */
        public void enqueueWork(Runnable work) {
            sender.m_20194_().execute(work);
        }

        /** Nothing waits for the acknowledgement in one process. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
