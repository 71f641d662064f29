/*
 * Unit tests of ResourcepackInspector.inspectZip on packs written by TestGame into a fresh JUnit
 * temporary folder: one with all three signs, ones with one sign or none, and inputs that are not
 * zip files.
 */
package dev.prilelia.xrayreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcepackInspectorTest {
    @TempDir
    Path dir;

    @Test
    void xrayPackFailsAllThreeTests() throws Exception {
        Path pack = TestGame.xrayPack(dir, "xray.zip");
        ResourcepackInspector.DetectionResult res = ResourcepackInspector.inspectZip(pack);
        assertTrue(res.flagged);
        // 2 for glowing ores, 2 for block.json without ambient occlusion, and 2 for the manifest
        // keyword.
        assertEquals(6, res.suspicionScore);
        assertEquals(2, res.oreModelsWithLight);
        // coal_ore has no elements, so it counts toward the total of 3 but not among the 2 glowing
        // ones.
        assertEquals(3, res.totalOreModelsFound);
        assertEquals(1, res.baseModelsModified);
        assertTrue(res.manifestSuspicious);
        assertEquals("Best XRay pack", res.manifestDescription);
        // Names lack .json, and coal_ore is absent because its light is 0.
        assertEquals(Map.of("diamond_ore", 15, "deepslate_iron_ore", 7), res.lightEmissionValues);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pack)));
        assertEquals(sha256, res.zipHash);
    }

    @Test
    void oneFailedTestIsNotFlagged() throws Exception {
        ResourcepackInspector.DetectionResult glow = ResourcepackInspector.inspectZip(TestGame.zip(dir, "glow.zip",
                "pack.mcmeta", TestGame.manifest("Shiny ores"),
                "assets/minecraft/models/block/diamond_ore.json", TestGame.glowingModel(15),
                "assets/minecraft/models/block/gold_ore.json", "{broken"));
        assertEquals(2, glow.suspicionScore);
        assertEquals(2, glow.totalOreModelsFound);
        assertFalse(glow.flagged);

        ResourcepackInspector.DetectionResult clean = ResourcepackInspector.inspectZip(TestGame.zip(dir, "clean.zip",
                "pack.mcmeta", TestGame.manifest("Nice textures"),
                "assets/minecraft/models/block/cube_all.json", "{\"ambientocclusion\":true}"));
        assertEquals(0, clean.suspicionScore);
        assertFalse(clean.manifestSuspicious);
    }

    @Test
    void unreadablePackGivesNull() throws Exception {
        // The content decides, not the extension; a plain text file and a directory both give
        // null.
        assertNull(ResourcepackInspector.inspectZip(Files.writeString(dir.resolve("xray.rar"), "not a zip")));
        assertNull(ResourcepackInspector.inspectZip(Files.createDirectory(dir.resolve("xray pack"))));
    }
}
