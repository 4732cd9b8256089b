/*
 * End-to-end tests of Collector.run over temporary source trees. Documents found loose or inside
 * zip, 7z, tar.xz and tar.zst archives are copied into library/documents and their SHA-256 hashes
 * are listed in library/.index/hashes. The source files then show up as freeItems, or as keptItems
 * carrying a note key that says why they stay. Helpers build the files and archives under one
 * @TempDir, and each Collector keeps its state under tmp/state. Further tests cover a second run
 * over the same library, the copy cap, encrypted zips, a library inside a source and stopping
 * mid-run.
 */
package com.obvelio.core.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelio.core.cleanup.CleanupItem;
import com.obvelio.core.cleanup.FileSnapshot;
import com.obvelio.core.scan.ArchiveScanner;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorTest {

    @TempDir
    Path tmp;

    /**
     * Creates parent folders first, so names such as "src/a.pdf" or "parts/x.jpg" can be written
     * at any depth.
     */
    private Path write(String name, String text) throws Exception {
        Path file = tmp.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * A null password writes plain entries; any other password encrypts each entry with
     * ZIP_STANDARD.
     */
    private Path zip(String name, char[] password, Path... files) throws Exception {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(password != null);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        Files.createDirectories(tmp.resolve(name).getParent());
        try (ZipFile zip = new ZipFile(tmp.resolve(name).toFile(), password)) {
            for (Path file : files) zip.addFile(file.toFile(), params);
        }
        return tmp.resolve(name);
    }

    /**
     * Writes a single tar entry named after the file into the given compressor stream. Closing the
     * tar stream also closes and finishes that compressor.
     */
    private void tar(OutputStream compressed, Path file) throws Exception {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed)) {
            tar.putArchiveEntry(new TarArchiveEntry(file, file.getFileName().toString()));
            tar.write(Files.readAllBytes(file));
            tar.closeArchiveEntry();
        }
    }

    /**
     * Keeps the collector's state, including last-run.log, inside the temp folder, where the first
     * test reads it back.
     */
    private Collector collector() {
        Collector collector = new Collector();
        collector.setStateDir(tmp.resolve("state"));
        return collector;
    }

    /**
     * Passes cap as run's last argument and throws the log lines away.
     */
    private Collector.Result run(Collector collector, Path source, Path library, int cap) throws Exception {
        return collector.run(List.of(source), library, line -> { }, cap);
    }

    /**
     * Keyed by file name, so each test expects its kept items to have distinct names; toMap throws
     * on a repeated key.
     */
    private static Map<Path, CleanupItem> kept(Collector collector) {
        return collector.keptItems().stream().collect(Collectors.toMap(k -> k.path().getFileName(), k -> k));
    }

    /**
     * Sorted by file name, so assertions do not depend on the order of freeItems.
     */
    private static List<Path> free(Collector collector) {
        return collector.freeItems().stream().map(f -> f.path().getFileName()).sorted().toList();
    }

    private static TreeSet<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    @Test
    void collectsNewDocumentsAndSortsTheFindings() throws Exception {
        // An old modification time that the copy in the library is expected to keep.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(write("src/a.pdf", "one"), old);
        write("src/b.txt", "one");
        write("src/photo.jpg", "jpg");
        // Plain text under a .zip name, which the collector keeps with the damaged note.
        write("src/bad.zip", "not a zip");
        // docs.zip holds only documents, and its a.pdf has different text from the loose one.
        // mixed.zip adds a picture, and photos.zip holds a picture alone.
        zip("src/docs.zip", null, write("parts/a.pdf", "two"), write("parts/c.md", "three"));
        zip("src/mixed.zip", null, write("parts/e.pdf", "four"), write("parts/pic.png", "png"));
        zip("src/photos.zip", null, write("parts/x.jpg", "x"));
        Path library = tmp.resolve("lib");
        Collector first = collector();

        Collector.Result result = run(first, tmp.resolve("src"), library, 100);

        // Four documents are added: the loose a.pdf, plus a.pdf, c.md and e.pdf from the archives.
        // The single repeat is b.txt, whose text "one" matches the loose a.pdf. photo.jpg and
        // photos.zip appear in neither item list below.
        assertEquals(new Collector.Result(4, 1, 0, false, 0), result);
        // The archived a.pdf clashes by name with the loose copy, so it takes the free name "a
        // (2).pdf".
        assertEquals(new TreeSet<>(List.of("a.pdf", "a (2).pdf", "c.md", "e.pdf")), names(library.resolve("documents")));
        assertEquals(old, Files.getLastModifiedTime(library.resolve("documents/a.pdf")));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("one".getBytes(StandardCharsets.UTF_8)));
        // One line per added document; the hash of "one" is among them.
        List<String> index = Files.readAllLines(library.resolve(".index/hashes"));
        assertEquals(4, index.size());
        assertTrue(index.contains(hash));
        assertEquals(List.of(Path.of("a.pdf"), Path.of("docs.zip")), free(first));
        // get(0) is the loose a.pdf. Its stamp is its content hash, and its target is the library
        // copy that Trash later checks for.
        FileSnapshot safeDoc = first.freeItems().get(0);
        assertEquals(hash, safeDoc.stamp());
        assertEquals(library.resolve("documents/a.pdf"), safeDoc.target());
        Map<Path, CleanupItem> kept = kept(first);
        assertEquals(3, kept.size());
        assertEquals("free.keep.damaged", kept.get(Path.of("bad.zip")).note());
        assertTrue(kept.get(Path.of("b.txt")).movable());
        // mixed.zip stays because of its picture: the detail names the picture kind and the count
        // is 1 for that single entry.
        CleanupItem mixed = kept.get(Path.of("mixed.zip"));
        assertEquals("free.keep.mixed", mixed.note());
        assertEquals("photos", mixed.detail());
        assertEquals(1, mixed.count());
        assertTrue(Files.readString(tmp.resolve("state/last-run.log")).contains("a.pdf"));

        // A fresh collector on the same library finds every document already hashed. It adds 0,
        // counts 5 repeats (the four earlier documents plus b.txt) and leaves the index at 4
        // lines. Now only docs.zip is free, and the loose a.pdf is kept as a duplicate.
        Collector second = collector();
        assertEquals(new Collector.Result(0, 5, 0, false, 0), run(second, tmp.resolve("src"), library, 100));
        assertEquals(4, Files.readAllLines(library.resolve(".index/hashes")).size());
        assertEquals(List.of(Path.of("docs.zip")), free(second));
        assertEquals("free.keep.duplicate", kept(second).get(Path.of("a.pdf")).note());
    }

    @Test
    void collectsFrom7zXzAndZstdArchivesAndNamesDocumentsByTheirArchive() throws Exception {
        // One archive of each format, each holding a single text document with its own content.
        Path doc = write("parts/a.txt", "seven");
        Files.createDirectories(tmp.resolve("src"));
        try (SevenZOutputFile seven = new SevenZOutputFile(tmp.resolve("src/one.7z").toFile())) {
            seven.putArchiveEntry(seven.createArchiveEntry(doc.toFile(), "a.txt"));
            seven.write(Files.readAllBytes(doc));
            seven.closeArchiveEntry();
        }
        tar(new XZCompressorOutputStream(Files.newOutputStream(tmp.resolve("src/two.tar.xz"))), write("parts/b.txt", "xz"));
        tar(new ZstdCompressorOutputStream(Files.newOutputStream(tmp.resolve("src/three.tar.zst"))), write("parts/c.txt", "zst"));
        Collector collector = collector();
        List<String> log = new ArrayList<>();

        // A cap of 9 is above the three documents, so all three are added. The log names each
        // document by its archive path plus entry name, absolute and normalized.
        assertEquals(3, collector.run(List.of(tmp.resolve("src")), tmp.resolve("lib"), log::add, 9).added());
        assertEquals(new TreeSet<>(List.of("a.txt", "b.txt", "c.txt")), names(tmp.resolve("lib/documents")));
        assertTrue(log.contains("Added " + tmp.resolve("src/one.7z/a.txt").toAbsolutePath().normalize()), log.toString());
    }

    @Test
    void capLeavesTheRestUncopied() throws Exception {
        write("src/a.pdf", "1");
        write("src/b.pdf", "2");
        write("src/c.pdf", "2");
        write("src/d.pdf", "3");
        Collector collector = collector();

        // b.pdf and c.pdf share content "2", so three files remain after the single copy but the
        // last expected value is 2. Uncopied files appear in neither freeItems nor keptItems.
        assertEquals(new Collector.Result(1, 0, 0, true, 2), run(collector, tmp.resolve("src"), tmp.resolve("lib"), 1));
        assertEquals(1, names(tmp.resolve("lib/documents")).size());
        assertEquals(List.of(Path.of("a.pdf")), free(collector));
        assertTrue(collector.keptItems().isEmpty());
    }

    @Test
    void encryptedZipIsOpenedWithThePasswordOrKept() throws Exception {
        Path locked = zip("locked.zip", "pw".toCharArray(), write("parts/a.pdf", "secret"));
        Collector opened = collector();
        // The provider is asked with the archive and a retry flag. This one answers "pw" at first
        // and null on any retry.
        opened.setPasswordProvider((archive, retry) -> retry ? null : "pw".toCharArray());
        assertEquals(1, run(opened, locked, tmp.resolve("lib1"), 9).added());
        assertEquals(List.of(Path.of("locked.zip")), free(opened));

        // One provider never gives a password, and the other gives "bad" and then null on retry.
        // The expected note is chosen by asking the provider itself: a null answer expects
        // "locked", any other answer expects "wrongPassword".
        for (ArchiveScanner.PasswordProvider provider : List.<ArchiveScanner.PasswordProvider>of(
                (archive, retry) -> null, (archive, retry) -> retry ? null : "bad".toCharArray())) {
            Collector kept = collector();
            kept.setPasswordProvider(provider);
            assertEquals(0, run(kept, locked, tmp.resolve("lib2"), 9).added());
            assertTrue(kept.freeItems().isEmpty());
            assertEquals(List.of("free.keep." + (provider.ask(locked, false) == null ? "locked" : "wrongPassword")),
                    kept.keptItems().stream().map(CleanupItem::note).toList());
        }
    }

    @Test
    void libraryInsideASourceIsNotCollected() throws Exception {
        write("src/a.pdf", "a");
        // The library lies inside src and already holds a zip. Scanning src must skip the library,
        // so only a.pdf is added. On the second run a.pdf is the one repeat and the only kept
        // item, with nothing from the library.
        Path library = tmp.resolve("src/lib");
        zip("src/lib/old.zip", null, write("parts/b.pdf", "b"));

        assertEquals(1, run(collector(), tmp.resolve("src"), library, 9).added());
        Collector again = collector();
        assertEquals(new Collector.Result(0, 1, 0, false, 0), run(again, tmp.resolve("src"), library, 9));
        assertEquals(List.of(Path.of("a.pdf")), List.copyOf(kept(again).keySet()));
    }

    @Test
    void stopEndsTheScanAndTheCopying() throws Exception {
        Path a = write("src/a.pdf", "a");
        Path b = write("src/b.pdf", "b");
        write("src/c.pdf", "c");
        for (List<Path> sources : List.of(List.of(tmp.resolve("src")), List.of(a, b))) {
            Collector collector = collector();
            // The listener stops the collector at its first activity. The loop runs the same stop
            // once with a folder source and once with two single files.
            collector.setActivityListener(name -> collector.stop());
            Path library = tmp.resolve("lib" + sources.size());

            Collector.Result result = collector.run(sources, library, line -> { }, 9);

            assertTrue(collector.wasStopped());
            // A folder is stopped during the scan, single files after the first copy.
            assertEquals(sources.size() == 1 ? 0 : 1, result.added());
            // Whichever way the run is stopped, no item is marked free and b.pdf is never copied.
            assertTrue(collector.freeItems().isEmpty());
            assertFalse(Files.exists(library.resolve("documents/b.pdf")));
        }
    }
}
