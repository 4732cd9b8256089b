package com.obvelio.core.cleanup;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Moves files to the trash: the Windows recycle bin, or a trash folder laid out
 * as the freedesktop trash ({@code files/} and {@code info/}).
 *
 * <p>Skip reasons are short words; each has a {@code free.skip.<word>} text.
 */
public final class Trash {

    private static final DateTimeFormatter DELETION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A trash folder holding {@code files/} and {@code info/}. */
    public record Location(Path folder) {
    }

    /** What a move did: the files moved, the files skipped, and the bytes moved. */
    public record Result(List<Path> moved, List<Skipped> skipped, long bytes) {
    }

    /** A file that was not moved and the reason word why. */
    public record Skipped(Path path, String reason) {
    }

    /** The trash folder, or null for the recycle bin. */
    private final Location location;

    /** A trash that moves files into {@code location}. */
    public Trash(Location location) {
        this.location = location;
    }

    /** The user's trash: the recycle bin on Windows, else the trash folder in the home folder. */
    public static Trash system() {
        if (usesRecycleBin()) {
            return new Trash(null);
        }
        Path home = Path.of(System.getProperty("user.home"));
        boolean mac = osName().contains("mac");
        return new Trash(new Location(mac ? home.resolve(".Trash") : home.resolve(".local/share/Trash")));
    }

    /** Whether the system trash is the Windows recycle bin. */
    public static boolean usesRecycleBin() {
        return osName().contains("win");
    }

    /** The trash-side reason {@code path} cannot be moved, or null when it can. */
    public String reasonToSkip(Path path) {
        return location != null && WriteCheck.cannotWrite(location.folder()) ? "trashLocked" : null;
    }

    /** The file-side reason {@code path} cannot be moved, or null when it can. */
    public static String fileReasonToSkip(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return "gone";
        }
        return WriteCheck.cannotWrite(path.toAbsolutePath().getParent()) ? "folderLocked" : null;
    }

    /**
     * Moves each file that is still as its snapshot recorded it, until
     * {@code cancel} says stop. Files inside {@code library}, changed since the
     * scan, or whose library copy is gone are skipped.
     */
    public Result moveAll(List<FileSnapshot> items, Path library, Consumer<String> activity, BooleanSupplier cancel) {
        Path libraryRoot = library.toAbsolutePath().normalize();
        List<Path> moved = new ArrayList<>();
        List<Skipped> skipped = new ArrayList<>();
        long bytes = 0;
        for (FileSnapshot item : items) {
            if (cancel.getAsBoolean()) {
                break;
            }
            Path path = item.path().toAbsolutePath().normalize();
            String reason;
            try {
                reason = reasonToMove(item, path, libraryRoot);
                if (reason == null) {
                    activity.accept(path.toString());
                    reason = move(path);
                }
            } catch (IOException | RuntimeException e) {
                reason = "failed";
            }
            if (reason == null) {
                moved.add(path);
                bytes += item.size();
            } else {
                skipped.add(new Skipped(path, reason));
            }
        }
        return new Result(moved, skipped, bytes);
    }

    /** Why the snapshot's file must stay, or null when it can be moved. */
    private String reasonToMove(FileSnapshot item, Path path, Path library) throws IOException {
        String reason = reasonToSkip(path);
        if (reason == null) {
            reason = fileReasonToSkip(path);
        }
        if (reason != null) {
            return reason;
        }
        if (path.startsWith(library)) {
            return "inLibrary";
        }
        if (Files.size(path) != item.size() || Files.getLastModifiedTime(path).toMillis() != item.modified()) {
            return "changed";
        }
        return item.target() != null && !Files.exists(item.target()) ? "copyGone" : null;
    }

    /** Moves one file; returns "failed" when the recycle bin refuses it. */
    private String move(Path path) throws IOException {
        if (location == null) {
            return Desktop.getDesktop().moveToTrash(path.toFile()) ? null : "failed";
        }
        Path files = Files.createDirectories(location.folder().resolve("files"));
        Path info = Files.createDirectories(location.folder().resolve("info"));
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // A name taken in files/ or info/ gets the next free "base (n).ext".
        String entry = name;
        for (int n = 2; Files.exists(files.resolve(entry), LinkOption.NOFOLLOW_LINKS)
                || Files.exists(info.resolve(entry + ".trashinfo"), LinkOption.NOFOLLOW_LINKS); n++) {
            entry = base + " (" + n + ")" + ext;
        }
        Path infoFile = info.resolve(entry + ".trashinfo");
        Files.writeString(infoFile, "[Trash Info]\nPath=" + encode(path.toString()) + "\nDeletionDate="
                + LocalDateTime.now().format(DELETION_DATE) + "\n", StandardOpenOption.CREATE_NEW);
        try {
            Files.move(path, files.resolve(entry));
        } catch (IOException e) {
            Files.deleteIfExists(infoFile);
            throw e;
        }
        return null;
    }

    /** The path URL-encoded as RFC 2396 asks, keeping '/'. */
    private static String encode(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || "/-_.!~*'()".indexOf(c) >= 0)) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
