package com.obvelio.core.report;

import com.obvelio.core.i18n.Messages;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * What one run did: its inputs, the findings, the files moved or skipped and
 * the log, saved as an Excel workbook or as a CSV file.
 */
public final class Report {

    /** How times are shown in the report and the log. */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** One file moved to the trash or skipped; a size of -1 means unknown. */
    public record Action(ZonedDateTime when, boolean moved, Path path, long size, String reason) {
    }

    /** One sheet of the workbook or section of the CSV file; a cell is a String, a Long or null. */
    private record Sheet(String name, List<List<Object>> rows) {
    }

    private final String app;
    private final String trashLabel;
    private ZonedDateTime start;
    private ZonedDateTime end;
    private List<String> sources = List.of();
    private String output = "";
    private String summary = "";
    private final List<List<Object>> findings = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private String log = "";

    /** An empty report for the program {@code app}, whose trash is called {@code trashLabel}. */
    public Report(String app, String trashLabel) {
        this.app = app;
        this.trashLabel = trashLabel;
    }

    /** Sets the run's times, inputs and summary. */
    public void setRun(ZonedDateTime start, ZonedDateTime end, List<String> sources, String output, String summary) {
        this.start = start;
        this.end = end;
        this.sources = sources;
        this.output = output;
        this.summary = summary;
    }

    /** Adds one found file; a size of -1 means unknown. */
    public void addFinding(String group, Path path, long size, String reason) {
        findings.add(Arrays.asList(group, path.toString(), size(size), reason));
    }

    /** Adds files moved or skipped. */
    public void addActions(List<Action> rows) {
        actions.addAll(rows);
    }

    /** Sets the log text, one row per line. */
    public void setLog(String log) {
        this.log = log;
    }

    /** A file name without extension, such as "ObveLio-report-2024-05-01_14-30-00". */
    public static String fileName(String prefix, ZonedDateTime time) {
        return prefix + "-report-" + time.format(FILE_STAMP);
    }

    /** Writes the report to {@code path}: CSV when the name ends in ".csv", any case; else a workbook. */
    public void write(Path path) throws IOException {
        List<Sheet> sheets = sheets();
        try (OutputStream out = Files.newOutputStream(path)) {
            if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".csv")) {
                writeCsv(sheets, out);
            } else {
                writeWorkbook(sheets, out);
            }
        }
    }

    private List<Sheet> sheets() {
        List<List<Object>> run = new ArrayList<>();
        run.add(List.of(Messages.get("report.run.app"), app));
        run.add(List.of(Messages.get("report.run.trash"), trashLabel));
        run.add(List.of(Messages.get("report.run.start"), start.format(TIME_FORMAT)));
        run.add(List.of(Messages.get("report.run.end"), end.format(TIME_FORMAT)));
        for (String source : sources) run.add(List.of(Messages.get("report.run.source"), source));
        run.add(List.of(Messages.get("report.run.library"), output));
        run.add(List.of(Messages.get("report.run.summary"), summary));

        List<List<Object>> found = new ArrayList<>();
        found.add(headings("report.col.group", "report.col.path", "report.col.size", "report.col.reason"));
        found.addAll(findings);

        List<List<Object>> done = new ArrayList<>();
        done.add(headings("report.col.time", "report.col.action", "report.col.path", "report.col.size",
                "report.col.reason"));
        for (Action action : actions) {
            done.add(Arrays.asList(action.when().format(TIME_FORMAT),
                    Messages.get(action.moved() ? "report.action.moved" : "report.action.skipped"),
                    action.path().toString(), size(action.size()), action.reason()));
        }

        List<List<Object>> lines = log.lines().map(line -> List.<Object>of(line)).toList();
        return List.of(new Sheet(Messages.get("report.sheet.run"), run),
                new Sheet(Messages.get("report.sheet.findings"), found),
                new Sheet(Messages.get("report.sheet.actions"), done),
                new Sheet(Messages.get("report.sheet.log"), lines));
    }

    private static List<Object> headings(String... keys) {
        return Arrays.stream(keys).map(key -> (Object) Messages.get(key)).toList();
    }

    /** The size as a cell: the byte count, or an empty cell when unknown. */
    private static Long size(long size) {
        return size < 0 ? null : size;
    }

    private void writeWorkbook(List<Sheet> sheets, OutputStream out) throws IOException {
        // fastexcel accepts only versions like "2.0", so the version stays in the name.
        Workbook book = new Workbook(out, app, null);
        for (Sheet sheet : sheets) {
            Worksheet ws = book.newWorksheet(sheet.name());
            for (int r = 0; r < sheet.rows().size(); r++) {
                List<Object> row = sheet.rows().get(r);
                for (int c = 0; c < row.size(); c++) {
                    if (row.get(c) instanceof Long n) ws.value(r, c, n);
                    else if (row.get(c) != null) ws.value(r, c, (String) row.get(c));
                }
            }
        }
        book.finish();
    }

    /** Writes each sheet as a section: its name, its rows, then an empty line (RFC 4180, UTF-8). */
    private static void writeCsv(List<Sheet> sheets, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Sheet sheet : sheets) {
            writer.write(csvField(sheet.name()) + "\r\n");
            for (List<Object> row : sheet.rows()) {
                List<String> fields = new ArrayList<>();
                for (Object cell : row) fields.add(csvField(cell == null ? "" : cell.toString()));
                writer.write(String.join(",", fields) + "\r\n");
            }
            writer.write("\r\n");
        }
        writer.flush();
    }

    private static String csvField(String text) {
        boolean quote = text.contains(",") || text.contains("\"") || text.contains("\r") || text.contains("\n");
        return quote ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
