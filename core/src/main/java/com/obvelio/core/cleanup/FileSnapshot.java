package com.obvelio.core.cleanup;

import java.nio.file.Path;

/**
 * The condition of a planned file: path, size, and last-modified time, with an
 * optional stamp, target path, and byte count.
 */
public record FileSnapshot(Path path, long size, long modified, String stamp, Path target, long pendingBytes) {

    /** A snapshot whose byte count starts at the file's size. */
    public FileSnapshot(Path path, long size, long modified, String stamp, Path target) {
        // pendingBytes starts equal to size, so size 4096 gives 4096 and an unreadable size of -1
        // gives -1.
        this(path, size, modified, stamp, target, size);
    }
}
