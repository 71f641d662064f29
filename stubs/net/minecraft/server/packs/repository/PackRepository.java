// Stand-in for Minecraft's PackRepository: the packs the player has selected.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackRepository {
    public final List<Pack> selected = new CopyOnWriteArrayList<>();

    public Collection<Pack> m_10524_() {
        return selected;
    }
}
