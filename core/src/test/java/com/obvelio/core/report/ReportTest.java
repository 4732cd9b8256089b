/*
 * Builds one Report with run details, two findings, two actions and a two-line log, and checks
 * what write produces. The format follows the file's extension. The CSV check pins every row,
 * including quoting and blank cells. The xlsx check opens the workbook as a zip and searches its
 * shared strings, sheet order and numeric cells. The last test expects an IOException when the
 * target folder does not exist.
 */
package com.obvelio.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

    /**
     * A fixed UTC time keeps the output predictable: the start prints as 2024-05-01 14:30:00 and
     * the end, two minutes later, as 14:32:00.
     */
    private static final ZonedDateTime START = ZonedDateTime.of(2024, 5, 1, 14, 30, 0, 0, ZoneOffset.UTC);

    @TempDir
    Path dir;

    private Report report() {
        Report report = new Report("ObveLio 2.0.0", "Trash");
        report.setRun(START, START.plusMinutes(2), List.of("/in"), "/lib", "2 files");
        report.addFinding("Safe", Path.of("/in/a.pdf"), 1234, "");
        // A size of -1 becomes an empty cell ("Stay,/in/b.doc,,"). A reason holding a comma and
        // quotes is wrapped in quotes with its inner quotes doubled.
        report.addFinding("Stay", Path.of("/in/b.doc"), -1, "open, \"locked\"");
        report.addActions(List.of(new Report.Action(START, true, Path.of("/in/c.txt"), 99, ""),
                new Report.Action(START, false, Path.of("/in/d.txt"), -1, "in use")));
        report.setLog("line one\nline two");
        return report;
    }

    @Test
    void writesCsvByExtensionInAnyCase() throws IOException {
        // The upper-case extension must still select CSV.
        Path csv = dir.resolve("r.CSV");
        report().write(csv);
        // Rows end in CRLF. The -1 limit keeps the trailing empty strings, so the expected list
        // also pins the blank rows at the file's end.
        List<String> rows = List.of(Files.readString(csv, StandardCharsets.UTF_8).split("\r\n", -1));
        // Backslashes are turned into slashes so the same expected paths hold where paths print
        // with backslashes. An action with true reads Moved, and one with false reads Skipped.
        assertEquals(List.of("Run", "Program,ObveLio 2.0.0", "Moved to,Trash", "Started,2024-05-01 14:30:00",
                "Ended,2024-05-01 14:32:00", "Source,/in", "Library,/lib", "Summary,2 files", "",
                "Findings", "Group,Path,Size (bytes),Reason", "Safe,/in/a.pdf,1234,",
                "Stay,/in/b.doc,,\"open, \"\"locked\"\"\"", "",
                "Actions", "Time,Action,Path,Size (bytes),Reason",
                "2024-05-01 14:30:00,Moved,/in/c.txt,99,", "2024-05-01 14:30:00,Skipped,/in/d.txt,,in use", "",
                "Log", "line one", "line two", "", ""),
                rows.stream().map(row -> row.replace('\\', '/')).toList());
        // The file name joins the program name, "-report-" and the start time, written with dashes
        // and an underscore.
        assertEquals("ObveLio-report-2024-05-01_14-30-00", Report.fileName("ObveLio", START));
    }

    @Test
    void writesWorkbook() throws IOException {
        Path xlsx = dir.resolve("r.xlsx");
        report().write(xlsx);
        try (ZipFile zip = new ZipFile(xlsx.toFile())) {
            String strings = read(zip, "xl/sharedStrings.xml").replace('\\', '/');
            // In the XML the reason's quotes appear escaped as &quot;.
            for (String text : List.of("Trash", "2024-05-01 14:32:00", "/in/b.doc", "open, &quot;locked&quot;",
                    "Size (bytes)", "Skipped", "in use", "line two")) {
                assertTrue(strings.contains(text), text);
            }
            // (?s) lets . match across lines, so this checks that the sheet names appear in the
            // order Run, Findings, Actions, Log.
            assertTrue(read(zip, "xl/workbook.xml").matches("(?s).*Run.*Findings.*Actions.*Log.*"));
            // Sizes must be stored as numeric values, not as text: 1234 in the second sheet and 99
            // in the third.
            assertTrue(read(zip, "xl/worksheets/sheet2.xml").contains("<v>1234</v>"));
            assertTrue(read(zip, "xl/worksheets/sheet3.xml").contains("<v>99</v>"));
        }
    }

    @Test
    void failsWhenTheFolderIsMissing() {
        // Writing into a missing folder must fail, not create the folder.
        assertThrows(IOException.class, () -> report().write(dir.resolve("none/r.xlsx")));
    }

    private static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
