/*
 * Exposes a static, map-based facade over PendingFileOpsHelper so callers need only plain maps,
 * lists and strings rather than its types. Each schedule method turns its arguments into
 * PendingFileOp records, hands the list to PendingFileOpsHelper.schedule, and converts the
 * returned ScheduleResult into an ordered map whose first keys are always ok and message. Listing
 * and cancelling follow the same pattern with their own result types. File content always travels
 * as Base64 text, so text and binary writes share one field.
 */
package com.selladex.dlc_fileops_helper.api;

import com.selladex.dlc_fileops_helper.core.HelperPaths;
import com.selladex.dlc_fileops_helper.core.PendingFileOpsHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FileOpsHelperApi {
    private FileOpsHelperApi() {}

    /**
     * Returns true unconditionally, whereas isSupported defers to PendingFileOpsHelper.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static boolean isSupported() {
        return PendingFileOpsHelper.isSupported();
    }

    /**
     * Reports identity, the API version string, the OS name (empty if the property is unset), this
     * JVM's process id, and the game and pending-ops directories, which HelperPaths recomputes on
     * every call.
     */
    public static Map<String, Object> getCapabilities() {
        LinkedHashMap<String, Object> data = baseResult(true, "");
        data.put("modId", "dlc_fileops_helper");
        data.put("modName", "DLC FileOps Helper");
        data.put("apiVersion", "1");
        data.put("supported", PendingFileOpsHelper.isSupported());
        data.put("os", System.getProperty("os.name", ""));
        data.put("pid", ProcessHandle.current().pid());
        data.put("gameDir", HelperPaths.gameDir().toString());
        data.put("taskRoot", HelperPaths.pendingOpsRoot().toString());
        data.put("supportedTypes", PendingFileOpsHelper.supportedTypes());
        return data;
    }

    /**
     * Builds one op per non-null, non-empty map, reading keys loosely through asString and
     * asBoolean, so {type: "move", source: "a", target: "b", replaceExisting: "true"} yields a
     * move with replaceExisting true; a null list is treated as empty and still passed to
     * schedule.
     */
    public static Map<String, Object> scheduleOperations(List<Map<String, Object>> operations) {
        List<PendingFileOpsHelper.PendingFileOp> mapped = new ArrayList<>();
        if (operations != null) {
            for (Map<String, Object> raw : operations) {
                if (raw == null || raw.isEmpty()) {
                    continue;
                }
                PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
                op.type = asString(raw.get("type"));
                op.path = asString(raw.get("path"));
                op.source = asString(raw.get("source"));
                op.target = asString(raw.get("target"));
                op.replaceExisting = asBoolean(raw.get("replaceExisting"));
                // Content may arrive as contentBase64, raw bytes or text; resolveContentBase64
                // decides which one wins.
                op.contentBase64 = resolveContentBase64(raw);
                mapped.add(op);
            }
        }
        return toResult(PendingFileOpsHelper.schedule(mapped));
    }

    /**
     * Null or blank paths are dropped silently, so ["a", "", null] schedules a single delete for
     * "a".
     */
    public static Map<String, Object> scheduleDelete(List<String> paths) {
        List<PendingFileOpsHelper.PendingFileOp> operations = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.isBlank()) {
                    continue;
                }
                PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
                op.type = "delete";
                op.path = path;
                operations.add(op);
            }
        }
        return toResult(PendingFileOpsHelper.schedule(operations));
    }

    /**
     * Unlike the list form, source and target are passed exactly as given, with no blank-to-null
     * conversion.
     */
    public static Map<String, Object> scheduleMove(String source, String target, boolean replaceExisting) {
        PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
        op.type = "move";
        op.source = source;
        op.target = target;
        op.replaceExisting = replaceExisting;
        return toResult(PendingFileOpsHelper.schedule(List.of(op)));
    }

    public static Map<String, Object> scheduleCopy(String source, String target, boolean replaceExisting) {
        PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
        op.type = "copy";
        op.source = source;
        op.target = target;
        op.replaceExisting = replaceExisting;
        return toResult(PendingFileOpsHelper.schedule(List.of(op)));
    }

    public static Map<String, Object> scheduleWriteText(String target, String content) {
        PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
        op.type = "write_text";
        op.target = target;
        // Null content becomes an empty string, and text is encoded as UTF-8 before Base64, so the
        // stored content is always bytes.
        op.contentBase64 = Base64.getEncoder().encodeToString((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        return toResult(PendingFileOpsHelper.schedule(List.of(op)));
    }

    public static Map<String, Object> scheduleWriteBytes(String target, byte[] content) {
        PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
        op.type = "write_bytes";
        op.target = target;
        // Null content becomes a zero-length array here instead of being rejected.
        op.contentBase64 = Base64.getEncoder().encodeToString(content == null ? new byte[0] : content);
        return toResult(PendingFileOpsHelper.schedule(List.of(op)));
    }

    /**
     * Flattens each pending op into a map whose type, path, source, target, replaceExisting and
     * contentBase64 keys match the ones scheduleOperations reads; id and the timestamps are extra.
     */
    public static Map<String, Object> getPendingOperations() {
        PendingFileOpsHelper.PendingIndexResult result = PendingFileOpsHelper.getPendingOperations();
        LinkedHashMap<String, Object> data = baseResult(true, "");
        data.put("supported", PendingFileOpsHelper.isSupported());
        // indexFile and taskFile carry the same path so callers using either name find it; both
        // keys are omitted when the helper reports no index file.
        if (result.indexFile != null) {
            data.put("indexFile", result.indexFile.toString());
            data.put("taskFile", result.indexFile.toString());
        }
        data.put("operationCount", result.operations.size());
        List<Map<String, Object>> operations = new ArrayList<>();
        for (PendingFileOpsHelper.PendingFileOp op : result.operations) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("id", op.id);
            item.put("type", op.type);
            item.put("path", op.path);
            item.put("source", op.source);
            item.put("target", op.target);
            item.put("replaceExisting", op.replaceExisting);
            item.put("contentBase64", op.contentBase64);
            item.put("createdAt", op.createdAt);
            item.put("updatedAt", op.updatedAt);
            operations.add(item);
        }
        data.put("operations", operations);
        return data;
    }

    /**
     * Each string is parsed with Path.of; blank strings and ones invalid on this file system are
     * skipped silently, so only parsable paths reach the helper.
     */
    public static Map<String, Object> cancelPendingOperationsByTarget(List<String> paths) {
        List<Path> resolved = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.isBlank()) {
                    continue;
                }
                try {
                    resolved.add(Path.of(path));
                } catch (InvalidPathException ignored) {
                }
            }
        }
        return toCancelResult(PendingFileOpsHelper.cancelOperationsByTarget(resolved));
    }

    /**
     * Converts a ScheduleResult; as in the other converters, the task file is published under both
     * taskFile and indexFile.
     */
    private static Map<String, Object> toResult(PendingFileOpsHelper.ScheduleResult result) {
        LinkedHashMap<String, Object> data = baseResult(result.ok, result.message);
        data.put("supported", PendingFileOpsHelper.isSupported());
        data.put("operationCount", result.operationCount);
        if (result.taskFile != null) {
            data.put("taskFile", result.taskFile.toString());
            data.put("indexFile", result.taskFile.toString());
        }
        return data;
    }

    private static Map<String, Object> toCancelResult(PendingFileOpsHelper.CancelResult result) {
        LinkedHashMap<String, Object> data = baseResult(result.ok, result.message);
        data.put("supported", PendingFileOpsHelper.isSupported());
        data.put("removedCount", result.removedCount);
        if (result.indexFile != null) {
            data.put("taskFile", result.indexFile.toString());
            data.put("indexFile", result.indexFile.toString());
        }
        return data;
    }

    private static LinkedHashMap<String, Object> baseResult(boolean ok, String message) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("ok", ok);
        // A null message becomes an empty string, so the message key always holds a String.
        data.put("message", message == null ? "" : message);
        return data;
    }

    /**
     * Precedence: a non-blank contentBase64 is used as is; otherwise byte[] content is encoded
     * directly; otherwise content is stringified through asString and its UTF-8 bytes are encoded,
     * so content 42 becomes the bytes of "42". Returns null when no key yields anything.
     */
    private static String resolveContentBase64(Map<String, Object> raw) {
        String contentBase64 = asString(raw.get("contentBase64"));
        if (contentBase64 != null && !contentBase64.isBlank()) {
            return contentBase64;
        }
        Object content = raw.get("content");
        if (content instanceof byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        String text = asString(content);
        if (text == null) {
            return null;
        }
        String type = asString(raw.get("type"));
        if (type != null && type.toLowerCase(Locale.ROOT).contains("bytes")) {
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collapses null and blank values to null; other objects go through String.valueOf, so Integer
     * 5 yields "5" and " " yields null.
     */
    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return text.isBlank() ? null : text;
    }

    /**
     * Booleans pass through and null is false; anything else is parsed from its string form
     * ignoring case, so "TRUE" is true while "yes" and 1 are false.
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
}
