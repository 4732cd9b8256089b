package com.obvelio.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/** Shows log lines in a text area; lines may come from any thread. */
public final class LogWriter implements Consumer<String> {

    private final TextArea area;

    /** A writer into {@code area}. */
    public LogWriter(TextArea area) {
        this.area = area;
    }

    /** Adds {@code line} at the end of the text area. */
    public void append(String line) {
        onFxThread(() -> area.appendText(line + "\n"));
    }

    /** Empties the text area. */
    public void clear() {
        onFxThread(area::clear);
    }

    /** The same as {@link #append}. */
    @Override
    public void accept(String line) {
        append(line);
    }

    private static void onFxThread(Runnable change) {
        if (Platform.isFxApplicationThread()) {
            change.run();
        } else {
            Platform.runLater(change);
        }
    }
}
