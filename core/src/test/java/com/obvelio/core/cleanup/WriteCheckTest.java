/*
 * Checks how WriteCheck classifies a target folder. A missing folder is created and passes with
 * null. A path that is a regular file, or lies below one, fails as NOT_A_FOLDER, and overlong
 * paths fail as TOO_LONG.
 */
package com.obvelio.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteCheckTest {

    @TempDir
    Path dir;

    @Test
    void classifiesFolders() throws IOException {
        Path fresh = dir.resolve("new/library");
        assertNull(WriteCheck.checkWrite(fresh));
        assertTrue(Files.isDirectory(fresh));

        Path file = Files.writeString(dir.resolve("file.txt"), "x");
        assertEquals(WriteCheck.FailureKind.NOT_A_FOLDER, WriteCheck.checkWrite(file).kind());
        // checkWritableAncestor walks up from "below", which does not exist, and meets the regular
        // file first.
        assertEquals(WriteCheck.FailureKind.NOT_A_FOLDER, WriteCheck.checkWritableAncestor(file.resolve("below")).kind());

        // Two 100-character segments are too long together, and a single 121-character name
        // already fails by itself.
        Path deep = dir.resolve("x".repeat(100)).resolve("y".repeat(100));
        assertEquals(WriteCheck.FailureKind.TOO_LONG, WriteCheck.checkWrite(deep).kind());
        assertEquals(WriteCheck.FailureKind.TOO_LONG, WriteCheck.checkWrite(dir.resolve("z".repeat(121))).kind());
    }
}
