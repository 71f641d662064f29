// Stand-in for Minecraft's PlayerList: holds the ban list.
package net.minecraft.server.players;

public class PlayerList {
    private final UserBanList bans = new UserBanList();

    public UserBanList m_11295_() {
        return bans;
    }
}
