// Stand-in for Minecraft's resource Pack: only its id.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;

    public Pack(String id) {
        this.id = id;
    }

    public String m_10446_() {
        return id;
    }
}
