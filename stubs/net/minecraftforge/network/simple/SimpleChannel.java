// Stand-in for Forge's SimpleChannel: a message sent to the server is encoded, decoded and handled
// for the player joined to the stand-in server.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The index is ignored; Forge uses it as the packet discriminator.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M msg) {
        Message<M> message = (Message<M>) messages.get(msg.getClass());
        if (message == null) throw new IllegalArgumentException("Unregistered message on " + name + ": " + msg.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        message.encoder().accept(msg, buf);
        NetworkEvent.Context context = new NetworkEvent.Context(Minecraft.m_91087_().f_91074_);
        // Decoded and handled at once in this process, not sent over a connection as in Forge.
        message.handler().accept(message.decoder().apply(buf), () -> context);
    }
}
