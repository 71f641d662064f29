// Stand-in for Minecraft's UserBanListEntry.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class UserBanListEntry {
    public final GameProfile profile;
    public final String source;
    public final String reason;

    /**
     * Drops created and expires, which the game's entry keeps.
     */
    public UserBanListEntry(GameProfile profile, Date created, String source, Date expires, String reason) {
        this.profile = profile;
        this.source = source;
        this.reason = reason;
    }
}
