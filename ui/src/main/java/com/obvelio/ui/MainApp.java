/*
 * Runs a five-step JavaFX wizard: pick sources, pick a library folder, run a Collector over them
 * on a background thread, review the files it reports and move ticked ones to the trash, then show
 * a closing summary. The step number, the pages array and the finding lists (safeItems,
 * partialItems) are instance state that every page and handler reads. Long work runs in Task
 * objects on daemon threads, and their success and failure handlers apply the results on the FX
 * thread. buildUi can run again after a language change, so controls held in fields are reused in
 * the rebuilt scene. Without a license, a run is capped at trialLimit files.
 */
package com.obvelio.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.filechooser.FileSystemView;

import com.obvelio.core.cleanup.CleanupItem;
import com.obvelio.core.cleanup.FileSnapshot;
import com.obvelio.core.cleanup.WriteCheck;
import com.obvelio.core.cleanup.Trash;
import com.obvelio.core.collect.Collector;
import com.obvelio.core.i18n.LanguagePacks;
import com.obvelio.core.i18n.Messages;
import com.obvelio.core.license.LicenseManager;
import com.obvelio.core.license.Product;
import com.obvelio.core.license.UpdateChecker;
import com.obvelio.core.report.Report;
import com.obvelio.core.scan.ArchiveScanner;
import com.obvelio.core.scan.Drives;

/** The ObveLio window: a wizard that collects documents from the chosen sources into a
 *  library folder, then offers to move what is no longer needed to the trash. */
public final class MainApp extends Application {

    /** Files a trial run may handle. */
    private static final int trialLimit = 100;
    /** Oldest product version a license may have been issued for. */
    private static final int minLicenseVersion = 2;

    /** The product this build unlocks; a license for another product is rejected. */
    private static final Product licenseProduct = Product.OBVELIO;

    /** Archive formats offered in the file picker. */
    static final String[] archiveFilters =
            {
                    "*.zip", "*.rar", "*.7z", "*.tar", "*.gz", "*.tgz", "*.bz2", "*.tbz2",
                    "*.tbz", "*.xz", "*.txz", "*.zst", "*.tzst", "*.lz4", "*.lzma", "*.tlz", "*.z", "*.br",
                    "*.sz", "*.cpio", "*.cpgz", "*.ar", "*.deb", "*.arj"
            };

    /** Document formats offered in the file picker; the archive formats are added alongside. */
    private static final String[] documentFilters =
            {
                    "*.pdf", "*.xps", "*.oxps", "*.pub", "*.doc", "*.docx", "*.docm", "*.dot", "*.dotx",
                    "*.odt", "*.rtf", "*.wpd", "*.pages", "*.abw", "*.xls", "*.xlsx", "*.xlsm", "*.xlsb",
                    "*.xlt", "*.xltx", "*.ods", "*.numbers", "*.csv", "*.tsv", "*.ppt", "*.pptx", "*.pptm",
                    "*.pps", "*.ppsx", "*.pot", "*.potx", "*.odp", "*.key", "*.vsd", "*.vsdx", "*.odg",
                    "*.one", "*.txt", "*.md", "*.tex", "*.html", "*.htm", "*.chm", "*.epub", "*.mobi",
                    "*.azw3", "*.azw", "*.fb2", "*.lit", "*.cbz", "*.cbr", "*.djvu"
            };

    /**
     * The two halves of the header's brand text. Each is its own Label with its own style class,
     * so the second half can be styled as an accent.
     */
    private static final String brandHead = "Doc";
    private static final String brandTail = "Attic";
    /**
     * Recipient of the mail link that the header's feedback button builds through openMail.
     */
    private static final String feedbackEmail = "feedback@mail.example";

    /**
     * Read once when the class loads; the window title, footer, report header and update check all
     * use this value.
     */
    private static final String version = readVersion();

    private static String readVersion() {
        // getImplementationVersion reads the Implementation-Version entry of the package's jar
        // manifest. It returns null when the classes are not loaded from a jar that has one.
        final var v = MainApp.class.getPackage().getImplementationVersion();
        // Without a manifest value a fixed fallback is used. Otherwise any "-SNAPSHOT" suffix is
        // removed, so the update comparison and the footer show the plain version number.
        return v == null ? "0.0.1" : v.replace("-SNAPSHOT", "");
    }

    /**
     * Holds each source as an absolute path string. These control fields are final and outlive
     * buildUi, so a rebuilt scene re-parents the same controls and keeps their contents.
     */
    private final ListView<String> sourceList = new ListView<String>();
    /**
     * Library folder as typed. It is trimmed before use in startBuild, snapshotInputs and
     * updateFolderNote, so surrounding blanks never reach Path.of.
     */
    private final TextField outputField = new TextField();
    /** The output field's listener for the folder note of the current build. */
    private ChangeListener<String> folderNoteListener;
    private final TextArea logArea = new TextArea();
    /**
     * Writes into logArea. The same writer is handed to each Collector run and shows the per-run
     * log that buildReport later copies into the report.
     */
    private final LogWriter logger = new LogWriter(logArea);
    private final Label summaryLabel = new Label();
    /**
     * The spinner and activityLabel are visible and managed only between startProgress and
     * stopProgress.
     */
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final Label activityLabel = new Label();

    /**
     * Created on the first startProgress and reused afterwards; it fires refreshElapsed once a
     * second while a run or a trash move is active.
     */
    private Timeline ticker;
    /**
     * System.nanoTime() base for the elapsed clock. nanoTime is used because it never jumps when
     * the wall clock is changed.
     */
    private long startNanos;
    /** What the collector is doing right now, shown next to the elapsed time. Written from the
     *  collector's thread, read on the FX thread. */
    private volatile String activityNote = "";
    private final Label licenseStatus = new Label();
    /** Wrapping labels whose height is recomputed when their width changes. */
    private final List<Label> wrappedLabels = new ArrayList<>();
    /**
     * The run, cancel and free-up buttons live in navBar. updateNavigation decides which of them
     * are visible for the current step.
     */
    private final Button runButton = new Button();
    private final Button cancelButton = new Button();
    private final Button enterLicenseButton = new Button();
    private final Button buyButton = new Button();
    private final Button freeUpButton = new Button();
    /**
     * startTime, endTime, the two snapshots and doneSummary feed buildReport. They are filled by
     * snapshotInputs at the start of a run and markBuildEnded at its end.
     */
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private List<String> sourcesSnapshot = List.of();
    private String outputSnapshot = "";
    private String doneSummary = "";
    /**
     * Rows for the report's action table. addMovedRows adds one per moved or skipped file, and
     * snapshotInputs and resetWizard empty the list.
     */
    private final List<Report.Action> reportRows = new ArrayList<>();
    private final Button saveReportButton = new Button();
    /**
     * Step indexes, used both into pages and stepKeys. showStep marks every index below the
     * current one as done, so the numbers must follow the wizard's order.
     */
    static final int stepChoose = 0;
    private Label taglineLabel;
    static final int stepLibrary = 1;
    static final int stepBuild = 2;
    static final int stepFree = 3;
    static final int stepDone = 4;
    private static final String[] stepKeys = {"ui.wiz.step.choose", "ui.wiz.step.library", "ui.wiz.step.build",
            "ui.wiz.step.free", "ui.wiz.step.done"};
    private final StackPane pageHolder = new StackPane();
    /**
     * One page node per step, in step order. pageHolder's children keep the same order, which
     * showFreeResults relies on when it replaces the stepFree entry by index.
     */
    private final Node[] pages = new Node[stepKeys.length];
    /**
     * Kept across buildUi, so a rebuild after a language change returns to the step that was open.
     */
    private int step = stepChoose;
    /**
     * The breadcrumb row above the pages; showStep clears and refills it on every step change.
     */
    private final HBox stepBar = new HBox(6);
    private final HBox navBar = new HBox(10);
    private final Button backButton = new Button();
    private final Button nextButton = new Button();
    private final Button startOverButton = new Button();
    private final Button saveReportDoneButton = new Button();
    private final Button openLibraryButton = new Button();
    private final Label doneRunLabel = new Label();
    private final Label doneFreeLabel = new Label();
    /**
     * Text for the end page about the trash move. It stays null until a move succeeds, and
     * showDone then falls back to the "nothing freed" message.
     */
    private String freeNote;
    /**
     * True once a run has succeeded. Together with builder and the screening flag, it decides
     * whether the free-up button is enabled.
     */
    private boolean buildDone;
    /**
     * Both lists are only ever replaced with new list objects, never changed in place.
     * startFreeScreen uses reference identity to tell whether a newer run has replaced the lists
     * it screened.
     */
    private List<FileSnapshot> safeItems = List.of();
    private List<CleanupItem> partialItems = List.of();
    /**
     * Set only by a successful run. It is null before the first run, which disables the end page's
     * open-library button.
     */
    private Path libraryPath;
    /** The running collector; null while no run is going on. */
    private volatile Collector builder;
    /**
     * The primary stage, set in start before buildUi. Dialogs use it as their owner, and
     * refreshLicense writes the title to it.
     */
    private Stage stage;
    private HBox licenseBar;
    /**
     * Replaced by recheckLicense after each update check, so license state written by other code
     * is read again.
     */
    private LicenseManager licenseManager = new LicenseManager();
    /**
     * Footer link for the update check. checkForUpdates disables it while a check runs, and
     * resetUpdateLink turns it back.
     */
    private final Hyperlink updateLink = new Hyperlink();
    /** The installed license; null while the program runs as a trial. */
    private LicenseManager.License license;
    /**
     * Vertical and horizontal page padding. buildUi also uses the negated values as the scroll
     * pane's margin.
     */
    private static final double padSmall = 12.0;
    private static final double padLarge = 16.0;
    /** Set when a trial run hit the cap, so entering a license continues the run. */
    private boolean resumePending;
    /** Remembered archive passwords for the current run. */
    private final PasswordMemory passwordStore = new PasswordMemory();
    /** Most rows one list of the results page shows. */
    private static final int listLimit = 2000;

    /**
     * Address the update check reads; checkForUpdates passes it to UpdateChecker.
     */
    static final String updateUrl = "https://updates.example/update.txt";

    /** Most characters a license key may have. */
    static final int licenseMaxLength = 1000;

    /**
     * Startup order matters: logging and setup first, a daemon thread that sweeps old archive temp
     * folders, then the language pack, so that every text buildUi reads is already in the chosen
     * language.
     */
    @Override
    public void start(final Stage primary) {
        AppLog.start(version);
        AppSetup.init();
        final var sweeper = new Thread(ArchiveScanner::cleanupOldTempDirs, "obvelio-temp-sweep");
        // A daemon thread does not keep the JVM running, so closing the window is never held up by
        // an unfinished sweep.
        sweeper.setDaemon(true);
        sweeper.start();
        LanguagePacks.apply();
        this.stage = primary;
        buildUi(primary);
    }

    /**
     * Builds the whole scene from scratch. It runs from start and again from setLanguage, so
     * anything that would pile up across rebuilds (wrapped labels, stage icons, the folder-note
     * listener) is cleared or replaced first.
     */
    private void buildUi(final Stage st) {
        wrappedLabels.clear();
        st.getIcons().clear();
        st.setTitle("ObveLio " + version);
        // The stage gets every icon size that has a resource; a size without a resource is simply
        // not added.
        for (final int size : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            final InputStream icon = getClass().getResourceAsStream("icon-" + size + ".png");
            if (icon != null) {
                st.getIcons().add(new Image(icon));
            }
        }
        sourceList.setId("sources");
        outputField.setId("output");
        runButton.setId("run");
        summaryLabel.setId("summary");
        licenseStatus.setId("licenseStatus");
        enterLicenseButton.setId("enterLicense");
        // Texts are set on every build so that a rebuild after a language change updates buttons
        // that are kept in fields.
        runButton.setText(Messages.get("ui.run"));
        cancelButton.setText(Messages.get("ui.cancel"));
        enterLicenseButton.setText(Messages.get("ui.enterLicense"));
        buyButton.setId("buyLicense");
        buyButton.setText(Messages.get("ui.buy"));
        freeUpButton.setId("freeUpSpace");
        // The free-up button only moves to the results step; showFreeResults builds that page from
        // the current findings.
        freeUpButton.setOnAction(e -> showFreeStep());
        // Applies the localized text and the enabled state before the nav bar exists. The call
        // near the footer repeats this after the build page is set up.
        updateNextButton();

        final var head = new Label(brandHead);
        head.getStyleClass().add("h-title");
        final var tail = new Label(brandTail);
        tail.getStyleClass().add("h-title-accent");
        final var brand = new HBox(0, head, tail);
        brand.setAlignment(Pos.CENTER_LEFT);
        final var feedback = new Button(Messages.get("ui.feedback"));
        // The subject is passed already percent-encoded ("%20" for a space), because openMail puts
        // it into the mailto address unchanged.
        feedback.setOnAction(e -> openMail(feedbackEmail, "ObveLio%20feedback"));
        final var help = new Button(Messages.get("ui.manual"));
        help.setId("help");
        // The manual window gets openBuyPage as a callback, so its buy link opens the same page as
        // the license bar's buy button.
        help.setOnAction(e -> ManualWindow.show(stage, this::openBuyPage));
        final var language = new Button(Messages.languageName(), globeIcon());
        language.setId("language");
        language.setGraphicTextGap(7);
        // The tooltip names the language button in several languages, so it can be found even when
        // the current language cannot be read.
        language.setTooltip(new Tooltip("Language \u00b7 Sprache \u00b7 Langue \u00b7 Idioma \u00b7 \u8a00\u8a9e"));
        language.setOnAction(e -> showLanguageDialog());
        final var siteHint = new Hyperlink(Messages.get("lang.site"), globeIcon());
        siteHint.setId("siteHint");
        siteHint.setGraphicTextGap(6);
        siteHint.setOnAction(e -> openSitePage());
        final boolean showSite = LanguagePacks.showSiteLink();
        // Setting both visible and managed to false hides the link and also frees its space in the
        // header; visible=false alone would leave a gap. The same pair is used throughout.
        siteHint.setVisible(showSite);
        siteHint.setManaged(showSite);
        final var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The logo is decoded at 80×80 with smoothing and then displayed in a 40×40 box.
        final var logo = new ImageView(new Image(getClass().getResourceAsStream("icon-256.png"), 80, 80, true, true));
        logo.setId("brandLogo");
        logo.setFitWidth(40);
        logo.setFitHeight(40);
        logo.setSmooth(true);
        final var header = new HBox(12, logo, brand, spacer, siteHint, feedback, help, language);
        header.setAlignment(Pos.CENTER_LEFT);
        taglineLabel = new Label(Messages.get("ui.tagline"));
        taglineLabel.getStyleClass().add("tagline");
        taglineLabel.setWrapText(true);
        // Registered for the relayout pass at the end of buildUi, which gives wrapping labels a
        // height that fits their current width.
        wrappedLabels.add(taglineLabel);

        // ---- step 1: sources ----------------------------------------------------------------
        sourceList.setPrefHeight(220);
        VBox.setVgrow(sourceList, Priority.ALWAYS);
        sourceList.setPlaceholder(new Label(Messages.get("ui.sources.empty")));
        // Cells are recycled as the list scrolls, so an empty cell must clear its text or it would
        // keep showing a path it showed before.
        sourceList.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(final String item, final boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item);
            }
        });
        final var addFolder = new Button(Messages.get("ui.addFolder"));
        addFolder.setOnAction(e -> {
            final var chooser = new DirectoryChooser();
            chooser.setTitle(Messages.get("ui.addFolder.title"));
            final File dir = chooser.showDialog(st);
            // DirectoryChooser returns null when the dialog is cancelled; nothing is added then.
            if (dir != null) {
                addSource(dir.getAbsolutePath());
            }
        });
        final var addFilesButton = new Button(Messages.get("ui.addFiles"));
        // Files picked here go through addSource one by one, so duplicates are reported the same
        // way as for folders.
        addFilesButton.setOnAction(e -> addFiles(st, Messages.get("ui.addFiles.title"),
                Messages.get("ui.addFiles.filter"), documentFilters));
        final var addDrive = new Button(Messages.get("ui.addDrive"));
        // Drives are offered through a choice dialog, and the chosen entry's path becomes a source
        // like any folder.
        addDrive.setOnAction(e -> pickDrive());
        final var sourceButtons = new HBox(8, addDrive, addFolder, addFilesButton);
        // card stacks its nodes in a padded, styled VBox; kicker and subtitle give the step title
        // and the explanation line.
        final var sourcesCard = card(kicker(Messages.get("ui.step1")),
                subtitle(Messages.get("ui.step1.sub")), sourceList, sourceButtons);

        // ---- step 2: library folder ---------------------------------------------------------
        outputField.setPromptText(Messages.get("ui.output.prompt"));
        final var browse = new Button(Messages.get("ui.browse"));
        browse.setOnAction(e -> {
            final var chooser = new DirectoryChooser();
            chooser.setTitle(Messages.get("ui.browse.title"));
            final File dir = chooser.showDialog(st);
            if (dir != null) {
                outputField.setText(dir.getAbsolutePath());
            }
        });
        final var outputRow = new HBox(8, outputField, browse);
        HBox.setHgrow(outputField, Priority.ALWAYS);
        final var outputNote = subtitle("");
        outputNote.setId("outputNote");
        outputNote.getStyleClass().add("folder-note");
        // A rebuild replaces the previous build's listener, whose note is no longer shown.
        if (folderNoteListener != null) outputField.textProperty().removeListener(folderNoteListener);
        // The listener only forwards the new text; the file system is checked off the FX thread in
        // updateFolderNote.
        folderNoteListener = (o, was, now) -> updateFolderNote(outputNote, now);
        outputField.textProperty().addListener(folderNoteListener);
        // Called once directly, because a rebuild keeps the field's text and the new note label
        // must describe it without waiting for an edit.
        updateFolderNote(outputNote, outputField.getText());
        final var outputCard = card(kicker(Messages.get("ui.step2")), outputRow, outputNote,
                subtitle(Messages.get("ui.step2.sub")));

        // ---- licensing bar ------------------------------------------------------------------
        licenseStatus.setText("");
        // License state is read on every build. A revoked license leaves current() null, and the
        // cancelled message is written first so refreshLicense keeps it instead of the plain trial
        // text.
        license = licenseManager.current();
        if (license == null && licenseManager.wasRevoked()) {
            licenseStatus.setText(Messages.get("ui.license.cancelled", Messages.count(trialLimit)));
        }
        licenseStatus.getStyleClass().add("tagline");
        enterLicenseButton.setOnAction(e -> enterLicense());
        final var licenseSpacer = new Region();
        HBox.setHgrow(licenseSpacer, Priority.ALWAYS);
        buyButton.setOnAction(e -> openBuyPage());
        licenseBar = new HBox(8, licenseStatus, licenseSpacer, buyButton, enterLicenseButton);
        licenseBar.setAlignment(Pos.CENTER_LEFT);
        // Runs after licenseBar exists, because refreshLicense hides the whole bar once a license
        // is in place.
        refreshLicense();

        runButton.getStyleClass().add("primary");
        runButton.setOnAction(e -> startBuild());
        // The run button is enabled only while there is at least one source and the folder text is
        // not blank; both listeners lead to updateRunButton.
        sourceList.getItems().addListener((ListChangeListener<String>) change -> updateRunButton());
        outputField.textProperty().addListener((o, was, now) -> updateRunButton());
        updateRunButton();

        // ---- step 3: progress ---------------------------------------------------------------
        logArea.setEditable(false);
        logArea.setPrefHeight(150);
        summaryLabel.setWrapText(true);
        summaryLabel.getStyleClass().add("summary");
        wrappedLabels.add(summaryLabel);
        cancelButton.setId("cancel");
        cancelButton.setOnAction(e -> {
            // builder is read once into a local, so the null check and the stop call use the same
            // collector. stop only asks it to end; the run then finishes through the task's
            // success handler, which sees wasStopped.
            final var running = builder;
            if (running != null) {
                running.stop();
            }
            // Disabled after one click so repeated clicks do nothing more. setCancelVisible
            // enables it again for the next run.
            cancelButton.setDisable(true);
            summaryLabel.setText(Messages.get("ui.stopping"));
        });
        // Hidden and unmanaged until setCancelVisible(true) at the start of a run.
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);
        spinner.setId("spinner");
        spinner.setMinSize(20, 20);
        spinner.setPrefSize(20, 20);
        spinner.setMaxSize(20, 20);
        spinner.setVisible(false);
        spinner.setManaged(false);
        final var statusRow = new HBox(8, spinner, summaryLabel);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        activityLabel.setId("activity");
        activityLabel.getStyleClass().add("activity");
        // Centre ellipsis keeps both the start and the end of a long path readable when the
        // activity text is shortened.
        activityLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);
        final var progressCard = card(saveReportBar(), statusRow, activityLabel, logArea);
        // The label's maximum width follows the card's width minus a margin, so long activity text
        // gets shortened instead of widening the card.
        activityLabel.maxWidthProperty().bind(progressCard.widthProperty().subtract(34));
        VBox.setVgrow(logArea, Priority.ALWAYS);

        // ---- footer -------------------------------------------------------------------------
        final var versionLabel = new Label(Messages.get("ui.footer", version));
        versionLabel.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
        versionLabel.setId("version");
        updateLink.setId("checkUpdates");
        updateLink.setText(Messages.get("ui.update.check"));
        updateLink.setTooltip(new Tooltip(Messages.get("ui.update.tip")));
        updateLink.setStyle("-fx-font-size:11px;-fx-text-fill:-attic-link;-fx-padding:0 2;");
        updateLink.setOnAction(e -> checkForUpdates());
        // Not focus traversable, so Tab moves between the wizard's controls without stopping in
        // the footer.
        updateLink.setFocusTraversable(false);
        final var dot = new Label("\u00b7");
        dot.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
        final var footer = new HBox(6, versionLabel, dot, updateLink);
        footer.setAlignment(Pos.CENTER);
        freeUpButton.getStyleClass().add("primary");
        // Repeated here so the free-up button's text and state are set again after its primary
        // style class has been added.
        updateNextButton();

        // ---- wizard pages -------------------------------------------------------------------
        final var choosePage = new VBox(14, sourcesCard);
        VBox.setVgrow(sourcesCard, Priority.ALWAYS);
        final var libraryPage = new VBox(14, outputCard);
        final var buildPage = new VBox(14, progressCard);
        VBox.setVgrow(progressCard, Priority.ALWAYS);
        doneRunLabel.setId("doneRun");
        doneRunLabel.getStyleClass().add("summary");
        doneRunLabel.setWrapText(true);
        wrappedLabels.add(doneRunLabel);
        doneFreeLabel.setId("doneFree");
        doneFreeLabel.setWrapText(true);
        wrappedLabels.add(doneFreeLabel);
        saveReportDoneButton.setId("saveReportDone");
        saveReportDoneButton.setText(Messages.get("ui.report.save"));
        saveReportDoneButton.setOnAction(e -> saveReport());
        // Bound, so the end page's save button is enabled and disabled together with the build
        // page's one, which snapshotInputs, markBuildEnded and resetWizard control.
        saveReportDoneButton.disableProperty().bind(saveReportButton.disableProperty());
        openLibraryButton.setId("openLibrary");
        openLibraryButton.setText(Messages.get("ui.wiz.openLibrary"));
        // Opens the library's "documents" subfolder when it exists, else the library folder
        // itself. The button is disabled while libraryPath is null.
        openLibraryButton.setOnAction(e -> openFolder(documentsFolder(libraryPath)));
        final var doneButtons = new HBox(10, saveReportDoneButton, openLibraryButton);
        final var doneCard = card(kicker(Messages.get("ui.wiz.doneTitle")), doneRunLabel, doneFreeLabel, doneButtons);
        final var donePage = new VBox(14, doneCard);
        pages[stepChoose] = choosePage;
        pages[stepLibrary] = libraryPage;
        pages[stepBuild] = buildPage;
        // A placeholder; showFreeResults replaces it with a freshly built results page on each
        // visit.
        pages[stepFree] = new VBox();
        pages[stepDone] = donePage;
        // All pages stay in the StackPane at once. showStep keeps exactly one visible and managed,
        // so the hidden pages take no space.
        pageHolder.getChildren().setAll(pages);
        pageHolder.setPadding(new Insets(padSmall, padLarge, padSmall, padLarge));
        final var scroll = new ScrollPane(pageHolder);
        scroll.setId("pageScroll");
        scroll.getStyleClass().add("page-scroll");
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setFocusTraversable(false);
        // Negative margins pull the scroll pane out into the root's padding, and pageHolder's
        // padding of the same amounts puts the page content back in place, so only the scroll bar
        // moves nearer the window edge.
        VBox.setMargin(scroll, new Insets(-padSmall, -padLarge, -padSmall, -padLarge));
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // ---- wizard navigation --------------------------------------------------------------
        backButton.setId("wizBack");
        backButton.setText(Messages.get("ui.wiz.back"));
        nextButton.setId("wizNext");
        nextButton.setText(Messages.get("ui.wiz.next"));
        nextButton.getStyleClass().add("primary");
        startOverButton.setId("startOver");
        startOverButton.setText(Messages.get("ui.wiz.startOver"));
        // Start over empties the sources and the findings but keeps the library folder text.
        startOverButton.setOnAction(e -> resetWizard());
        // Both buttons get the secondary style class; markSecondary adds it only once.
        for (final var b : List.of(backButton, startOverButton)) {
            markSecondary(b);
        }
        // The start-over button's icon is drawn from an SVG path with a transparent fill, coloured
        // by the icon-red style class.
        final var restart = new SVGPath();
        restart.setContent("M3.5 8a5 5 0 1 0 1.6-3.7M3 2v3.5h3.5");
        restart.setFill(Color.TRANSPARENT);
        restart.getStyleClass().add("icon-red");
        restart.setStrokeWidth(1.6);
        startOverButton.setGraphic(restart);
        startOverButton.setGraphicTextGap(8);
        navBar.setAlignment(Pos.CENTER_LEFT);
        stepBar.setId("stepBar");
        stepBar.setAlignment(Pos.CENTER_LEFT);
        // The Next button's enabled state depends on the source list, so navigation is refreshed
        // on every change to it.
        sourceList.getItems().addListener((ListChangeListener<String>) change -> updateNavigation());

        final var root = new VBox(14, header, taglineLabel, stepBar, scroll, navBar, licenseBar, footer);
        root.setPadding(new Insets(20));
        // Initial window size. setLanguage restores the previous size after a rebuild, because the
        // new scene would otherwise set its own.
        final var scene = new Scene(root, 1040, 780);
        // F1 opens the same manual window as the header's help button.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1),
                () -> ManualWindow.show(stage, this::openBuyPage));

        // Wrapped labels get their height for the current width, so they never clip.
        final Runnable relayout = () -> {
            for (final var label : wrappedLabels) {
                // The sizes are reset to computed first, so prefHeight below is calculated freshly
                // and not taken from a height pinned by an earlier pass.
                label.setMinHeight(Region.USE_COMPUTED_SIZE);
                label.setPrefHeight(Region.USE_COMPUTED_SIZE);
                // The bound maximum width is used when it is finite; otherwise the label's current
                // width. For example, a parent 500 pixels wide gives a maximum of 466, and the
                // label gets the height its text needs at 466 pixels.
                double width = label.getMaxWidth();
                if (width <= 0.0 || width >= Double.MAX_VALUE) {
                    width = label.getWidth();
                }
                // Setting both min and pref height to that value keeps the layout from squeezing a
                // wrapped label below its full text.
                label.setMinHeight(label.prefHeight(width));
                label.setPrefHeight(label.prefHeight(width));
            }
        };
        for (final var label : wrappedLabels) {
            // Only labels that already have a Region parent are bound; labels without one are
            // still resized by the scene-width listener.
            if (label.getParent() instanceof Region parent) {
                // Maximum width is the parent's width less 34 pixels, never below 1, so the width
                // used for wrapping stays positive even while the parent has zero width.
                label.maxWidthProperty().bind(Bindings.createDoubleBinding(
                        () -> Math.max(1.0, parent.getWidth() - 34.0), parent.widthProperty()));
                parent.widthProperty().addListener((o, was, now) -> relayout.run());
            }
            // Deferred with runLater, so the height is measured after the text change has been
            // processed.
            label.textProperty().addListener((o, was, now) -> Platform.runLater(relayout));
        }
        // A change in window width can change how every wrapped label breaks, so all of them are
        // measured again.
        scene.widthProperty().addListener((o, was, now) -> relayout.run());
        // The first pass runs after the stage is shown and the labels have real widths.
        Platform.runLater(relayout);
        scene.getStylesheets().add(getClass().getResource("app.css").toExternalForm());
        st.setScene(scene);
        // Applying CSS before show gives the controls their styled sizes for the first layout.
        scene.getRoot().applyCss();
        st.setMinWidth(900);
        st.setMinHeight(460);
        // Restores the saved step after a rebuild. If that step is stepFree, goToStep rebuilds the
        // results page as well.
        goToStep(step);
        st.show();
    }

    /** Describes the chosen library folder below the field; checked off the FX thread. */
    private void updateFolderNote(final Label note, final String text) {
        // The trimmed text is stored on the label as its user data, and the worker's result is
        // applied only if the user data still matches. A check for text typed earlier that
        // finishes late is therefore dropped.
        final String folder = text == null ? "" : text.trim();
        note.setUserData(folder);
        if (folder.isEmpty()) {
            note.setText("");
            return;
        }
        // Each call starts its own thread, because Files calls on slow or network drives could
        // freeze the window if run on the FX thread.
        final var worker = new Thread(() -> {
            String message;
            try {
                final var path = Path.of(folder);
                // Cases are tried in order: nothing at the path, a path that is not a folder, an
                // existing library (it has .index/hashes), and otherwise an empty or non-empty
                // plain folder.
                if (!Files.exists(path)) {
                    message = Messages.get("ui.folder.new");
                } else if (!Files.isDirectory(path)) {
                    message = Messages.get("ui.folder.file");
                } else if (Files.isRegularFile(path.resolve(".index").resolve("hashes"))) {
                    final long count;
                    try (Stream<String> lines = Files.lines(path.resolve(".index").resolve("hashes"),
                            StandardCharsets.UTF_8)) {
                        // Only non-blank lines are counted. A file with three entries and a
                        // trailing blank line reports 3, and exactly one entry picks the singular
                        // message.
                        count = lines.filter(line -> !line.isBlank()).count();
                    }
                    message = Messages.get(count == 1L ? "ui.folder.library.one" : "ui.folder.library",
                            Messages.count(count));
                } else {
                    final boolean empty;
                    try (Stream<Path> entries = Files.list(path)) {
                        // findAny stops at the first entry, so a large folder is not read in full
                        // just to tell whether it is empty.
                        empty = entries.findAny().isEmpty();
                    }
                    message = Messages.get(empty ? "ui.folder.empty" : "ui.folder.other");
                }
            } catch (final Exception e) {
                // Any failure, such as an unreadable folder or an invalid path string, leaves the
                // note empty, and the write check below is then skipped.
                message = "";
            }
            // A problem found by WriteCheck replaces the message and turns the note red.
            final var problem = message.isEmpty() ? null : WriteCheck.checkWritableAncestor(Path.of(folder));
            final boolean blocked = problem != null;
            final String shown = blocked ? FolderMessages.note(problem) : message;
            Platform.runLater(() -> {
                // Runs on the FX thread; the user-data comparison drops results for text that has
                // since changed.
                if (folder.equals(note.getUserData())) {
                    note.setText(shown);
                    note.setStyle(blocked ? "-fx-text-fill: -attic-error;" : "");
                }
            });
        }, "obvelio-folder-note");
        worker.setDaemon(true);
        worker.start();
    }

    // ---- wizard: visible steps and navigation -----------------------------------------------

    void goToStep(final int target) {
        // The results step is built fresh each time from the current findings; every other step
        // already has its page and is only switched to.
        if (target == stepFree) {
            showFreeResults();
            return;
        }
        showStep(target);
    }

    private void showStep(final int target) {
        // The step is stored before anything else, because updateNavigation at the end reads it.
        step = target;
        if (taglineLabel != null) {
            // The tagline shows only on the first step.
            taglineLabel.setVisible(target == stepChoose);
            taglineLabel.setManaged(target == stepChoose);
        }
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisible(i == target);
            pages[i].setManaged(i == target);
        }
        // The breadcrumb is rebuilt on each step change rather than restyled, so labels and
        // separators are always in sync with the target.
        stepBar.getChildren().clear();
        for (int i = 0; i < stepKeys.length; i++) {
            if (i > 0) {
                final var sep = new Label("\u203a");
                sep.getStyleClass().add("step-sep");
                stepBar.getChildren().add(sep);
            }
            // Steps before the target get a check mark, the rest their number. The int sum runs
            // before the string join, so index 2 gives "3  ". With target 2 the labels read ✓, ✓,
            // 3, 4, 5.
            final String prefix = i < target ? "\u2713 " : i + 1 + "  ";
            final var label = new Label(prefix + Messages.get(stepKeys[i]));
            label.setId("step" + i);
            label.getStyleClass().add(i == target ? "step-current" : i < target ? "step-done" : "step-todo");
            stepBar.getChildren().add(label);
        }
        updateNavigation();
    }

    private void updateNavigation() {
        // building is true exactly while a Collector run is active; builder is cleared in both of
        // the task's end handlers.
        final boolean building = builder != null;
        // The nav bar is filled only on its first call. Because navBar and its buttons are fields,
        // the same children remain after later rebuilds.
        if (navBar.getChildren().isEmpty()) {
            final var grow = new Region();
            HBox.setHgrow(grow, Priority.ALWAYS);
            navBar.getChildren().setAll(backButton, grow, cancelButton, runButton, nextButton, freeUpButton,
                    startOverButton);
        }
        backButton.setDisable(building);
        // Next is offered only on the first step, and only once at least one source is in the
        // list.
        nextButton.setDisable(sourceList.getItems().isEmpty());
        nextButton.setOnAction(e -> goToStep(stepLibrary));

        // Back from the end page returns to the results step, which is rebuilt there; back on the
        // first step and on the results step has no handler.
        switch (step) {
            case stepLibrary -> backButton.setOnAction(e -> goToStep(stepChoose));
            case stepBuild -> backButton.setOnAction(e -> goToStep(stepLibrary));
            case stepDone -> backButton.setOnAction(e -> goToStep(stepFree));
            default -> backButton.setOnAction(null);
        }
        // The visibility rules read as a table: back on library, build and end; cancel on build
        // while running; run on library; next on choose; free-up on build when idle; start-over on
        // end.
        setShown(backButton, step == stepLibrary || step == stepBuild || step == stepDone);
        setShown(cancelButton, step == stepBuild && building);
        setShown(runButton, step == stepLibrary);
        setShown(nextButton, step == stepChoose);
        setShown(freeUpButton, step == stepBuild && !building);
        setShown(startOverButton, step == stepDone);
        // The results page has its own back, move and finish buttons, so the shared bar is hidden
        // there.
        navBar.setVisible(step != stepFree);
        navBar.setManaged(step != stepFree);
    }

    private static void markSecondary(final Button b) {
        // Checking first avoids adding the style class twice when a button is set up again.
        if (!b.getStyleClass().contains("secondary")) b.getStyleClass().add("secondary");
    }

    private static void setShown(final Node n, final boolean shown) {
        n.setVisible(shown);
        n.setManaged(shown);
    }

    // ---- wizard end page: summary and close --------------------------------------------------

    private void showDone() {
        // doneSummary is the run summary stored by markBuildEnded, and freeNote comes from the
        // last trash move.
        doneRunLabel.setText(doneSummary);
        doneFreeLabel.setText(freeNote != null ? freeNote : Messages.get("ui.wiz.noFree"));
        openLibraryButton.setDisable(libraryPath == null);
        goToStep(stepDone);
    }

    /** "Start over" on the end page: the next cleanup starts fresh, nothing carried over. */
    private void resetWizard() {
        // Sources, log, findings, report rows and freeNote are cleared. The library folder text
        // and libraryPath are kept, so the next cleanup can reuse the same library.
        sourceList.getItems().clear();
        logger.clear();
        summaryLabel.setText("");
        safeItems = List.of();
        partialItems = List.of();
        buildDone = false;
        freeNote = null;
        endTime = null;
        reportRows.clear();
        // No run has ended anymore, so both save buttons stay disabled until the next run sets
        // endTime.
        saveReportButton.setDisable(true);
        updateNextButton();
        goToStep(stepChoose);
    }

    /** The library's "documents" subfolder if there is one, else the library itself. */
    private static Path documentsFolder(final Path library) {
        // A null library gives null, and openFolder then returns without doing anything.
        if (library == null) {
            return null;
        }
        final var documents = library.resolve("documents");
        return Files.isDirectory(documents) ? documents : library;
    }

    /** Opens the folder in the system's file manager, off the FX thread. */
    private static void openFolder(final Path folder) {
        // Desktop.open may block while the file manager starts, so it runs on its own daemon
        // thread; any failure is swallowed.
        if (folder == null) return;
        final var t = new Thread(() -> {
            try {
                Desktop.getDesktop().open(folder.toFile());
            } catch (final Exception ignored) {
            }
        }, "obvelio-open");
        t.setDaemon(true);
        t.start();
    }

    private void showLanguageDialog() {
        // A language picker with three numbered steps: pick a pack, install a new one, confirm.
        // The dialog switches its own texts to whichever pack is selected.
        final var dialog = new Dialog<String>();
        dialog.initOwner(stage);
        final URL css = getClass().getResource("app.css");
        // The dialog has its own scene, so the app stylesheet has to be added to its pane
        // separately.
        if (css != null) dialog.getDialogPane().getStylesheets().add(css.toExternalForm());

        final var siteLink = new Hyperlink(Messages.get("lang.site"));
        siteLink.setId("languageSite");
        siteLink.setOnAction(e -> openSitePage());

        final var headRow = new HBox(8, badge(1), globeIcon(), siteLink);
        headRow.setAlignment(Pos.CENTER_LEFT);

        final var headerText = new Label();
        headerText.setWrapText(true);
        headerText.setMaxWidth(440);
        headerText.setStyle("-fx-font-size: 14px;");

        final var headerBox = new VBox(8, headRow, headerText);
        headerBox.setPadding(new Insets(14, 16, 6, 16));
        dialog.getDialogPane().setHeader(headerBox);

        final var languages = new ListView<LanguagePacks.Pack>();
        languages.setId("languages");
        languages.setPrefHeight(200);
        languages.setCellFactory(lv -> new ListCell<LanguagePacks.Pack>() {
            @Override
            protected void updateItem(final LanguagePacks.Pack pack, final boolean empty) {
                super.updateItem(pack, empty);
                setText(empty || pack == null ? null : pack.name());
            }
        });

        final var installed = new Label();
        installed.setWrapText(true);
        installed.getStyleClass().add("summary");
        installed.setMaxWidth(440);

        final var install = new Button(Messages.get("lang.install"), badge(2));
        install.setId("installPack");
        install.setGraphicTextGap(8);

        final var hint = new Label(Messages.get("lang.hint"));
        hint.setWrapText(true);
        hint.getStyleClass().add("tagline");
        hint.setMaxWidth(440);

        final var okType = new ButtonType(Messages.get("lang.use"), ButtonBar.ButtonData.OK_DONE);
        final var cancelType = new ButtonType(Messages.get("lang.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(okType, cancelType);
        // The OK and Cancel buttons exist only after their types are added to the pane, so the
        // lookups must follow addAll.
        final var okButton = (Button) dialog.getDialogPane().lookupButton(okType);
        okButton.setId("useLanguage");
        okButton.setGraphic(badge(3));
        okButton.setGraphicTextGap(8);
        // Each button keeps its own width instead of all taking the widest one's.
        ButtonBar.setButtonUniformSize(okButton, false);
        okButton.setMinWidth(Region.USE_PREF_SIZE);
        final var cancelButton = (Button) dialog.getDialogPane().lookupButton(cancelType);
        ButtonBar.setButtonUniformSize(cancelButton, false);
        cancelButton.setMinWidth(Region.USE_PREF_SIZE);

        /** Re-localizes the dialog in the given language, so a picked pack speaks its own
         *  language right away. */
        final Consumer<String> localize = code -> {
            // Texts come from LanguagePacks.get with an explicit code rather than from Messages,
            // so the dialog can show a pack's language before the app switches to it.
            dialog.setTitle(LanguagePacks.get(code, "lang.title"));
            headerText.setText(LanguagePacks.get(code, "lang.header"));
            install.setText(LanguagePacks.get(code, "lang.install"));
            hint.setText(LanguagePacks.get(code, "lang.hint"));
            okButton.setText(LanguagePacks.get(code, "lang.use"));
            cancelButton.setText(LanguagePacks.get(code, "lang.cancel"));
        };

        // Selecting a pack re-localizes the dialog at once; clearing the selection leaves the
        // texts as they were.
        languages.getSelectionModel().selectedItemProperty().addListener((o, old, now) -> {
            if (now != null) localize.accept(now.code());
        });

        final Runnable reload = () -> {
            // Reload is also called after an install, so the list includes a newly added pack. The
            // app's current language is then selected again.
            languages.getItems().setAll(LanguagePacks.available());
            final var current = Messages.language();
            languages.getItems().stream()
                    .filter(pack -> pack.code().equals(current))
                    .findFirst().ifPresent(pack -> languages.getSelectionModel().select(pack));
        };
        reload.run();
        // When the current language has no pack in the list, nothing is selected and the dialog
        // falls back to English texts.
        if (languages.getSelectionModel().getSelectedItem() == null) localize.accept("en");

        install.setOnAction(e -> {
            final var lang = languages.getSelectionModel().getSelectedItem();
            // The file chooser and any error message use the selected pack's language, or English
            // when nothing is selected.
            final var code = lang == null ? "en" : lang.code();

            final var chooser = new FileChooser();
            chooser.setTitle(LanguagePacks.get(code, "lang.install.title"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    LanguagePacks.get(code, "lang.install.filter"), "*.lang"));
            final var file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file == null) return;
            try {
                // After a successful install the list is reloaded, the new pack is selected, and
                // the confirmation is written in that pack's own language.
                final var added = LanguagePacks.install(file.toPath());
                reload.run();
                languages.getItems().stream()
                        .filter(pack -> pack.code().equals(added.code()))
                        .findFirst().ifPresent(pack -> languages.getSelectionModel().select(pack));
                installed.setText(LanguagePacks.get(added.code(), "lang.installed", added.name()));
            } catch (final LanguagePacks.ForeignPackException e2) {
                // A pack made for another application names that application when it is known;
                // without a name it is reported as invalid, the same as any other failure.
                installed.setText(e2.appName() != null
                        ? LanguagePacks.get(code, "lang.otherApp", e2.appName())
                        : LanguagePacks.get(code, "lang.invalid"));
            } catch (final Exception ex) {
                installed.setText(LanguagePacks.get(code, "lang.invalid"));
            }
        });

        final var installBox = new VBox(10, languages, install, hint, installed);
        installBox.setPrefWidth(460);
        dialog.getDialogPane().setContent(installBox);

        dialog.setResultConverter(button -> {
            final var chosen = languages.getSelectionModel().getSelectedItem();
            // The dialog gives a language code only for the confirm button with a pack selected;
            // cancel or closing yields an empty result, and setLanguage is not called.
            return button == okType && chosen != null ? chosen.code() : null;
        });

        dialog.showAndWait().ifPresent(this::setLanguage);
    }

    private void openBuyPage() {
        try {
            // The address is built from a localized message lowercased with Locale.ROOT; without
            // ROOT, some locales such as Turkish would turn "I" into a dotless "ı" and change the
            // host name. Failures are ignored.
            getHostServices().showDocument("https://" + Messages.get("ui.buy.page").toLowerCase(Locale.ROOT));
        } catch (final Exception ignored) {
        }
    }

    private void openSitePage() {
        try {
            // Same pattern as openBuyPage, with a trailing slash after the host.
            getHostServices().showDocument("https://" + Messages.get("lang.site").toLowerCase(Locale.ROOT) + "/");
        } catch (final Exception ignored) {
        }
    }

    private void addSource(final String source) {
        // Duplicates are detected ignoring case, so a second copy of a path that differs only in
        // letter case is refused with a message instead of being added.
        if (sourceList.getItems().stream().anyMatch(s -> s.equalsIgnoreCase(source))) {
            summaryLabel.setText(Messages.get("ui.alreadyAdded", source));
            return;
        }
        sourceList.getItems().add(source);
    }

    /** Switches the language; the window is rebuilt at once unless a run is going on. */
    void setLanguage(final String code) {
        // The choice is recorded first. When Messages already reports that language there is
        // nothing to rebuild.
        LanguagePacks.select(code);
        if (code.equals(Messages.language())) {
            return;
        }
        // During a run the window is not rebuilt. The alert uses the new language's own texts, and
        // the scene is left as it is.
        if (builder != null) {
            final var alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(stage);
            alert.setTitle(LanguagePacks.get(code, "lang.title"));
            alert.setHeaderText(LanguagePacks.get(code, "lang.restart", LanguagePacks.name(code)));
            alert.setContentText(null);
            localizeButtons(alert, code);
            alert.showAndWait();
            return;
        }
        // Applying the pack before buildUi makes every Messages.get in the rebuild return the new
        // language's texts.
        LanguagePacks.apply();
        // The new scene would resize the stage to its own preferred size, so the current size is
        // saved and put back after the rebuild.
        final double width = stage.getWidth();
        final double height = stage.getHeight();
        buildUi(stage);
        stage.setWidth(width);
        stage.setHeight(height);
    }

    /** A drawn globe icon. */
    private static Node globeIcon() {
        // The globe is drawn as an outline: fill transparent, stroke colour from the icon-navy
        // style class.
        final var glyph = new SVGPath();
        glyph.setContent("M8 1.5a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13"
                + "M1.5 8h13M3.2 4.9h9.6M3.2 11.1h9.6"
                + "M8 1.5c-3.2 2.6-3.2 10.4 0 13M8 1.5c3.2 2.6 3.2 10.4 0 13");
        glyph.setFill(Color.TRANSPARENT);
        glyph.getStyleClass().add("icon-navy");
        glyph.setStrokeWidth(1.3);
        return glyph;
    }

    /** A drawn numbered step marker. */
    private static Node badge(final int digit) {
        // A 16×16 disc with a bold digit; fixed min, pref and max sizes keep it from stretching
        // inside buttons.
        final var disc = new Circle(8);
        disc.getStyleClass().add("badge-disc");
        final var digitLabel = new Text(Integer.toString(digit));
        digitLabel.getStyleClass().add("badge-digit");
        digitLabel.setFont(Font.font("System", FontWeight.BOLD, 10));
        final var badge = new StackPane(disc, digitLabel);
        badge.setMinSize(16, 16);
        badge.setPrefSize(16, 16);
        badge.setMaxSize(16, 16);
        return badge;
    }

    /** Offers the drives to scan; the chosen entry's path part becomes a source. */
    private void pickDrive() {
        final List<String> choices = new ArrayList<>();
        // Each choice reads "path  —  display name  (N GB)". A display name that cannot be read
        // falls back to the path itself.
        for (final File root : Drives.roots()) {
            String shown;
            try {
                shown = FileSystemView.getFileSystemView().getSystemDisplayName(root);
            } catch (final Exception e) {
                shown = root.getPath();
            }
            final var total = root.getTotalSpace();
            // Whole binary gigabytes by integer division; for example 512,000,000,000 bytes shows
            // as 476 GB. Drives under 1 GiB, or with an unknown size of 0, show no size part.
            final var gigabytes = total / (1024L * 1024L * 1024L);
            choices.add(root.getPath() + "  \u2014  " + shown
                    + (gigabytes > 0 ? "  (" + gigabytes + " GB)" : ""));
        }
        final var dialog = new ChoiceDialog<String>(
                choices.isEmpty() ? null : choices.get(0), choices);
        dialog.setTitle(Messages.get("ui.drive.title"));
        dialog.setHeaderText(Messages.get("ui.drive.header"));
        dialog.setContentText(Messages.get("ui.drive.label"));
        localizeButtons(dialog, null);
        // The path is cut off at the first "  —", the separator written above, which recovers the
        // root path exactly as it was added to the list.
        dialog.showAndWait().ifPresent(choice ->
                addSource(choice.substring(0, choice.indexOf("  \u2014"))));
    }

    private void addFiles(final Stage st, final String title, final String label, final String... extensions) {
        final var fc = new FileChooser();
        fc.setTitle(title);
        final List<String> both = new ArrayList<>(Arrays.asList(extensions));
        both.addAll(Arrays.asList(archiveFilters));
        // Four filters in this order: documents and archives together, documents only, archives
        // only, and all files.
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("ui.addFiles.andArchives", label), both),
                new FileChooser.ExtensionFilter(label, Arrays.asList(extensions)),
                new FileChooser.ExtensionFilter(Messages.get("ui.addFiles.archives"), Arrays.asList(archiveFilters)),
                new FileChooser.ExtensionFilter(Messages.get("ui.addFiles.all"), "*.*"));
        final var picked = fc.showOpenMultipleDialog(st);
        // showOpenMultipleDialog returns null when cancelled; each picked file is added through
        // addSource.
        if (picked != null) {
            picked.forEach(f -> addSource(f.getAbsolutePath()));
        }
    }

    private void updateRunButton() {
        // Blank text counts as no folder, matching the trim in startBuild.
        runButton.setDisable(sourceList.getItems().isEmpty()
                || outputField.getText().isBlank());
    }

    // ---- licensing ---------------------------------------------------------------------------

    /** After a license was entered: a trial run that hit the cap is started again. */
    private void resumeAfterLicense() {
        // Resumes only when a capped trial run is pending, a license is now installed and no run
        // is active. The flag is cleared before startBuild, so a second call cannot start a second
        // run.
        if (!resumePending || license == null || builder != null) return;
        resumePending = false;
        startBuild();
        // startBuild can refuse to start (for example when the folder is not writable), in which
        // case builder stays null and no continuation message is logged.
        if (builder != null) {
            logger.append(Messages.get("ui.license.continuing"));
        }
    }

    // ---- the run itself (on a background thread, off the UI) ---------------------------------

    private void startBuild() {
        // The folder is checked for writing before any state changes; a blocked folder shows the
        // explanation window and leaves the wizard as it was.
        final var out = Path.of(outputField.getText().trim());

        final var blocked = WriteCheck.checkWrite(out);
        if (blocked != null) {
            showBlocked(out, blocked);
            return;
        }

        // Sources are copied into a new list here, so edits to the source list during the run do
        // not reach the worker.
        final var sources = sourceList.getItems().stream().map(s -> Path.of(s)).collect(Collectors.toList());

        // Integer.MAX_VALUE means no practical cap for licensed runs; a trial run stops at
        // trialLimit files.
        final var cap = (license != null) ? Integer.MAX_VALUE : trialLimit;

        // Report inputs are taken before the log is cleared and the findings reset, so the report
        // describes this run and not the previous one.
        snapshotInputs();
        logger.clear();
        safeItems = List.of();
        partialItems = List.of();
        buildDone = false;
        updateNextButton();
        summaryLabel.setText(Messages.get("ui.working"));
        runButton.setDisable(true);
        startProgress();

        final var collectorRun = new Collector();
        // The attic.stateDir system property, when set and not blank, redirects the collector's
        // state folder.
        final var stateDir = System.getProperty("attic.stateDir");
        if (stateDir != null && !stateDir.isBlank()) collectorRun.setStateDir(Path.of(stateDir));
        collectorRun.setActivityListener(this::setActivity);
        // Remembered archive passwords are dropped for each new run, so answers from an earlier
        // run are never reused.
        passwordStore.reset();
        collectorRun.setPasswordProvider(this::askArchivePassword);
        // builder is set before goToStep, so updateNavigation shows the cancel button and disables
        // back.
        builder = collectorRun;
        setCancelVisible(true);
        freeNote = null;
        goToStep(stepBuild);

        final var task = new Task<Collector.Result>() {
            @Override
            protected Collector.Result call() throws Exception {
                // Runs on the worker thread with the sources, folder and cap captured above.
                return collectorRun.run(sources, out, logger, cap);
            }
        };

        task.setOnSucceeded(e -> {
            final var result = task.getValue();
            // The summary takes the added, duplicate and skipped counts, with the stopped wording
            // when the run was cancelled.
            var summary = Messages.get(
                    collectorRun.wasStopped() ? "ui.stopped" : "ui.done",
                    result.added(), result.duplicates(), result.skipped());
            // A capped trial run adds how many files remain and a hint to buy a license.
            if (result.hitTrialCap()) {
                summary += "  " + Messages.get("ui.trialCapNote", Messages.count(trialLimit), result.remaining());
                summary += " " + Messages.get("ui.trialCapBuy");
            }
            summaryLabel.setText(summary);
            stopProgress();
            runButton.setDisable(false);
            setCancelVisible(false);
            // builder is cleared before updateNavigation, so the cancel button disappears and the
            // free-up button is shown.
            builder = null;
            updateNavigation();
            libraryPath = out;
            // A stopped run offers nothing to free up.
            safeItems = collectorRun.wasStopped() ? List.of() : new ArrayList<>(collectorRun.freeItems());
            // Files the collector kept are copied the same way, and also emptied when the run was
            // stopped.
            partialItems = collectorRun.wasStopped() ? List.of() : new ArrayList<>(collectorRun.keptItems());
            // The kept list then goes through CleanupItem.prune before it is screened or shown.
            partialItems = CleanupItem.prune(partialItems);
            // Must follow the summary text above, because markBuildEnded stores summaryLabel's
            // text as doneSummary for the report and the end page.
            markBuildEnded();
            updateNavigation();
            buildDone = true;
            updateNextButton();
            // Starts after the finding lists are set, because the screening captures safeItems and
            // partialItems as they are at this moment.
            startFreeScreen();
            // A license entered while the run was still going could not resume it (builder was not
            // null then), so the resume is scheduled here for the next FX pulse.
            resumePending = result.hitTrialCap() && !collectorRun.wasStopped();
            if (resumePending && license != null) {
                Platform.runLater(this::resumeAfterLicense);
            }
        });
        task.setOnFailed(e -> {
            // A failed run leaves buildDone false and libraryPath unchanged, so the free-up step
            // stays unavailable.
            AppLog.error(task.getException());
            summaryLabel.setText(
                    Messages.get("ui.failed", task.getException().getMessage()));
            stopProgress();
            runButton.setDisable(false);
            setCancelVisible(false);
            builder = null;
            updateNavigation();
        });

        final var worker = new Thread(task, "obvelio-build");
        worker.setDaemon(true);
        worker.start();
    }

    /** Asks for an archive's password. Called on the collector's thread: the dialog is shown on
     *  the FX thread and awaited with a latch. A null answer skips the archive. */
    private char[] askArchivePassword(final Path archive, final boolean retry) {
        // A remembered answer is returned without a dialog. lookup gets the retry flag, so a
        // remembered password can be treated differently once the collector reports it wrong.
        final var saved = passwordStore.lookup(archive, retry);
        if (saved != null) return saved.password;

        // Single-element arrays act as mutable holders the FX lambda can write. CountDownLatch's
        // countDown and await give the worker thread a consistent view of what was written.
        final char[][] holder = {null};
        final boolean[] applyToAll = {false};
        final var done = new CountDownLatch(1);

        // The dialog must be created and shown on the FX thread; this worker thread only waits for
        // it.
        Platform.runLater(() -> {
            try {
                final var dialog = new Dialog<char[]>();
                dialog.initOwner(stage);
                dialog.setTitle(Messages.get("ui.zip.title"));
                dialog.setHeaderText(Messages.get(retry ? "ui.zip.wrong" : "ui.zip.header", archive.getFileName()));
                dialog.getDialogPane().setId("archivePassword");

                final var passwordField = new PasswordField();
                passwordField.setId("archivePasswordField");
                passwordField.setPromptText(Messages.get("ui.zip.prompt"));

                // Plain-text twin of the password field, shown when "show" is ticked.
                final var plain = new TextField();
                plain.setId("archivePasswordShown");
                plain.setPromptText(Messages.get("ui.zip.prompt"));
                // Bound both ways, so text typed in either field is the text the result converter
                // reads from passwordField.
                plain.textProperty().bindBidirectional(passwordField.textProperty());
                plain.setVisible(false);
                plain.setManaged(false);

                final var show = new CheckBox(Messages.get("ui.zip.show"));
                show.setId("archivePasswordShow");
                // Switching views moves the focus to the visible field and the caret to its end,
                // so typing continues where it left off.
                show.selectedProperty().addListener((obs, was, isOn) -> {
                    passwordField.setVisible(!isOn);
                    passwordField.setManaged(!isOn);
                    plain.setVisible(isOn);
                    plain.setManaged(isOn);
                    final TextField active = isOn ? plain : passwordField;
                    active.requestFocus();
                    active.end();
                });

                final var all = new CheckBox(Messages.get("ui.zip.all"));
                all.setId("archivePasswordAll");

                // The archive's folder is shown in a smaller, dimmed line above the field, which
                // helps tell apart archives with the same name.
                final var where = new Label(String.valueOf(archive.toAbsolutePath().getParent()));
                where.setId("archivePasswordWhere");
                where.setWrapText(true);
                where.setMaxWidth(420);
                where.setStyle("-fx-opacity: 0.7; -fx-font-size: 0.9em;");

                dialog.getDialogPane().setContent(
                        new VBox(8, where, passwordField, plain, show, all));

                final var unlock = new ButtonType(Messages.get("ui.zip.unlock"), ButtonBar.ButtonData.OK_DONE);
                final var skip = new ButtonType(Messages.get("ui.zip.skip"), ButtonBar.ButtonData.CANCEL_CLOSE);
                dialog.getDialogPane().getButtonTypes().addAll(unlock, skip);
                // Unlock stays disabled while the field is empty, because an empty password is
                // never sent.
                dialog.getDialogPane().lookupButton(unlock)
                        .disableProperty().bind(passwordField.textProperty().isEmpty());
                // Skip and closing the dialog both give null, which the collector treats as
                // skipping this archive.
                dialog.setResultConverter(b -> b == unlock ? passwordField.getText().toCharArray() : null);

                // Focus is requested after the dialog is shown, because a request made before the
                // field is in a showing window has no effect.
                Platform.runLater(passwordField::requestFocus);

                final var answer = dialog.showAndWait().orElse(null);
                // An empty answer is stored as null, so it also means skip.
                holder[0] = (answer == null || answer.length == 0) ? null : answer;
                applyToAll[0] = all.isSelected();
            } finally {
                // In finally, so the waiting worker is released even if building or showing the
                // dialog throws.
                done.countDown();
            }
        });

        try {
            // An interrupt ends the wait, and the interrupt flag is set again so the collector can
            // see it.
            done.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The answer, including a null skip, is remembered together with the apply-to-all tick for
        // later archives in this run.
        passwordStore.remember(archive, holder[0], applyToAll[0]);
        return holder[0];
    }

    // ---- free up the space near the library -------------------------------------------------

    private void updateNextButton() {
        // Disabled until a run has succeeded, while a run is going on, and while a screening is in
        // progress; the "screening" entry in the button's properties map is that flag.
        freeUpButton.setText(Messages.get("ui.wiz.next"));
        freeUpButton.setDisable(!buildDone || builder != null
                || freeUpButton.getProperties().containsKey("screening"));
    }

    private static String trashLabel() {
        return Messages.get(Trash.usesRecycleBin() ? "ui.free.recycleBin" : "ui.free.trash");
    }

    /** Re-checks in the background which findings can still be moved to the trash; those that
     *  cannot are moved to the kept list with the reason. */
    private void startFreeScreen() {
        // The current lists are captured, both for the worker and for the identity check when the
        // result arrives.
        final var safe = safeItems;
        final var partial = partialItems;
        // When nothing can be moved at all, no screening runs and the button state is left as
        // updateNextButton set it.
        if (safe.isEmpty()
                && partial.stream().noneMatch(CleanupItem::movable)) {
            return;
        }
        freeUpButton.setDisable(true);
        // Removed again by either end handler, so the button cannot stay locked after a screening.
        freeUpButton.getProperties().put("screening", Boolean.TRUE);
        final var screen = new Task<ScreenResult>() {
            @Override
            protected ScreenResult call() {
                final var trash = openTrash();
                final List<FileSnapshot> stillSafe = new ArrayList<>();
                final List<CleanupItem> deferred = new ArrayList<>();
                // Each file from safeItems is checked against the trash again; any reason moves it
                // into the kept list with the note "free.skip." plus that reason, which is also
                // its message key.
                for (final var item : safe) {
                    final var reason = skipReason(trash, item.path());
                    if (reason == null) {
                        stillSafe.add(item);
                    } else {
                        deferred.add(new CleanupItem(item.path(), "free.skip." + reason));
                    }
                }
                for (final var item : partial) {
                    // Kept files that are not movable pass through untouched; only movable ones
                    // are checked, and one that now has a reason is replaced by a new item with
                    // that reason's note.
                    final var reason = item.movable() ? skipReason(trash, item.path()) : null;
                    deferred.add(reason == null ? item : new CleanupItem(item.path(), "free.skip." + reason));
                }
                return new ScreenResult(stillSafe, deferred);
            }
        };
        screen.setOnSucceeded(e -> {
            // A newer run's findings are not replaced by this screening.
            if (safeItems == safe && partialItems == partial) {
                // Applied only when safeItems and partialItems are still the lists this screening
                // started from; otherwise a later run has replaced them and the screening result
                // is dropped.
                safeItems = screen.getValue().safeKept();
                partialItems = screen.getValue().partialKept();
            }
            freeUpButton.getProperties().remove("screening");
            updateNextButton();
        });
        screen.setOnFailed(e -> {
            // On failure the lists stay as the run produced them, and the button becomes available
            // again.
            AppLog.error(screen.getException());
            freeUpButton.getProperties().remove("screening");
            updateNextButton();
        });
        final var worker = new Thread(screen, "free-up-screen");
        worker.setDaemon(true);
        worker.start();
    }

    /** Why the file cannot be moved to the trash, or null when it can. */
    private static String skipReason(final Trash trash, final Path path) {
        // A reason from the trash location is checked before one from the file itself, so the
        // trash's reason is the one shown when both apply.
        final var trashReason = trash.reasonToSkip(path);
        if (trashReason != null) return trashReason;
        return Trash.fileReasonToSkip(path);
    }

    /** The system trash, or the folder given by {@code attic.trashDir}. */
    private static Trash openTrash() {
        // The attic.trashDir system property, when set and not blank, sends moved files to that
        // folder instead of the system trash.
        final var override = System.getProperty("attic.trashDir");
        if (override != null && !override.isBlank()) {
            return new Trash(
                    new Trash.Location(Path.of(override)));
        }
        return Trash.system();
    }

    private void showFreeStep() {
        // Only goes through goToStep, so the results page is rebuilt from the current lists.
        goToStep(stepFree);
    }

    /** Builds the results page from the findings of the last run, then shows it. */
    private void showFreeResults() {
        // The page's move action calls back here; an empty tick list never starts a move.
        final var page = freeResultsPage(safeItems, partialItems, libraryPath, marked -> {
            if (!marked.isEmpty()) moveToTrash(marked);
        });
        pages[stepFree] = page;
        // Replaces the child at the same index as in pages, keeping pageHolder's order matched to
        // the step numbers.
        pageHolder.getChildren().set(stepFree, page);
        showStep(stepFree);
    }

    private Node saveReportBar() {
        saveReportButton.setText(Messages.get("ui.report.save"));
        saveReportButton.setId("saveReport");
        saveReportButton.getStyleClass().add("small-button");
        saveReportButton.setTooltip(new Tooltip(Messages.get("ui.report.tip")));
        // The bar is rebuilt by buildUi, and the button keeps its state across a rebuild: disabled
        // unless a run has ended.
        saveReportButton.setDisable(endTime == null);
        saveReportButton.setOnAction(e -> saveReport());
        final var grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        final var bar = new HBox(8, kicker(Messages.get("ui.progress")), grow, saveReportButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    /** Records the run's inputs for the report as the run starts. */
    private void snapshotInputs() {
        // A new run gets a new start time, and its end time stays null until markBuildEnded.
        startTime = ZonedDateTime.now();
        endTime = null;
        // Copied into an unmodifiable list, so later edits of the source list do not change the
        // report.
        sourcesSnapshot = sourceList.getItems().stream().map(String::valueOf).toList();
        outputSnapshot = outputField.getText().trim();
        doneSummary = "";
        reportRows.clear();
        saveReportButton.setDisable(true);
    }

    /** Records the run's end and summary for the report and enables saving it. */
    private void markBuildEnded() {
        // Also enables both save buttons, since endTime now marks a finished run.
        endTime = ZonedDateTime.now();
        doneSummary = summaryLabel.getText();
        saveReportButton.setDisable(false);
    }

    /** Adds one report row per moved or skipped file; a size not known from the draft is -1. */
    private void addMovedRows(final ZonedDateTime when,
                              final List<FileSnapshot> draft,
                              final Trash.Result result) {
        // Sizes are keyed by absolute, normalized path, so a draft path such as "a/./b.pdf" finds
        // the same entry as "a/b.pdf" in the result.
        final Map<Path, Long> bytesBy = new HashMap<>();
        for (final var item : draft) bytesBy.put(item.path().toAbsolutePath().normalize(), item.size());
        for (final Path moved : result.moved()) {
            // A moved file the draft has no size for gets -1.
            reportRows.add(new Report.Action(when, true, moved,
                    bytesBy.getOrDefault(moved.toAbsolutePath().normalize(), -1L), ""));
        }
        for (final Trash.Skipped skipped : result.skipped()) {
            // Skipped files are recorded with their localized reason.
            reportRows.add(new Report.Action(when, false, skipped.path(),
                    bytesBy.getOrDefault(skipped.path().toAbsolutePath().normalize(), -1L),
                    Messages.get("free.skip." + skipped.reason())));
        }
    }

    Report buildReport() {
        // Findings come from the current lists, which after a trash move no longer contain the
        // moved files; those appear only among the actions.
        final var report = new Report("ObveLio " + version, trashLabel());
        report.setRun(startTime, endTime, sourcesSnapshot, outputSnapshot, doneSummary);
        for (final var item : safeItems) {
            report.addFinding(Messages.get("ui.free.groupSafe"), item.path(), item.size(), "");
        }
        for (final var item : partialItems) {
            // Kept items are grouped by whether they are movable, and their description becomes
            // the finding's note.
            report.addFinding(Messages.get(item.movable() ? "ui.free.groupPartial3" : "ui.free.groupStay"),
                    item.path(), item.size(), item.describe());
        }
        report.addActions(reportRows);
        // The whole log text is stored in the report.
        report.setLog(logArea.getText());
        return report;
    }

    /** Asks where to save the report; ".xlsx" unless CSV is chosen. */
    private void saveReport() {
        // The file name's time stamp is the run's end time, or now when no run has ended.
        final var stamp = endTime != null ? endTime : ZonedDateTime.now();
        final var chooser = new FileChooser();
        chooser.setTitle(Messages.get("ui.report.title"));
        final var xlsx = new FileChooser.ExtensionFilter(Messages.get("ui.report.xlsx"), "*.xlsx");
        final var csv = new FileChooser.ExtensionFilter(Messages.get("ui.report.csv"), "*.csv");
        chooser.getExtensionFilters().setAll(xlsx, csv);
        chooser.setSelectedExtensionFilter(xlsx);
        chooser.setInitialFileName(
                Report.fileName("ObveLio", stamp) + ".xlsx");
        final var documents = Path.of(System.getProperty("user.home"), "Documents");
        // Starts in the user's Documents folder when it exists; otherwise the chooser uses its
        // default.
        if (Files.isDirectory(documents)) chooser.setInitialDirectory(documents.toFile());
        final var chosen = chooser.showSaveDialog(stage);
        if (chosen == null) return;
        var path = chosen.toPath();
        final var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // A name without .xlsx or .csv gets the extension of the selected filter: "report" with
        // the CSV filter becomes "report.csv", and "report.txt" with the xlsx filter becomes
        // "report.txt.xlsx".
        if (!name.endsWith(".xlsx") && !name.endsWith(".csv")) {
            path = path.resolveSibling(path.getFileName()
                    + (chooser.getSelectedExtensionFilter() == csv ? ".csv" : ".xlsx"));
        }
        writeReport(path);
    }

    void writeReport(final Path path) {
        try {
            // Both IO and runtime failures are caught below and logged, so a failed save never
            // ends up as an uncaught exception.
            buildReport().write(path);
            logger.append(Messages.get("ui.report.saved", path));
        } catch (final IOException | RuntimeException e) {
            logger.append(Messages.get("ui.report.failed", e.getMessage()));
        }
    }

    /** Moves the marked files to the trash on a background thread. */
    private void moveToTrash(final List<FileSnapshot> draft) {
        // The library folder is captured now, so the move uses the folder of the run that found
        // these files.
        final var out = libraryPath;
        final var what = trashLabel();
        freeUpButton.setDisable(true);
        runButton.setDisable(true);
        summaryLabel.setText(Messages.get("ui.free.working", what));
        startProgress();
        final var mover = new Task<Trash.Result>() {
            @Override
            protected Trash.Result call() {
                // Progress text comes through setActivity. The last argument always answers false,
                // so this move is never cut short from here.
                return openTrash().moveAll(draft, out, MainApp.this::setActivity, () -> false);
            }
        };
        mover.setOnSucceeded(e -> {
            final var result = mover.getValue();
            final var when = ZonedDateTime.now();
            logger.append("");
            // The log gets a time-stamped section listing every moved file and every skipped file
            // with its reason.
            logger.append(Messages.get("log.free.header", when.format(Report.TIME_FORMAT)));
            for (final Path moved : result.moved()) {
                logger.append("  " + Messages.get("log.free.moved", moved));
            }
            for (final Trash.Skipped skipped : result.skipped()) {
                logger.append("  " + Messages.get("log.free.skipped",
                        skipped.path(), Messages.get("free.skip." + skipped.reason())));
            }
            // Summary: the moved count and size if any were moved, the skipped count after two
            // spaces if any were skipped, and "nothing moved" when both are empty. For example, 3
            // moved and 1 skipped gives both parts joined by two spaces.
            var summary = result.moved().isEmpty()
                    ? ""
                    : Messages.get(result.moved().size() == 1 ? "ui.free.done.one" : "ui.free.done",
                    Messages.count(result.moved().size()), Messages.bytes(result.bytes()), what);
            if (!result.skipped().isEmpty()) {
                summary += (summary.isEmpty() ? "" : "  ")
                        + Messages.get("ui.free.skipped", Messages.count(result.skipped().size()));
            }
            if (summary.isEmpty()) summary = Messages.get("ui.free.none");
            summaryLabel.setText(summary);
            logger.append(summary);
            // Report rows are added with the same time stamp as the log section above.
            addMovedRows(when, draft, result);
            final Set<Path> gone = new HashSet<>(result.moved());
            // Moved files are dropped from both lists by comparing each item's absolute normalized
            // path with the moved paths as the trash reports them.
            safeItems = safeItems.stream().filter(it -> !gone.contains(it.path().toAbsolutePath().normalize())).collect(Collectors.toList());
            partialItems = partialItems.stream().filter(it -> !gone.contains(it.path().toAbsolutePath().normalize())).collect(Collectors.toList());
            stopProgress();
            runButton.setDisable(false);
            updateNextButton();
            // The end page gets its own text, with up to eight skipped files listed by name.
            freeNote = doneMessage(result, what);
            showDone();
        });
        mover.setOnFailed(e -> {
            AppLog.error(mover.getException());
            // After a failure the wizard goes back to the build page, where the summary label
            // shows the error.
            summaryLabel.setText(Messages.get("ui.failed", mover.getException().getMessage()));
            stopProgress();
            runButton.setDisable(false);
            updateNextButton();
            goToStep(stepBuild);
        });
        final var worker = new Thread(mover, "obvelio-free");
        worker.setDaemon(true);
        worker.start();
    }

    /** Sort key of a kept item: its reason key, the same in every language. */
    private static String skipKeyOf(final CleanupItem item) {
        // The note holds a message key, so sorting by it gives the same order in every language.
        return item.note();
    }

    /** The results page: three columns side by side (safe to move, movable duplicates, staying),
     *  each with its own list and ticks. */
    private Node freeResultsPage(final List<FileSnapshot> safeRows,
                                 final List<CleanupItem> partialRows,
                                 final Path libraryDir,
                                 final Consumer<List<FileSnapshot>> onMove) {
        // The trash noun is fixed for the page, so every text on it names the same target.
        final var noun = trashLabel();

        final List<CleanupItem> movable = new ArrayList<>();
        final List<CleanupItem> stays = new ArrayList<>();
        for (final var item : partialRows) {
            (item.movable() ? movable : stays).add(item);
        }
        // Kept items are sorted by reason key, then by path string, so files with the same reason
        // stay together.
        final Comparator<CleanupItem> bySkip = Comparator.comparing(MainApp::skipKeyOf)
                .thenComparing(c -> c.path().toString());
        movable.sort(bySkip);
        stays.sort(bySkip);

        // Only rows that can be ticked get an entry. LinkedHashMap keeps insertion order, so the
        // marked list below follows the on-screen order: first column first.
        final Map<Row, BooleanProperty> picked = new LinkedHashMap<>();

        final List<Row> safeEntries = new ArrayList<>();
        final List<Row> movableEntries = new ArrayList<>();
        final List<Row> stayEntries = new ArrayList<>();
        // Each list shows at most listLimit rows. Files past the limit get no row and no tick, so
        // they cannot be moved from this page.
        for (var i = 0; i < safeRows.size() && i < listLimit; i++) {
            final var entry = Row.safeRow(safeRows.get(i));
            safeEntries.add(entry);
            picked.put(entry, new SimpleBooleanProperty(true));
        }
        for (var i = 0; i < movable.size() && i < listLimit; i++) {
            // Not preselected: these files are kept unless the user ticks them.
            final var entry = Row.partialRow(movable.get(i));
            movableEntries.add(entry);
            picked.put(entry, new SimpleBooleanProperty(false));
        }
        // Rows of the third column get no entry in picked, which is what makes their cells show no
        // tick box.
        for (var i = 0; i < stays.size() && i < listLimit; i++) {
            stayEntries.add(Row.partialRow(stays.get(i)));
        }
        // Rows past the limit are summed up in a note at the end of the list.
        final List<Row> safeShown = new ArrayList<>(safeEntries);
        // For example, 2,500 files in safeRows show 2,000 rows plus a note saying 500 more.
        if (safeRows.size() > listLimit) {
            safeShown.add(Row.noteRow(Messages.get("ui.free.keptMore",
                    Messages.count(safeRows.size() - listLimit))));
        }
        final List<Row> movableShown = new ArrayList<>(movableEntries);
        if (movable.size() > listLimit) {
            movableShown.add(Row.noteRow(Messages.get("ui.free.keptMore",
                    Messages.count(movable.size() - listLimit))));
        }
        final List<Row> staysShown = new ArrayList<>(stayEntries);
        if (stays.size() > listLimit) {
            staysShown.add(Row.noteRow(Messages.get("ui.free.keptMore",
                    Messages.count(stays.size() - listLimit))));
        }

        final var heading = new Label();
        heading.setId("freeHeader");
        heading.setStyle("-fx-font-weight: bold;");
        heading.setWrapText(true);

        final var body = new Label(Messages.get("ui.free.body", libraryDir, noun));
        body.setId("freeBody");
        body.setWrapText(true);
        // The explanation under the first column appears only when that column has files.
        body.setVisible(!safeRows.isEmpty());
        body.setManaged(!safeRows.isEmpty());

        final var kept = new Label(Messages.get("ui.free.keptPartial2", noun));
        kept.setId("keptPartial");
        kept.setWrapText(true);
        kept.setVisible(!movable.isEmpty());
        kept.setManaged(!movable.isEmpty());

        final var stayNote = new Label(Messages.get("ui.free.stayNote"));
        stayNote.setId("freeStayNote");
        stayNote.setWrapText(true);
        stayNote.setVisible(!stays.isEmpty());
        stayNote.setManaged(!stays.isEmpty());

        final var moveButton = new Button(Messages.get("ui.free.keptMove", noun));
        moveButton.setId("freeConfirm");
        moveButton.getStyleClass().add("primary");

        final var backButton = new Button(Messages.get("ui.wiz.back"));
        backButton.setId("freeCancel");
        markSecondary(backButton);

        final var nextButton = new Button(Messages.get("ui.wiz.finish"));
        nextButton.setId("freeFinish");
        markSecondary(nextButton);

        // Heading and move button follow the count and size of the ticked rows.
        final Runnable tally = () -> {
            var count = 0L;
            var bytes = 0L;
            for (final var mark : picked.entrySet()) {
                if (!mark.getValue().get()) continue;
                final var row = mark.getKey();
                count++;
                // Unknown sizes (negative values such as -1) count as 0. Ticks with sizes 1000, -1
                // and 500 give count 3 and 1,500 bytes.
                bytes += Math.max(0L, row.safeItem() != null
                        ? row.safeItem().size() : row.partialItem().size());
            }
            heading.setText(Messages.get(count == 1 ? "ui.free.header2.one" : "ui.free.header2",
                    Messages.count(count), Messages.bytes(bytes), noun));
            // Moving is possible only with at least one tick.
            moveButton.setDisable(count == 0);
        };
        // Every tick property reports changes to tally, whether set by a cell's box or by a
        // select-all box.
        picked.forEach((entry, pick) -> pick.addListener((o, was, now) -> tally.run()));

        final var selectAll = new CheckBox(Messages.get("ui.free.all"));
        selectAll.setId("freeAll");
        // Starts ticked to match the first column's preselected rows.
        selectAll.setSelected(true);
        // Affects only the first column's rows and leaves the second column's ticks alone.
        selectAll.setOnAction(e -> safeEntries.forEach(r -> picked.get(r).set(selectAll.isSelected())));
        selectAll.setVisible(!safeRows.isEmpty());
        selectAll.setManaged(!safeRows.isEmpty());

        final var selectKept = new CheckBox(Messages.get("ui.free.all"));
        selectKept.setId("freePartialAll");
        // Sets every second-column row; the null check skips a row that has no entry in picked.
        selectKept.setOnAction(e -> movableEntries.forEach(r -> {
            final var p = picked.get(r);
            if (p != null) p.set(selectKept.isSelected());
        }));
        selectKept.setVisible(!movableEntries.isEmpty());
        selectKept.setManaged(!movableEntries.isEmpty());

        // Each column gets its rows, the shared tick map and the notes and select-all box shown
        // above its list.
        final var col1 = groupColumn("freeSafeHeading", "ui.free.groupSafe",
                "freeList", safeShown, picked, body, selectAll);
        final var col2 = groupColumn("freePartialHeading", "ui.free.groupPartial3",
                "freePartialList", movableShown, picked, kept, selectKept);
        final var col3 = groupColumn("freeStayHeading", "ui.free.groupStay",
                "freeStayList", staysShown, picked, stayNote);
        final var columns = new HBox(12, col1, col2, col3);
        // Called after all three columns are built, because it measures the nodes above each list.
        syncMargins(col1, col2, col3);
        VBox.setVgrow(columns, Priority.ALWAYS);

        // Runs once now to fill the heading before any tick changes.
        tally.run();
        // An empty map means neither the first nor the second column has a row to tick. The
        // heading then tells whether anything was found at all, or only files that must stay.
        if (picked.isEmpty()) {
            heading.setText(partialRows.isEmpty() && safeRows.isEmpty()
                    ? Messages.get("ui.free.nothing")
                    : Messages.get("ui.free.nothingToMove", noun));
            moveButton.setVisible(false);
            moveButton.setManaged(false);
            // "Finish" is then the only way on.
            nextButton.getStyleClass().remove("secondary");
            // With the move button hidden, Finish is styled as the primary action.
            nextButton.getStyleClass().add("primary");
        }
        moveButton.setOnAction(e -> {
            final List<FileSnapshot> marked = new ArrayList<>();
            var markedDuplicates = 0;
            for (final var mark : picked.entrySet()) {
                if (!mark.getValue().get()) continue;
                final var row = mark.getKey();
                if (row.safeItem() != null) marked.add(row.safeItem());
                else {
                    // A kept file is converted to a snapshot for the move and counted, because
                    // those files need the extra confirmation below.
                    marked.add(row.partialItem().toSnapshot());
                    markedDuplicates++;
                }
            }
            // Can only happen if no tick is set, which the disabled move button already prevents.
            if (marked.isEmpty()) return;
            // Ticked kept files need an extra confirmation.
            if (markedDuplicates > 0 && !confirmKeep(stage, markedDuplicates, noun)) {
                // Saying Cancel leaves every tick and control as it was.
                return;
            }
            // The page is locked while the move runs; moveToTrash's success handler then goes to
            // the end page.
            columns.setDisable(true);
            heading.setText(Messages.get("ui.free.working", noun));
            final var spin = new ProgressIndicator();
            spin.setId("freeMoving");
            spin.setPrefSize(20, 20);
            spin.setMaxSize(20, 20);
            heading.setGraphic(spin);
            heading.setGraphicTextGap(10);
            moveButton.setDisable(true);
            backButton.setDisable(true);
            nextButton.setDisable(true);
            onMove.accept(marked);
        });
        // Back returns to the build page, where the free-up button leads here again with a newly
        // built page.
        backButton.setOnAction(e -> goToStep(stepBuild));
        // Finish ends the wizard without moving anything further.
        nextButton.setOnAction(e -> showDone());

        final var grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        final var bar = new HBox(12, backButton, grow, moveButton, nextButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        return new VBox(12, heading, columns, bar);
    }

    /** Gives the last control above each column's list a top margin so that the lists of all
     *  columns start at the same height. */
    private static void syncMargins(final VBox... columns) {
        final List<DoubleBinding> heights = new ArrayList<>();
        final List<Node> markers = new ArrayList<>();
        for (final var column : columns) {
            final var children = column.getChildren();
            // Every child except the last one (the list, which groupColumn always adds last)
            // counts toward the height above the list.
            final var contents = new ArrayList<>(children.subList(0, children.size() - 1));
            final List<Observable> triggers = new ArrayList<>();
            for (final var child : contents) {
                // The height binding depends on each child's layout bounds and managed flag, so it
                // updates when text wraps differently or a node is hidden.
                triggers.add(child.layoutBoundsProperty());
                triggers.add(child.managedProperty());
            }
            final var spacing = column.getSpacing();
            // Height above the list: managed children only, each plus the column spacing.
            heights.add(Bindings.createDoubleBinding(() -> {
                var total = 0.0;
                for (final var child : contents) {
                    if (child.isManaged()) total += child.getLayoutBounds().getHeight() + spacing;
                }
                return total;
            }, triggers.toArray(new Observable[0])));
            // The margin goes on the select-all box just above the list when it is shown, else on
            // the list itself, so the added gap always sits right above the list.
            final var marker = children.size() > 1 ? children.get(children.size() - 2) : null;
            markers.add(marker instanceof CheckBox && marker.isManaged() ? marker : children.get(children.size() - 1));
        }

        final Runnable apply = () -> {
            var target = 0.0;
            // Every column is padded up to the tallest one. With heights 120, 90 and 140 the
            // margins become 20, 50 and 0.
            for (final var size : heights) target = Math.max(target, size.get());
            for (var i = 0; i < markers.size(); i++) {
                // Whole pixels, so the columns do not differ by a fraction.
                final var margin = Math.max(0L, Math.round(target - heights.get(i).get()));
                final var current = VBox.getMargin(markers.get(i));
                // The margin is set only when it changes, which avoids a new layout pass, and the
                // height changes it would trigger, on every update.
                if (current == null || current.getTop() != margin) {
                    VBox.setMargin(markers.get(i), new Insets(margin, 0, 0, 0));
                }
            }
        };
        // Any column's height change reruns the pass for all three columns, since the tallest one
        // can change.
        heights.forEach(size -> size.addListener((o, was, now) -> apply.run()));
        apply.run();
    }

    /** One column of the results page: heading, the given notes and controls, then the list. */
    private static VBox groupColumn(final String headingId, final String headingKey,
                                    final String listId, final List<Row> entries,
                                    final Map<Row, BooleanProperty> picked,
                                    final Node... footer) {
        final var heading = new Label(Messages.get(headingKey));
        heading.setId(headingId);
        heading.setStyle("-fx-font-weight: bold;");
        heading.setWrapText(true);
        heading.setMaxWidth(Double.MAX_VALUE);
        // The list is built from a copy of the rows; the cell factory reads the shared tick map.
        final var list = new ListView<>(FXCollections.observableArrayList(entries));
        list.setId(listId);
        list.setFocusTraversable(true);
        list.setPlaceholder(new Label(Messages.get("ui.free.groupEmpty")));
        list.setCellFactory(lv -> new KeptCell(lv, picked));
        list.setMinWidth(0);
        VBox.setVgrow(list, Priority.ALWAYS);

        final var column = new VBox(8, heading);
        for (final var node : footer) {
            // Wrapping labels may grow to the column's full width and never get shorter than their
            // preferred height, so their text is not clipped.
            if (node instanceof Label wrap) {
                wrap.setMaxWidth(Double.MAX_VALUE);
                wrap.setMinHeight(Region.USE_PREF_SIZE);
            }
            column.getChildren().add(node);
        }
        // The list must be the last child, because syncMargins treats the last child as the list.
        column.getChildren().add(list);
        // Preferred width 0 with ALWAYS grow: the columns share the width equally.
        column.setMinWidth(220);
        // Min width 220 stops a column from getting too narrow to read; below three times that the
        // row of columns is clipped or scrolled instead.
        column.setPrefWidth(0);
        column.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(column, Priority.ALWAYS);
        return column;
    }

    /** Asks before kept files are moved to the trash; "Cancel" is the default. */
    private boolean confirmKeep(final Stage owner, final int count, final String noun) {
        // A two-button dialog on the app stylesheet; only the move button confirms.
        final var dialog = new Dialog<ButtonType>();
        dialog.initOwner(owner);
        final URL css = getClass().getResource("app.css");
        if (css != null) {
            dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
        }
        dialog.setTitle(Messages.get("ui.free.title"));
        final var text = new Label(count == 1 ? Messages.get("ui.free.keptConfirm.one", noun)
                : Messages.get("ui.free.keptConfirm", Messages.count(count), noun));
        text.setId("keptConfirmText");
        text.setWrapText(true);
        text.setMaxWidth(440);
        dialog.getDialogPane().setContent(text);
        final var move = new ButtonType(Messages.get("ui.free.keptMove", noun), ButtonBar.ButtonData.OK_DONE);
        final var cancel = new ButtonType(Messages.get("ui.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(move, cancel);
        final var moveButton = (Button) dialog.getDialogPane().lookupButton(move);
        moveButton.setId("keptConfirm");
        moveButton.getStyleClass().add("primary");
        ButtonBar.setButtonUniformSize(moveButton, false);
        moveButton.setMinWidth(Region.USE_PREF_SIZE);
        // Cancel is the default button, so pressing Enter does not move kept files.
        moveButton.setDefaultButton(false);
        final var cancelButton = (Button) dialog.getDialogPane().lookupButton(cancel);
        cancelButton.setId("keptConfirmCancel");
        cancelButton.setDefaultButton(true);
        // The dialog's result is the pressed button type; closing the window gives no result,
        // which counts as not confirmed.
        return dialog.showAndWait().orElse(null) == move;
    }

    // ---- progress display --------------------------------------------------------------------

    private void startProgress() {
        // Resets the clock and the activity note, then shows the spinner and the label, before the
        // first refresh.
        startNanos = System.nanoTime();
        activityNote = "";
        spinner.setVisible(true);
        spinner.setManaged(true);
        activityLabel.setVisible(true);
        activityLabel.setManaged(true);
        refreshElapsed();
        // The timeline is created once and reused; playFromStart restarts it for each run or move.
        if (ticker == null) {
            ticker = new Timeline(new KeyFrame(Duration.seconds(1), e -> refreshElapsed()));
            ticker.setCycleCount(Timeline.INDEFINITE);
        }
        ticker.playFromStart();
    }

    private void stopProgress() {
        if (ticker != null) {
            ticker.stop();
        }
        // Hiding the label also makes any refreshElapsed still queued from a worker return without
        // changing text.
        spinner.setVisible(false);
        spinner.setManaged(false);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);
        activityLabel.setText("");
    }

    /** Called from the worker threads. */
    private void setActivity(final String note) {
        // Written from the worker thread; the volatile field lets the FX thread see it. Each call
        // queues a refresh, and every refresh reads the newest note.
        this.activityNote = note;
        Platform.runLater(this::refreshElapsed);
    }

    private void refreshElapsed() {
        // Ticks and queued refreshes that arrive after stopProgress are ignored.
        if (!activityLabel.isVisible()) {
            return;
        }
        final String note = this.activityNote;
        // Shows the clock alone or the clock and the note separated by a middle dot.
        activityLabel.setText(note.isEmpty() ? elapsedText() : elapsedText() + "  \u00b7  " + note);
    }

    private String elapsedText() {
        // Whole seconds; Math.max guards against a negative difference. 125 seconds gives "2:05"
        // and 3,725 seconds gives "1:02:05", since hours are shown from one hour on.
        final long seconds = Math.max(0L, (System.nanoTime() - startNanos) / 1000000000L);
        final String clock = seconds >= 3600L
                ? String.format("%d:%02d:%02d", seconds / 3600L, seconds % 3600L / 60L, seconds % 60L)
                : String.format("%d:%02d", seconds / 60L, seconds % 60L);
        return Messages.get("ui.elapsed", clock);
    }

    private void setCancelVisible(final boolean shown) {
        cancelButton.setVisible(shown);
        cancelButton.setManaged(shown);
        if (shown) {
            // A cancel click disables the button, so showing it for a new run enables it again.
            cancelButton.setDisable(false);
        }
    }

    // ---- licensing ---------------------------------------------------------------------------

    /** Drops a license for another product or an old version, then shows the license state. */
    private void refreshLicense() {
        // A license for another product is dropped here, with a message that names this build's
        // product.
        if (license != null && !license.coversProduct(licenseProduct.id())) {
            licenseStatus.setText(Messages.get("ui.license.wrongProduct", licenseProduct.displayName()));
            license = null;
        } else if (license != null && license.versionFor(licenseProduct) < minLicenseVersion) {
            licenseStatus.setText(Messages.get("ui.license.oldVersion",
                    license.versionFor(licenseProduct), minLicenseVersion));
            license = null;
        }
        final boolean licensed = license != null;
        if (licensed) {
            licenseStatus.setText(Messages.get("ui.license.licensed", license.holder()));
        } else if (licenseStatus.getText().isEmpty()) {
            licenseStatus.setText(Messages.get("ui.license.trial", Messages.count(trialLimit)));
        }
        if (stage != null) {
            // The title names the license holder while licensed and is reset when the license is
            // dropped.
            stage.setTitle(licensed
                    ? "ObveLio " + version + "  \u2014  " + Messages.get("ui.title.licensed", license.holder())
                    : "ObveLio " + version);
        }
        if (licenseBar != null) {
            // The buy and enter-key bar is shown only while there is no valid license.
            licenseBar.setVisible(!licensed);
            licenseBar.setManaged(!licensed);
        }
    }

    private void checkForUpdates() {
        // Disabled while the check runs, so a second click cannot start a parallel request.
        updateLink.setDisable(true);
        updateLink.setText(Messages.get("ui.update.checking"));
        final var task = new Task<UpdateChecker.Info>() {
            @Override
            protected UpdateChecker.Info call() throws Exception {
                return new UpdateChecker(updateUrl).fetch();
            }
        };
        task.setOnSucceeded(e -> {
            resetUpdateLink();
            // A successful update check also rechecks the license state, so a revoke is noticed
            // then.
            recheckLicense();
            final var info = task.getValue();
            // The fetched version is compared with this build's; only a newer one offers a
            // download link.
            final boolean newer = UpdateChecker.isNewer(info.version(), version);
            showUpdateResult(newer ? Messages.get("ui.update.available", info.version(), version)
                    : Messages.get("ui.update.latest", version), newer ? info.url() : null);
        });
        task.setOnFailed(e -> {
            AppLog.error(task.getException());
            resetUpdateLink();
            showUpdateResult(Messages.get("ui.update.failed"), null);
        });
        final var worker = new Thread(task, "obvelio-update-check");
        worker.setDaemon(true);
        worker.start();
    }

    private void resetUpdateLink() {
        updateLink.setDisable(false);
        updateLink.setText(Messages.get("ui.update.check"));
        updateLink.setVisited(false);
    }

    /** Reloads the license state; a license revoked in the meantime is dropped. */
    private void recheckLicense() {
        // A new manager reads the license state again.
        licenseManager = new LicenseManager();
        // The license is dropped only when one was held, the manager now reports none, and it says
        // that license was revoked; other cases keep it.
        if (license != null && licenseManager.current() == null && licenseManager.wasRevoked()) {
            license = null;
            licenseStatus.setText(Messages.get("ui.license.cancelled", Messages.count(trialLimit)));
            refreshLicense();
        }
    }

    /** Shows the update check's result; a download button only for an https link. */
    private void showUpdateResult(final String message, final String downloadUrl) {
        final var dialog = new Dialog<ButtonType>();
        dialog.initOwner(stage);
        dialog.setTitle(Messages.get("ui.update.check"));
        dialog.getDialogPane().setId("updateResult");
        final var text = new Label(message);
        text.setId("updateText");
        text.setWrapText(true);
        text.setMaxWidth(420);
        dialog.getDialogPane().setContent(text);
        final var close = new ButtonType(Messages.get("ui.update.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // The download button appears only for an https link; any other address shows the message
        // with just the close button.
        if (downloadUrl != null && downloadUrl.startsWith("https://")) {
            final var get = new ButtonType(Messages.get("ui.update.get"), ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(get, close);
            dialog.getDialogPane().lookupButton(get).setId("updateGet");
            dialog.getDialogPane().lookupButton(close).setId("updateClose");
            // The pressed button type itself is the result, so get can be told apart from close.
            dialog.setResultConverter(bt -> bt);
            dialog.showAndWait().filter(bt -> bt == get).ifPresent(bt -> {
                try {
                    getHostServices().showDocument(downloadUrl);
                } catch (final Exception ignored) {
                }
            });
        } else {
            dialog.getDialogPane().getButtonTypes().add(close);
            dialog.getDialogPane().lookupButton(close).setId("updateClose");
            // Without a download choice the dialog is shown without blocking, as no answer is
            // needed.
            dialog.show();
        }
    }

    /** Translates the dialog's OK and Cancel buttons, in the given language or the current one. */
    private static void localizeButtons(final Dialog<?> dialog, final String code) {
        for (final ButtonType type : dialog.getDialogPane().getButtonTypes()) {
            // Only the standard OK and CANCEL button types are translated; custom button types
            // keep the text they were given.
            final String key = type == ButtonType.OK ? "ui.ok" : type == ButtonType.CANCEL ? "ui.cancel" : null;
            if (key != null && dialog.getDialogPane().lookupButton(type) instanceof Button button) {
                // A null code uses the current language; a given code uses that pack, which
                // setLanguage needs while the app language has not switched yet.
                button.setText(code == null ? Messages.get(key) : LanguagePacks.get(code, key));
            }
        }
    }

    private void enterLicense() {
        final var dialog = new TextInputDialog();
        dialog.setTitle(Messages.get("ui.license.dialogTitle"));
        dialog.setHeaderText(Messages.get("ui.license.dialogHeader"));
        dialog.setContentText(Messages.get("ui.license.dialogLabel"));
        localizeButtons(dialog, null);
        final TextField editor = dialog.getEditor();
        editor.setId("licenseField");
        editor.setPrefColumnCount(40);
        // Every edit, typed or pasted, goes through filterLicenseInput.
        editor.setTextFormatter(new TextFormatter<String>(MainApp::filterLicenseInput));
        // A key that does not validate keeps the dialog open.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            // The filter runs before the dialog's own action handling, so consuming the event
            // keeps the dialog open with the key still in the field.
            final String problem = validateLicense(editor.getText());
            if (problem != null) {
                e.consume();
                showLicenseProblem(dialog, problem);
                editor.requestFocus();
                editor.selectAll();
            }
        });
        // Reached only with a key that passed validation; install can still fail, and its message
        // is shown then.
        dialog.showAndWait().ifPresent(key -> {
            try {
                licenseManager.install(key);
                license = licenseManager.current();
                // The status is cleared so refreshLicense writes fresh text: the holder when
                // licensed, else the trial text.
                licenseStatus.setText("");
                refreshLicense();
                summaryLabel.setText(Messages.get("ui.license.accepted"));
                // A trial run stopped at the cap goes on automatically once the license is
                // accepted.
                resumeAfterLicense();
            } catch (final Exception e) {
                summaryLabel.setText(Messages.get("ui.license.rejected", e.getMessage()));
            }
        });
    }

    /** Keeps only the characters a license key may contain, up to {@link #licenseMaxLength}. */
    static TextFormatter.Change filterLicenseInput(final TextFormatter.Change change) {
        final String typed = change.getText();
        // Only ASCII letters, digits, dot, underscore, equals and hyphen are kept.
        String kept = typed.replaceAll("[^A-Za-z0-9._=-]", "");
        // Room is the maximum minus the text that stays after replacing the changed range. With
        // 998 characters and no selection, pasting "ab-c!d" keeps "ab-cd", then only "ab" fits.
        final int room = licenseMaxLength
                - (change.getControlText().length() - (change.getRangeEnd() - change.getRangeStart()));
        if (kept.length() > room) {
            kept = kept.substring(0, Math.max(0, room));
        }
        if (!kept.equals(typed)) {
            // Caret and anchor move back by the number of removed characters, never before the
            // change's start. In the example above delta is 2 - 6 = -4, which leaves the caret
            // right after "ab".
            final int delta = kept.length() - typed.length();
            change.setText(kept);
            change.setCaretPosition(Math.max(change.getRangeStart(), change.getCaretPosition() + delta));
            change.setAnchor(Math.max(change.getRangeStart(), change.getAnchor() + delta));
        }
        return change;
    }

    /** The problem with the entered key, or null when it is usable. */
    String validateLicense(final String text) {
        // Surrounding whitespace is stripped; null counts as empty.
        final String key = text == null ? "" : text.strip();
        if (key.isEmpty()) {
            return Messages.get("ui.license.err.empty");
        }
        final LicenseManager.License parsed;
        try {
            parsed = licenseManager.parse(key);
        } catch (final RuntimeException e) {
            // A message containing "revoked" maps to the cancelled text; a null message becomes
            // the string "null" and counts as invalid.
            return Messages.get(String.valueOf(e.getMessage()).contains("revoked")
                    ? "ui.license.err.cancelled" : "ui.license.err.invalid");
        }
        // After parsing, the same product and version checks as in refreshLicense apply, so a key
        // refused here would also be refused at startup.
        if (!parsed.coversProduct(licenseProduct.id())) {
            return Messages.get("ui.license.err.wrongProduct", licenseProduct.displayName());
        }
        if (parsed.versionFor(licenseProduct) < minLicenseVersion) {
            return Messages.get("ui.license.err.oldVersion", parsed.versionFor(licenseProduct), minLicenseVersion);
        }
        return null;
    }

    private static void showLicenseProblem(final Dialog<?> owner, final String message) {
        final var alert = new Alert(Alert.AlertType.ERROR);
        // Owned by the license dialog's window, so the alert opens on top of it and not behind it.
        alert.initOwner(owner.getDialogPane().getScene().getWindow());
        alert.setTitle(Messages.get("ui.license.err.title"));
        alert.setHeaderText(Messages.get("ui.license.err.title"));
        alert.setContentText(message);
        alert.getDialogPane().setId("licenseProblem");
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        localizeButtons(alert, null);
        alert.showAndWait();
    }

    private void openMail(final String address, final String subject) {
        try {
            // The subject is used exactly as given; failures to open a mail client are ignored.
            getHostServices().showDocument("mailto:" + address + "?subject=" + subject);
        } catch (final Exception ignored) {
        }
    }

    private static VBox card(final Node... nodes) {
        // A 10-pixel gap between the card's parts and 16 pixels of padding on every side.
        final var box = new VBox(10, nodes);
        box.setPadding(new Insets(16));
        box.getStyleClass().add("card");
        return box;
    }

    private static Label kicker(final String text) {
        final var label = new Label(text);
        label.getStyleClass().add("kicker");
        return label;
    }

    private Label subtitle(final String text) {
        final var label = new Label(text);
        // Every subtitle wraps and is registered for relayout, so it has to be made inside buildUi
        // after wrappedLabels is cleared.
        label.setWrapText(true);
        label.getStyleClass().add("tagline");
        wrappedLabels.add(label);
        return label;
    }

    public static void main(final String[] args) {
        // Hands control to JavaFX, which creates the application and calls start on the FX thread.
        launch(args);
    }

    /** Explains in a modal window why the chosen library folder cannot be used. */
    private void showBlocked(final Path path, final WriteCheck.WriteFailure problem) {
        // The failure's kind and message go to the app log, while the window shows a readable
        // explanation.
        AppLog.warn("folder not usable: " + path + "  (" + problem.kind() + ": " + problem.message() + ")");
        final var window = new Stage();
        window.initOwner(stage);
        // Application-modal with showAndWait, so startBuild returns only after the window is
        // closed, and the wizard stays where it was.
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.get("ui.blocked.title"));
        final var header = new Label(Messages.get("ui.blocked.header"));
        header.setStyle("-fx-font-weight: bold;");
        header.setWrapText(true);
        final var where = new Label(FolderMessages.displayPath(path.toString()));
        where.setWrapText(true);
        final var why = new Label(FolderMessages.explain(problem));
        why.setWrapText(true);
        final var close = new Button(Messages.get("ui.close"));
        close.setId("blockedClose");
        close.getStyleClass().add("primary");
        close.setDefaultButton(true);
        close.setOnAction(e -> window.close());
        final var buttons = new HBox(12, close);
        buttons.setAlignment(Pos.CENTER);
        final var content = new VBox(12, header, where, why, buttons);
        content.setPadding(new Insets(22));
        content.setPrefWidth(520);
        window.setScene(new Scene(content));
        if (stage != null && stage.getScene() != null) {
            // The window reuses the main scene's stylesheets, so it looks the same.
            window.getScene().getStylesheets().setAll(stage.getScene().getStylesheets());
        }
        window.showAndWait();
    }

    /** The end page's note on the trash move, listing at most eight skipped files. */
    private static String doneMessage(final Trash.Result result, final String noun) {
        final var text = new StringBuilder();
        final int moved = result.moved().size();
        // The moved count and size come first, when anything was moved.
        if (moved > 0) {
            text.append(Messages.get(moved == 1 ? "ui.free.done.one" : "ui.free.done",
                    Messages.count(moved), Messages.bytes(result.bytes()), noun));
        }
        final int skipped = result.skipped().size();
        if (skipped > 0) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            // When nothing was moved the list is introduced as "nothing moved"; otherwise with the
            // skipped count.
            text.append(moved == 0 ? Messages.get("ui.free.noneList")
                    : Messages.get(skipped == 1 ? "ui.free.skippedList.one" : "ui.free.skippedList",
                    Messages.count(skipped)));
            int shown = 0;
            for (final Trash.Skipped skip : result.skipped()) {
                // Only eight files are listed; with 12 skipped, eight bullet lines are followed by
                // a line saying 4 more.
                if (shown == 8) {
                    text.append("\n").append(Messages.get("ui.free.keptMore", Messages.count(skipped - shown)));
                    break;
                }
                text.append("\n\u2022 ").append(skip.path().getFileName()).append(" \u2014 ")
                        .append(Messages.get("free.skip." + skip.reason()));
                shown++;
            }
        }
        // No moved and no skipped files gives the "nothing freed" message.
        return text.length() == 0 ? Messages.get("ui.free.none") : text.toString();
    }

    /** One row of a results list: file name, reason or size, and folder, with a tick box bound
     *  to the row's entry in the pick map when it can be moved. */
    private static final class KeptCell extends ListCell<Row> {
        /**
         * One set of controls per cell. updateItem arranges them for the row kind, since a cell is
         * reused for many rows while the list scrolls.
         */
        private final CheckBox tick = new CheckBox();
        private final Region spacer = new Region();
        private final Label title = new Label();
        private final Label reason = new Label();
        private final Label folder = new Label();
        private final VBox texts;
        private final HBox line;
        private final Map<Row, BooleanProperty> picked;
        /**
         * The tick property currently bound to the box. It must be unbound before the cell shows
         * another row, or ticking one row would also change another.
         */
        private BooleanProperty bound;

        KeptCell(final ListView<Row> owner, final Map<Row, BooleanProperty> picked) {
            this.picked = picked;
            title.getStyleClass().add("kept-name");
            reason.getStyleClass().add("kept-why");
            folder.getStyleClass().addAll("kept-folder", "tagline");
            folder.setStyle("-fx-font-size: 0.9em; -fx-opacity: 0.8;");
            folder.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            for (final var wrap : new Label[]{title, reason, folder}) {
                wrap.setWrapText(true);
                wrap.setMinWidth(0);
                wrap.setMaxWidth(Double.MAX_VALUE);
                wrap.setMinHeight(Region.USE_PREF_SIZE);
            }
            // Stands in for the tick box on rows without one, so the text lines up.
            spacer.setMinWidth(18);
            // Same width as the tick box area, so text in rows without a box lines up with rows
            // that have one.
            spacer.setPrefWidth(18);
            texts = new VBox(2, title, reason, folder);
            texts.setMinWidth(0);
            HBox.setHgrow(texts, Priority.ALWAYS);
            line = new HBox(8);
            line.setAlignment(Pos.TOP_LEFT);
            // The row follows the list's width, so long text wraps instead of widening the list.
            final var rowWidth = owner.widthProperty().subtract(44);
            // Preferred and maximum width follow the list's width, so text wraps within it.
            line.prefWidthProperty().bind(rowWidth);
            line.maxWidthProperty().bind(rowWidth);
            line.setMinWidth(0);
            // Preferred width 0 stops the cell itself from asking for more width than the list
            // has.
            setPrefWidth(0);
            setText(null);
        }

        private static void setLabelShown(final Label label, final boolean shown) {
            label.setVisible(shown);
            label.setManaged(shown);
        }

        @Override
        protected void updateItem(final Row row, final boolean empty) {
            super.updateItem(row, empty);
            // The box is always unbound first, for empty cells as well, so no old row's tick stays
            // tied to this cell.
            if (bound != null) {
                tick.selectedProperty().unbindBidirectional(bound);
                bound = null;
            }
            if (empty || row == null) {
                setGraphic(null);
                return;
            }
            // Removed before the new row is set up and added again only for kept files, since the
            // box carries over from the previous row.
            tick.getStyleClass().remove("kept-tick");
            final BooleanProperty pick = picked.get(row);
            // Heading and note rows show one line of text. Headings use the full width; notes keep
            // the spacer so they line up with file names.
            if (row.text() != null || row.note() != null) {
                title.setText(row.text() != null ? row.text() : row.note());
                title.setStyle(row.text() != null ? "-fx-font-weight: bold; -fx-font-size: 1.05em;" : "");
                setLabelShown(reason, false);
                setLabelShown(folder, false);
                line.getChildren().setAll(row.text() != null ? List.of(texts) : List.of(spacer, texts));
            } else {
                final var file = row.path();
                // A root path has no file name, so its full path string is shown instead.
                final var name = file.getFileName();
                title.setText(name == null ? file.toString() : name.toString());
                title.setStyle("-fx-font-weight: bold;");
                // The second line shows the size for a safe file and the reason text for a kept
                // file.
                reason.setText(row.safeItem() != null
                        ? Messages.bytes(row.safeItem().size())
                        : row.partialItem().describe());
                // The folder line is empty for a path without a parent.
                final var parent = file.getParent();
                folder.setText(parent == null ? "" : parent.toString());
                setLabelShown(reason, true);
                setLabelShown(folder, true);
                // A box appears only for rows in the tick map: the first two columns' rows within
                // the list limit.
                if (pick != null) {
                    if (row.partialItem() != null) {
                        tick.getStyleClass().add("kept-tick");
                    }
                    tick.setSelected(pick.get());
                    // The box is set to the property's value and then bound both ways, so ticking
                    // it updates the map and select-all updates the box.
                    tick.selectedProperty().bindBidirectional(pick);
                    bound = pick;
                    line.getChildren().setAll(tick, texts);
                } else {
                    line.getChildren().setAll(spacer, texts);
                }
            }
            setGraphic(line);
        }
    }

    /**
     * The screening's output: files that may still be moved, and everything kept, including files
     * moved out of safeItems with a reason.
     */
    private record ScreenResult(List<FileSnapshot> safeKept,
                                List<CleanupItem> partialKept) {
    }

    /** A row of a results list: a heading text, a safe item, a kept item or a note. */
    private record Row(String text, FileSnapshot safeItem,
                       CleanupItem partialItem, String note) {
        static Row safeRow(final FileSnapshot item) {
            // Each factory fills exactly one component, and path() and the cell use that to tell
            // the kind of row.
            return new Row(null, item, null, null);
        }

        static Row partialRow(final CleanupItem item) {
            return new Row(null, null, item, null);
        }

        static Row textRow(final String text) {
            return new Row(text, null, null, null);
        }

        static Row noteRow(final String text) {
            return new Row(null, null, null, text);
        }

        Path path() {
            // Only item rows have a path; heading and note rows give null.
            return safeItem != null ? safeItem.path()
                    : partialItem != null ? partialItem.path() : null;
        }

        @Override
        public String toString() {
            final var path = path();
            return path != null ? path.toString() : text != null ? text : note;
        }
    }
}
