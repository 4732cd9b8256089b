/*
 * Checks two texts shown to the user: FileTypes.summarize naming file kinds from a mix of Strings
 * and Paths, and the sentence CleanupItem.describe builds from a note key, a detail and a count.
 */
package com.obvelio.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class CleanupTextsTest {

    @Test
    void summarizeOrdersByCountWithOtherLast() {
        // Two photos and two "other" (a document counts as other), then one audio file.
        assertEquals("photos, other files, audio",
                FileTypes.summarize(List.of("x.bin", Path.of("dir/y.pdf"), "a.mp3", "b.jpg", "c.JPG")));
    }

    /**
     * The expected texts show that the last argument is printed with a thousands separator (1200
     * becomes "1,200"). A null detail drops the ": detail" part, so the damaged note is a bare
     * sentence.
     */
    @Test
    void describeFormatsDetailAndCount() {
        Path path = Path.of("a.zip");
        assertEquals("Also holds 1,200 other files: photos",
                new CleanupItem(path, "free.keep.mixed", "photos", 1, 1, false, 1200).describe());
        assertEquals("Something inside could not be read: x.txt",
                new CleanupItem(path, "free.keep.skipped", "x.txt", 1, 1, false).describe());
        assertEquals("Damaged archive.", new CleanupItem(path, "free.keep.damaged", null, 1, 1, false, 5).describe());
    }
}
