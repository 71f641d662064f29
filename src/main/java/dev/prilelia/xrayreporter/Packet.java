/*
 * Carries one report string from client to server and handles it there. encode and decode move the
 * string through the buffer, and Handler.handle queues work that calls writeMessageToFile with the
 * sending player. That method parses the text as JSON when it can and checks the hash and filename
 * against Config.whitelist. It may ban the player, appends the report to a per-player file under
 * xray_reports in the config folder unless an identical message is already there, and then posts a
 * Discord embed. The shared HttpClient sends the webhook asynchronously, so the game thread does
 * not wait for the response.
 */
package dev.prilelia.xrayreporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Packet {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Either the JSON report built on the client or any other text; the server handles both forms.
     */
    private final String data;
    /**
     * Created once and reused for every webhook call.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    public Packet(String data) {
        this.data = data;
    }

    public static void encode(Packet msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.data);
    }

    public static Packet decode(FriendlyByteBuf buf) {
        // Reads with the limit 32767 passed to m_130136_; encode and decode must keep the same
        // single-string layout.
        return new Packet(buf.m_130136_(32767));
    }

    /**
     * A null report, a missing key or a value that getAsBoolean rejects all count as not flagged,
     * so plain-text reports can never cause a ban.
     */
    private static boolean parseFlagged(JsonObject report) {
        try {
            return report != null && report.has("flagged") && report.get("flagged").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }
    // Handle and send reports received from the client !
    private static void writeMessageToFile(ServerPlayer player, String message) {
        Path configPath = FMLPaths.CONFIGDIR.get();
        Path subDirPath = configPath.resolve("xray_reports");

        JsonObject report = null;
        try {
            // Text that is not JSON, or JSON that is not an object, throws here and leaves report
            // null, which routes to the plain-text handling below.
            report = JsonParser.parseString(message).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.warn("[XrayReporter] Could not parse report as JSON, falling back to plain text");
        }

        try {
            Files.createDirectories(subDirPath);

            // Each player gets one file, named from the value of m_20148_ plus ".txt", and all of
            // that player's reports go into it.
            Path filePath = subDirPath.resolve(player.m_20148_() + ".txt");

            boolean whitelisted = false;
            if (report != null) {
                List<? extends String> wl = Config.whitelist();
                // An empty whitelist skips the lookup, so whitelisted stays false.
                if (!wl.isEmpty()) {
                    String hash = getString(report, "hash");
                    String filename = getString(report, "filename");
                    // A report matches if either its hash or its filename equals an entry exactly.
                    // Empty fields are excluded, so a report missing both can never match.
                    whitelisted = (!hash.isEmpty() && wl.contains(hash))
                               || (!filename.isEmpty() && wl.contains(filename));
                    if (whitelisted) {
                        LOGGER.info("[XrayReporter] Pack is whitelisted, skipping autoban for player {} ({})",
                                player.m_7755_().getString(), filename.isEmpty() ? hash : filename);
                    }
                }
            }

            boolean incomingFlagged = parseFlagged(report);
            // The ban check runs before duplicate detection, so a flagged report that is later
            // skipped as a duplicate still bans the player.
            if (!whitelisted && Config.autoBan() && incomingFlagged) {
                performAutoBan(player);
            }

            // The timestamp uses server local time with second precision.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String entryLine = timestamp + " | " + message;

            // Skip reports already recorded for this player
            if (Files.exists(filePath)) {
                // The whole file is read on every report, so the cost grows with the number of
                // stored entries.
                List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
                for (String line : lines) {
                    // Strip timestamp prefix if present for comparison
                    int sep = line.indexOf(" | ");
                    // The timestamp contains no " | ", so the text after the first separator is
                    // the stored message. A line "T | {json}" is compared as "{json}".
                    String existingMsg = sep >= 0 ? line.substring(sep + 3) : line;
                    if (existingMsg.equals(message)) {
                        // Returning here also skips the webhook, so duplicates are neither stored
                        // again nor posted.
                        return;
                    }
                }
            }

            // CREATE with APPEND makes the first report create the file and later ones add to its
            // end.
            Files.write(filePath, (entryLine + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            LOGGER.info("[XrayReporter] Saved xray report for player {} -> {}", player.m_20148_(), filePath);
            
            // Send Discord webhook if configured !
            try {
                // The webhook is sent only after a new entry has been written. Failures while
                // building it, such as a non-numeric score, are caught here and do not undo the
                // saved line.
                sendDiscordWebhook(player, message, report, whitelisted);
            } catch (Exception e) {
                LOGGER.error("Failed to queue Discord webhook", e);
            }
        } catch (IOException e) {
            // Only I/O errors are caught here; other runtime exceptions reach the catch in
            // Handler.handle.
            LOGGER.error("Failed to write xray snitch file", e);
        }
    }
    
    private static void performAutoBan(ServerPlayer player) {
        try {
            String banMsg = Config.autoBanMessage();
            LOGGER.warn("[XrayReporter] Autobanning player {} ({}) for xray resourcepack", player.m_7755_().getString(), player.m_20148_());
            GameProfile profile = player.m_36316_();
            // The entry records "XrayReporter" as its source and the configured message as its
            // reason text.
            UserBanListEntry banEntry = new UserBanListEntry(profile, null, "XrayReporter", null, banMsg);
            player.m_20194_().m_6846_().m_11295_().m_11381_(banEntry);
            player.f_8906_.m_9942_(Component.m_237113_(banMsg));
            LOGGER.info("[XrayReporter] Player {} banned successfully.", player.m_7755_().getString());
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the report is still saved and posted even if
            // the ban fails.
            LOGGER.error("[XrayReporter] Failed to autoban player {}", player.m_7755_().getString(), e);
        }
    }

    private static void sendDiscordWebhook(ServerPlayer player, String rawMessage, JsonObject report, boolean whitelisted) {
        String webhookUrl = Config.discordWebhookUrl();
        // A null or empty URL turns webhooks off entirely.
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }

        String playerName = player.m_7755_().getString();
        String playerUuid = player.m_20148_().toString();
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String mention = Config.discordAdminRoleMention();

        StringBuilder desc = new StringBuilder();
        desc.append("**Player:** ").append(playerName).append(" (`").append(playerUuid).append("`)\n");
        desc.append("**Timestamp:** ").append(timestamp);

        JsonArray fields = new JsonArray();

        if (report != null) {
            addField(fields, "Pack", getString(report, "filename"), true);
            addField(fields, "Hash", getString(report, "hash"), false);
            addField(fields, "Trigger", getString(report, "trigger"), true);
            // getString turns the boolean primitive into "true" or "false".
            addField(fields, "Active When Detected", getString(report, "isActive"), true);

            // -1 marks a missing score, which is shown as "?".
            int score = report.has("suspicionScore") ? report.get("suspicionScore").getAsInt() : -1;
            addField(fields, "Suspicion Score", score >= 0 ? String.valueOf(score) : "?", true);

            StringBuilder tests = new StringBuilder();
            int oreLight = report.has("oreModelsWithLight") ? report.get("oreModelsWithLight").getAsInt() : 0;
            int totalOre = report.has("totalOreModelsFound") ? report.get("totalOreModelsFound").getAsInt() : 0;
            int baseModified = report.has("baseModelsModified") ? report.get("baseModelsModified").getAsInt() : 0;
            boolean manifestSuspicious = report.has("manifestSuspicious") && report.get("manifestSuspicious").getAsBoolean();

            // A nonzero count gets "✗"; with 3 glowing ores out of 12 the line reads "✗ Ore models
            // with light emission: 3/12".
            tests.append(oreLight > 0 ? "✗" : "✓").append(" Ore models with light emission: ").append(oreLight).append("/").append(totalOre).append("\n");
            tests.append(baseModified > 0 ? "✗" : "✓").append(" Base models modified (ambient occlusion): ").append(baseModified).append("\n");
            tests.append(manifestSuspicious ? "✗" : "✓").append(" Manifest description: ").append(manifestSuspicious ? "suspicious keywords found" : "clean");
            addField(fields, "Detection Tests", tests.toString(), false);

            if (report.has("lightEmissionValues") && report.get("lightEmissionValues").isJsonObject()) {
                JsonObject lightValues = report.getAsJsonObject("lightEmissionValues");
                if (lightValues.size() > 0) {
                    StringBuilder oreList = new StringBuilder();
                    for (Map.Entry<String, JsonElement> entry : lightValues.entrySet()) {
                        oreList.append("`").append(entry.getKey()).append("` → light ").append(entry.getValue().getAsInt()).append("\n");
                    }
                    // trim drops the trailing newline left by the last entry.
                    addField(fields, "Glowing Ores", oreList.toString().trim(), false);
                }
            }

            String manifestDesc = getString(report, "manifestDescription");
            if (!manifestDesc.isEmpty()) {
                addField(fields, "Manifest Description", "```" + manifestDesc + "```", false);
            }
        } else {
            // Fallback for raw/legacy messages
            addField(fields, "Raw Report", rawMessage, false);
        }

        // Add ban status if auto-ban is enabled !
        if (Config.autoBan()) {
            // Repeats the ban condition from writeMessageToFile. If the report is neither flagged
            // nor whitelisted, no Action field is added.
            boolean banned = !whitelisted && parseFlagged(report);
            if (banned) {
                addField(fields, "Action", "Player has been **banned** automatically.", false);
            } else if (whitelisted) {
                addField(fields, "Action", "Pack is whitelisted — autoban skipped.", false);
            }
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "XrayReporter — Suspicious Pack Detected");
        embed.addProperty("description", desc.toString());
        // Discord takes embed colours as integers; 0xFF0000 is red.
        embed.addProperty("color", 0xFF0000);
        // Instant.toString gives the ISO-8601 UTC form the embed timestamp expects.
        embed.addProperty("timestamp", Instant.now().toString());
        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        String content = (mention != null && !mention.isEmpty()) ? mention : "";
        payload.addProperty("content", content);
        payload.add("embeds", embeds);

        if (mention != null && !mention.isEmpty()) {
            // Keeps only digits, so "<@&12345>" gives "12345"; allowed_mentions then limits pings
            // to that one role.
            String roleId = mention.replaceAll("[^0-9]", "");
            if (!roleId.isEmpty()) {
                JsonObject allowedMentions = new JsonObject();
                JsonArray roles = new JsonArray();
                roles.add(roleId);
                allowedMentions.add("roles", roles);
                payload.add("allowed_mentions", allowedMentions);
            }
        }

        String jsonPayload = payload.toString();

        try {
            // A malformed URL makes URI.create throw, and the catch below logs it.
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload, StandardCharsets.UTF_8))
                .build();

            // The response body is discarded; only the status is checked. Any code outside 200 to
            // 299 is logged as a warning.
            HTTP_CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .whenComplete((resp, ex) -> {
                    if (ex != null) {
                        LOGGER.error("Failed to send Discord webhook", ex);
                    } else if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                        LOGGER.warn("[XrayReporter] Discord webhook returned non-2xx: {}", resp.statusCode());
                    }
                });
        } catch (Exception e) {
            LOGGER.error("Failed to prepare Discord webhook", e);
        }
    }

    private static void addField(JsonArray fields, String name, String value, boolean inline) {
        // Null or empty values are dropped, so missing report keys do not produce blank fields.
        if (value == null || value.isEmpty()) return;
        // Discord limits field values to 1024 chars
        if (value.length() > 1024) {
            // 1021 characters plus "..." give exactly 1024.
            value = value.substring(0, 1021) + "...";
        }
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("value", value);
        f.addProperty("inline", inline);
        fields.add(f);
    }

    private static String getString(JsonObject obj, String key) {
        // Missing keys and JSON nulls both return an empty string.
        if (obj == null || !obj.has(key)) return "";
        JsonElement el = obj.get(key);
        return el.isJsonNull() ? "" : el.getAsString();
    }

    public static class Handler {
        public static void handle(Packet msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            try {
                // The parsing, ban and file work is handed to enqueueWork instead of running
                // directly in this handler.
                context.enqueueWork(() -> {
                    try {
                        ServerPlayer player = context.getSender();
                        // Packets with no sending player are ignored.
                        if (player != null) {
                            writeMessageToFile(player, msg.data);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error processing xrayreporter packet", e);
                    }
                });
            } catch (Exception e) {
                LOGGER.error("Error enqueuing xrayreporter packet work", e);
            } finally {
                try {
                    // In finally, so the packet is marked handled even when queuing the work
                    // fails.
                    context.setPacketHandled(true);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
}
