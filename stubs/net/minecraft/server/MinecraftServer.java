// Stand-in for Minecraft's server: its player list and the one thread that runs queued work in order.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });

    public PlayerList m_6846_() {
        return playerList;
    }

    public void execute(Runnable work) {
        thread.execute(work);
    }

    /** Waits until the work queued so far has run. */
    public void waitForQueuedWork() throws Exception {
        thread.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }
}
