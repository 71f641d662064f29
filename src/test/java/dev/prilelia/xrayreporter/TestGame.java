/*
 * Every test shares the working directory and one loaded mod, so each test starts with reset. The
 * synchronized check of loaded in reset constructs the mod only once per JVM, and its wipe leaves
 * empty resourcepacks and config folders. reports reads the current player's file, so it needs a
 * prior join. zip writes alternating entry names and contents, and manifest, glowingModel and
 * xrayPack build on it.
 */
package dev.prilelia.xrayreporter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Loads the mod once through the stand-in game, and writes packs, configs and reports for the tests. */
class TestGame {
    static final Path DIR = Paths.get(System.getProperty("user.dir"));
    static final Path PACKS = DIR.resolve("resourcepacks");
    private static boolean loaded;

    /** Clears packs and reports and writes the server config that the next join loads. */
    static synchronized void reset(String serverConfig) throws Exception {
        if (!loaded) {
            Main.loadMod(XrayReporter.class);
            loaded = true;
        }
        for (Path dir : List.of(PACKS, DIR.resolve("config"))) {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse order puts children before their folders, so each folder is empty
                    // when it is deleted; delete failures are ignored.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.createDirectories(dir);
        }
        // An empty string gives an empty file, so each config entry takes its default at the next
        // load.
        Files.writeString(DIR.resolve("config/xrayreporter-server.toml"), serverConfig);
    }

    static List<String> reports() throws IOException {
        // The file is named by the player's UUID, which a join sets; before any join f_91074_ is
        // null.
        Path file = DIR.resolve("config/xray_reports/" + Minecraft.m_91087_().f_91074_.m_20148_() + ".txt");
        // No file yet means no report, so this gives an empty list rather than an error.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    /** Writes a zip of the given entry names and contents. */
    static Path zip(Path dir, String name, String... entries) throws IOException {
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries come in name, content pairs; an odd count throws on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String manifest(String description) {
        // The description is inserted as is, so it must not contain quotes or backslashes.
        return "{\"pack\":{\"pack_format\":15,\"description\":\"" + description + "\"}}";
    }

    static String glowingModel(int light) {
        return "{\"parent\":\"block/cube_all\",\"elements\":[{\"from\":[0,0,0],\"to\":[16,16,16],\"light_emission\":" + light + "}]}";
    }

    /** Two glowing ore models, one plain, ambient occlusion off and an x-ray description: score 6. */
    static Path xrayPack(Path dir, String name) throws IOException {
        String models = "assets/minecraft/models/block/";
        return zip(dir, name, "pack.mcmeta", manifest("Best XRay pack"),
                models + "diamond_ore.json", glowingModel(15),
                models + "deepslate_iron_ore.json", glowingModel(7),
                models + "coal_ore.json", "{\"parent\":\"block/cube_all\"}",
                models + "block.json", "{\"ambientocclusion\":false}");
    }
}
