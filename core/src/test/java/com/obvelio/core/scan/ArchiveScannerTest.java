/*
 * Runs ArchiveScanner on real archives in a temporary folder: a zip inside a zip, a tar.gz, a zip
 * with an entry that climbs out of its folder, and locked 7z and rar resources under a tiny size
 * cap. The scanner's predicate picks which paths count. The result gives the found paths, the root
 * the archives were unpacked into, and cleanup, which removes that root. The last test changes the
 * static fields maxTotalBytes and useUnrarTool, which every scanner shares, and restores them in
 * finally.
 */
package com.obvelio.core.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveScannerTest {

    @TempDir
    Path dir;

    static byte[] zip(String... namesAndTexts) throws IOException {
        var bytes = new java.io.ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void unpacksNestedArchivesAndCleansUp() throws IOException {
        Files.writeString(dir.resolve("a.pdf"), "pdf");
        Files.write(dir.resolve("outer.zip"), zip("inner.zip", new String(zip("docs/b.txt", "b"),
                StandardCharsets.ISO_8859_1)));
        try (OutputStream out = Files.newOutputStream(dir.resolve("c.tar.gz"));
             var tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            TarArchiveEntry entry = new TarArchiveEntry("c.txt");
            // A tar entry's size must be set before its data is written; 1 matches the single byte
            // 'c'.
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('c');
            tar.closeArchiveEntry();
        }
        // Only .pdf and .txt paths match. The archives themselves are not results, so b.txt and
        // c.txt can only be found by unpacking.
        var scanner = new ArchiveScanner(p -> p.toString().matches(".*\\.(pdf|txt)"), null);
        var result = scanner.scan(List.of(dir));

        List<String> names = result.paths().stream().map(p -> p.getFileName().toString()).sorted().toList();
        assertEquals(List.of("a.pdf", "b.txt", "c.txt"), names);
        Path nested = result.paths().stream().filter(p -> p.endsWith("b.txt")).findFirst().orElseThrow();
        // A file from inner.zip maps to outer.zip, the archive on disk, not to the nested one.
        assertEquals(dir.resolve("outer.zip"), scanner.findParentArchive(nested));
        assertTrue(scanner.isExtracted(dir.resolve("c.tar.gz")));
        result.cleanup();
        // cleanup must delete the whole unpack root.
        assertFalse(Files.exists(result.root()));
    }

    @Test
    void skipsAnEntryThatEscapesItsFolder() throws IOException {
        Path archive = dir.resolve("slip.zip");
        // "../../evil.txt" climbs two levels above the folder it would be unpacked into; "ok.txt"
        // stays inside.
        Files.write(archive, zip("../../evil.txt", "x", "ok.txt", "y"));
        var scanner = new ArchiveScanner(p -> p.toString().endsWith(".txt"), null);
        var result = scanner.scan(List.of(archive));
        try {
            assertEquals(List.of("ok.txt"), result.paths().stream().map(p -> p.getFileName().toString()).toList());
            // The skipped entry is counted once under SKIPPED. An archive with a skipped entry is
            // not reported as extracted.
            assertEquals(1, scanner.getSkipReport(archive).count(ArchiveScanner.SkipReason.SKIPPED));
            assertFalse(scanner.isExtracted(archive));
            // Nothing may be written beside the unpack root.
            assertFalse(Files.exists(result.root().getParent().resolve("evil.txt")));
        } finally {
            result.cleanup();
        }
    }

    @Test
    void aLockedArchiveTooBigToUnpackIsNotCalledAWrongPassword() throws IOException {
        long cap = ArchiveScanner.maxTotalBytes;
        // Five bytes is below the unpacked size, so both archives stop at the cap after the
        // password is accepted.
        ArchiveScanner.maxTotalBytes = 5;
        ArchiveScanner.useUnrarTool = false;
        try {
            // Both hold one text file locked with the password "zz", the rar in the RAR 4 format.
            for (String name : List.of("locked.7z", "locked.rar")) {
                Path archive = dir.resolve(name);
                Files.copy(getClass().getResourceAsStream(name), archive);
                var scanner = new ArchiveScanner(p -> p.toString().endsWith(".txt"), null)
                        .withPasswordProvider((p, retry) -> retry ? null : "zz".toCharArray());
                scanner.scan(List.of(archive)).cleanup();
                // The only problem recorded must be "tooBig" for this archive, not a
                // wrong-password verdict.
                assertEquals(Map.of(archive, "tooBig"), scanner.getProblems(), name);
            }
        } finally {
            ArchiveScanner.maxTotalBytes = cap;
            ArchiveScanner.useUnrarTool = true;
        }
    }
}
