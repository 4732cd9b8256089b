/*
 * Drives the real MainApp through TestFX. Each test starts a fresh app and cleans it up
 * afterwards. The helpers find nodes by CSS id, wait for background work, and press a dialog's OK
 * button. The tests cover the first screen, a duplicate source, the library folder note, a full
 * run with trash and report, a locked zip's password, license key refusals and the manual.
 */
package com.obvelio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The window, started for real on a headless screen; home, state and trash are under target/. */
class MainAppTest extends FxRobot {

    @TempDir
    Path dir;
    MainApp app;

    @BeforeEach
    void start() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Keeps the JavaFX toolkit alive when stages close between tests.
        Platform.setImplicitExit(false);
        app = (MainApp) FxToolkit.setupApplication(MainApp::new);
    }

    @AfterEach
    void stop() throws Exception {
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(app);
    }

    void await(Callable<Boolean> condition) throws Exception {
        // Polls the condition until it holds, failing after 30 seconds. It then drains pending FX
        // events so the next lookup sees the updated scene.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    String text(String query) {
        return lookup(query).queryLabeled().getText();
    }

    /** Clicks the OK button of the open dialog. */
    void clickOk() {
        // A dialog may hold hidden buttons, so only visible ones count. orElseThrow fails the test
        // when no OK button shows.
        clickOn(lookup(".dialog-pane .button").match(n -> n.isVisible()).<javafx.scene.control.Button>queryAll()
                .stream().filter(b -> b.getText().equals("OK")).findFirst().orElseThrow());
    }

    /** Adds the sources, goes to the library step and starts a run into {@code library}. */
    void collect(Path library, Path... sources) {
        ListView<String> list = lookup("#sources").queryListView();
        // Items are added on the FX thread through interact, since the list is a live control.
        interact(() -> List.of(sources).forEach(s -> list.getItems().add(s.toString())));
        clickOn("#wizNext");
        interact(() -> lookup("#output").queryAs(TextField.class).setText(library.toString()));
        clickOn("#run");
    }

    @Test
    void opensOnTheFirstStepInTrial() {
        assertTrue(lookup("#step0").query().getStyleClass().contains("step-current"));
        // The status text a trial install shows at start.
        assertEquals("Trial: up to 100 documents a run.", text("#licenseStatus"));
        assertTrue(lookup("#wizNext").query().isDisabled());
    }

    @Test
    void aSourceAddedTwiceIsNamed() throws Exception {
        for (int i = 0; i < 2; i++) {
            // The same drive is added twice; the list keeps one entry and the summary names the
            // repeat.
            clickOn("Add drive…");
            clickOk();
        }
        assertEquals(1, lookup("#sources").queryListView().getItems().size());
        assertTrue(text("#summary").endsWith("is already in the list."), text("#summary"));
    }

    @Test
    void notesWhatTheLibraryFolderIs() throws Exception {
        // The hashes file has two lines, and the expected note counts 2 documents.
        Path library = Files.createDirectories(dir.resolve("lib/.index"));
        Files.writeString(library.resolve("hashes"), "a\nb\n");
        Path file = Files.writeString(dir.resolve("file.txt"), "x");
        Object[][] cases = {{dir.resolve("new"), "This folder will be created."},
            {dir.resolve("lib"), "A library with 2 documents: new ones are added to it."},
            {file, "Not a folder."}};
        for (Object[] c : cases) {
            interact(() -> lookup("#output").queryAs(TextField.class).setText(c[0].toString()));
            // The note updates in the background after the text changes, so each case waits for
            // it.
            await(() -> text("#outputNote").equals(c[1]));
        }
    }

    @Test
    void collectsMovesToTheTrashAndSavesAReport() throws Exception {
        Path source = Files.createDirectories(dir.resolve("src"));
        Files.writeString(source.resolve("run-a.pdf"), "a");
        Files.writeString(source.resolve("run-b.txt"), "b");
        // Same name and content as src/run-b.txt, so it is a duplicate.
        Path again = Files.writeString(Files.createDirectories(dir.resolve("again")).resolve("run-b.txt"), "b");
        // The zip adds c.pdf, making three documents: run-a.pdf, run-b.txt and c.pdf.
        try (ZipFile zip = new ZipFile(source.resolve("run-docs.zip").toFile())) {
            zip.addFile(Files.writeString(dir.resolve("c.pdf"), "c").toFile());
        }
        collect(dir.resolve("lib"), source, again);
        await(() -> text("#summary").startsWith("Done: 3 documents added"));
        clickOn("#freeUpSpace");
        // The source's three files, two documents and the zip, are offered for freeing; the
        // duplicate copy goes to the middle column.
        await(() -> lookup("#freeList").queryListView().getItems().size() == 3);
        // The duplicate is kept in the middle column with its reason as text.
        assertTrue(lookup("#freePartialList").lookup("Its content is already in the library.").tryQuery().isPresent());
        clickOn("#freeConfirm");
        await(() -> lookup("#step4").query().getStyleClass().contains("step-current"));
        Path trash = Path.of(System.getProperty("attic.trashDir"), "files");
        for (String name : List.of("run-a.pdf", "run-b.txt", "run-docs.zip")) {
            assertTrue(Files.notExists(source.resolve(name)) && Files.exists(trash.resolve(name)), name);
            assertTrue(Files.exists(trash.resolve("../info/" + name + ".trashinfo")), name);
        }
        assertTrue(text("#doneFree").startsWith("3 files"), text("#doneFree"));

        Path csv = dir.resolve("report.csv");
        // The report is written on the FX thread.
        interact(() -> app.writeReport(csv));
        String report = Files.readString(csv);
        assertTrue(report.contains("Moved,") && report.contains(source.resolve("run-a.pdf").toString()), report);
    }

    @Test
    void asksForTheLockedArchivesPassword() throws Exception {
        ZipParameters locked = new ZipParameters();
        locked.setEncryptFiles(true);
        // An AES-locked entry with the password "pw", so the scanner must ask for it.
        locked.setEncryptionMethod(EncryptionMethod.AES);
        Path zip = dir.resolve("locked.zip");
        try (ZipFile file = new ZipFile(zip.toFile(), "pw".toCharArray())) {
            file.addFile(Files.writeString(dir.resolve("secret.pdf"), "s").toFile(), locked);
        }
        collect(dir.resolve("lib"), zip);
        await(() -> lookup("#archivePasswordField").tryQuery().isPresent());
        clickOn("#archivePasswordField").write("pw");
        clickOn("Unlock");
        // Once unlocked, secret.pdf is the run's only document.
        await(() -> text("#summary").startsWith("Done: 1 documents added"));
        assertTrue(Files.exists(dir.resolve("lib/documents/secret.pdf")));
    }

    @Test
    void licenseDialogRefusesEmptyAndMalformedKeys() throws Exception {
        clickOn("#enterLicense");
        // An empty key and a key of the right shape that is not valid each get their own message.
        for (String[] c : new String[][] {{"", "Please enter a license key."},
            {"abc.def", "This is not a valid license key."}}) {
            interact(() -> lookup("#licenseField").queryAs(TextField.class).setText(c[0]));
            clickOk();
            await(() -> lookup("#licenseProblem").tryQuery().isPresent());
            DialogPane problem = lookup("#licenseProblem").queryAs(DialogPane.class);
            assertEquals(c[1], problem.getContentText());
            // The problem dialog is closed, and its removal awaited, so the next case does not
            // find the old one.
            clickOn(problem.lookupButton(javafx.scene.control.ButtonType.OK));
            await(() -> lookup("#licenseProblem").tryQuery().isEmpty());
        }
        // After both refusals the app must still be in trial.
        assertEquals("Trial: up to 100 documents a run.", text("#licenseStatus"));
    }

    @Test
    void opensTheManual() throws Exception {
        clickOn("#help");
        await(() -> lookup("#manual").tryQuery().isPresent());
    }
}
