/*
 * Tests FileOpsHelperApi, which takes operation maps and string paths, and PendingFileOpsHelper,
 * which takes Path values, each against a fresh temporary game folder. Every schedule or cancel
 * call reads and rewrites the JSON index under DLC/tmp/pending_file_ops. The assertions read that
 * index back through getPendingOperations or straight from the file. Tests that switch os.name to
 * Linux rely on the after-each hook to put the original value back. One test starts a second JVM
 * running this class's main, so that the index lock is held by another process.
 */
package com.selladex.dlc_fileops_helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi;
import com.selladex.dlc_fileops_helper.core.PendingFileOpsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with the Windows and PowerShell stand-ins on (see the surefire configuration). */
class FileOpsHelperApiTest {
    /**
     * Both scheduling and cancelling answer with exactly this message when os.name is not a
     * Windows name.
     */
    private static final String ONLY_WINDOWS = "Pending file operations are only supported on Windows.";

    /**
     * JUnit builds a new instance for each test, so this captures os.name before that test can
     * change it.
     */
    private final String osName = System.getProperty("os.name");

    /**
     * JUnit injects a new empty directory for each test before the before-each hook runs, so
     * queued operations never leak between tests.
     */
    @TempDir
    Path game;

    /**
     * Must run before any API call, because relative paths, the index and the task root are all
     * resolved under this folder.
     */
    @BeforeEach
    void useGameFolder() {
        System.setProperty("stubs.gameFolder", game.toString());
    }

    /**
     * Without this, a test that sets Linux would make every later test in the same JVM see an
     * unsupported OS.
     */
    @AfterEach
    void restoreOs() {
        System.setProperty("os.name", osName);
    }

    /**
     * The API reports this same file as taskFile when scheduling and as indexFile when listing.
     */
    private Path index() {
        return game.resolve("DLC/tmp/pending_file_ops/index.json");
    }

    /**
     * The unchecked cast is needed because getPendingOperations returns a Map of Object values.
     * Each list entry holds type plus path, source, target, replaceExisting or contentBase64,
     * depending on the type.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pending() {
        return (List<Map<String, Object>>) FileOpsHelperApi.getPendingOperations().get("operations");
    }

    /**
     * Gives the absolute form that the API stores for a relative input; for example, "DLC/new"
     * becomes the temp folder followed by /DLC/new.
     */
    private String at(String relative) {
        return game.resolve(relative).toString();
    }

    @Test
    void availabilityFollowsTheOperatingSystem() {
        assertTrue(FileOpsHelperApi.isAvailable());
        assertTrue(FileOpsHelperApi.isSupported());
        // The next call already sees Linux, so the OS is checked on each call rather than
        // remembered from an earlier one.
        System.setProperty("os.name", "Linux");
        assertTrue(FileOpsHelperApi.isAvailable());
        assertFalse(FileOpsHelperApi.isSupported());
    }

    @Test
    void capabilitiesDescribeTheHelper() {
        Map<String, Object> caps = FileOpsHelperApi.getCapabilities();
        assertEquals("dlc_fileops_helper", caps.get("modId"));
        assertEquals("DLC FileOps Helper", caps.get("modName"));
        assertEquals("1", caps.get("apiVersion"));
        assertEquals(true, caps.get("supported"));
        assertEquals("Windows 10", caps.get("os"));
        assertEquals(ProcessHandle.current().pid(), caps.get("pid"));
        assertEquals(game.toString(), caps.get("gameDir"));
        assertEquals(at("DLC/tmp/pending_file_ops"), caps.get("taskRoot"));
        // The order is fixed. A type outside this list, such as rename, is dropped when
        // scheduling.
        assertEquals(List.of("delete", "move", "copy", "write_text", "write_bytes", "mkdir"), caps.get("supportedTypes"));
    }

    @Test
    void scheduleOperationsQueuesTheBatch() throws Exception {
        Map<String, Object> result = FileOpsHelperApi.scheduleOperations(List.of(
                Map.of("type", "write_text", "target", "DLC/a.txt", "content", "hi"),
                Map.of("type", "mkdir", "target", "DLC/new")));
        assertEquals(true, result.get("ok"));
        assertEquals(2, result.get("operationCount"));
        assertEquals(index().toString(), result.get("taskFile"));
        String written = Files.readString(index());
        // The index is pretty-printed JSON with a space after each colon. The text "hi" is stored
        // as the Base64 of its UTF-8 bytes, "aGk=".
        assertTrue(written.contains("\"contentBase64\": \"aGk=\""), written);
        // Relative targets are stored as absolute paths under the game folder.
        assertTrue(written.contains("\"target\": \"" + at("DLC/new") + "\""), written);
    }

    @Test
    void typesAreTrimmedAndLowerCasedAndUnknownOrEmptyEntriesDropped() {
        // Arrays.asList is used because List.of rejects the null element that this test needs.
        Map<String, Object> result = FileOpsHelperApi.scheduleOperations(Arrays.asList(
                Map.of("type", " Delete ", "path", "a.jar"),
                Map.of(),
                null,
                Map.of("type", "rename", "path", "b.jar"),
                Map.of("type", " ", "path", "c.jar")));
        // Of the five entries, only " Delete " survives, trimmed and lower-cased to delete. The
        // empty map has no type, null is skipped, rename is unsupported and a blank type is
        // dropped.
        assertEquals(1, result.get("operationCount"));
        assertEquals(1, pending().size());
        assertEquals("delete", pending().get(0).get("type"));
        assertEquals(at("a.jar"), pending().get(0).get("path"));
    }

    @Test
    void contentIsTakenFromBase64ThenBytesThenText() {
        // Map.of accepts the byte[] value because the map's values are typed as Object.
        FileOpsHelperApi.scheduleOperations(List.of(
                Map.of("type", "write_bytes", "target", "1", "contentBase64", "AAA=", "content", "x"),
                Map.of("type", "write_bytes", "target", "2", "contentBase64", " ", "content", new byte[]{1, 2, 3}),
                Map.of("type", "write_text", "target", "3", "content", "hi")));
        List<Map<String, Object>> ops = pending();
        // A non-blank contentBase64 wins over content, so "x" is ignored.
        assertEquals("AAA=", ops.get(0).get("contentBase64"));
        // A blank contentBase64 falls through to the byte array: {1, 2, 3} encodes to "AQID".
        assertEquals("AQID", ops.get(1).get("contentBase64"));
        assertEquals("aGk=", ops.get(2).get("contentBase64"));
    }

    @Test
    void scheduleDeleteDropsBlankPathsAndResolvesRelativeOnesUnderTheGameFolder() {
        // "mods/../a.jar" is normalized to a.jar under the game folder. The blank entry and the
        // null entry are dropped, leaving a count of 1.
        Map<String, Object> result = FileOpsHelperApi.scheduleDelete(Arrays.asList("mods/../a.jar", " ", null));
        assertEquals(true, result.get("ok"));
        assertEquals(1, result.get("operationCount"));
        assertEquals(at("a.jar"), pending().get(0).get("path"));
    }

    @Test
    void scheduleMoveQueuesSourceAndTarget() {
        assertEquals(true, FileOpsHelperApi.scheduleMove("a.jar", "old/a.jar", true).get("ok"));
        Map<String, Object> op = pending().get(0);
        assertEquals("move", op.get("type"));
        assertEquals(at("a.jar"), op.get("source"));
        assertEquals(at("old/a.jar"), op.get("target"));
        // replaceExisting is copied into the queued entry as given.
        assertEquals(true, op.get("replaceExisting"));
    }

    @Test
    void scheduleCopyQueuesSourceAndTarget() {
        assertEquals(true, FileOpsHelperApi.scheduleCopy("a.jar", "b.jar", false).get("ok"));
        Map<String, Object> op = pending().get(0);
        assertEquals("copy", op.get("type"));
        assertEquals(at("a.jar"), op.get("source"));
        assertEquals(at("b.jar"), op.get("target"));
        assertEquals(false, op.get("replaceExisting"));
    }

    @Test
    void scheduleWriteTextStoresUtf8Base64() {
        assertEquals(true, FileOpsHelperApi.scheduleWriteText("DLC/a.txt", "hi").get("ok"));
        assertEquals("write_text", pending().get(0).get("type"));
        assertEquals("aGk=", pending().get(0).get("contentBase64"));
    }

    @Test
    void scheduleWriteBytesStoresBase64() {
        assertEquals(true, FileOpsHelperApi.scheduleWriteBytes("b.bin", new byte[]{1, 2, 3}).get("ok"));
        assertEquals("write_bytes", pending().get(0).get("type"));
        assertEquals("AQID", pending().get(0).get("contentBase64"));
    }

    @Test
    void pendingOperationsListTheIndex() {
        FileOpsHelperApi.scheduleDelete(List.of("a.jar"));
        // Empty text is still a valid write. Entries keep their scheduling order across calls, so
        // this write sits at index 1.
        FileOpsHelperApi.scheduleWriteText("b.txt", "");
        Map<String, Object> result = FileOpsHelperApi.getPendingOperations();
        assertEquals(index().toString(), result.get("indexFile"));
        assertEquals(2, result.get("operationCount"));
        assertEquals(at("b.txt"), pending().get(1).get("target"));
    }

    @Test
    void cancelByTargetRemovesTheOperationAndTheEmptyIndex() {
        FileOpsHelperApi.scheduleWriteText("DLC/a.txt", "hi");
        // The cancel target goes through the same relative-path resolution as the scheduled one.
        // Removing the last entry deletes the index file instead of leaving an empty list.
        Map<String, Object> result = FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("DLC/a.txt"));
        assertEquals(true, result.get("ok"));
        assertEquals(1, result.get("removedCount"));
        assertFalse(Files.exists(index()));
    }

    @Test
    void cancelOfAnUnknownTargetRemovesNothing() {
        FileOpsHelperApi.scheduleWriteText("a.txt", "hi");
        // A target with nothing queued is not an error: ok is not checked here, and the removed
        // count is simply zero.
        assertEquals(0, FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("b.txt")).get("removedCount"));
        assertEquals(1, pending().size());
    }

    @Test
    void theWorkerScriptIsWrittenOnceAndStarted() throws Exception {
        FileOpsHelperApi.scheduleDelete(List.of("a.jar"));
        // The PowerShell script lives beside the index.
        Path script = index().resolveSibling("dlc-pending-file-ops.ps1");
        // The script's header takes the index file and the lock file as parameters, with LF line
        // endings.
        assertTrue(Files.readString(script).startsWith("param(\n  [string]$IndexFile,\n  [string]$LockFile\n)"));
        // The script is overwritten here to show that a later schedule does not rewrite a script
        // that already exists.
        Files.writeString(script, "kept");
        assertEquals(true, FileOpsHelperApi.scheduleDelete(List.of("b.jar")).get("ok"));
        assertEquals("kept", Files.readString(script));
    }

    @Test
    void aLaterOperationReplacesAnEarlierOneOnTheSameTargetAndOnlyThisCallIsCounted() {
        FileOpsHelperApi.scheduleWriteText("a.txt", "hi");
        FileOpsHelperApi.scheduleWriteText("c.txt", "hi");
        Map<String, Object> result = FileOpsHelperApi.scheduleOperations(List.of(
                Map.of("type", "delete", "path", at("x/../a.txt")),
                Map.of("type", "write_text", "target", "b.txt")));
        // The count covers only this call's two entries, not the three now queued.
        assertEquals(2, result.get("operationCount"));
        List<Map<String, Object>> ops = pending();
        assertEquals(3, ops.size());
        assertEquals(at("c.txt"), ops.get(0).get("target"));
        assertEquals("delete", ops.get(1).get("type"));
        assertEquals(at("a.txt"), ops.get(1).get("path"));
    }

    @Test
    void anUnreadableIndexIsListedAsEmptyButKeptByScheduleAndCancel() throws Exception {
        Files.createDirectories(index().getParent());
        // The JSON is cut off on purpose so that it cannot be parsed.
        Files.writeString(index(), "{\"operations\": [{\"type\": \"delete\"");
        // Listing treats an unparseable index as empty instead of failing.
        assertEquals(0, FileOpsHelperApi.getPendingOperations().get("operationCount"));
        assertEquals(false, FileOpsHelperApi.scheduleDelete(List.of("a.jar")).get("ok"));
        assertEquals(false, FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("a.jar")).get("ok"));
        // Neither failed call rewrote the file, so the queued text survives exactly.
        assertEquals("{\"operations\": [{\"type\": \"delete\"", Files.readString(index()));
    }

    @Test
    void scheduleAndCancelFailWhileAWorkerHoldsTheLock() throws Exception {
        FileOpsHelperApi.scheduleDelete(List.of("a.jar"));
        String queued = Files.readString(index());
        // The child runs the same java binary and classpath as this JVM. A FileChannel lock taken
        // inside this JVM would clash with its own locks in-process instead of behaving like
        // another process, which is why a separate process is used.
        Process worker = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), FileOpsHelperApiTest.class.getName(),
                index().resolveSibling("index.lock").toString()).start();
        try {
            // Blocks until the child prints that it holds the lock; without this wait the API
            // calls could run before the lock exists.
            assertEquals("locked", new BufferedReader(new InputStreamReader(worker.getInputStream())).readLine());
            assertEquals("Failed to schedule pending file operations: The pending file operations are being applied by a running worker.",
                    FileOpsHelperApi.scheduleDelete(List.of("b.jar")).get("message"));
            assertEquals(false, FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("a.jar")).get("ok"));
            // The refused calls leave the index untouched.
            assertEquals(queued, Files.readString(index()));
        } finally {
            // Ends the child early; otherwise it keeps the lock until its sleep ends.
            worker.destroy();
        }
    }

    /** Plays the worker in a process of its own: holds the lock file named by the argument until killed. */
    public static void main(String[] args) throws Exception {
        // CREATE makes the lock file if the worker path does not exist yet. lock() waits for an
        // exclusive lock, and try-with-resources releases it and closes the channel on exit.
        try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            // The parent waits for this line before testing, so it must come after the lock is
            // taken.
            System.out.println("locked");
            // Caps how long the lock is held if the parent never kills this process.
            Thread.sleep(60_000);
        }
    }

    @Test
    void offWindowsScheduleAndCancelAreRefused() {
        System.setProperty("os.name", "Linux");
        Map<String, Object> scheduled = FileOpsHelperApi.scheduleWriteText("a.txt", "hi");
        assertEquals(false, scheduled.get("ok"));
        assertEquals(ONLY_WINDOWS, scheduled.get("message"));
        assertEquals(ONLY_WINDOWS, FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("a.txt")).get("message"));
        // The refusal happens before anything is written, so no index is created.
        assertFalse(Files.exists(index()));
    }

    @Test
    void coreSchedulesQueueEachOperationOncePerTarget() {
        Path a = game.resolve("a.jar");
        // The same Path given twice yields a single entry.
        assertEquals(1, PendingFileOpsHelper.scheduleDelete(List.of(a, a)).operationCount);
        // Entries are keyed on the target: the move and copy read from a.jar but target b and c,
        // so they do not replace the delete of a.jar and five entries remain.
        assertTrue(PendingFileOpsHelper.scheduleMove(a, game.resolve("b"), false).ok);
        assertTrue(PendingFileOpsHelper.scheduleCopy(a, game.resolve("c"), true).ok);
        assertTrue(PendingFileOpsHelper.scheduleWriteString(game.resolve("d"), null).ok);
        assertTrue(PendingFileOpsHelper.scheduleWriteBytes(game.resolve("e"), null).ok);
        assertEquals(List.of("delete", "move", "copy", "write_text", "write_bytes"),
                pending().stream().map(op -> op.get("type")).toList());
        // Index 3 is the write_text with null content, stored as an empty Base64 string.
        assertEquals("", pending().get(3).get("contentBase64"));
    }

    @Test
    void coreSchedulesAnswerTheirOwnErrors() {
        Path a = game.resolve("a.jar");
        assertEquals("No paths provided.", PendingFileOpsHelper.scheduleDelete(List.of()).message);
        assertEquals("Source and target are required.", PendingFileOpsHelper.scheduleMove(null, a, false).message);
        assertEquals("Source and target are required.", PendingFileOpsHelper.scheduleCopy(a, null, false).message);
        assertEquals("Target is required.", PendingFileOpsHelper.scheduleWriteString(null, "x").message);
        assertEquals("Target is required.", PendingFileOpsHelper.scheduleWriteBytes(null, new byte[0]).message);
        // An empty batch is refused before any file is touched, as the final assertion shows.
        assertEquals("No valid operations to schedule.", PendingFileOpsHelper.schedule(List.of()).message);
        assertFalse(Files.exists(index()));
    }
}
