/*
 * Scores a resource pack zip on three signs of an x-ray pack: ore block models that emit light,
 * base block models with ambient occlusion turned off, and an x-ray keyword in the pack.mcmeta
 * description. inspectZip hashes the file and makes one pass over the entries, using readJson and
 * maxLightEmission. It then reads the manifest and sums the score. An entry that cannot be parsed
 * is only skipped, but a failure outside readJson gives null for the whole pack.
 */
package dev.prilelia.xrayreporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourcepackInspector {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BLOCK_MODELS = "assets/minecraft/models/block/";
    // The parent models that every full block inherits
    private static final List<String> BASE_MODELS = List.of("block.json", "cube.json", "cube_all.json");

    public static class DetectionResult {
        /**
         * Lowercase hex SHA-256 of the whole file, so a change to any byte gives a new hash.
         */
        public String zipHash;
        public int suspicionScore;
        public int oreModelsWithLight;
        /**
         * Counts every ore-named model, including ones that fail to parse or have no elements.
         */
        public int totalOreModelsFound;
        /**
         * Only an explicit false for ambientocclusion counts; a missing key or true does not.
         */
        public int baseModelsModified;
        public boolean manifestSuspicious;
        public String manifestDescription = "";
        /**
         * Keyed by model name without .json and sorted by the TreeMap, for example diamond_ore to
         * 15.
         */
        public Map<String, Integer> lightEmissionValues = new TreeMap<>();
        public boolean flagged;
    }

    /** Returns null when the file cannot be read as a zip. */
    public static DetectionResult inspectZip(Path path) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            DetectionResult res = new DetectionResult();
            res.zipHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)));

            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (!name.startsWith(BLOCK_MODELS)) continue;
                String model = name.substring(BLOCK_MODELS.length());
                // Only files directly in the block folder count: diamond_ore.json matches,
                // custom/diamond_ore.json does not.
                if (model.endsWith("_ore.json") && !model.contains("/")) {
                    res.totalOreModelsFound++;
                    int light = maxLightEmission(readJson(zip, entry));
                    if (light > 0) {
                        res.oreModelsWithLight++;
                        // Drops the five characters of .json, so deepslate_iron_ore.json is stored
                        // as deepslate_iron_ore.
                        res.lightEmissionValues.put(model.substring(0, model.length() - 5), light);
                    }
                } else if (BASE_MODELS.contains(model)) {
                    JsonObject json = readJson(zip, entry);
                    if (json != null && json.has("ambientocclusion") && !json.get("ambientocclusion").getAsBoolean()) {
                        res.baseModelsModified++;
                    }
                }
            }

            ZipEntry mcmeta = zip.getEntry("pack.mcmeta");
            JsonObject manifest = mcmeta == null ? null : readJson(zip, mcmeta);
            if (manifest != null && manifest.has("pack") && manifest.getAsJsonObject("pack").has("description")) {
                JsonElement desc = manifest.getAsJsonObject("pack").get("description");
                // A description given as a JSON object or array is kept as its JSON text, so the
                // keyword search still sees the strings inside it.
                res.manifestDescription = desc.isJsonPrimitive() ? desc.getAsString() : desc.toString();
            }
            // Locale.ROOT keeps lowercasing independent of the default locale; Best XRay pack
            // becomes best xray pack and matches.
            String lowerDesc = res.manifestDescription.toLowerCase(Locale.ROOT);
            res.manifestSuspicious = lowerDesc.contains("xray") || lowerDesc.contains("x-ray") || lowerDesc.contains("x_ray");

            // Each sign adds 2 however many models show it, so the score is 0, 2, 4 or 6. Flagging
            // at 4 needs two signs, so one glowing ore alone scores 2 and is not flagged.
            res.suspicionScore = (res.oreModelsWithLight > 0 ? 2 : 0)
                    + (res.baseModelsModified > 0 ? 2 : 0)
                    + (res.manifestSuspicious ? 2 : 0);
            res.flagged = res.suspicionScore >= 4;
            return res;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            LOGGER.error("[XrayReporter] Failed to inspect resourcepack {}", path, e);
            return null;
        }
    }

    /**
     * Returns the highest light_emission among the elements, starting from 0, so a null model, a
     * missing elements array or only negative values give 0. Elements that are not objects or lack
     * the key are skipped.
     */
    private static int maxLightEmission(JsonObject model) {
        int max = 0;
        if (model == null || !model.has("elements") || !model.get("elements").isJsonArray()) return max;
        for (JsonElement element : model.getAsJsonArray("elements")) {
            if (element.isJsonObject() && element.getAsJsonObject().has("light_emission")) {
                max = Math.max(max, element.getAsJsonObject().get("light_emission").getAsInt());
            }
        }
        return max;
    }

    // A broken JSON entry is skipped rather than failing the whole pack
    private static JsonObject readJson(ZipFile zip, ZipEntry entry) {
        try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
            // A top-level value that is not an object also throws and is handled like broken JSON.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.warn("[XrayReporter] Skipping unreadable entry {}", entry.getName());
            return null;
        }
    }
}
