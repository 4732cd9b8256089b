package com.obvelio.core.cleanup;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Checks whether a destination folder can be created and written.
 *
 * <p>Each failure is classified into a distinct kind. The checks are a short
 * probe write, a free-space read, and a few well-known Windows user folders.
 */
public final class WriteCheck {

    /**
     * Usable space below this counts as a full drive.
     */
    private static final long ONE_MB = 1024L * 1024;

    /** Longest whole path accepted. */
    static final int MAX_PATH_LENGTH = 200;
    /** Longest single path segment accepted. */
    static final int MAX_NAME_LENGTH = 120;

    /** Why a drive or folder cannot be used as a destination. */
    public enum FailureKind {
        PROTECTED,      // Windows known folders or OneDrive folders
        NOT_A_FOLDER,   // the path exists but is a file
        READ_ONLY,      // the drive is marked read-only
        NO_DRIVE,       // the root of the path does not exist
        NO_PERMISSION,  // access denied for another reason
        FULL,           // the drive has no room left
        TOO_LONG,       // the path or a file name is beyond the length limits
        OTHER
    }

    /** A failure and the path it concerns. */
    public record WriteFailure(FailureKind kind, Path path, String message) {
    }

    private WriteCheck() {
    }

    /**
     * Returns the reason {@code folder} cannot be created and written, or
     * {@code null} when it is usable. Creates the folder and removes its probe
     * file, so it actually exercises permissions and available space.
     */
    public static WriteFailure checkWrite(Path folder) {
        // Made absolute so the root, ancestors and length limits apply to the full path.
        Path target = folder.toAbsolutePath();
        WriteFailure preflight = checkLocation(target);
        if (preflight != null) {
            return preflight;
        }
        try {
            // Folders created here stay in place even when the probe then fails.
            Files.createDirectories(target);
            // A temp file gets a fresh name, so no existing file is overwritten.
            Path probe = Files.createTempFile(target, ".attic-write-test", ".tmp");
            Files.delete(probe);
            return null;
        } catch (Exception e) {
            // The ancestor is looked up again because createDirectories may already have created
            // part of the path.
            return classifyFailure(target, nearestExisting(target), e);
        }
    }

    /**
     * Like {@link #checkWrite}, but only requires the nearest existing ancestor
     * to be writable, so no folders are created.
     */
    public static WriteFailure checkWritableAncestor(Path folder) {
        Path target = folder.toAbsolutePath();
        WriteFailure preflight = checkLocation(target);
        if (preflight != null) {
            return preflight;
        }
        Path ancestor = nearestExisting(target);
        // Null only when no part of the path exists, so there is nothing to probe and the folder
        // counts as usable.
        if (ancestor == null) {
            return null;
        }
        try {
            Path probe = Files.createTempFile(ancestor, ".attic-write-test", ".tmp");
            Files.delete(probe);
            return null;
        } catch (Exception e) {
            return classifyFailure(target, ancestor, e);
        }
    }

    /** The reason {@code folder} cannot be used as text, or {@code null} when it is usable. */
    public static String describeWriteError(Path folder) {
        WriteFailure failure = checkWrite(folder);
        return failure == null ? null : failure.message();
    }

    /** The text form of {@link #checkWritableAncestor}. */
    public static String describeAncestorError(Path folder) {
        WriteFailure failure = checkWritableAncestor(folder);
        return failure == null ? null : failure.message();
    }

    /** Returns whether {@code folder} appears not to be writable. */
    public static boolean cannotWrite(Path folder) {
        // True for every failure kind, including TOO_LONG and NO_DRIVE.
        return checkWritableAncestor(folder) != null;
    }

    /**
     * Inspects the target before anything is touched: path length, a missing
     * drive or share, a target or parent that is a file, and a read-only drive.
     * A drive that is full, or a folder that denies access, passes here and is
     * classified from the probe's actual error instead.
     */
    private static WriteFailure checkLocation(Path target) {
        // Iterating a Path skips its root, so for "C:\a\bb" longest is 2 while the whole length is
        // 7.
        int longest = 0;
        for (Path part : target) {
            longest = Math.max(longest, part.toString().length());
        }
        // Either limit alone fails the check: more than 200 characters in all, or one segment
        // longer than 120.
        if (target.toString().length() > MAX_PATH_LENGTH || longest > MAX_NAME_LENGTH) {
            return new WriteFailure(FailureKind.TOO_LONG, target,
                    "path too long: " + target.toString().length() + " characters, longest name " + longest);
        }
        Path root = target.getRoot();
        if (root != null && !Files.exists(root)) {
            return new WriteFailure(FailureKind.NO_DRIVE, root, "no such drive: " + root);
        }
        Path ancestor = nearestExisting(target);
        // An existing ancestor that is not a directory means the target or one of its parents is a
        // file.
        if (ancestor != null && !Files.isDirectory(ancestor)) {
            return new WriteFailure(FailureKind.NOT_A_FOLDER, ancestor, "not a folder: " + ancestor);
        }
        if (ancestor != null) {
            try {
                FileStore store = Files.getFileStore(ancestor);
                if (store.isReadOnly()) {
                    return new WriteFailure(FailureKind.READ_ONLY, target, "read-only drive: " + store);
                }
            } catch (IOException | RuntimeException e) {
                // Unreadable store info is not a blocker; the probe decides.
            }
        }
        return null;
    }

    /**
     * Returns target itself when it exists, or null when no ancestor up to the root exists.
     */
    private static Path nearestExisting(Path target) {
        Path ancestor = target;
        while (ancestor != null && !Files.exists(ancestor)) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }

    /**
     * Classifies a probe-write failure into a kind. A full drive is checked
     * before the protected-folder rule.
     */
    static WriteFailure classifyFailure(Path target, Path ancestor, Exception cause) {
        String detail = cause.toString();
        if (cause instanceof FileAlreadyExistsException || cause instanceof NotDirectoryException) {
            // A parent or the target itself is a file, not a folder.
            Path blocking = ancestor != null && !Files.isDirectory(ancestor) ? ancestor : target;
            return new WriteFailure(FailureKind.NOT_A_FOLDER, blocking, detail);
        }
        if (ancestor != null && !Files.isDirectory(ancestor)) {
            return new WriteFailure(FailureKind.NOT_A_FOLDER, ancestor, detail);
        }
        // Checked before the protected rule, so a full drive under Documents reports FULL.
        if (isDiskFull(ancestor, cause)) {
            return new WriteFailure(FailureKind.FULL, target, detail);
        }
        // On Windows, a NoSuchFileException while the ancestor is an existing folder also counts
        // as PROTECTED.
        if (isWindows() && (isProtectedFolder(target)
                || cause instanceof NoSuchFileException && ancestor != null && Files.isDirectory(ancestor))) {
            return new WriteFailure(FailureKind.PROTECTED, target, detail);
        }
        // Reached only when none of the rules above matched.
        if (cause instanceof AccessDeniedException) {
            return new WriteFailure(FailureKind.NO_PERMISSION, target, detail);
        }
        return new WriteFailure(FailureKind.OTHER, target, detail);
    }

    private static boolean isDiskFull(Path ancestor, Exception cause) {
        // valueOf turns a null message into "null", which matches none of the phrases.
        String message = String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("not enough space") || message.contains("no space left") || message.contains("disk full")) {
            return true;
        }
        try {
            // Also full when usable space is under 1 MB, whatever the message says. An unreadable
            // store means not full.
            return ancestor != null && Files.getFileStore(ancestor).getUsableSpace() < ONE_MB;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Whether {@code path} lies in one of the user's well-known folders, either
     * directly in the home folder or inside a OneDrive folder there.
     */
    static boolean isProtectedFolder(Path path) {
        // Not normalized here; isUnder normalizes each root before comparing.
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath();
        List<String> known = List.of("Documents", "Pictures", "Desktop", "Music", "Videos", "Favorites");

        Path target = path.toAbsolutePath().normalize();
        for (String folder : known) {
            if (isUnder(target, home.resolve(folder))) {
                return true;
            }
        }
        // The same folders inside every home-folder entry whose name starts with "OneDrive".
        try (Stream<Path> roots = Files.list(home)) {
            // The prefix match is case-sensitive, and any entry starting with "OneDrive" is
            // included.
            for (Path oneDriveRoot : roots.filter(p -> p.getFileName().toString().startsWith("OneDrive")).toList()) {
                for (String folder : known) {
                    if (isUnder(target, oneDriveRoot.resolve(folder))) {
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Cannot read the home folder's contents; fall back to the folder list above.
        }
        return false;
    }

    /** Whether {@code path} is {@code root} itself or a folder beneath it. */
    private static boolean isUnder(Path path, Path root) {
        // Compared case-insensitively. The separator appended to base keeps "Documents2" from
        // counting as under "Documents".
        String child = path.toString().toLowerCase(Locale.ROOT);
        String base = root.normalize().toString().toLowerCase(Locale.ROOT);
        return child.equals(base) || child.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
