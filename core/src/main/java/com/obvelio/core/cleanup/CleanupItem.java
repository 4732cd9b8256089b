package com.obvelio.core.cleanup;

import com.obvelio.core.i18n.Messages;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One row in the cleanup lists: a file, its state as the scan found it, and why
 * it is on the list. {@code size} and {@code modified} are {@code -1} when they
 * could not be read.
 *
 * <p>{@code note} is a message key and {@code detail} its argument. A positive
 * {@code count} is passed to the note's text as a further argument.
 */
public record CleanupItem(Path path, String note, String detail, long size, long modified, boolean restamped,
        int count) {

    /** Notes whose rows get their size and modification time re-read by {@link #refreshDamaged}. */
    public static final Set<String> RETAIN_NOTES = Set.of(
            "free.keep.damaged");

    /**
     * count 0 means describe passes no count argument.
     */
    public CleanupItem(Path path, String note, String detail, long size, long modified, boolean restamped) {
        this(path, note, detail, size, modified, restamped, 0);
    }

    /** Reads the facts from the file system. */
    public CleanupItem(Path path, String note, String detail) {
        // Size and time are read when the row is built, and each becomes -1 on its own if its read
        // fails.
        this(path, note, detail, readSize(path), readModified(path), false, 0);
    }

    /** Reads the facts from the file system, without a detail. */
    public CleanupItem(Path path, String note) {
        this(path, note, null);
    }

    /** A row with facts read from the file system and the given restamped flag. */
    public static CleanupItem create(Path path, String note, String detail, boolean restamped) {
        return new CleanupItem(path, note, detail, readSize(path), readModified(path), restamped, 0);
    }

    /** Reason text as shown to the user. */
    public String describe() {
        if (detail == null) return Messages.get(note);
        // With a null detail, count is ignored. Otherwise a positive count is formatted and passed
        // as the second argument.
        return count > 0 ? Messages.get(note, detail, Messages.count(count)) : Messages.get(note, detail);
    }

    /** True when the file may be moved to the trash: it was already in the library. */
    public boolean movable() {
        return "free.keep.duplicate".equals(note);
    }

    /**
     * The rows whose file still exists, each path once (its first row kept), with the damaged
     * rows re-read by {@link #refreshDamaged}.
     */
    public static List<CleanupItem> prune(List<CleanupItem> items) {
        Set<Path> seen = new HashSet<>();
        List<CleanupItem> kept = new ArrayList<>();
        for (CleanupItem item : items) {
            if (Files.exists(item.path()) && seen.add(item.path().toAbsolutePath().normalize())) kept.add(item);
        }
        return refreshDamaged(kept);
    }

    /** The state of this file as the row recorded it. */
    public FileSnapshot toSnapshot() {
        // The canonical constructor is used, so pendingBytes is 0 rather than size, and stamp and
        // target are null.
        return new FileSnapshot(path, size, modified, null, null, 0L);
    }

    private static long readSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException | RuntimeException ignored) {
            return -1;
        }
    }

    private static long readModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException | RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Re-reads the current size and modification time for every row that is
     * not yet restamped and whose note is in {@link #RETAIN_NOTES}, and marks
     * it restamped. Rows whose file cannot be read stay unchanged.
     */
    public static List<CleanupItem> refreshDamaged(List<CleanupItem> items) {
        // Builds a new list of the same length and order; the input list is left unchanged.
        List<CleanupItem> refreshed = new ArrayList<>(items.size());
        for (CleanupItem item : items) {
            // Restamped rows are skipped, so each qualifying row is re-read at most once.
            long[] stats = !item.restamped() && RETAIN_NOTES.contains(item.note()) ? readStats(item.path()) : null;
            refreshed.add(stats == null
                    ? item
                    : new CleanupItem(item.path(), item.note(), item.detail(), stats[0], stats[1], true, item.count()));
        }
        return refreshed;
    }

    /** {@code {size, mtime}} of the single file, or null when it cannot be read. */
    private static long[] readStats(Path path) {
        try {
            // Size and time are read together. If either read fails, the row keeps both old values
            // rather than getting -1.
            return new long[]{Files.size(path), Files.getLastModifiedTime(path).toMillis()};
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
