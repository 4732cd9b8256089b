package com.obvelio.core.collect;

import com.obvelio.core.cleanup.CleanupItem;
import com.obvelio.core.cleanup.FileSnapshot;
import com.obvelio.core.cleanup.FileTypes;
import com.obvelio.core.i18n.Messages;
import com.obvelio.core.scan.ArchiveScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Collects the documents found in the sources, archives included, into a library folder and
 * notes which source files could be freed up afterwards.
 */
public final class Collector {

    /** The document formats the file picker offers; only these are collected. */
    private static final Set<String> DOCUMENT_TYPES = Set.of((
            "pdf xps oxps pub doc docx docm dot dotx odt rtf wpd pages abw xls xlsx xlsm xlsb xlt xltx"
            + " ods numbers csv tsv ppt pptx pptm pps ppsx pot potx odp key vsd vsdx odg one txt md tex"
            + " html htm chm epub mobi azw3 azw fb2 lit cbz cbr djvu").split(" "));

    /** What a run did; {@code remaining} counts the new documents the cap left uncopied. */
    public record Result(int added, int duplicates, int skipped, boolean hitTrialCap, int remaining) {
    }

    /** What the files from one top-level archive came to. */
    private static final class Contents {
        int documents;
        boolean incomplete; // a document was left uncopied
        final List<Path> others = new ArrayList<>();
        final List<String> unreadable = new ArrayList<>();
    }

    private Path stateDir;
    private Consumer<String> activity = note -> { };
    private ArchiveScanner.PasswordProvider passwordProvider;
    private volatile boolean stopped;
    private List<FileSnapshot> freeItems = List.of();
    private List<CleanupItem> keptItems = List.of();

    /** The folder for {@code last-run.log}; {@code ~/.obvelio} when not set. */
    public void setStateDir(Path dir) {
        stateDir = dir;
    }

    /** Receives the name of each file the run is looking at. */
    public void setActivityListener(Consumer<String> listener) {
        activity = listener;
    }

    /** Asked for the password of an encrypted archive. */
    public void setPasswordProvider(ArchiveScanner.PasswordProvider provider) {
        passwordProvider = provider;
    }

    /** Asks the running collection to stop soon; safe from any thread. */
    public void stop() {
        stopped = true;
    }

    /** True when {@link #stop} was called. */
    public boolean wasStopped() {
        return stopped;
    }

    /** The last run's source files that are safe to move: their documents are in the library. */
    public List<FileSnapshot> freeItems() {
        return freeItems;
    }

    /** The last run's source files that are duplicates, or that stay, with the reason. */
    public List<CleanupItem> keptItems() {
        return keptItems;
    }

    /**
     * Copies each new document found in {@code sources} into {@code <library>/documents/}, at
     * most {@code cap} of them, and records its hash in {@code <library>/.index/hashes}.
     */
    public Result run(List<Path> sources, Path library, Consumer<String> log, int cap) throws IOException {
        Path lib = library.toAbsolutePath().normalize();
        Path documents = Files.createDirectories(lib.resolve("documents"));
        Path index = Files.createDirectories(lib.resolve(".index")).resolve("hashes");
        Set<String> known = new HashSet<>();
        if (Files.exists(index)) {
            for (String line : Files.readAllLines(index, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) known.add(line.trim());
            }
        }
        List<String> lines = new ArrayList<>();
        Consumer<String> note = line -> {
            lines.add(line);
            log.accept(line);
        };
        // A path in the library is a leaf, so it is never unpacked; the loop below drops it.
        ArchiveScanner scanner = new ArchiveScanner(p -> isDocument(p) || inLibrary(p, lib), note)
                .withCancelCheck(() -> stopped)
                .withEntryListener(p -> activity.accept(p.getFileName().toString()))
                .withPasswordProvider(passwordProvider);
        ArchiveScanner.ScanResult scan = scanner.scan(sources);
        List<FileSnapshot> free = new ArrayList<>();
        List<CleanupItem> kept = new ArrayList<>();
        Map<Path, Contents> archives = new HashMap<>();
        Set<String> left = new HashSet<>();
        int added = 0;
        int duplicates = 0;
        int unreadable = 0;
        try {
            for (Path path : scan.paths()) {
                if (stopped) break;
                if (inLibrary(path, lib)) continue;
                Path archive = scanner.findParentArchive(path);
                Contents contents = archive == null ? null : archives.computeIfAbsent(archive, a -> new Contents());
                if (!isDocument(path)) {
                    if (contents != null) contents.others.add(path);
                    continue;
                }
                if (contents != null) contents.documents++;
                // A document from an archive is named by the archive, not by its temporary copy.
                Path source = archive != null ? archive.resolve(path.getFileName()) : path.toAbsolutePath().normalize();
                activity.accept(path.getFileName().toString());
                String hash;
                try {
                    hash = sha256(path);
                } catch (IOException e) {
                    unreadable++;
                    note.accept(Messages.get("log.unreadable", source, e.getMessage()));
                    if (contents != null) contents.unreadable.add(path.getFileName().toString());
                    continue;
                }
                if (known.contains(hash)) {
                    duplicates++;
                    note.accept(Messages.get("log.duplicate", source));
                    if (contents == null) kept.add(new CleanupItem(source, "free.keep.duplicate"));
                } else if (added >= cap) {
                    if (left.isEmpty()) note.accept(Messages.get("log.cap", Messages.count(cap)));
                    left.add(hash);
                    if (contents != null) contents.incomplete = true;
                } else {
                    Path copy = freeName(documents, path.getFileName().toString());
                    Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES);
                    Files.writeString(index, hash + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    known.add(hash);
                    added++;
                    note.accept(Messages.get("log.added", source));
                    if (contents == null) free.add(snapshot(source, hash, copy));
                }
            }
            for (Path archive : scanner.getExtractions().keySet()) {
                Contents contents = archives.getOrDefault(archive, new Contents());
                ArchiveScanner.SkipReport report = scanner.getSkipReport(archive);
                if (report != null || !contents.unreadable.isEmpty()) {
                    kept.add(new CleanupItem(archive, "free.keep.skipped", skipDetail(report, contents.unreadable)));
                } else if (contents.documents > 0 && !contents.others.isEmpty()) {
                    FileSnapshot facts = snapshot(archive, null, null);
                    kept.add(new CleanupItem(archive, "free.keep.mixed", FileTypes.summarize(contents.others),
                            facts.size(), facts.modified(), false, contents.others.size()));
                } else if (contents.documents > 0 && !contents.incomplete) {
                    free.add(snapshot(archive, null, null));
                }
            }
            for (Map.Entry<Path, String> problem : scanner.getProblems().entrySet()) {
                String reason = problem.getValue().equals("failed") ? "damaged" : problem.getValue();
                kept.add(new CleanupItem(problem.getKey(), "free.keep." + reason));
            }
            String skippedNote = scanner.describeSkipped();
            if (!skippedNote.isEmpty()) note.accept(skippedNote);
        } finally {
            scan.cleanup();
            Path state = stateDir != null ? stateDir : Path.of(System.getProperty("user.home"), ".obvelio");
            Files.createDirectories(state);
            Files.write(state.resolve("last-run.log"), lines, StandardCharsets.UTF_8);
        }
        // A stopped run saw only part of the sources, so it offers nothing.
        freeItems = stopped ? List.of() : free;
        keptItems = stopped ? List.of() : kept;
        return new Result(added, duplicates, scanner.getSkippedCount() + unreadable, !left.isEmpty(), left.size());
    }

    private static boolean isDocument(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 && DOCUMENT_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static boolean inLibrary(Path path, Path library) {
        return path.toAbsolutePath().normalize().startsWith(library);
    }

    /** The names that were skipped inside an archive, first one per reason, then unreadable documents. */
    private static String skipDetail(ArchiveScanner.SkipReport report, List<String> unreadable) {
        List<String> names = new ArrayList<>();
        if (report != null) {
            for (ArchiveScanner.SkipReason reason : ArchiveScanner.SkipReason.values()) {
                if (report.firstName(reason) != null) names.add(report.firstName(reason));
            }
        }
        names.addAll(unreadable);
        return String.join(", ", names);
    }

    /** {@code name} in {@code folder}, or {@code name (2)}, {@code name (3)}, ... when taken. */
    private static Path freeName(Path folder, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        Path target = folder.resolve(name);
        for (int i = 2; Files.exists(target); i++) {
            target = folder.resolve(base + " (" + i + ")" + extension);
        }
        return target;
    }

    private static FileSnapshot snapshot(Path path, String stamp, Path target) throws IOException {
        return new FileSnapshot(path, Files.size(path), Files.getLastModifiedTime(path).toMillis(), stamp, target);
    }

    private static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
