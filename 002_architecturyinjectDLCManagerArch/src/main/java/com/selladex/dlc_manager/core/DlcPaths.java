/*
 * Returns the mods folder that the Architectury Platform reports for the running game.
 */
package com.selladex.dlc_manager.core;

import dev.architectury.platform.Platform;

import java.nio.file.Path;

public final class DlcPaths {
    private DlcPaths() {}

    public static Path modsDir() {
        return Platform.getModsFolder();
    }
}
