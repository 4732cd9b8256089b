package com.obvelio.core.scan;

import com.obvelio.core.i18n.Messages;
import com.github.junrar.Archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Walks the files and folders you give it and gathers every leaf file for import.
 *
 * Archives are never read in place: each one is extracted into its own folder under a private
 * temporary folder, and that folder is then walked like any other, up to {@value #MAX_DEPTH}
 * archive levels deep. Deeper archives are left as ordinary files.
 *
 * Leaves are decided by the predicate passed to the constructor; anything else with a known
 * archive extension is unpacked.
 *
 * Safety guards: total extracted size {@value #MAX_BYTES} bytes, counted as bytes are written;
 * file count {@value #MAX_FILES}; entries that would land outside their extraction folder are
 * skipped.
 *
 * Each entry's last-modified time is restored where the archive carries one. Encrypted archives
 * ask a {@link PasswordProvider}. Cancellation is through {@link #withCancelCheck}, per-file
 * progress through {@link #withEntryListener}, and short notes go to the message sink.
 *
 * Not thread-safe. Create one per scan. ScanResult.cleanup() removes the temporary folder.
 */
public final class ArchiveScanner {

    private static final int    MAX_DEPTH   = 8;
    /**
     * 8 GiB is 8589934592 bytes.
     */
    private static final long   MAX_BYTES   = 8L * 1024 * 1024 * 1024; // 8 GiB, counted as extracted
    private static final int    MAX_FILES   = 200_000;
    /** Runtime copies of the caps so tests can exercise them cheaply. */
    static long maxTotalBytes = MAX_BYTES;
    static int  maxFiles      = MAX_FILES;

    /**
     * Matched with contains() in extractArchive to tell a size-cap stop from a corrupt archive.
     * Changing this text changes no behaviour by itself, but every thrower must use this constant.
     */
    private static final String SIZE_CAP_MESSAGE = "extraction exceeds size cap";

    /** True when {@code e} is the size-cap stop, told apart by {@link #SIZE_CAP_MESSAGE}. */
    private static boolean isSizeCap(Throwable e) {
        return e.getMessage() != null && e.getMessage().contains(SIZE_CAP_MESSAGE);
    }

    /** Cap on per-path notices; the rest are summarized as a single line. */
    private static final int MAX_REPORTED_SKIPS = 20;

    private final Predicate<Path> leafFilter;
    private final Consumer<String> messageSink;

    private Path tempRoot;
    private long extractedBytes;
    private int  extractedFiles;
    private int  skippedFolders;
    private int  skippedFiles;
    /** Top-level .zip archives that extracted -> their extraction folders. */
    private final Map<Path, Path> outputDirs = new LinkedHashMap<>();
    private boolean zipExtracted; // set by extractArchive(): the last archive was a .zip that extracted
    private boolean locked;       // the last extractArchive() stopped at a password it lacked
    private boolean failed;       // it stopped for a non-password reason (corrupt, or it exceeded the size cap)
    private boolean sizeExceeded; // its failure was the size-cap guard, not corruption (drives the tooBig label)
    private boolean wrongPassword; // it stopped on a password that was tried and rejected, not a missing one

    // Top-level files (not inside an archive) that could not be read or processed.
    private final List<Path> unreadablePaths = new ArrayList<>();

    // Top-level archives reached after the scan had already extracted something.
    private final Set<Path> extractedTopLevel = new HashSet<>();

    // Top-level archives that extracted and were not locked -> their extraction folders.
    private final Map<Path, Path> extractions = new LinkedHashMap<>();

    // Top-level archives that were locked or could not be opened -> a reason key
    // ("locked", "wrongPassword", "tooBig" or "failed").
    private final Map<Path, String> problems = new LinkedHashMap<>();

    // Extraction dir (absolute) -> the top-level archive it was unpacked under.
    private final Map<Path, Path> parentOf = new HashMap<>();

    // Top-level archive whose subtree is being scanned, and the archive depth, so the lower-level
    // handlers can record nested skips against it. Depth -1 means not inside an archive.
    private Path currentTop;
    private int currentDepth = -1;

    // Top-level archives beneath which something was skipped, so callers can flag them.
    // skipReports additionally tallies why, and under which name.
    private final Set<Path> skipRecorded = new HashSet<>();
    private final Map<Path, SkipReport> skipReports = new HashMap<>();

    // Why a nested item was skipped rather than imported.
    public enum SkipReason {
        SKIPPED,                         // ordinary unreadable/unstorable item
        SAME_NAME,                       // stored under an existing filename
        NESTED_LOCKED,                   // nested archive asked for a password
        NESTED_DAMAGED,                  // nested archive was corrupt
        TOO_BIG,                         // extraction hit the size or file-count cap
        NESTED_WRONG_PASSWORD,           // typed password was rejected
        FOLDER_UNREADABLE,               // a nested folder could not be read
        TOO_DEEP                         // archive nested past MAX_DEPTH
    }

    /**
     * Per-root skip tally: a count per reason, and the first name recorded for each reason.
     */
    public static final class SkipReport {
        private final EnumMap<SkipReason, Integer> counts = new EnumMap<>(SkipReason.class);
        private final EnumMap<SkipReason, String>  firstNames = new EnumMap<>(SkipReason.class);

        void add(SkipReason reason, String name) {
            counts.merge(reason, 1, Integer::sum);
            // Every call is counted, but only the first non-blank name is kept for each reason.
            if (name != null && !name.isBlank()) firstNames.putIfAbsent(reason, name);
        }

        public int count(SkipReason reason) { return counts.getOrDefault(reason, 0); }
        /** The first name recorded for this reason, or null. */
        public String firstName(SkipReason reason) { return firstNames.get(reason); }
    }

    public record ScanResult(List<Path> paths, Path root) {

        /**
         * Deletes the scanner's temporary extraction folder and everything under it.
         * Safe to call more than once, and a no-op when nothing was extracted.
         */
        public void cleanup() {
            if (root == null) return;
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order puts each child before its parent, because a parent path sorts
                // before the paths beneath it. Files and folders are then deleted bottom-up.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) { }
                });
            } catch (ScanCancelledException ce) { throw ce; } catch (IOException | RuntimeException ignored) { }
        }
    }

    /**
     * @param leafFilter which inputs are leaf files to return as is. Anything else with a known
     *                   archive extension is unpacked into the temporary folder and walked.
     *                   May be null.
     * @param messageSink receives short user-facing notes. May be null.
     */
    public ArchiveScanner(Predicate<Path> leafFilter, Consumer<String> messageSink) {
        this.leafFilter = leafFilter != null ? leafFilter : p -> false;
        this.messageSink = messageSink != null ? messageSink : m -> { };
    }

    // ── cancellation ──
    // Best-effort stop: the directory walk checks before each file, extraction checks while it
    // writes, and the external unrar process tree is destroyed when the user cancels.
    private BooleanSupplier cancelCheck = () -> false;
    private boolean stopped;

    public ArchiveScanner withCancelCheck(BooleanSupplier check) {
        this.cancelCheck = check != null ? check : () -> false;
        return this;
    }

    /** True when the last scan() stopped because the user cancelled. */
    public boolean isStopped() { return stopped; }

    /** Unchecked so it unwinds out of the nested walkers without touching their signatures. */
    static final class ScanCancelledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * No stack trace and no suppression, so throwing it is cheap. It is used only for control
         * flow.
         */
        ScanCancelledException() { super("stopped", null, false, false); }
    }

    /**
     * What to do when an archive needs a password.
     * <ul>
     *   <li>{@code retry == false}: the first try. A non-null answer is tried; null leaves the
     *       archive locked and its contents are not extracted.</li>
     *   <li>{@code retry == true}: the previous answer was rejected. Return null to stop asking,
     *       or a different answer to try again.</li>
     * </ul>
     */
    @FunctionalInterface
    public interface PasswordProvider { char[] ask(Path archive, boolean retry); }

    // Throws when the cancel check reports a stop.
    private void checkCancelled() {
        if (cancelCheck.getAsBoolean()) throw new ScanCancelledException();
    }

    // ── entry listener ──
    // Receives each regular file found by a directory walk, before it is processed.
    // Called on the scanning thread.
    private Consumer<Path> entryListener = p -> { };

    public ArchiveScanner withEntryListener(Consumer<Path> listener) {
        this.entryListener = listener != null ? listener : p -> { };
        return this;
    }

    /**
     * Walks the roots. A leaf path (for which the {@link #ArchiveScanner leaf filter} returns
     * {@code true}) is returned as is. An archive is unpacked into a temporary folder and walked
     * recursively. A directory is walked for files.
     */
    public ScanResult scan(List<Path> roots) throws IOException {
        List<Path> collected = new ArrayList<>();
        // Only the stopped flag is reset. Counters, maps and tempRoot carry over if scan() is
        // called again.
        stopped = false;
        try {
            for (Path root : roots) scanPath(root, collected, 0);
        } catch (ScanCancelledException ce) {
            stopped = true;
        }
        // tempRoot is returned even after a cancel, so cleanup() still removes what was extracted.
        // The paths are those collected before the stop.
        return new ScanResult(collected, tempRoot);
    }

    private void scanPath(Path path, List<Path> out, int depth) throws IOException {
        if (Files.isDirectory(path)) {
            List<Path> regular = new ArrayList<>();
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return isSystemFolder(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) {
                    // Thrown out of walkFileTree, which passes visitor runtime exceptions through.
                    // scan() catches it.
                    checkCancelled();
                    try {
                        if (attrs.isRegularFile()) {
                            entryListener.accept(p);
                            regular.add(p);
                        }
                    } catch (ScanCancelledException ce) {
                        throw ce;
                    } catch (RuntimeException e) {
                        recordError(p, e);
                        // depth > 0 means the file is inside an extraction folder, so it is
                        // charged to the top-level archive. At depth 0 it is one of the user's own
                        // files.
                        if (depth > 0) recordSkip(SkipReason.SKIPPED, p.getFileName().toString());
                        else unreadablePaths.add(p.toAbsolutePath().normalize());
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path p, IOException exc) {
                    recordError(p, exc);
                    boolean wasDir = Files.isDirectory(p);
                    if (depth > 0) {
                        recordSkip(wasDir ? SkipReason.FOLDER_UNREADABLE : SkipReason.SKIPPED,
                                   p.getFileName() == null ? null : p.getFileName().toString());
                    } else if (!wasDir) unreadablePaths.add(p.toAbsolutePath().normalize());
                    // A directory Files.walkFileTree cannot even open arrives here; note it, then
                    // keep going (the walk cannot descend into it, but its siblings still load).
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if (exc != null) {
                        recordError(dir, exc);
                        if (depth > 0) {
                            recordSkip(SkipReason.FOLDER_UNREADABLE,
                                       dir.getFileName() == null ? null : dir.getFileName().toString());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Sorted for a deterministic order.
            regular.sort(Comparator.comparing(Path::toString));
            for (Path p : regular) {
                checkCancelled();
                // One unreadable file must not abort the whole scan; record it and continue.
                try {
                    processEntry(p, out, depth);
                } catch (ScanCancelledException ce) {
                    throw ce;
                } catch (IOException | RuntimeException e) {
                    recordError(p, e);
                    if (depth > 0) recordSkip(SkipReason.SKIPPED, p.getFileName().toString());
                    else unreadablePaths.add(p.toAbsolutePath().normalize());
                }
            }
        } else if (Files.isRegularFile(path)) {
            processEntry(path, out, depth);
        }
    }

    // Folders the recursive walk skips entirely.
    private static boolean isSystemFolder(Path dir) {
        Path name = dir.getFileName();
        if (name == null) return false;
        String n = name.toString().toLowerCase(Locale.ROOT);
        return switch (n) {
            case "$recycle.bin", "system volume information", ".trash", "$sysreset", "$winreagent", "config.msi" -> true;
            // Case-insensitive, so per-user trash folders such as ".Trash-1000" are caught by the
            // prefix.
            default -> n.startsWith(".trash-");
        };
    }

    // Counts one skipped path and reports it to the message sink, up to MAX_REPORTED_SKIPS
    // notices, followed by one summary line. An AccessDeniedException is shown as
    // "permission denied" instead of the exception class name.
    private void recordError(Path p, Exception e) {
        boolean isDir = Files.isDirectory(p);
        if (isDir) skippedFolders++; else skippedFiles++;
        int total = skippedFolders + skippedFiles;
        // With a limit of 20, skips 1 to 20 each get a notice, the 21st gets the single "more"
        // line, and later ones are only counted.
        if (total <= MAX_REPORTED_SKIPS) {
            String cause = (e instanceof AccessDeniedException)
                ? Messages.get("scan.permissionDenied")
                : e.getClass().getSimpleName();
            messageSink.accept(Messages.get("scan.skippedItem",
                Messages.get(isDir ? "scan.folder" : "scan.file"),
                cause, p));
        } else if (total == MAX_REPORTED_SKIPS + 1) {
            messageSink.accept(Messages.get("scan.moreSkipped"));
        }
    }

    /** Maps each top-level .zip that extracted to its extraction folder. */
    public Map<Path, Path> getOutputDirs() {
        // A read-only view that reflects later changes, not a snapshot.
        return Collections.unmodifiableMap(outputDirs);
    }

    /** Top-level archives that extracted and were not locked, with their extraction folders. */
    public Map<Path, Path> getExtractions() {
        return Collections.unmodifiableMap(extractions);
    }

    /** Top-level archives that were locked or could not be opened, with a reason key. */
    public Map<Path, String> getProblems() {
        return Collections.unmodifiableMap(problems);
    }

    /**
     * Top-level files (not inside an archive) that could not be read or processed. Does not
     * include system folders the walk skips on purpose.
     */
    public List<Path> getUnreadablePaths() { return Collections.unmodifiableList(unreadablePaths); }

    /** True when this top-level archive was reached after the scan had already extracted something. */
    public boolean isExtractedTopLevel(Path original) { return extractedTopLevel.contains(original.toAbsolutePath().normalize()); }

    /**
     * True when this top-level archive was extracted, was not locked, and nothing beneath it
     * was skipped.
     */
    public boolean isExtracted(Path original) {
        Path key = original.toAbsolutePath().normalize();
        // Keys are stored absolute and normalized, so relative paths from callers still match.
        return extractions.containsKey(key) && !skipRecorded.contains(key);
    }

    /**
     * Note that a nested item beneath the top-level archive being scanned could not be imported,
     * so that archive should be flagged. No-op when not inside an archive.
     */
    private void recordSkip(SkipReason reason, String name) {
        // Outside an archive (currentDepth -1) nothing is recorded.
        if (currentDepth >= 0 && currentTop != null) {
            skipRecorded.add(currentTop);
            // Keep only the file name: skipped entries can include paths or attacker-supplied names.
            skipReports.computeIfAbsent(currentTop, k -> new SkipReport()).add(reason, lastSegment(name));
        }
    }

    /** Final path component for a skipped name (strip directories, separators, and a trailing slash). */
    private static String lastSegment(String name) {
        // For example, "a\\b/c/" becomes "c". A name made only of separators becomes "", which
        // SkipReport counts without naming.
        if (name == null) return null;
        String cleaned = name.replace('\\', '/');
        while (cleaned.endsWith("/")) cleaned = cleaned.substring(0, cleaned.length() - 1);
        int idx = cleaned.lastIndexOf('/');
        return idx >= 0 ? cleaned.substring(idx + 1) : cleaned;
    }

    /**
     * The skip tally for a top-level archive, or null when nothing beneath it was skipped.
     */
    public SkipReport getSkipReport(Path root) {
        return skipReports.get(root.toAbsolutePath().normalize());
    }

    /** The top-level archive an extracted item was unpacked under, or null when it is not under the scan's temporary folder. */
    public Path findParentArchive(Path extracted) {
        if (tempRoot == null) return null;
        Path tmp = tempRoot.toAbsolutePath().normalize();
        Path p = extracted.toAbsolutePath().normalize();
        // Rejects paths outside tempRoot, and tempRoot itself, which has no extraction-folder
        // segment.
        if (!p.startsWith(tmp) || p.getNameCount() <= tmp.getNameCount()) return null; // not under an extraction dir
        // For example, with tempRoot /tmp/attic-scan-1 (2 names) and p
        // /tmp/attic-scan-1/a.zip-9/docs/x.txt, getName(2) is "a.zip-9". The key is then
        // /tmp/attic-scan-1/a.zip-9.
        return parentOf.get(tmp.resolve(p.getName(tmp.getNameCount()))); // extraction dir -> top-level archive
    }

    /**
     * Skipped totals. Folders and files are kept separate so summaries can describe each kind.
     */
    public int getSkippedFolders() { return skippedFolders; }
    public int getSkippedFiles()   { return skippedFiles; }
    public int getSkippedCount()   { return skippedFolders + skippedFiles; }

    /**
     * Human summary for the completion toast, or the empty string when nothing was skipped.
     */
    public String describeSkipped() {
        int total = getSkippedCount();
        if (total == 0) return "";
        // For example, 2 folders and 1 file give "scan.skipped.many" around the "scan.skipped.and"
        // text for both parts.
        String folders = skippedFolders == 0 ? null
            : Messages.get(skippedFolders == 1 ? "scan.folders.one" : "scan.folders.many", skippedFolders);
        String files = skippedFiles == 0 ? null
            : Messages.get(skippedFiles == 1 ? "scan.files.one" : "scan.files.many", skippedFiles);
        String body = folders == null ? files : (files == null ? folders : Messages.get("scan.skipped.and", folders, files));
        return Messages.get(total == 1 ? "scan.skipped.one" : "scan.skipped.many", body);
    }

    private void processEntry(Path path, List<Path> out, int depth) throws IOException {
        // A leaf is returned as is, never unpacked.
        if (leafFilter.test(path)) { out.add(path); return; }

        // depth counts archive levels: roots are 0, and the contents of the first archive are 1.
        // Archives at depth 0 to 7 are unpacked, and any found at depth 8 are TOO_DEEP.
        if (depth < MAX_DEPTH && isArchive(path)) {
            // Each archive gets its own isolated folder under the temporary root.
            messageSink.accept(Messages.get("scan.unpacking", path.getFileName()));
            Path dir = createTempFor(path);
            Path root = path.toAbsolutePath().normalize();
            if (depth == 0) {
                // Set only at depth 0. Nested archives keep the top-level archive as currentTop,
                // so both their skips and their parentOf entries point to the outermost archive.
                currentTop = root;                 // anything below here is recorded against this archive
                // True for every top-level archive reached once an earlier one has already written
                // bytes or files.
                if (extractedBytes > 0 || extractedFiles > 0) extractedTopLevel.add(root);
            }
            // dir is a fresh temp dir, so its path is unique.
            parentOf.put(dir.toAbsolutePath().normalize(), currentTop);
            int savedDepth = currentDepth;
            currentDepth = depth;                // scope nested-skip marks to THIS archive
            boolean unpacked;
            try {
                unpacked = extractArchive(path, dir);
            } finally {
                // Restored so that a skip recorded after this archive is done is not charged to
                // it. At depth 0 the saved value is -1, which turns recordSkip off again between
                // top-level roots.
                currentDepth = savedDepth;
            }
            // The status flags are fields that the next extractArchive call resets. They must be
            // read here, before scanPath below unpacks any nested archive and overwrites them.
            if (unpacked) {
                if (depth == 0 && zipExtracted) outputDirs.put(root, dir);
                // A locked top-level archive is a problem; otherwise it counts as extracted.
                if (depth == 0) {
                    // A locked top-level archive is still walked below, but its folder was
                    // emptied, so nothing comes from it.
                    if (locked)       problems.put(root, wrongPassword ? "wrongPassword" : "locked");
                    else             extractions.put(root, dir);
                }
                // A nested archive left locked is recorded against the top-level archive.
                else if (locked) recordSkip(wrongPassword ? SkipReason.NESTED_WRONG_PASSWORD
                                                          : SkipReason.NESTED_LOCKED, path.getFileName().toString());
                // Children are scanned at depth + 1. Any archive among them sets currentDepth
                // again for its own extraction, so skips inside it still land on the same
                // top-level archive.
                currentDepth = depth;            // children go one level deeper
                try {
                    scanPath(dir, out, depth + 1);
                } finally {
                    currentDepth = savedDepth;
                }
                // Returning here means the archive file itself is not added to out, whether it
                // extracted or stayed locked.
                return;
            }
            // A top-level archive that could not be opened is imported anyway, but flagged.
            // Only .zip, .7z and .rar are labelled "too big" or "failed".
            if (depth == 0 && failed && isZipSevenZipOrRar(path)) problems.put(root, sizeExceeded ? "tooBig" : "failed");
            // A nested archive that failed is imported whole; record why its contents are missing.
            if (depth > 0 && failed) {
                recordSkip(sizeExceeded ? SkipReason.TOO_BIG : SkipReason.NESTED_DAMAGED,
                           path.getFileName().toString());
            }
        } else if (depth >= MAX_DEPTH && isArchive(path)) {
            // An archive too deep to unpack is imported whole; record it against the top-level archive.
            recordSkip(SkipReason.TOO_DEEP, path.getFileName().toString());
        }
        // Non-archive, or an archive that failed to extract: import it as is.
        out.add(path);
    }

    /** Extensions that mark a file as an archive to unpack. */
    private static final String[] ARCHIVE_EXTENSIONS = { ".zip", ".7z", ".rar", ".tar", ".pax", ".gz", ".tgz", ".bz2", ".tbz2", ".tbz", ".xz", ".txz", ".zst", ".tzst", ".lz4", ".lzma", ".tlz", ".z", ".br", ".sz", ".cpio", ".cpgz", ".ar", ".a", ".deb", ".arj", ".jar" };

    // ── password provider ──
    // See PasswordProvider for the retry contract.
    private PasswordProvider passwordProvider;

    private static boolean isZipSevenZipOrRar(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar");
    }

    private static boolean isArchive(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // Plain suffix matching, so any name ending in ".z" or ".a" counts as an archive. Content
        // is checked only later, in extractArchive.
        for (String ext : ARCHIVE_EXTENSIONS) {
            if (name.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Extracts one archive into {@code dest} and sets the status flags. Returns true when the
     * archive was opened (also when it stayed locked), false when it is not an archive or
     * could not be extracted.
     */
    private boolean extractArchive(Path archive, Path dest) {
        String name = archive.getFileName().toString().toLowerCase(Locale.ROOT);
        // Reset on every call, because processEntry reads these fields right after each
        // extraction.
        zipExtracted = false;
        locked = false;
        failed = false;
        sizeExceeded = false;
        wrongPassword = false;
        BufferedInputStream raw = null;
        try {
            if (name.endsWith(".zip")) {
                zipExtracted = extractWithRetry(archive, dest, this::extractZip);
                // extractWithRetry returns false only when the password asking ends, so a failed
                // zip here always means locked. Damaged zips throw into the catch below.
                locked = !zipExtracted;
                return true;
            }
            if (name.endsWith(".7z")) {
                locked = !extractWithRetry(archive, dest, this::extractSevenZip);
                return true;
            }
            if (name.endsWith(".rar")) {
                locked = !extractWithRetry(archive, dest, this::extractRar);
                return true;
            }
            // Anything else: an optional compression layer, then an optional archive format.
            raw = openBuffered(archive);
            // Both detect calls need mark/reset support. That is why the raw stream and the
            // decompressed stream are each wrapped in a BufferedInputStream.
            String compressor = detectCompressor(raw, name);
            InputStream decompressed = compressor != null
                    ? new CompressorStreamFactory().createCompressorInputStream(compressor, raw) : raw;
            BufferedInputStream in = new BufferedInputStream(decompressed);
            String archiver = detectArchiver(in);
            if (archiver != null) {
                // Closing the archive stream also closes the buffered and decompressing streams
                // beneath it.
                try (ArchiveInputStream<?> entries = new ArchiveStreamFactory().createArchiveInputStream(archiver, in)) {
                    extractEntries(entries, dest);
                }
                return true;
            }
            // Neither a compressor nor an archive format was found. Returning false without
            // setting failed means the file is imported as is, with no problem or skip recorded.
            if (compressor == null) {
                // No reader has taken the stream, so it is closed here.
                in.close();
                return false;
            }
            // A single compressed file with no archive inside.
            try (BufferedInputStream single = in) {
                // name was lowercased above, so the written file has a lowercase name. For
                // example, "Report.TXT.gz" is written as "report.txt". The outer file's modified
                // time is used.
                writeEntry(single, dest, stripCompressionSuffix(name), Files.getLastModifiedTime(archive));
            }
            return true;
        } catch (ScanCancelledException ce) {
            throw ce;
        } catch (Throwable e) {
            failed = true;
            // Size-cap failures are recognised only by this message text. Every place that throws
            // for the cap must use SIZE_CAP_MESSAGE, and every wrapper must keep the cause's
            // message, or the archive is reported as "failed" or NESTED_DAMAGED instead of
            // "tooBig" or TOO_BIG.
            sizeExceeded = isSizeCap(e);
            // A stream that failed before a reader took it is closed here; closing twice is harmless.
            try { if (raw != null) raw.close(); } catch (IOException ignored) { }
            messageSink.accept("  " + Messages.get("scan.unpackFailed", archive.getFileName(), e.getMessage()));
            return false;
        }
    }

    // Compression format by content, falling back to the file extension.
    private static String detectCompressor(BufferedInputStream in, String name) {
        try {
            return CompressorStreamFactory.detect(in);
        } catch (ScanCancelledException ce) {
            throw ce;
        } catch (Exception e) {
            // Used only when detection by content finds no signature. A file whose content is
            // recognised is decoded by its content, whatever its name.
            if (name.endsWith(".br")) return "br";
            if (name.endsWith(".lzma") || name.endsWith(".tlz")) return "lzma";
            if (name.endsWith(".lz4")) return "lz4-framed";
            if (name.endsWith(".sz")) return "snappy-framed";
            if (name.endsWith(".zst") || name.endsWith(".tzst")) return "zstd";
            if (name.endsWith(".z")) return "z";
            return null;
        }
    }

    // Archive format by content, or null when the stream is not an archive.
    private static String detectArchiver(BufferedInputStream in) {
        try {
            return ArchiveStreamFactory.detect(in);
        } catch (ScanCancelledException ce) {
            throw ce;
        } catch (Exception e) {
            return null;
        }
    }

    private void extractEntries(ArchiveInputStream<?> in, Path dest) throws IOException {
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // Folder entries are not created. writeEntry creates parent folders as it writes
            // files.
            if (entry.isDirectory()) continue;
            // An entry whose data cannot be read is skipped and noted. It does not fail the
            // archive.
            if (in.canReadEntryData(entry)) {
                writeEntry(in, dest, entry.getName(), toFileTime(entry.getLastModifiedDate()));
                continue;
            }
            recordSkip(SkipReason.SKIPPED, entry.getName());
        }
    }

    /** Sets the provider asked for archive passwords. */
    public ArchiveScanner withPasswordProvider(PasswordProvider provider) {
        // null is allowed. Every encrypted archive then stays locked.
        this.passwordProvider = provider;
        return this;
    }

    /** Raised by an extractor when the archive needs a password or rejected the one given. */
    private static final class PasswordNeededException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    @FunctionalInterface
    private interface ArchiveExtractor {
        void extract(Path archive, Path dest, char[] initialPassword)
                throws IOException, PasswordNeededException;
    }

    /**
     * Null means "stop asking": no provider, or an empty answer.
     */
    private char[] askPassword(Path path, boolean retry) {
        if (passwordProvider == null) return null;
        char[] pw = passwordProvider.ask(path, retry);
        // An empty array is treated like null, so an empty answer also stops the asking.
        return (pw == null || pw.length == 0) ? null : pw;
    }

    /**
     * Runs an extractor, asking the provider for a password whenever one is needed or was
     * rejected, until extraction succeeds or the provider stops answering. Returns false
     * when the archive stays locked.
     */
    private boolean extractWithRetry(Path archive, Path dest, ArchiveExtractor step)
            throws IOException {
        char[] password = null;
        for (;;) {
            try { step.extract(archive, dest, password); return true; }
            catch (PasswordNeededException e) {
                // A password request with no password tried means one is missing. With a password
                // tried, it means that password was rejected. The provider's retry flag and the
                // wrongPassword flag both follow from this.
                boolean wasRejected = password != null;
                // The loop ends only when the provider answers null or empty, or when extraction
                // succeeds. The provider alone decides how many attempts are made.
                password = askPassword(archive, wasRejected);
                if (password == null) {
                    // "wrong password" when one was actually tried, else "no password".
                    wrongPassword = wasRejected;
                    messageSink.accept("  " + Messages.get(
                            wrongPassword ? "scan.badPassword" : "scan.noPassword", archive.getFileName()));
                    // dest is left empty but present, so processEntry's walk of it finds nothing.
                    deleteTree(dest);
                    return false;
                }
                // Emptying dest before the next attempt matters: otherwise files from the failed
                // attempt would be counted again as SAME_NAME by writeEntry. dest itself is kept
                // so later steps can still use it.
                deleteTree(dest); // drop any partial extraction before retrying
            }
        }
    }

    /** Minimum age before a temporary folder counts as orphaned. */
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Removes {@code attic-scan-*} folders in the system temp folder that are over a day old,
     * left behind by scans whose cleanup never ran.
     */
    public static void cleanupOldTempDirs() {
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        long cutoff = System.currentTimeMillis() - ONE_DAY_MILLIS;
        try (Stream<Path> entries = Files.list(tmp)) {
            // Matches the prefix used by createTempFor. Nothing else in the temp folder is
            // touched.
            entries.filter(p -> p.getFileName().toString().startsWith("attic-scan-"))
                   .filter(p -> isStaleDirectory(p, cutoff))
                   .forEach(p -> new ScanResult(List.of(), p).cleanup());
        } catch (ScanCancelledException ce) { throw ce; } catch (IOException | RuntimeException ignored) { }
    }

    private static boolean isStaleDirectory(Path p, long cutoff) {
        try {
            return Files.isDirectory(p) && Files.getLastModifiedTime(p).toMillis() < cutoff;
        } catch (IOException e) {
            return false; // vanished or unreadable: not ours to delete
        }
    }

    // Deletes everything under dir, keeping dir itself.
    private static void deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // The filter keeps dir itself.
            walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir))
                .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) { } });
        } catch (ScanCancelledException ce) { throw ce; } catch (IOException | RuntimeException ignored) { }
    }

    /** zip4j: handles encrypted zips and carries each entry's last-modified time. */
    private void extractZip(Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        boolean probablyLocked = false;
        try (ZipFile zf = new ZipFile(archive.toFile())) {
            probablyLocked = zf.isEncrypted();
            if (probablyLocked) {
                // Thrown before any entry is read, so nothing is written until the provider has
                // answered.
                if (password == null) throw new PasswordNeededException();
                zf.setPassword(password);
            }
            for (FileHeader header : zf.getFileHeaders()) {
                if (header.isDirectory()) continue;
                try (InputStream in = zf.getInputStream(header)) {
                    writeEntry(in, dest, header.getFileName(),
                            FileTime.fromMillis(header.getLastModifiedTimeEpoch()));
                }
            }
        } catch (ZipException e) {
            // A failure on an encrypted zip after a password was given is taken as a wrong password.
            if (probablyLocked && password != null) throw new PasswordNeededException();
            // Keeps the cause's message, which carries the size-cap text when the cap was hit.
            throw new IOException(e.getMessage(), e);
        }
    }

    private void extractSevenZip(Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(archive);
        if (password != null) builder.setPassword(password);
        try (SevenZFile sevenZ = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Each wrapper reads only the current entry. SevenZFile returns -1 at the entry's
                // end, which ends writeEntry's loop.
                writeEntry(new SevenZInputStream(sevenZ), dest, entry.getName(),
                        entry.getHasLastModifiedDate() ? toFileTime(entry.getLastModifiedDate()) : null);
            }
        } catch (PasswordRequiredException e) {
            // Raised by commons-compress when an encrypted 7z is opened without a password.
            throw new PasswordNeededException();
        } catch (ScanCancelledException ce) { throw ce; } catch (IOException | RuntimeException e) {
            // With a password given, any failure but the size cap is taken as a wrong password;
            // without one it is a damaged archive.
            if (password != null && !isSizeCap(e))
                throw new PasswordNeededException();
            throw e;
        }
    }

    /**
     * Strategy for .rar extraction: the unrar tool when {@link #findUnrar} finds one, otherwise
     * in-process extraction with junrar. Tests flip this to pin each implementation.
     */
    static boolean useUnrarTool = true;

    private void extractRar(Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        // With useUnrarTool false, junrar is used even when a tool exists.
        Path unrar = useUnrarTool ? findUnrar() : null;
        if (unrar != null) {
            extractWithUnrarTool(unrar, archive, dest, password);
        } else {
            extractRarInProcess(archive, dest, password);
        }
    }

    private static Path cachedUnrar;

    /**
     * Finds an unrar binary: on Windows and Linux x64 the bundled classpath resource, copied
     * out on first use; otherwise (not on Windows) an executable unrar on PATH. Returns null
     * when no usable tool exists.
     */
    private static synchronized Path findUnrar() {
        // The cached path is reused only while the file still exists. If the copy has been
        // removed, it is made again. The method is synchronized because the cache is static.
        if (cachedUnrar != null && Files.exists(cachedUnrar)) return cachedUnrar;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean windows = os.contains("win");
        boolean linuxX64 = os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64"));
        if (windows || linuxX64) {
            String resource = windows ? "unrar.exe" : "unrar-linux-x64";
            try (InputStream in = ArchiveScanner.class
                    .getResourceAsStream("/com/obvelio/core/tools/" + resource)) {
                if (in != null) {
                    Path target;
                    if (windows) {
                        // deleteOnExit removes this copy when the JVM exits, so each run makes a
                        // fresh one.
                        target = Files.createTempFile("obvelio-unrar-", ".exe");
                        target.toFile().deleteOnExit();
                    } else {
                        // Persistent copy under the user's home folder.
                        Path cacheDir = Path.of(System.getProperty("user.home"), ".obvelio", "tools");
                        Files.createDirectories(cacheDir);
                        target = cacheDir.resolve("unrar");
                    }
                    // REPLACE_EXISTING is required on Windows, because createTempFile has already
                    // created the target. On Linux it refreshes the cached copy on the first use
                    // in each JVM.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    // The second argument limits the execute permission to the owner.
                    target.toFile().setExecutable(true, true);
                    cachedUnrar = target;
                    return target;
                }
            } catch (ScanCancelledException ce) { throw ce; } catch (Exception ignored) { }
        }
        if (!windows) {
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                // An empty PATH element stands for the current directory.
                Path candidate = Path.of(dir.isEmpty() ? "." : dir, "unrar");
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    cachedUnrar = candidate;
                    return candidate;
                }
            }
        }
        return null;
    }

    // A bare "-p" makes unrar ask for the password, which is written to its input so it never
    // shows in the process list ("-p-" when there is none). -idq silences the
    // progress chatter but keeps error lines, which end up in the failure message, and -y
    // answers any other prompt.
    private void extractWithUnrarTool(Path unrar, Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        List<String> cmd = new ArrayList<>();
        cmd.add(unrar.toString());
        // "x" extracts with stored paths, and "-o+" overwrites existing files without asking.
        cmd.add("x");
        cmd.add("-o+");
        cmd.add("-y");
        cmd.add(password == null ? "-p-" : "-p");
        cmd.add("-idq");
        cmd.add(archive.toString());
        cmd.add(dest + File.separator); // a trailing separator marks the destination folder
        // Merging stderr into stdout lets a single reader drain everything unrar prints. The
        // output future therefore holds both streams.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (password != null) {
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write((new String(password) + "\n").getBytes(Charset.defaultCharset()));
            }
        }
        // Drain concurrently so a full output pipe cannot stall the process while we wait.
        // Collected for the error message only.
        CompletableFuture<String> output =
            CompletableFuture.supplyAsync(() -> {
                try (InputStream in = process.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) { return ""; }
            });
        int code;
        try {
            // Polls every 200 ms, so a cancel is noticed while unrar is still running.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (cancelCheck.getAsBoolean()) {
                    // Descendants are killed before the parent, so children do not outlive it.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    throw new ScanCancelledException();
                }
            }
            code = process.exitValue();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("rar: interrupted");
        }
        String captured;
        // Waits up to 10 seconds for the output reader after exit. On timeout or error the message
        // is just empty.
        try { captured = output.get(10, TimeUnit.SECONDS); }
        catch (ScanCancelledException ce) { throw ce; }
        catch (Exception e) { captured = ""; }
        // With a password, unrar's first line is its own prompt for it, which is not a result.
        if (password != null) captured = captured.strip().replaceFirst(".*", "");
        // Collapsed to one display line.
        String message = captured.replaceAll("\\s+", " ").trim();
        // unrar writes without the byte counter, so the caps are applied afterwards by walking
        // dest. A size-cap breach throws here after the files are already on disk under tempRoot.
        if (code == 0) { checkSizeCap(dest); return; }
        // Either exit code 11 or any output mentioning "password" is taken as a password problem,
        // which sends extractWithRetry back to the provider.
        if (code == 11 || message.toLowerCase(Locale.ROOT).contains("password")) throw new PasswordNeededException();
        throw new IOException("rar: " + (message.isBlank() ? "unrar exit " + code : message));
    }

    /** Applies the file and size caps to what unrar actually wrote. */
    private void checkSizeCap(Path dest) throws IOException {
        try (Stream<Path> walk = Files.walk(dest)) {
            // Iterating with a loop instead of forEach lets the IOException from Files.size
            // propagate, because a lambda cannot throw checked exceptions.
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Running out of file quota stops the count without throwing. The extraction still
                // counts as successful, and the top-level archive is flagged through TOO_BIG.
                if (!reserveQuota(1)) { recordSkip(SkipReason.TOO_BIG, f.getFileName().toString()); return; }
                extractedBytes += Files.size(f);
                if (extractedBytes > maxTotalBytes)
                    throw new IOException(SIZE_CAP_MESSAGE);
            }
        }
    }

    /** Fallback when no bundled or ambient unrar is available: junrar, a pure-Java RAR reader. */
    private void extractRarInProcess(Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        try (Archive rar = password == null
                ? new Archive(archive.toFile())
                : new Archive(archive.toFile(), new String(password))) {
            // Checks encrypted headers first. Each entry is checked again below, because entries
            // can be encrypted one by one.
            if (rar.isEncrypted() && password == null) throw new PasswordNeededException();
            com.github.junrar.rarfile.FileHeader header;
            while ((header = rar.nextFileHeader()) != null) {
                if (header.isDirectory()) continue;
                if (header.isEncrypted() && password == null) throw new PasswordNeededException();
                String name = header.getFileName();
                Path target = resolveEntry(dest, name);
                if (target == null) { recordSkip(SkipReason.SKIPPED, name); continue; } // path traversal
                Files.createDirectories(target.getParent());
                if (!reserveQuota(1)) { recordSkip(SkipReason.TOO_BIG, name); return; }
                try (OutputStream out = Files.newOutputStream(target)) {
                    // Bytes go through the same counter as writeEntry, so the size cap and
                    // cancellation apply inside junrar's write loop.
                    rar.extractFile(header, new SizeLimitedOutputStream(out));
                } catch (ScanCancelledException ce) { throw ce; } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
                setModifiedTime(target, toFileTime(header.getMTime()));
            }
        } catch (PasswordNeededException e) {
            // Rethrown as is, so the generic catch below does not reclassify it.
            throw e;
        } catch (ScanCancelledException ce) { throw ce; } catch (Exception e) {
            // A failure after a password was given, or one that mentions a password or
            // encryption, counts as a password problem; anything else is a broken archive, and
            // the size cap is passed on with its message.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            // With no password given, only a message mentioning a password or encryption counts as
            // locked. Anything else is reported as damaged. With a password given, every failure
            // but the size cap counts as a rejected password.
            if (password == null && !m.contains("password") && !m.contains("encrypt") || isSizeCap(e))
                throw new IOException("rar: " + e.getMessage(), e);
            throw new PasswordNeededException();
        }
    }

    private void writeEntry(InputStream in, Path dest, String entryName) throws IOException {
        writeEntry(in, dest, entryName, null);
    }

    /**
     * Writes one entry. {@code reserveQuota} is charged before the file is created, and
     * {@code extractedBytes} is counted as the bytes arrive, before they are written.
     */
    private void writeEntry(InputStream in, Path dest, String entryName, FileTime modified)
            throws IOException {
        Path target = resolveEntry(dest, entryName);
        // Order matters. An entry that escapes dest is skipped before the quota check, so it does
        // not use up the file cap.
        if (target == null) { recordSkip(SkipReason.SKIPPED, entryName); return; }
        if (!reserveQuota(1)) { recordSkip(SkipReason.TOO_BIG, entryName); return; }
        // A later entry with the same resolved name replaces the earlier one. Only the skip is
        // recorded.
        if (Files.exists(target)) recordSkip(SkipReason.SAME_NAME, entryName); // overwritten below
        Files.createDirectories(target.getParent());
        // 64 KiB per read. The byte cap is checked once per read.
        byte[] buf = new byte[65536];
        int n;
        try (OutputStream out = Files.newOutputStream(target)) {
            while ((n = in.read(buf)) > 0) {
                checkCancelled();
                // Bytes are counted before they are written, so the write that would cross the cap
                // never reaches disk. For example, with a cap of 100 and 90 already counted, a
                // read of 20 makes the total 110 and throws first.
                extractedBytes += n;
                if (extractedBytes > maxTotalBytes)
                    throw new IOException(SIZE_CAP_MESSAGE);
                out.write(buf, 0, n);
            }
        }
        // Set after the output stream is closed. Writing to the file would otherwise update the
        // timestamp again.
        setModifiedTime(target, modified);
    }

    private static void setModifiedTime(Path target, FileTime mtime) {
        if (mtime == null) return;
        try {
            Files.setLastModifiedTime(target, mtime);
        } catch (IOException ignored) {
        }
    }

    private static FileTime toFileTime(Date date) {
        return date == null ? null : FileTime.fromMillis(date.getTime());
    }

    /**
     * The destination for an entry, or null when it steps outside {@code dest} (path
     * traversal).
     */
    private static Path resolveEntry(Path dest, String entryName) {
        // Backslashes become separators before resolving. "..\\x" normalizes outside dest and
        // yields null. An absolute entry name resolves to itself and is rejected the same way.
        Path target = dest.resolve(entryName.replace('\\', '/')).normalize();
        return target.startsWith(dest.normalize()) ? target : null;
    }

    /**
     * Counts {@code entries} more extracted files and returns false once the file cap is exceeded.
     */
    private boolean reserveQuota(int entries) {
        // Counts first, then compares. With maxFiles 200000, the call that brings the total to
        // 200001 returns false. Passing 0 only tests the current total.
        extractedFiles += entries;
        return extractedFiles <= maxFiles;
    }

    private Path createTempFor(Path archive) throws IOException {
        if (tempRoot == null) {
            // Created lazily, once per scanner. A scan that extracts nothing leaves tempRoot null.
            tempRoot = Files.createTempDirectory("attic-scan-");
        }
        // Created under tempRoot, not under the parent archive's folder, so the tree stays one
        // level deep whatever the nesting. The trailing "-" separates the sanitized name from the
        // random suffix.
        return Files.createTempDirectory(tempRoot, sanitizeName(archive.getFileName().toString()) + "-");
    }

    private static String sanitizeName(String name) {
        // For example, "my file (1).zip" becomes "my_file__1_.zip".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // Name for a single compressed file with no archive inside: drop the compression suffix
    // and keep the rest, e.g. report.txt.gz -> report.txt.
    private static String stripCompressionSuffix(String name) {
        // Keeps only the last path component.
        String base = Path.of(name).getFileName().toString();
        for (String s : new String[] { ".gz", ".bz2", ".xz", ".zst", ".lz4", ".lzma", ".z", ".br", ".sz" }) {
            if (base.toLowerCase(Locale.ROOT).endsWith(s)) {
                return base.substring(0, base.length() - s.length());
            }
        }
        // An empty base name is replaced with "content".
        return base.isEmpty() ? "content" : base;
    }

    private static BufferedInputStream openBuffered(Path path) throws IOException {
        return new BufferedInputStream(Files.newInputStream(path));
    }

    /**
     * Adapts SevenZFile's reads of the current entry to the InputStream that writeEntry
     * pulls entries through.
     */
    private static final class SevenZInputStream extends InputStream {
        private final SevenZFile sevenZ;

        SevenZInputStream(SevenZFile sevenZ) {
            this.sevenZ = sevenZ;
        }

        @Override
        public int read() throws IOException {
            return sevenZ.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return sevenZ.read(b, off, len);
        }
    }

    /**
     * Funnels junrar's byte writer into the same byte budget writeEntry uses, so a RAR
     * entry past the cap throws before its bytes reach disk.
     */
    private final class SizeLimitedOutputStream extends OutputStream {
        private final OutputStream out;

        SizeLimitedOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            reserve(1);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The whole length is reserved before the write, so an over-cap chunk is never
            // written.
            reserve(len);
            out.write(b, off, len);
        }

        private void reserve(int count) throws IOException {
            // Lets a cancel stop junrar in the middle of a file.
            checkCancelled();
            extractedBytes += count;
            if (extractedBytes > maxTotalBytes)
                throw new IOException(SIZE_CAP_MESSAGE);
        }
    }
}
