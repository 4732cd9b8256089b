/*
 * Checks CleanupItem.prune on four items: it keeps the survivors in input order, drops an item
 * whose file no longer exists, and drops a second item for a path already listed, even with a
 * different note. The expected movable flags show that the duplicate note allows a move and the
 * locked note does not.
 */
package com.obvelio.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupItemPruneTest {

    @Test
    void pruneDropsGoneFilesAndRepeatedPaths(@TempDir Path tmp) throws Exception {
        Path a = Files.writeString(tmp.resolve("a.pdf"), "a");
        Path b = Files.writeString(tmp.resolve("b.zip"), "b");
        CleanupItem duplicate = new CleanupItem(a, "free.keep.duplicate");
        CleanupItem locked = new CleanupItem(b, "free.keep.locked");

        // gone.pdf is never written. "./a.pdf" names the same file as the first item once
        // normalized, so it is dropped even though its note is "damaged".
        List<CleanupItem> pruned = CleanupItem.prune(List.of(duplicate,
                new CleanupItem(tmp.resolve("gone.pdf"), "free.keep.duplicate"),
                new CleanupItem(tmp.resolve("./a.pdf"), "free.keep.damaged"), locked));

        assertEquals(List.of(duplicate, locked), pruned);
        assertTrue(duplicate.movable());
        assertFalse(locked.movable());
    }
}
