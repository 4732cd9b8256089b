package com.obvelio.ui;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** The archive passwords given during one run, so the user is not asked twice. */
public final class PasswordMemory {

    /** A remembered answer; a null password means the archive is skipped. */
    public static final class Saved {
        /** The password given, or null when the user chose to skip. */
        public final char[] password;

        Saved(char[] password) {
            this.password = password;
        }
    }

    private final Map<Path, Saved> byArchive = new HashMap<>();
    private Saved forAll;

    /** Forgets every answer, for a new run. */
    public synchronized void reset() {
        byArchive.clear();
        forAll = null;
    }

    /** Remembers the answer given for {@code archive}, and for every archive when {@code forAll}. */
    public synchronized void remember(Path archive, char[] answer, boolean forAll) {
        Saved saved = new Saved(answer);
        byArchive.put(archive, saved);
        if (forAll) {
            this.forAll = saved;
        }
    }

    /**
     * The answer to use for {@code archive}: the one remembered for it, else one given for all
     * archives; null when there is none, and always on a retry, since the answer was rejected.
     */
    public synchronized Saved lookup(Path archive, boolean retry) {
        if (retry) {
            return null;
        }
        Saved saved = byArchive.get(archive);
        return saved != null ? saved : forAll;
    }
}
