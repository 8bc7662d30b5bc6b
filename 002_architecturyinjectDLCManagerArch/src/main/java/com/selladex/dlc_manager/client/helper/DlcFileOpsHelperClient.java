/*
 * Decides whether file operations should go through a separate helper mod, which happens only on
 * Windows with the Fabric loader, and works out whether that helper is installed, loaded or
 * waiting for a restart. Each public schedule method checks its arguments and hands off to
 * invokeSchedule. invokeSchedule turns any state other than READY into a failure message, calls
 * the helper's static API by reflection and converts the Map it returns into a FileOpResult.
 * cancelPendingDelete first reads the helper's pending operations and asks it to cancel only when
 * a delete for the same normalized absolute path is queued. Reply maps are read leniently, so
 * values such as the string "true" or "3" are also accepted.
 */
package com.selladex.dlc_manager.client.helper;

import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class DlcFileOpsHelperClient {
    /**
     * Mod id checked with the loader to tell whether the helper is currently loaded.
     */
    public static final String HELPER_MOD_ID = "dlc_fileops_helper";
    /**
     * Resolved with Class.forName on every call, so this class compiles and loads without the
     * helper present.
     */
    public static final String HELPER_API_CLASS = "com.selladex.dlc_fileops_helper.api.FileOpsHelperApi";

    /**
     * Appended to generated jar names, but hasDownloadedHelperJar ignores it when matching files.
     */
    private static final String HELPER_VERSION = "0.1.0";
    private static final String HELPER_DOWNLOAD_BASE = "https://downloads.example/files/dlchelper/";

    private DlcFileOpsHelperClient() {
    }

    /**
     * Result of detectState; only READY lets scheduling and cancellation reach the helper API.
     */
    public enum HelperState {
        NOT_REQUIRED,
        READY,
        MISSING,
        DOWNLOADED_RESTART_REQUIRED,
        UNSUPPORTED
    }

    /**
     * On success the message is empty and helperScheduled is true, meaning the work was queued
     * with the helper rather than done directly. On failure helperScheduled is false and the
     * message is never null.
     */
    public record FileOpResult(boolean ok, boolean helperScheduled, String message) {
        public static FileOpResult success(boolean helperScheduled) {
            return new FileOpResult(true, helperScheduled, "");
        }

        public static FileOpResult failure(String message) {
            return new FileOpResult(false, false, message == null ? "" : message);
        }
    }

    /**
     * True only when os.name contains win, ignoring case, and the trimmed loader name equals
     * fabric, ignoring case; a null loader name gives false.
     */
    public static boolean shouldUseHelper() {
        return isWindows() && "fabric".equalsIgnoreCase(safeTrim(CrossPlatformRuntime.loaderName()));
    }

    /**
     * Checks in a fixed order: platform, then loaded mod, then jar on disk. A loaded helper whose
     * isSupported call fails or returns anything but Boolean true is UNSUPPORTED. A jar that is
     * present but not loaded means a restart is pending.
     */
    public static HelperState detectState() {
        if (!shouldUseHelper()) {
            return HelperState.NOT_REQUIRED;
        }
        if (CrossPlatformRuntime.isModLoaded(HELPER_MOD_ID)) {
            return isApiSupported() ? HelperState.READY : HelperState.UNSUPPORTED;
        }
        return hasDownloadedHelperJar() ? HelperState.DOWNLOADED_RESTART_REQUIRED : HelperState.MISSING;
    }

    public static boolean showInstallPromptIfNeeded(class_437 returnScreen, class_2561 title) {
        return false;
    }

    /**
     * Builds the expected jar name from the trimmed, lowercase loader and defaults. For example,
     * loader " Fabric" and mcVersion 1.20.1 give DLC-FileOps-Helper-fabric-1.20.1-0.1.0.jar.
     */
    public static String helperFileName() {
        String loader = normalizeLoaderName(CrossPlatformRuntime.loaderName());
        String mcVersion = safeTrim(CrossPlatformRuntime.mcVersion());
        if (loader.isBlank()) {
            loader = "fabric";
        }
        if (mcVersion.isBlank()) {
            mcVersion = "1.20.1";
        }
        return "DLC-FileOps-Helper-" + loader + "-" + mcVersion + "-" + HELPER_VERSION + ".jar";
    }

    /**
     * The helper's delete entry point takes a list of path strings, so the single path is wrapped
     * in a one-element list.
     */
    public static FileOpResult scheduleDelete(Path path) {
        if (path == null) {
            return FileOpResult.failure("Failed to delete: missing target path");
        }
        return invokeSchedule("scheduleDelete", new Class<?>[]{List.class}, List.of(path.toString()), "delete");
    }

    /**
     * Paths are passed in their toString form without normalizing. The flag goes through as a
     * primitive so that it matches the reflected signature.
     */
    public static FileOpResult scheduleCopy(Path source, Path target, boolean replaceExisting) {
        if (source == null || target == null) {
            return FileOpResult.failure("Failed to copy: missing source or target path");
        }
        return invokeSchedule(
                "scheduleCopy",
                new Class<?>[]{String.class, String.class, boolean.class},
                source.toString(),
                target.toString(),
                replaceExisting,
                "copy"
        );
    }

    /**
     * Same argument handling as scheduleCopy, sent to the helper's scheduleMove instead.
     */
    public static FileOpResult scheduleMove(Path source, Path target, boolean replaceExisting) {
        if (source == null || target == null) {
            return FileOpResult.failure("Failed to move: missing source or target path");
        }
        return invokeSchedule(
                "scheduleMove",
                new Class<?>[]{String.class, String.class, boolean.class},
                source.toString(),
                target.toString(),
                replaceExisting,
                "move"
        );
    }

    /**
     * A null content is sent as an empty string, so the helper always receives two non-null
     * strings.
     */
    public static FileOpResult scheduleWriteText(Path target, String content) {
        if (target == null) {
            return FileOpResult.failure("Failed to write: missing target path");
        }
        return invokeSchedule(
                "scheduleWriteText",
                new Class<?>[]{String.class, String.class},
                target.toString(),
                content == null ? "" : content,
                "write"
        );
    }

    /**
     * Returns true only when the helper is READY, lists a pending delete for the same normalized
     * path and reports removing at least one operation. Any exception or malformed reply gives
     * false.
     */
    public static boolean cancelPendingDelete(Path target) {
        if (target == null) {
            return false;
        }

        HelperState state = detectState();
        if (state != HelperState.READY) {
            return false;
        }

        // Relative paths are resolved against the working directory first, so the same file given
        // in two different forms still compares equal.
        String normalizedTarget = normalizePath(target);
        if (normalizedTarget.isBlank()) {
            return false;
        }

        try {
            Class<?> apiClass = Class.forName(HELPER_API_CLASS);
            Method getPending = apiClass.getMethod("getPendingOperations");
            Object rawPending = getPending.invoke(null);
            // The reply must be a Map whose ok entry is Boolean true or a string reading true.
            if (!(rawPending instanceof Map<?, ?> pendingMap) || !asBoolean(pendingMap.get("ok"))) {
                return false;
            }

            // Cancellation is only requested when a delete for this exact normalized path is
            // already pending.
            if (!hasPendingDelete(pendingMap.get("operations"), normalizedTarget)) {
                return false;
            }

            Method cancel = apiClass.getMethod("cancelPendingOperationsByTarget", List.class);
            // Sent in the same normalized string form that was used for the comparison above.
            Object rawCancel = cancel.invoke(null, List.of(normalizedTarget));
            if (!(rawCancel instanceof Map<?, ?> cancelMap) || !asBoolean(cancelMap.get("ok"))) {
                return false;
            }

            // A numeric count is used directly. Otherwise asInt parses a string form, and a
            // missing or unparsable value counts as 0, so the result is false.
            Object removedCount = cancelMap.get("removedCount");
            if (removedCount instanceof Number number) {
                return number.intValue() > 0;
            }
            return asInt(removedCount) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Calls the helper API reflectively; the helper mod may not be on the classpath.
    private static FileOpResult invokeSchedule(String methodName, Class<?>[] parameterTypes, Object[] args, String operation) {
        // Each state other than READY gets its own failure message, so callers can show why
        // nothing was scheduled without calling detectState themselves.
        HelperState state = detectState();
        if (state == HelperState.NOT_REQUIRED) {
            return FileOpResult.failure("Failed to " + operation + ": helper is not enabled on this platform");
        }
        if (state == HelperState.MISSING) {
            return FileOpResult.failure("Failed to " + operation + ": FileOps Helper is missing. Download it to mods and restart Minecraft.");
        }
        if (state == HelperState.DOWNLOADED_RESTART_REQUIRED) {
            return FileOpResult.failure("Failed to " + operation + ": FileOps Helper was downloaded but Minecraft must be restarted before retrying.");
        }
        if (state == HelperState.UNSUPPORTED) {
            return FileOpResult.failure("Failed to " + operation + ": FileOps Helper is not supported on this platform.");
        }

        try {
            Class<?> apiClass = Class.forName(HELPER_API_CLASS);
            // getMethod needs the exact parameter types, including the primitive boolean.class; a
            // mismatch throws NoSuchMethodException, which the catch below reports.
            Method method = apiClass.getMethod(methodName, parameterTypes);
            // The API methods are static, so the receiver is null and args must line up with
            // parameterTypes.
            Object raw = method.invoke(null, args);
            if (!(raw instanceof Map<?, ?> map)) {
                return FileOpResult.failure("Failed to " + operation + ": invalid helper response");
            }
            boolean ok = asBoolean(map.get("ok"));
            String message = asString(map.get("message"));
            if (ok) {
                return FileOpResult.success(true);
            }
            // Messages are made to start with "Failed to". For example, a helper message "locked"
            // on a copy becomes "Failed to copy: locked", while a message already starting with
            // "Failed to" is kept as it is.
            if (message == null || message.isBlank()) {
                message = "Failed to " + operation + ": helper scheduling failed";
            } else if (!message.startsWith("Failed to ")) {
                message = "Failed to " + operation + ": " + message;
            }
            return FileOpResult.failure(message);
        } catch (Throwable throwable) {
            String message = throwable.getMessage();
            if (message == null || message.isBlank()) {
                message = "helper API unavailable";
            }
            return FileOpResult.failure("Failed to " + operation + ": " + message);
        }
    }

    /**
     * These overloads only pack their arguments into an array. The boolean overload boxes arg3,
     * and Method.invoke unboxes it again for the primitive parameter.
     */
    private static FileOpResult invokeSchedule(String methodName, Class<?>[] parameterTypes, Object arg1, String operation) {
        return invokeSchedule(methodName, parameterTypes, new Object[]{arg1}, operation);
    }

    private static FileOpResult invokeSchedule(String methodName, Class<?>[] parameterTypes, Object arg1, Object arg2, boolean arg3, String operation) {
        return invokeSchedule(methodName, parameterTypes, new Object[]{arg1, arg2, arg3}, operation);
    }

    private static FileOpResult invokeSchedule(String methodName, Class<?>[] parameterTypes, Object arg1, Object arg2, String operation) {
        return invokeSchedule(methodName, parameterTypes, new Object[]{arg1, arg2}, operation);
    }

    /**
     * Any reflection failure counts as unsupported; only a Boolean true result counts as
     * supported.
     */
    private static boolean isApiSupported() {
        try {
            Class<?> apiClass = Class.forName(HELPER_API_CLASS);
            Method method = apiClass.getMethod("isSupported");
            Object result = method.invoke(null);
            return result instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasDownloadedHelperJar() {
        // A missing mods folder, or one that is not a directory, means no downloaded jar.
        Path modsDir = DlcPaths.modsDir();
        if (!Files.isDirectory(modsDir)) {
            return false;
        }

        // As in helperFileName, a blank mcVersion is defaulted to 1.20.1. The helper version is left
        // out, so any helper version matches. For example, loader "Fabric " and mcVersion "1.20.1"
        // give the prefix "dlc-fileops-helper-fabric-1.20.1-".
        String mcVersion = safeTrim(CrossPlatformRuntime.mcVersion());
        String prefix = ("DLC-FileOps-Helper-" + normalizeLoaderName(CrossPlatformRuntime.loaderName()) + "-" + (mcVersion.isBlank() ? "1.20.1" : mcVersion) + "-").toLowerCase(Locale.ROOT);
        // The stream holds an open directory handle, so it is closed by try-with-resources. An
        // IOException while listing is treated as no jar found.
        try (Stream<Path> stream = Files.list(modsDir)) {
            return stream
                    .filter(candidate -> Files.isRegularFile(candidate))
                    .map(path -> path.getFileName() == null ? "" : path.getFileName().toString())
                    .map(name -> name.toLowerCase(Locale.ROOT))
                    .anyMatch(name -> name.endsWith(".jar") && name.startsWith(prefix));
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        // A missing os.name reads as empty and therefore as not Windows; the test matches any name
        // that contains win.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * A null or blank loader defaults to fabric; anything else is returned trimmed and lowercase.
     */
    private static String normalizeLoaderName(String loaderName) {
        String loader = safeTrim(loaderName).toLowerCase(Locale.ROOT);
        if (loader.isBlank()) {
            return "fabric";
        }
        return loader;
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Scans the helper's operations, skipping entries that are not maps or whose type, trimmed and
     * lowercased, is not delete. A value that is not iterable means no delete is pending.
     */
    private static boolean hasPendingDelete(Object operationsRaw, String normalizedTarget) {
        if (!(operationsRaw instanceof Iterable<?> iterable)) {
            return false;
        }
        for (Object entry : iterable) {
            if (!(entry instanceof Map<?, ?> op)) {
                continue;
            }
            String type = safeTrim(asString(op.get("type"))).toLowerCase(Locale.ROOT);
            if (!"delete".equals(type)) {
                continue;
            }
            // Paths from the helper go through the same normalization as the target, so both sides
            // compare as absolute, normalized strings.
            String target = normalizePath(asString(op.get("path")));
            if (normalizedTarget.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns empty for null or when resolving the absolute path fails, which makes
     * cancelPendingDelete give up.
     */
    private static String normalizePath(Path path) {
        if (path == null) {
            return "";
        }
        try {
            return path.toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Unlike the Path overload, a string that cannot be parsed falls back to its trimmed form
     * instead of empty, so it can still match exactly.
     */
    private static String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        try {
            return Path.of(path).toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            return safeTrim(path);
        }
    }

    /**
     * Null becomes empty, so callers can trim and compare the result without null checks.
     */
    private static String asString(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Accepts a Boolean, or any value whose string form is true ignoring case; everything else,
     * including null, is false.
     */
    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Numbers are truncated with intValue; null or a string that is not an integer gives 0.
     */
    private static int asInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
