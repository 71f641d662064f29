// Stand-in for Minecraft's UserBanList: keeps the entries in memory and prints each ban.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserBanList {
    public final List<UserBanListEntry> entries = new CopyOnWriteArrayList<>();

    public void m_11381_(UserBanListEntry entry) {
        entries.add(entry);
        System.out.println("[Server] Banned " + entry.profile.getName() + " by " + entry.source + ": " + entry.reason);
    }
}
