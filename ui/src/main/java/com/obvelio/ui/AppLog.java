package com.obvelio.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;

import com.obvelio.core.report.Report;

/** The program's own log: timestamped lines appended to {@code ~/.obvelio/logs/obvelio.log}. */
public final class AppLog {

    private AppLog() {
    }

    /** Notes that the program started, with its version. */
    public static void start(String version) {
        write("INFO", "ObveLio " + version + " started");
    }

    /** Logs a warning. */
    public static void warn(String message) {
        write("WARN", message);
    }

    /** Logs an error with its stack trace. */
    public static void error(Throwable error) {
        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }
        write("ERROR", trace.toString().stripTrailing());
    }

    /** Appends one line; a failure to write is ignored, so logging never throws. */
    private static synchronized void write(String level, String text) {
        try {
            Path folder = Path.of(System.getProperty("user.home"), ".obvelio", "logs");
            Files.createDirectories(folder);
            String line = ZonedDateTime.now().format(Report.TIME_FORMAT) + " " + level + " " + text + System.lineSeparator();
            Files.writeString(folder.resolve("obvelio.log"), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
