/*
 * Finds resource-pack archives on the client that look suspicious and reports them to the server
 * as JSON strings wrapped in Packet. On login it lists the resourcepacks folder under the working
 * directory and inspects each entry whose name contains an x-ray spelling or that is a regular
 * .zip, .mcpack or .rar file. Every 100 END-phase client ticks it compares the current pack ids
 * with lastKnownActivePacks and inspects only files matching newly added ids. Each inspection runs
 * on a background task, and flagged results are sent over XrayReporter.NETWORK when that channel
 * is non-null.
 */
package dev.prilelia.xrayreporter;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Event {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Pack ids as of the last comparison. onJoinServer and checkForResourcePackChanges each
     * replace it with a fresh copy, so the next diff reports only ids that appeared after that
     * point.
     */
    private static Set<String> lastKnownActivePacks = new HashSet<>();
    private static int tickCounter = 0;
    /**
     * At the usual 20 ticks per second, a check runs about every five seconds.
     */
    private static final int CHECK_INTERVAL = 100;

    @SubscribeEvent
    public static void onJoinServer(ClientPlayerNetworkEvent.LoggingIn event) {
        Path resourcePacksDir = Paths.get(System.getProperty("user.dir"), "resourcepacks");
        Set<String> activePackIds = getActiveResourcePacks();
        // The snapshot is stored before scanning so the first periodic check does not treat packs
        // already active at login as newly activated.
        lastKnownActivePacks = new HashSet<>(activePackIds);
        
        // The login scan considers every candidate file, active or not; activity only sets the
        // isActive field of the report.
        scanAndReportPacks(resourcePacksDir, activePackIds);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so filtering to END makes the counter
        // advance once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickCounter++;
        if (tickCounter >= CHECK_INTERVAL) {
            tickCounter = 0;
            checkForResourcePackChanges();
        }
    }

    private static void checkForResourcePackChanges() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91089_() == null) return; // Only check while in a world
            
            Set<String> currentActivePacks = getActiveResourcePacks();
            if (!currentActivePacks.equals(lastKnownActivePacks)) {
                Set<String> newlyActivated = new HashSet<>(currentActivePacks);
                // Only additions are scanned. For example, last {a, file/A.zip} and current {a,
                // file/B.zip} give newlyActivated {file/B.zip}, while the removal of A only
                // updates the snapshot.
                newlyActivated.removeAll(lastKnownActivePacks);
                if (!newlyActivated.isEmpty()) {
                    Path resourcePacksDir = Paths.get(System.getProperty("user.dir"), "resourcepacks");
                    // Every id in newlyActivated is currently active, so isActive is passed as
                    // true.
                    scanSpecificPacks(resourcePacksDir, newlyActivated, true);
                }
                // The snapshot is updated even when the change was only a removal, so the same
                // difference is not seen again.
                lastKnownActivePacks = new HashSet<>(currentActivePacks);
            }
        } catch (Exception e) {
            LOGGER.error("[XrayReporter] Error checking for resource pack changes", e);
        }
    }

    private static void scanSpecificPacks(Path resourcePacksDir, Set<String> packIds, boolean isActive) {
        if (!Files.exists(resourcePacksDir) || !Files.isDirectory(resourcePacksDir)) return;

        try (Stream<Path> stream = Files.list(resourcePacksDir)) {
            stream.forEach(path -> {
                String rawName = path.getFileName().toString();
                // The sanitized name goes only into logs and the report; matching uses rawName so
                // that replaced characters cannot break id lookup.
                String fileName = sanitizePackName(rawName);
                // Only inspect files that one of the given pack ids names
                if (!isPackInSet(rawName, packIds)) return;

                // Each matching file gets its own task on the common pool, and the listing loop
                // does not wait, so reports may arrive in any order.
                CompletableFuture.runAsync(() -> {
                    ResourcepackInspector.DetectionResult res = ResourcepackInspector.inspectZip(path);
                    // A null result means inspectZip returned nothing usable and is skipped
                    // silently.
                    if (res != null && res.flagged) {
                        try {
                            String msg = buildReportJson(fileName, res, isActive, "RUNTIME_ACTIVATION");
                            LOGGER.warn("[XrayReporter] Suspicious pack detected (runtime): {}", fileName);
                            if (XrayReporter.NETWORK != null) {
                                XrayReporter.NETWORK.sendToServer(new Packet(msg));
                            }
                        } catch (Exception ex) {
                            LOGGER.error("[XrayReporter] Failed to send packet", ex);
                        }
                    }
                });
            });
        } catch (Exception e) {
            LOGGER.error("[XrayReporter] Error scanning specific packs", e);
        }
    }

    // Replaces non-printable-ASCII characters and caps the length at 128
    private static String sanitizePackName(String raw) {
        if (raw == null) return "";
        // Each character outside 0x20 to 0x7E becomes '?', so "ore☀.zip" becomes "ore?.zip".
        String clean = raw.replaceAll("[^\\x20-\\x7E]", "?");
        // 125 characters plus "..." give exactly 128; a 200-character name is cut to 128.
        if (clean.length() > 128) clean = clean.substring(0, 125) + "...";
        return clean;
    }

    private static boolean isPackInSet(String fileName, Set<String> packIds) {
        return isPackActive(fileName, packIds);
    }

    private static void scanAndReportPacks(Path resourcePacksDir, Set<String> activePackIds) {
        if (!Files.exists(resourcePacksDir)) return;
        if (!Files.isDirectory(resourcePacksDir)) return;

        try (Stream<Path> stream = Files.list(resourcePacksDir)) {
            stream.forEach(path -> {
                String rawName = path.getFileName().toString();
                String fileName = sanitizePackName(rawName);
                // Activity is judged against the ids captured when the player logged in.
                boolean isActive = isPackActive(rawName, activePackIds);
                // Locale.ROOT keeps lowercasing independent of the user's locale, so the keyword
                // and suffix tests behave the same everywhere.
                String lowerName = rawName.toLowerCase(Locale.ROOT);
                boolean nameLooksSuspicious = lowerName.contains("xray") || lowerName.contains("x-ray") || lowerName.contains("x_ray");
                // Directories qualify only through the name test; .rar files are also handed to
                // inspectZip.
                boolean looksLikePack = Files.isRegularFile(path) && (lowerName.endsWith(".zip") || lowerName.endsWith(".mcpack") || lowerName.endsWith(".rar"));

                if (nameLooksSuspicious || looksLikePack) {
                    CompletableFuture.runAsync(() -> {
                        ResourcepackInspector.DetectionResult res = ResourcepackInspector.inspectZip(path);
                        if (res == null) return;
                        if (res.flagged) {
                            try {
                                String msg = buildReportJson(fileName, res, isActive, "LOGIN");
                                LOGGER.warn("[XrayReporter] Suspicious pack detected (login): {}", fileName);
                                if (XrayReporter.NETWORK != null) {
                                    XrayReporter.NETWORK.sendToServer(new Packet(msg));
                                } else {
                                    LOGGER.error("[XrayReporter] Network channel is null, cannot send packet!");
                                }
                            } catch (Exception ex) {
                                LOGGER.error("[XrayReporter] Failed to send packet", ex);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            LOGGER.error("[XrayReporter] Error listing resourcepacks", e);
        }
    }

    /**
     * Builds one flat JSON object whose keys Packet reads back on the server. trigger is "LOGIN"
     * or "RUNTIME_ACTIVATION", and lightEmissionValues becomes a nested object of key-to-integer
     * pairs.
     */
    private static String buildReportJson(String fileName, ResourcepackInspector.DetectionResult res, boolean isActive, String trigger) {
        JsonObject report = new JsonObject();
        report.addProperty("filename", fileName);
        report.addProperty("hash", res.zipHash);
        report.addProperty("suspicionScore", res.suspicionScore);
        report.addProperty("oreModelsWithLight", res.oreModelsWithLight);
        report.addProperty("totalOreModelsFound", res.totalOreModelsFound);
        report.addProperty("baseModelsModified", res.baseModelsModified);
        report.addProperty("manifestSuspicious", res.manifestSuspicious);
        report.addProperty("manifestDescription", res.manifestDescription);
        report.addProperty("isActive", isActive);
        report.addProperty("trigger", trigger);
        report.addProperty("flagged", res.flagged);
        JsonObject lightValues = new JsonObject();
        for (Map.Entry<String, Integer> entry : res.lightEmissionValues.entrySet()) {
            lightValues.addProperty(entry.getKey(), entry.getValue());
        }
        report.add("lightEmissionValues", lightValues);
        return report.toString();
    }

    private static Set<String> getActiveResourcePacks() {
        try {
            final Minecraft mc = Minecraft.m_91087_();
            // Returns an immutable empty set when data is unavailable; callers copy results into a
            // HashSet before changing them.
            if (mc == null || mc.m_91099_() == null) return Set.of();
            // Collects the value m_10446_ gives for each Pack into a set, so duplicates collapse.
            return mc.m_91099_().m_10524_()
                .stream()
                .map(Pack::m_10446_)
                .collect(Collectors.toSet());
        } catch (Exception e) {
            LOGGER.error("[XrayReporter] Failed to get active resource packs", e);
        }
        return Set.of();
    }

    private static boolean isPackActive(String fileName, Set<String> activePackIds) {
        String baseFileName = fileName;
        // The ".zip" suffix test ignores case, but the set lookups below are case-sensitive.
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
             baseFileName = fileName.substring(0, fileName.length() - 4);
        }
        // Matches the pack id with or without the "file/" prefix and ".zip" suffix
        return activePackIds.contains("file/" + fileName) || 
               activePackIds.contains("file/" + baseFileName) || 
               activePackIds.contains(fileName) || 
               activePackIds.contains(baseFileName);
    }
}
