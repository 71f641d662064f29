/*
 * Checks what the server does with report messages sent over XrayReporter.NETWORK from the joined
 * player: logging to the player's report file, banning on a flagged pack when the config enables
 * it, and posting to a Discord webhook when one is set. Each test writes the server config with
 * TestGame.reset before Main.join loads it.
 */
package dev.prilelia.xrayreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;

import org.junit.jupiter.api.Test;

class ServerTest {
    /**
     * Builds a report whose score and trigger are fixed; only filename, hash and flagged vary
     * between sends.
     */
    private static String report(String filename, String hash, boolean flagged) {
        JsonObject report = new JsonObject();
        report.addProperty("filename", filename);
        report.addProperty("hash", hash);
        report.addProperty("suspicionScore", 6);
        report.addProperty("trigger", "LOGIN");
        report.addProperty("flagged", flagged);
        return report.toString();
    }

    private static void send(String message) throws Exception {
        XrayReporter.NETWORK.sendToServer(new Packet(message));
        // Waiting here lets the work the message queues finish before the next send or assert.
        Main.waitForPendingWork();
    }

    @Test
    void reportsAreLoggedOnce() throws Exception {
        TestGame.reset("");
        Main.join(List.of());
        String report = report("XRay.zip", "abc", true);
        send(report);
        // The identical second send adds no line, while the text that is not JSON is still logged,
        // giving 2 lines.
        send(report);
        send("not json");
        List<String> lines = TestGame.reports();
        assertEquals(2, lines.size());
        // A line is a date and time to the second, then " | ", then the message verbatim; \Q and
        // \E quote the JSON so its braces and dots match literally.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| \\Q" + report + "\\E"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" | not json"));
        assertTrue(Minecraft.m_91087_().f_91074_.m_20194_().m_6846_().m_11295_().entries.isEmpty());
    }

    @Test
    void autoBanSkipsWhitelistedAndUnflaggedPacks() throws Exception {
        TestGame.reset("autoBan = true\nautoBanMessage = \"Bye\"\nwhitelist = [\"abc\", \"Allowed.zip\"]\n");
        Main.join(List.of());
        ServerPlayer player = Minecraft.m_91087_().f_91074_;
        List<UserBanListEntry> bans = player.m_20194_().m_6846_().m_11295_().entries;
        // Each of these three is spared: hash abc is whitelisted, Allowed.zip is whitelisted by
        // name, and the third is not flagged. All three are still logged.
        send(report("Other.zip", "abc", true));
        send(report("Allowed.zip", "def", true));
        send(report("Other.zip", "def", false));
        assertEquals(3, TestGame.reports().size());
        assertTrue(bans.isEmpty());
        assertNull(player.f_8906_.disconnectMessage);

        // Flagged, with neither its name nor its hash whitelisted, so the player is banned and
        // disconnected with the configured message.
        send(report("Other.zip", "def", true));
        assertEquals(1, bans.size());
        assertEquals(player.m_20148_(), bans.get(0).profile.getId());
        assertEquals("Bye", bans.get(0).reason);
        assertEquals("Bye", player.f_8906_.disconnectMessage);
    }

    @Test
    void discordWebhookIsPostedWhenSet() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port, which is read back for the config URL.
        HttpServer discord = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        discord.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        try {
            TestGame.reset("discordWebhookUrl = \"http://127.0.0.1:" + discord.getAddress().getPort() + "/\"\n"
                    + "discordAdminRoleMention = \"<@&123>\"\n");
            Main.join(List.of());
            send(report("XRay.zip", "abc", true));
            // Blocks for up to 10 seconds waiting for the first posted body.
            JsonObject payload = JsonParser.parseString(posts.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
            assertEquals("<@&123>", payload.get("content").getAsString());
            // The test expects the role id taken from the mention, 123, as the only allowed role.
            assertEquals("[\"123\"]", payload.getAsJsonObject("allowed_mentions").get("roles").toString());
            JsonArray fields = payload.getAsJsonArray("embeds").get(0).getAsJsonObject().getAsJsonArray("fields");
            String names = fields.toString();
            for (String name : List.of("Pack", "Hash", "Trigger", "Suspicion Score", "Detection Tests")) {
                assertTrue(names.contains("\"name\":\"" + name + "\""), name);
            }

            // With the URL gone from the config, no post should arrive within a second.
            TestGame.reset("");
            Main.join(List.of());
            send(report("XRay.zip", "abc", true));
            assertNull(posts.poll(1, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            discord.stop(0);
        }
    }
}
