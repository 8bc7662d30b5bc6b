/*
 * Checks how DlcFileOpsHelperClient detects the helper's state from the OS and the jars in the
 * mods folder. Because the helper mod is never loaded here, detection stops at MISSING,
 * DOWNLOADED_RESTART_REQUIRED or NOT_REQUIRED. Each of those states turns a file operation into a
 * failure whose message names the operation.
 */
package com.selladex.dlc_manager.client.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient.HelperState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helper mod is not on this module's classpath; the Windows stand-in is on. */
class DlcFileOpsHelperClientTest {
    private final String osName = System.getProperty("os.name");

    @TempDir
    Path game;

    @BeforeEach
    void useGameFolder() {
        System.setProperty("stubs.gameFolder", game.toString());
    }

    @AfterEach
    void restoreOs() {
        System.setProperty("os.name", osName);
    }

    /**
     * An empty file is enough, since only the jar's name in the mods folder is checked.
     */
    private void downloadHelper(String fileName) throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.createFile(game.resolve("mods").resolve(fileName));
    }

    @Test
    void detectStateWithoutTheHelperLoaded() throws Exception {
        // A jar for another game version, 1.19.2, does not count as downloaded.
        assertEquals(HelperState.MISSING, DlcFileOpsHelperClient.detectState());
        downloadHelper("DLC-FileOps-Helper-fabric-1.19.2-0.1.0.jar");
        assertEquals(HelperState.MISSING, DlcFileOpsHelperClient.detectState());
        // A different case, "FABRIC", and a different helper version, 0.2.0, still match, as long
        // as the game version is 1.20.1.
        downloadHelper("dlc-fileops-helper-FABRIC-1.20.1-0.2.0.jar");
        assertEquals(HelperState.DOWNLOADED_RESTART_REQUIRED, DlcFileOpsHelperClient.detectState());
        System.setProperty("os.name", "Linux");
        // The OS check comes first: off Windows the helper is not required even though a matching
        // jar is present.
        assertEquals(HelperState.NOT_REQUIRED, DlcFileOpsHelperClient.detectState());
    }

    @Test
    void helperFileNameNamesThisLoaderAndGameVersion() {
        // The name is built from the loader, fabric, and the game version that Platform reports,
        // 1.20.1.
        assertEquals("DLC-FileOps-Helper-fabric-1.20.1-0.1.0.jar", DlcFileOpsHelperClient.helperFileName());
    }

    @Test
    void installPromptIsNotShown() {
        // Null arguments are accepted, and no prompt is shown.
        assertFalse(DlcFileOpsHelperClient.showInstallPromptIfNeeded(null, null));
    }

    @Test
    void eachStateThatIsNotReadyAnswersItsOwnFailure() throws Exception {
        Path file = game.resolve("a.jar");
        // FileOpResult compares by value, so a whole expected result can be asserted at once.
        assertEquals(new DlcFileOpsHelperClient.FileOpResult(false, false,
                        "Failed to copy: FileOps Helper is missing. Download it to mods and restart Minecraft."),
                DlcFileOpsHelperClient.scheduleCopy(file, file, true));
        assertFalse(DlcFileOpsHelperClient.cancelPendingDelete(file));
        downloadHelper(DlcFileOpsHelperClient.helperFileName());
        assertEquals("Failed to move: FileOps Helper was downloaded but Minecraft must be restarted before retrying.",
                DlcFileOpsHelperClient.scheduleMove(file, file, false).message());
        System.setProperty("os.name", "Linux");
        assertEquals("Failed to delete: helper is not enabled on this platform",
                DlcFileOpsHelperClient.scheduleDelete(file).message());
    }

    @Test
    void aMissingPathFailsBeforeTheHelperIsAsked() {
        Path file = game.resolve("a.jar");
        // The path check runs before the helper state, so these messages appear even though the
        // helper is missing.
        assertEquals("Failed to delete: missing target path", DlcFileOpsHelperClient.scheduleDelete(null).message());
        assertEquals("Failed to copy: missing source or target path", DlcFileOpsHelperClient.scheduleCopy(null, file, true).message());
        assertEquals("Failed to move: missing source or target path", DlcFileOpsHelperClient.scheduleMove(file, null, true).message());
        assertEquals("Failed to write: missing target path", DlcFileOpsHelperClient.scheduleWriteText(null, "x").message());
        assertFalse(DlcFileOpsHelperClient.cancelPendingDelete(null));
    }
}
