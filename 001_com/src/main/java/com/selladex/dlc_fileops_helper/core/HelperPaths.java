/*
 * Resolves the game directory and the DLC working folders beneath it. The static initializer looks
 * up Architectury's Platform class by name once and caches a getter for the game folder; if the
 * class or getter is absent, gameDir falls back to the process working directory. The other roots
 * chain from gameDir, so each call re-resolves the whole path.
 */
package com.selladex.dlc_fileops_helper.core;

import java.lang.reflect.Method;
import java.nio.file.Path;

public final class HelperPaths {
    private static final String ARCH_PLATFORM_CLASS = "dev.architectury.platform.Platform";
    private static final Method PLATFORM_GAME_DIR;

    static {
        Method gameDir = null;
        try {
            Class<?> platformClass = Class.forName(ARCH_PLATFORM_CLASS);
            // Names are tried in order and the first public no-arg method found wins; any
            // throwable, including a missing class, leaves the getter null.
            gameDir = findMethod(platformClass, "getGameFolder", "getGameDir", "getGameDirectory");
        } catch (Throwable ignored) {
            gameDir = null;
        }
        PLATFORM_GAME_DIR = gameDir;
    }

    private HelperPaths() {}

    public static Path gameDir() {
        if (PLATFORM_GAME_DIR != null) {
            try {
                // Invoking with a null receiver succeeds only for a static method; a non-Path
                // result or any exception falls through to the working directory.
                Object result = PLATFORM_GAME_DIR.invoke(null);
                if (result instanceof Path path) {
                    return path.toAbsolutePath().normalize();
                }
            } catch (Throwable ignored) {
            }
        }
        return Path.of("").toAbsolutePath().normalize();
    }

    public static Path dlcRoot() {
        return gameDir().resolve("DLC").normalize();
    }

    public static Path tmpRoot() {
        return dlcRoot().resolve("tmp").normalize();
    }

    /**
     * With gameDir /game this yields /game/DLC/tmp/pending_file_ops.
     */
    public static Path pendingOpsRoot() {
        return tmpRoot().resolve("pending_file_ops").normalize();
    }

    private static Method findMethod(Class<?> type, String... names) {
        for (String name : names) {
            try {
                return type.getMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
