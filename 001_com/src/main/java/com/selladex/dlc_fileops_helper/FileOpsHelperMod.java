/*
 * Fabric mod entry point whose only work is calling the bootstrap's guarded initializer.
 */
package com.selladex.dlc_fileops_helper;

import net.fabricmc.api.ModInitializer;

public final class FileOpsHelperMod implements ModInitializer {

    @Override
    public void onInitialize() {
        FileOpsHelperBootstrap.initialize();
    }
}
