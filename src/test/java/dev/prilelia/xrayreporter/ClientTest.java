/*
 * Checks which selected packs the mod reports from the client side: a flagged zip at login, a zip
 * selected after joining once ticks have passed, and never a folder. Each test resets the game
 * folder, joins through Main and waits for pending work before reading the report lines.
 */
package dev.prilelia.xrayreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

class ClientTest {
    /**
     * Each report line is a timestamp, then " | ", then JSON. The limit of 2 splits only at the
     * first separator, so one inside the JSON stays intact.
     */
    private static JsonObject report(int line) throws Exception {
        return JsonParser.parseString(TestGame.reports().get(line).split(" \\| ", 2)[1]).getAsJsonObject();
    }

    private static void ticks(TickEvent.Phase phase) throws Exception {
        // Posts 100 ticks of a single phase, then waits for the scans and server work they start,
        // so the report count is settled.
        for (int i = 0; i < 100; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
        }
        Main.waitForPendingWork();
    }

    @Test
    void joiningReportsTheFlaggedPack() throws Exception {
        TestGame.reset("");
        TestGame.xrayPack(TestGame.PACKS, "XRay Ultimate.zip");
        TestGame.zip(TestGame.PACKS, "Clean.zip", "pack.mcmeta", TestGame.manifest("Nice textures"));
        Main.join(List.of("file/XRay Ultimate.zip", "file/Clean.zip"));
        Main.waitForPendingWork();
        // Only the flagged zip leaves a line; Clean.zip, with no sign, leaves none.
        assertEquals(1, TestGame.reports().size());
        assertEquals("XRay Ultimate.zip", report(0).get("filename").getAsString());
        assertEquals("LOGIN", report(0).get("trigger").getAsString());
        assertTrue(report(0).get("isActive").getAsBoolean());
    }

    @Test
    void newlySelectedPackIsReportedAfterHundredTicks() throws Exception {
        TestGame.reset("");
        TestGame.xrayPack(TestGame.PACKS, "XRay.zip");
        Main.join(List.of());
        Main.waitForPendingWork();
        Main.selectPack("file/XRay.zip");
        ticks(TickEvent.Phase.START);
        assertEquals(1, TestGame.reports().size());
        ticks(TickEvent.Phase.END);
        assertEquals(2, TestGame.reports().size());
        assertEquals("RUNTIME_ACTIVATION", report(1).get("trigger").getAsString());
        assertTrue(report(1).get("isActive").getAsBoolean());
    }

    @Test
    void folderIsNotReported() throws Exception {
        TestGame.reset("");
        // A folder rather than a zip, whose description would count as a sign. No report file
        // appears, so reports gives the empty list.
        Files.writeString(Files.createDirectory(TestGame.PACKS.resolve("XRay Folder")).resolve("pack.mcmeta"),
                TestGame.manifest("Best XRay pack"));
        Main.join(List.of("file/XRay Folder"));
        Main.waitForPendingWork();
        assertEquals(List.of(), TestGame.reports());
    }
}
