/*
 * Queues file operations (delete, move, copy, text or byte writes, directory creation) in a JSON
 * index under HelperPaths.pendingOpsRoot() and starts a PowerShell worker that applies them after
 * this process exits, on Windows only. The public schedule helpers build PendingFileOp records.
 * normalize resolves their paths against the game directory and drops invalid ones, and
 * mergeOperation adds each one to the index, replacing any queued op on the same target. Every
 * read-modify-write of the index runs under INDEX_MUTEX and a lock on index.lock, the same file
 * the worker locks while it applies and rewrites the queue. Cancellation removes ops by target and
 * deletes the index once it is empty, and getPendingOperations returns copies of what is queued.
 */
package com.selladex.dlc_fileops_helper.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class PendingFileOpsHelper {
   private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
   /**
    * Serializes index access between threads of this process. It is also needed because
    * FileChannel.tryLock throws OverlappingFileLockException, rather than returning null, when
    * this JVM already holds a lock on index.lock, so two threads must never reach lockIndex at
    * once.
    */
   private static final Object INDEX_MUTEX = new Object();
   /**
    * The worker script is written under this name only when no such file exists yet; an existing
    * file is kept as it is.
    */
   private static final String SCRIPT_NAME = "dlc-pending-file-ops.ps1";
   private static final String INDEX_FILE_NAME = "index.json";
   /**
    * Lock file shared with the worker, which opens it with no sharing while it applies the queue
    * and deletes it when it finishes.
    */
   private static final String LOCK_FILE_NAME = "index.lock";
   /**
    * Stamped onto the index on every schedule call.
    */
   private static final int INDEX_VERSION = 1;

   private PendingFileOpsHelper() {
   }

   /**
    * Matches any os.name that contains "win" after lowercasing with Locale.ROOT, so the check does
    * not depend on the default locale.
    */
   public static boolean isSupported() {
      String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      return osName.contains("win");
   }

   /**
    * Null entries are skipped, and duplicates collapse on their toString form while keeping
    * first-seen order, so [a.txt, null, a.txt] yields one delete op. Relative paths are resolved
    * later by normalize, not here.
    */
   public static ScheduleResult scheduleDelete(List<Path> rawPaths) {
      if (rawPaths != null && !rawPaths.isEmpty()) {
         List<PendingFileOp> operations = new ArrayList<>();
         LinkedHashSet<String> normalized = new LinkedHashSet<>();

         for (Path path : rawPaths) {
            if (path != null) {
               normalized.add(path.toString());
            }
         }

         for (String path : normalized) {
            PendingFileOp op = new PendingFileOp();
            op.type = "delete";
            op.path = path;
            operations.add(op);
         }

         return schedule(operations);
      } else {
         return ScheduleResult.error("No paths provided.");
      }
   }

   /**
    * The queued move is keyed by its target, so a later op on the target replaces it, while ops on
    * the source path are not touched. With replaceExisting set, the worker deletes an existing
    * target before moving.
    */
   public static ScheduleResult scheduleMove(Path source, Path target, boolean replaceExisting) {
      if (source != null && target != null) {
         PendingFileOp op = new PendingFileOp();
         op.type = "move";
         op.source = source.toString();
         op.target = target.toString();
         op.replaceExisting = replaceExisting;
         return schedule(List.of(op));
      } else {
         return ScheduleResult.error("Source and target are required.");
      }
   }

   /**
    * Unlike a move, the worker keeps a copy queued and retries it while its source is missing. It
    * treats an existing target as done unless replaceExisting is set.
    */
   public static ScheduleResult scheduleCopy(Path source, Path target, boolean replaceExisting) {
      if (source != null && target != null) {
         PendingFileOp op = new PendingFileOp();
         op.type = "copy";
         op.source = source.toString();
         op.target = target.toString();
         op.replaceExisting = replaceExisting;
         return schedule(List.of(op));
      } else {
         return ScheduleResult.error("Source and target are required.");
      }
   }

   public static ScheduleResult scheduleWriteString(Path target, String content) {
      if (target == null) {
         return ScheduleResult.error("Target is required.");
      } else {
         PendingFileOp op = new PendingFileOp();
         op.type = "write_text";
         op.target = target.toString();
         // Null content becomes an empty file. The text is stored as UTF-8 and then Base64, so
         // "hi" is kept as "aGk=", and the worker decodes it back as UTF-8 text.
         op.contentBase64 = Base64.getEncoder().encodeToString((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
         return schedule(List.of(op));
      }
   }

   public static ScheduleResult scheduleWriteBytes(Path target, byte[] content) {
      if (target == null) {
         return ScheduleResult.error("Target is required.");
      } else {
         PendingFileOp op = new PendingFileOp();
         op.type = "write_bytes";
         op.target = target.toString();
         // Null content becomes an empty byte array, so the worker writes a zero-length file.
         op.contentBase64 = Base64.getEncoder().encodeToString(content == null ? new byte[0] : content);
         return schedule(List.of(op));
      }
   }

   /**
    * Entry point for every helper and for callers that build PendingFileOp lists directly, which
    * is the only way to queue mkdir. Invalid ops are dropped silently; an error is returned only
    * when none of them survive.
    */
   public static ScheduleResult schedule(List<PendingFileOp> operations) {
      if (!isSupported()) {
         return ScheduleResult.error("Pending file operations are only supported on Windows.");
      } else {
         List<PendingFileOp> normalizedOps = normalize(operations);
         if (normalizedOps.isEmpty()) {
            return ScheduleResult.error("No valid operations to schedule.");
         } else {
            Path taskRoot = HelperPaths.pendingOpsRoot();
            Path indexFile = taskRoot.resolve(INDEX_FILE_NAME);

            try {
               Files.createDirectories(taskRoot);
               // The script is written before the index and outside the lock, so the worker
               // started below can find it.
               Path scriptFile = taskRoot.resolve(SCRIPT_NAME);
               if (!Files.exists(scriptFile)) {
                  Files.writeString(scriptFile, buildPowerShellScript(), StandardCharsets.UTF_8);
               }

               // Read, merge and write happen under one lock so that two schedule or cancel calls
               // in this process cannot overwrite each other's changes to the index, and under the
               // worker's lock file so that a running worker cannot either.
               synchronized (INDEX_MUTEX) {
                  try (FileChannel workerLock = lockIndex(indexFile)) {
                     PendingFileOpsIndex index = readIndex(indexFile);
                     // One timestamp for the whole batch, so all ops from this call share
                     // createdAt.
                     long now = System.currentTimeMillis();
                     index.version = INDEX_VERSION;
                     // The worker polls this pid and waits for that process to exit, so the queue
                     // is tied to whichever process scheduled last.
                     index.pid = ProcessHandle.current().pid();
                     if (index.operations == null) {
                        index.operations = new ArrayList<>();
                     }

                     // Merging in batch order means that when two ops in one batch share a target,
                     // only the later one stays queued.
                     for (PendingFileOp op : normalizedOps) {
                        mergeOperation(index.operations, op, now);
                     }

                     index.updatedAt = now;
                     writeIndex(indexFile, index);
                  }
               }

               // Each call starts another worker, even if one is already waiting; only one can
               // hold index.lock at a time, and a worker that cannot open it exits. The index is
               // already written, so if starting the process fails, an error is returned while the
               // ops stay queued for a later worker.
               startWorker(scriptFile, indexFile);
               // operationCount is the number of ops accepted from this call, not the size of the
               // merged queue, and taskFile is the index path.
               return ScheduleResult.success(indexFile, normalizedOps.size());
            } catch (IOException e) {
               return ScheduleResult.error("Failed to schedule pending file operations: " + safeMessage(e));
            }
         }
      }
   }

   /**
    * Takes only INDEX_MUTEX, not index.lock, so it can read while a worker runs. An index that
    * fails to read, for example one being rewritten, is reported as empty instead of raising. Each
    * op is copied so callers cannot change the stored records.
    */
   public static PendingIndexResult getPendingOperations() {
      Path indexFile = HelperPaths.pendingOpsRoot().resolve(INDEX_FILE_NAME);
      synchronized (INDEX_MUTEX) {
         PendingFileOpsIndex index;
         try {
            index = readIndex(indexFile);
         } catch (IOException e) {
            index = new PendingFileOpsIndex();
         }
         List<PendingFileOp> operations = new ArrayList<>();
         if (index.operations != null) {
            for (PendingFileOp op : index.operations) {
               operations.add(copyOperation(op));
            }
         }
         return new PendingIndexResult(indexFile, operations);
      }
   }

   /**
    * Paths are resolved the same way as in normalize, so a relative path matches a queued op
    * stored under its absolute form. Ops are matched by target key only: the path for delete, the
    * target for the other types.
    */
   public static CancelResult cancelOperationsByTarget(List<Path> rawPaths) {
      if (!isSupported()) {
         return CancelResult.error("Pending file operations are only supported on Windows.");
      }

      LinkedHashSet<String> targetKeys = new LinkedHashSet<>();
      if (rawPaths != null) {
         for (Path rawPath : rawPaths) {
            if (rawPath == null) {
               continue;
            }
            Path normalized = resolvePath(rawPath.toString());
            if (normalized != null) {
               targetKeys.add(normalized.toString());
            }
         }
      }

      // With nothing to match, returns success with zero removed and touches neither the lock nor
      // the index.
      if (targetKeys.isEmpty()) {
         return CancelResult.success(HelperPaths.pendingOpsRoot().resolve(INDEX_FILE_NAME), 0);
      }

      Path taskRoot = HelperPaths.pendingOpsRoot();
      Path indexFile = taskRoot.resolve(INDEX_FILE_NAME);
      try {
         Files.createDirectories(taskRoot);
         synchronized (INDEX_MUTEX) {
            try (FileChannel workerLock = lockIndex(indexFile)) {
               PendingFileOpsIndex index = readIndex(indexFile);
               int removed = removeMatchingOperations(index.operations, targetKeys);
               index.updatedAt = System.currentTimeMillis();
               // An emptied queue deletes the index file, and a worker that reads it later finds
               // none and exits. The stored pid is left unchanged.
               if (index.operations == null || index.operations.isEmpty()) {
                  Files.deleteIfExists(indexFile);
               } else {
                  writeIndex(indexFile, index);
               }
               return CancelResult.success(indexFile, removed);
            }
         }
      } catch (IOException e) {
         return CancelResult.error("Failed to cancel pending file operations: " + safeMessage(e));
      }
   }

   /**
    * The same type names that normalize accepts and that operationTargetKey and the worker script
    * handle.
    */
   public static List<String> supportedTypes() {
      return List.of("delete", "move", "copy", "write_text", "write_bytes", "mkdir");
   }

   // The worker script waits for this process to exit before applying the queued operations.
   private static void startWorker(Path script, Path indexFile) throws IOException {
      // The process is started and is neither waited on nor read from. Its working directory is
      // the game directory, and it receives the index and lock paths as script parameters.
      new ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-File",
            script.toString(),
            "-IndexFile",
            indexFile.toString(),
            "-LockFile",
            indexFile.resolveSibling(LOCK_FILE_NAME).toString()
      )
      .directory(HelperPaths.gameDir().toFile())
      .start();
   }

   /**
    * Takes index.lock, the file the worker holds open while it applies the queue and rewrites the
    * index. While a worker holds it, this fails instead of letting the worker's rewrite drop the
    * change; while this holds it, a starting worker exits and leaves the queue to a later one.
    * Closing the channel releases it.
    */
   private static FileChannel lockIndex(Path indexFile) throws IOException {
      // CREATE makes the lock file on first use. The worker deletes it when it exits, so it may
      // not exist between runs.
      FileChannel channel = FileChannel.open(indexFile.resolveSibling(LOCK_FILE_NAME), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      try {
         // The FileLock is not kept: closing the returned channel releases it, which is why
         // callers use try-with-resources.
         if (channel.tryLock() != null) {
            return channel;
         }
      } catch (IOException e) {
         // Closes the channel before rethrowing so that a failed tryLock does not leave the file
         // open.
         channel.close();
         throw e;
      }
      channel.close();
      throw new IOException("The pending file operations are being applied by a running worker.");
   }

   /**
    * A missing or empty index yields an empty one. An index that cannot be read or parsed, such as
    * one the worker is part way through writing, throws, so that no write replaces its operations.
    */
   private static PendingFileOpsIndex readIndex(Path indexFile) throws IOException {
      // Anything other than a regular file, including a missing one, counts as an empty queue.
      if (!Files.isRegularFile(indexFile)) {
         return new PendingFileOpsIndex();
      } else {
         try {
            String raw = Files.readString(indexFile, StandardCharsets.UTF_8);
            // Gson returns null for empty text, which gives an empty index. An index whose
            // operations are null also gets a fresh list, so callers never see null operations.
            PendingFileOpsIndex index = GSON.fromJson(raw, PendingFileOpsIndex.class);
            if (index == null) {
               index = new PendingFileOpsIndex();
            }

            if (index.operations == null) {
               index.operations = new ArrayList<>();
            }

            return index;
         } catch (RuntimeException e) {
            // Parse errors from Gson are RuntimeExceptions, rewrapped as IOException so that
            // schedule and cancel report them through their normal error path.
            throw new IOException("Unreadable index " + indexFile + ": " + safeMessage(e), e);
         }
      }
   }

   /**
    * Rewrites the whole file in place with no temporary file; Files.writeString truncates any
    * existing content first.
    */
   private static void writeIndex(Path indexFile, PendingFileOpsIndex index) throws IOException {
      Path parent = indexFile.getParent();
      if (parent != null) {
         Files.createDirectories(parent);
      }

      Files.writeString(indexFile, GSON.toJson(index), StandardCharsets.UTF_8);
   }

   /**
    * Keeps at most one queued op per target: any existing op with the incoming op's target key is
    * removed first, then a copy of the incoming op is appended with a new random id and both
    * timestamps set to now. Example: if delete X is queued and write_text X arrives, the delete is
    * removed and the write is queued. An op with no key replaces nothing.
    */
   private static void mergeOperation(List<PendingFileOp> existingOps, PendingFileOp incoming, long now) {
      if (existingOps == null) {
         return;
      }
      String targetKey = operationTargetKey(incoming);
      if (targetKey != null && !targetKey.isBlank()) {
         LinkedHashSet<String> targetKeys = new LinkedHashSet<>();
         targetKeys.add(targetKey);
         removeMatchingOperations(existingOps, targetKeys);
      }

      PendingFileOp stored = copyOperation(incoming);
      stored.id = UUID.randomUUID().toString();
      stored.createdAt = now;
      stored.updatedAt = now;
      existingOps.add(stored);
   }

   private static int removeMatchingOperations(List<PendingFileOp> operations, LinkedHashSet<String> targetKeys) {
      if (operations == null || operations.isEmpty() || targetKeys == null || targetKeys.isEmpty()) {
         return 0;
      }
      int removed = 0;
      // Walks backwards so that removing index i never shifts an entry that has not been checked
      // yet. Every match is removed, not only the first.
      for (int i = operations.size() - 1; i >= 0; i--) {
         PendingFileOp op = operations.get(i);
         String targetKey = operationTargetKey(op);
         if (targetKey != null && targetKeys.contains(targetKey)) {
            operations.remove(i);
            removed++;
         }
      }
      return removed;
   }

   /**
    * Keys are compared as exact strings, so two keys match only when both came through resolvePath
    * into the same absolute, normalized form.
    */
   private static String operationTargetKey(PendingFileOp op) {
      if (op == null || op.type == null) {
         return null;
      }
      return switch (op.type) {
         case "delete" -> op.path;
         case "move" -> op.target;
         case "copy" -> op.target;
         case "write_text" -> op.target;
         case "write_bytes" -> op.target;
         case "mkdir" -> op.target;
         default -> null;
      };
   }

   /**
    * Copies field by field; a null input yields a blank op rather than null.
    */
   private static PendingFileOp copyOperation(PendingFileOp raw) {
      PendingFileOp copy = new PendingFileOp();
      if (raw == null) {
         return copy;
      }
      copy.id = raw.id;
      copy.type = raw.type;
      copy.path = raw.path;
      copy.source = raw.source;
      copy.target = raw.target;
      copy.replaceExisting = raw.replaceExisting;
      copy.contentBase64 = raw.contentBase64;
      copy.createdAt = raw.createdAt;
      copy.updatedAt = raw.updatedAt;
      return copy;
   }

   /**
    * Rebuilds each op from scratch rather than keeping the caller's object, so stray fields such
    * as id, timestamps or contentBase64 on a delete are dropped. Only the fields its type uses are
    * kept. Null ops, blank types, unknown types and ops whose required path does not resolve are
    * skipped.
    */
   private static List<PendingFileOp> normalize(List<PendingFileOp> operations) {
      List<PendingFileOp> normalized = new ArrayList<>();
      if (operations == null) {
         return normalized;
      } else {
         for (PendingFileOp raw : operations) {
            if (raw != null && raw.type != null && !raw.type.isBlank()) {
               // The type is trimmed and lowercased, so " Delete " is stored as "delete".
               String type = raw.type.trim().toLowerCase(Locale.ROOT);
               PendingFileOp op = new PendingFileOp();
               op.type = type;
               // replaceExisting is copied for every type, though the worker reads it only for
               // move and copy.
               op.replaceExisting = raw.replaceExisting;
               switch (type) {
                  case "delete":
                     Path path = resolvePath(raw.path);
                     if (path == null) {
                        continue;
                     }

                     op.path = path.toString();
                     break;
                   case "move":
                   case "copy":
                      Path source = resolvePath(raw.source);
                      Path target = resolvePath(raw.target);
                      if (source == null || target == null) {
                         continue;
                      }

                      op.source = source.toString();
                      op.target = target.toString();
                      break;
                   case "write_text":
                   case "write_bytes":
                   case "mkdir":
                     target = resolvePath(raw.target);
                     if (target == null) {
                        continue;
                     }

                     op.target = target.toString();
                     // contentBase64 is kept as given, not validated. mkdir carries it too, though
                     // the worker ignores it.
                     op.contentBase64 = raw.contentBase64;
                     break;
                  default:
                     continue;
               }

               normalized.add(op);
            }
         }

         return normalized;
      }
   }

   /**
    * Relative paths are resolved against the game directory, then made absolute and normalized, so
    * "mods/../config/a.cfg" becomes <gameDir>\config\a.cfg. Null, blank or syntactically invalid
    * input gives null, and the caller drops that op.
    */
   private static Path resolvePath(String raw) {
      if (raw != null && !raw.isBlank()) {
         try {
            Path path = Path.of(raw);
            if (!path.isAbsolute()) {
               path = HelperPaths.gameDir().resolve(path);
            }

            return path.toAbsolutePath().normalize();
         } catch (InvalidPathException ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Falls back to "Unknown error." when the throwable is null or has no message, so error texts
    * never end in "null".
    */
   private static String safeMessage(Throwable throwable) {
      String message = throwable == null ? "" : throwable.getMessage();
      return message != null && !message.isBlank() ? message : "Unknown error.";
   }

   /**
    * The worker first waits for the index pid to exit, reading the index once a second for up to
    * 600 checks and then proceeding anyway; it stops waiting and exits once the index is gone. It
    * then opens the lock file with no sharing, exiting quietly if it cannot, and makes up to 30
    * passes a second apart. Each pass applies every queued op, keeps the ones that report failure,
    * and rewrites the index or deletes it when empty. It exits with status 1 if ops remain and
    * releases and deletes the lock file in its finally block.
    */
   private static String buildPowerShellScript() {
      // Per type: a delete or move whose path or source is already gone counts as done, a copy
      // with a missing source stays queued, and an unknown type always stays queued. Error output
      // is silenced, so success is judged by testing the paths afterwards.
      return "param(\n  [string]$IndexFile,\n  [string]$LockFile\n)\n\n$ErrorActionPreference = 'SilentlyContinue'\nif (-not $IndexFile -or -not (Test-Path -LiteralPath $IndexFile)) {\n  exit 0\n}\nif (-not $LockFile) {\n  $LockFile = Join-Path (Split-Path -Parent $IndexFile) 'index.lock'\n}\n\nfunction Ensure-Parent([string]$PathValue) {\n  if ([string]::IsNullOrWhiteSpace($PathValue)) {\n    return\n  }\n  $parent = Split-Path -Parent $PathValue\n  if (-not [string]::IsNullOrWhiteSpace($parent)) {\n    New-Item -ItemType Directory -Force -Path $parent | Out-Null\n  }\n}\n\nfunction Read-Index {\n  if (-not (Test-Path -LiteralPath $IndexFile)) {\n    return $null\n  }\n  $raw = Get-Content -LiteralPath $IndexFile -Raw\n  if ([string]::IsNullOrWhiteSpace($raw)) {\n    return $null\n  }\n  return ($raw | ConvertFrom-Json)\n}\n\nfunction Write-Index($index) {\n  if ($null -eq $index -or $null -eq $index.operations -or @($index.operations).Count -eq 0) {\n    Remove-Item -LiteralPath $IndexFile -Force -ErrorAction SilentlyContinue\n    return\n  }\n  $index | ConvertTo-Json -Depth 8 | Set-Content -LiteralPath $IndexFile -Encoding UTF8\n}\n\nfunction Wait-For-ParentExit {\n  for ($i = 0; $i -lt 600; $i++) {\n    $index = Read-Index\n    if ($null -eq $index) {\n      return\n    }\n    $pidValue = 0\n    try {\n      $pidValue = [int64]$index.pid\n    } catch {\n      $pidValue = 0\n    }\n    if ($pidValue -le 0) {\n      break\n    }\n    $proc = Get-Process -Id $pidValue -ErrorAction SilentlyContinue\n    if ($null -eq $proc) {\n      break\n    }\n    Start-Sleep -Seconds 1\n  }\n}\n\nfunction Invoke-Op($op) {\n  $type = [string]$op.type\n  switch ($type) {\n    'delete' {\n      $path = [string]$op.path\n      if ([string]::IsNullOrWhiteSpace($path)) { return $true }\n      if (-not (Test-Path -LiteralPath $path)) { return $true }\n      Remove-Item -LiteralPath $path -Recurse -Force -ErrorAction SilentlyContinue\n      return (-not (Test-Path -LiteralPath $path))\n    }\n    'move' {\n      $source = [string]$op.source\n      $target = [string]$op.target\n      if ([string]::IsNullOrWhiteSpace($source) -or [string]::IsNullOrWhiteSpace($target)) { return $true }\n      if (-not (Test-Path -LiteralPath $source)) { return $true }\n      Ensure-Parent $target\n      if ($op.replaceExisting -and (Test-Path -LiteralPath $target)) {\n        Remove-Item -LiteralPath $target -Recurse -Force -ErrorAction SilentlyContinue\n      }\n      Move-Item -LiteralPath $source -Destination $target -Force -ErrorAction SilentlyContinue\n      return ((-not (Test-Path -LiteralPath $source)) -and (Test-Path -LiteralPath $target))\n    }\n    'copy' {\n      $source = [string]$op.source\n      $target = [string]$op.target\n      if ([string]::IsNullOrWhiteSpace($source) -or [string]::IsNullOrWhiteSpace($target)) { return $true }\n      if (-not (Test-Path -LiteralPath $source)) { return $false }\n      if ((-not $op.replaceExisting) -and (Test-Path -LiteralPath $target)) { return $true }\n      Ensure-Parent $target\n      Copy-Item -LiteralPath $source -Destination $target -Recurse -Force -ErrorAction SilentlyContinue\n      return (Test-Path -LiteralPath $target)\n    }\n    'write_text' {\n      $target = [string]$op.target\n      if ([string]::IsNullOrWhiteSpace($target)) { return $true }\n      Ensure-Parent $target\n      $content = ''\n      if ($op.contentBase64) {\n        $content = [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String([string]$op.contentBase64))\n      }\n      [System.IO.File]::WriteAllText($target, $content, [System.Text.Encoding]::UTF8)\n      return (Test-Path -LiteralPath $target)\n    }\n    'write_bytes' {\n      $target = [string]$op.target\n      if ([string]::IsNullOrWhiteSpace($target)) { return $true }\n      Ensure-Parent $target\n      $bytes = [byte[]]@()\n      if ($op.contentBase64) {\n        $bytes = [System.Convert]::FromBase64String([string]$op.contentBase64)\n      }\n      [System.IO.File]::WriteAllBytes($target, $bytes)\n      return (Test-Path -LiteralPath $target)\n    }\n    'mkdir' {\n      $target = [string]$op.target\n      if ([string]::IsNullOrWhiteSpace($target)) { return $true }\n      New-Item -ItemType Directory -Force -Path $target | Out-Null\n      return (Test-Path -LiteralPath $target)\n    }\n    default {\n      return $false\n    }\n  }\n}\n\nWait-For-ParentExit\n\n$lockHandle = $null\ntry {\n  $lockHandle = [System.IO.File]::Open($LockFile, [System.IO.FileMode]::OpenOrCreate, [System.IO.FileAccess]::ReadWrite, [System.IO.FileShare]::None)\n} catch {\n  exit 0\n}\n\ntry {\n  for ($attempt = 0; $attempt -lt 30; $attempt++) {\n    $index = Read-Index\n    if ($null -eq $index) {\n      exit 0\n    }\n    $operations = @()\n    if ($index.operations) {\n      $operations = @($index.operations)\n    }\n    if ($operations.Count -eq 0) {\n      Remove-Item -LiteralPath $IndexFile -Force -ErrorAction SilentlyContinue\n      exit 0\n    }\n\n    $remaining = @()\n    foreach ($op in $operations) {\n      if (-not (Invoke-Op $op)) {\n        $remaining += $op\n      }\n    }\n\n    $index.operations = $remaining\n    Write-Index $index\n    if ($remaining.Count -eq 0) {\n      exit 0\n    }\n    Start-Sleep -Seconds 1\n  }\n  exit 1\n} finally {\n  if ($null -ne $lockHandle) {\n    $lockHandle.Dispose()\n  }\n  Remove-Item -LiteralPath $LockFile -Force -ErrorAction SilentlyContinue\n}\n";
   }

   /**
    * On success the message is empty and removedCount is the number of ops dropped. On error
    * indexFile is null and removedCount is zero.
    */
   public static final class CancelResult {
      public final boolean ok;
      public final String message;
      public final Path indexFile;
      public final int removedCount;

      private CancelResult(boolean ok, String message, Path indexFile, int removedCount) {
         this.ok = ok;
         this.message = message;
         this.indexFile = indexFile;
         this.removedCount = removedCount;
      }

      public static CancelResult success(Path indexFile, int removedCount) {
         return new CancelResult(true, "", indexFile, removedCount);
      }

      public static CancelResult error(String message) {
         return new CancelResult(false, message, null, 0);
      }
   }

   /**
    * Serialized by Gson under its field names, which the worker script reads directly (pid,
    * operations), so renaming a field breaks the worker.
    */
   private static final class PendingFileOpsIndex {
      private int version = INDEX_VERSION;
      private long pid;
      private long updatedAt;
      private List<PendingFileOp> operations = new ArrayList<>();
   }

   /**
    * The fields that apply depend on type: delete uses path; move and copy use source, target and
    * replaceExisting; write_text and write_bytes use target and contentBase64; mkdir uses target.
    * The worker reads them by their JSON names, which are these field names.
    */
   public static final class PendingFileOp {
      public String id;
      public String type;
      public String path;
      public String source;
      public String target;
      public boolean replaceExisting;
      public String contentBase64;
      public long createdAt;
      public long updatedAt;
   }

   public static final class PendingIndexResult {
      public final Path indexFile;
      public final List<PendingFileOp> operations;

      private PendingIndexResult(Path indexFile, List<PendingFileOp> operations) {
         this.indexFile = indexFile;
         // The list is copied into an unmodifiable one; the op objects in it are already copies
         // made by getPendingOperations.
         this.operations = operations == null ? List.of() : List.copyOf(operations);
      }
   }

   /**
    * On success the message is empty and taskFile is the index path. On error taskFile is null and
    * operationCount is zero.
    */
   public static final class ScheduleResult {
      public final boolean ok;
      public final String message;
      public final Path taskFile;
      public final int operationCount;

      private ScheduleResult(boolean ok, String message, Path taskFile, int operationCount) {
         this.ok = ok;
         this.message = message;
         this.taskFile = taskFile;
         this.operationCount = operationCount;
      }

      public static ScheduleResult success(Path taskFile, int operationCount) {
         return new ScheduleResult(true, "", taskFile, operationCount);
      }

      public static ScheduleResult error(String message) {
         return new ScheduleResult(false, message, null, 0);
      }
   }
}
