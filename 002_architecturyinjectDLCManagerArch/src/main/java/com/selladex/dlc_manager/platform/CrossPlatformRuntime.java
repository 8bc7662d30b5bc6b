/*
 * Forwards the loader name, the Minecraft version and mod-loaded checks to platform calls, so
 * other code asks one class for runtime facts. Each method returns the callee's answer unchanged.
 */
package com.selladex.dlc_manager.platform;

import architectury_inject_DLCManagerArchitectury1201_common_72293f55c79541339752fca558eed828_246bfe32485cbf95c3232cbcebb62c6cf2afa519284d8f80b4a07cb28e39c91acommon371devjar.PlatformMethods;
import dev.architectury.platform.Platform;

public final class CrossPlatformRuntime {
    private CrossPlatformRuntime() {}

    public static String loaderName() {
        return PlatformMethods.getCurrentTarget();
    }

    public static String mcVersion() {
        return Platform.getMinecraftVersion();
    }

    public static boolean isModLoaded(String modId) {
        return Platform.isModLoaded(modId);
    }
}
