/*
 * Builds the manual window from message keys. It shows an intro paragraph, then a heading and
 * paragraphs for each SECTIONS row, then a link that runs the caller's buy action. Everything sits
 * in a scroll pane styled by app.css. Each call creates a new Stage owned by the given window, and
 * show returns at once because the window is not modal.
 */
package com.obvelio.ui;

import com.obvelio.core.i18n.Messages;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The manual, in a window of its own beside the main window. */
public final class ManualWindow {

    /** The sections: a heading, then its paragraphs. */
    private static final String[][] SECTIONS = {
            {"manual.steps", "manual.step.sources", "manual.step.library", "manual.step.collect",
                    "manual.step.free", "manual.step.done"},
            {"manual.archives.title", "manual.archives"},
            {"manual.report.title", "manual.report"},
            {"manual.languages.title", "manual.languages"},
            {"manual.trial.title", "manual.trial"}};

    /**
     * Only the static show is used; no instances are made.
     */
    private ManualWindow() {
    }

    /** Opens the manual, not modal, owned by {@code owner}; its link runs {@code buy}. */
    public static void show(Stage owner, Runnable buy) {
        // The 8 is the vertical gap between all parts of the content.
        VBox content = new VBox(8, paragraph("manual.intro"));
        content.setPadding(new Insets(20));
        for (String[] section : SECTIONS) {
            Label heading = new Label(Messages.get(section[0]));
            heading.getStyleClass().add("kicker");
            // Space above each section's heading.
            heading.setPadding(new Insets(10, 0, 0, 0));
            content.getChildren().add(heading);
            // Starts at 1 because index 0 holds the heading's key.
            for (int i = 1; i < section.length; i++) {
                content.getChildren().add(paragraph(section[i]));
            }
        }
        Hyperlink link = new Hyperlink(Messages.get("ui.buy"));
        link.setOnAction(e -> buy.run());
        content.getChildren().add(link);

        ScrollPane root = new ScrollPane(content);
        // The id lets the window be found by lookup, as MainAppTest does.
        root.setId("manual");
        // The content takes the viewport's width, so the wrapping labels break lines instead of
        // scrolling sideways.
        root.setFitToWidth(true);
        Stage window = new Stage();
        window.initOwner(owner);
        window.setTitle(Messages.get("manual.title"));
        Scene scene = new Scene(root, 560, 600);
        // getResource resolves app.css relative to this class's package.
        scene.getStylesheets().add(ManualWindow.class.getResource("app.css").toExternalForm());
        window.setScene(scene);
        window.show();
    }

    private static Label paragraph(String key) {
        Label label = new Label(Messages.get(key));
        label.setWrapText(true);
        return label;
    }
}
