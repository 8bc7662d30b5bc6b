/*
 * Runs the example host and the client with both mods loaded. The client should report READY, pass
 * each operation to the helper and read the results back from the helper's pending list. Output is
 * captured to count the log lines that must appear once or once per path.
 */
package com.selladex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient.FileOpResult;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient.HelperState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both mods on the classpath, with the Windows and PowerShell stand-ins on. */
class ExampleHostTest {
    @TempDir
    Path game;

    @BeforeEach
    void useGameFolder() {
        System.setProperty("stubs.gameFolder", game.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pending() {
        return (List<Map<String, Object>>) FileOpsHelperApi.getPendingOperations().get("operations");
    }

    @Test
    void startInitializesTheHelperOnceAndSchedulesEachDelete() throws Exception {
        // Both streams are captured, so the count holds whichever stream the initialization line
        // goes to. They are restored in the finally block even if main throws.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            ExampleHost.main(new String[]{"mods/a.jar", "config/b.txt"});
            // A second start with no arguments calls every entrypoint again and schedules nothing
            // new.
            ExampleHost.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        String initialized = "DLC FileOps Helper initialized. Reflective API class: com.selladex.dlc_fileops_helper.api.FileOpsHelperApi";
        // Splitting with a limit of -1 keeps trailing empty pieces, so the piece count minus one
        // is the number of matches even at the very end. Exactly one means the helper logs its
        // initialization once across both starts.
        assertEquals(1, text.split(initialized, -1).length - 1, text);
        assertTrue(text.contains("Helper state: READY"), text);
        // One success line for each of the two paths.
        assertEquals(2, text.split("ok=true, helperScheduled=true", -1).length - 1, text);
        // Relative arguments are resolved under the game folder and queued in argument order.
        assertEquals(List.of(game.resolve("mods/a.jar").toString(), game.resolve("config/b.txt").toString()),
                pending().stream().map(op -> op.get("path")).toList());
    }

    @Test
    void aLoadedHelperIsReadyEvenWithADownloadedJar() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.createFile(game.resolve("mods").resolve(DlcFileOpsHelperClient.helperFileName()));
        assertEquals(HelperState.READY, DlcFileOpsHelperClient.detectState());
    }

    @Test
    void copyIsScheduledThroughTheHelper() {
        assertEquals(FileOpResult.success(true), DlcFileOpsHelperClient.scheduleCopy(game.resolve("a"), game.resolve("b"), true));
        assertEquals("copy", pending().get(0).get("type"));
        assertEquals(game.resolve("a").toString(), pending().get(0).get("source"));
    }

    @Test
    void moveIsScheduledThroughTheHelper() {
        assertEquals(FileOpResult.success(true), DlcFileOpsHelperClient.scheduleMove(game.resolve("a"), game.resolve("b"), false));
        assertEquals("move", pending().get(0).get("type"));
        assertEquals(game.resolve("b").toString(), pending().get(0).get("target"));
    }

    @Test
    void textWriteIsScheduledThroughTheHelper() {
        assertEquals(FileOpResult.success(true), DlcFileOpsHelperClient.scheduleWriteText(game.resolve("a.txt"), "hi"));
        assertEquals("write_text", pending().get(0).get("type"));
        assertEquals("aGk=", pending().get(0).get("contentBase64"));
    }

    @Test
    void cancelPendingDeleteRemovesOnlyAPendingDelete() {
        Path file = game.resolve("a.jar");
        DlcFileOpsHelperClient.scheduleDelete(file);
        assertTrue(DlcFileOpsHelperClient.cancelPendingDelete(file));
        // The second cancel finds nothing to remove and returns false.
        assertFalse(DlcFileOpsHelperClient.cancelPendingDelete(file));
        DlcFileOpsHelperClient.scheduleWriteText(file, "x");
        // A queued write on the same file is not a delete, so it stays queued and the pending list
        // keeps one entry.
        assertFalse(DlcFileOpsHelperClient.cancelPendingDelete(file));
        assertEquals(1, pending().size());
    }

    @Test
    void aHelperRefusalIsPassedOnWithTheOperation() {
        // An empty path passes the client's null check but is rejected by the helper. The helper's
        // message is appended to "Failed to delete: ".
        assertEquals(FileOpResult.failure("Failed to delete: No valid operations to schedule."),
                DlcFileOpsHelperClient.scheduleDelete(Path.of("")));
    }
}
