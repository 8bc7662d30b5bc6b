/*
 * Runs one-time startup work, which here is only a log line naming the helper and its API class.
 */
package com.selladex.dlc_fileops_helper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileOpsHelperBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileOpsHelperBootstrap.class);
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private FileOpsHelperBootstrap() {}

    public static void initialize() {
        // compareAndSet lets exactly one caller through, even across threads, so every later call
        // returns without logging again.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        LOGGER.info("{} initialized. Reflective API class: {}",
                "DLC FileOps Helper",
                "com.selladex.dlc_fileops_helper.api.FileOpsHelperApi");
    }
}
