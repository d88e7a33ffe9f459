/*
 * Runs the main window of a media downloader: it takes a URL, asks an external engine process for
 * its title, formats and playlist entries, and queues downloads in a table that is backed by a
 * database. Text typed or pasted into the URL field goes through `checkValidUrl` and
 * `getSourceJson` on a worker thread, then `parseJSON` on the FX thread, which fills the source
 * combo or opens the playlist dialog. The `downloads` list is shared by the table, the `DbUtil`
 * store and the static `Manager`. Each add or delete updates both the list and the database.
 * `initialize` must run before `onShown`, and `primaryStage` is needed once formats arrive or Exit
 * is chosen.
 */
package ro.weldeno.mediadownloader;

import com.sun.glass.ui.ClipboardAssistance;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloaderController {

    @FXML
    private TextField textFieldUrl;

    @FXML
    private ComboBox<SourceFormat> comboBoxSource;

    @FXML
    private ComboBox<TargetFormat> comboBoxTarget;

    @FXML
    private Hyperlink hyperlinkFolder;

    @FXML
    private Button buttonDownload;

    @FXML
    private TableView<Download> tableProcess;

    @FXML
    private TableColumn<Download, String> cTitle;

    @FXML
    private TableColumn<Download, String> cTarget;

    @FXML
    private TableColumn<Download, Double> cProgress;

    @FXML
    private TableColumn<Download, String> cStatus;

    @FXML
    private TableColumn<Download, String> cSpeed;

    @FXML
    private TableColumn<Download, String> cSize;

    @FXML
    private TableColumn<Download, String> cEta;

    @FXML
    private MenuItem menuItemOpenFolder;

    @FXML
    private MenuItem menuItemExit;

    @FXML
    private Menu menuEdit;

    @FXML
    private Menu menuFile;

    @FXML
    private Menu menuUrl;

    @FXML
    private Menu menuDeleteDownload;

    /**
     * Shared by the window's close request and the Exit menu. While any download runs, a Yes/No
     * prompt is shown, and No consumes the event and returns, so the app keeps running. Otherwise
     * `exitApp` stops downloads, tidies up and ends the JVM, so nothing after this handler ever
     * runs.
     */
    EventHandler<WindowEvent> closingCheck = event -> {
        if (checkForRunningDownloads()) {
            Alert alert = new Alert(AlertType.CONFIRMATION, "Stop all running downloads and exit?", ButtonType.YES, ButtonType.NO);
            alert.setTitle("Media downloading!");
            alert.setHeaderText(null);
            alert.getDialogPane().getScene().getStylesheets().add(this.settings.getThemeFile());
            if (this.settings.playSoundOnProgramAlerts) Sounds.play("Notifications/multiple");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.NO) {
                event.consume();
                return;
            }
        }
        exitApp();
    };

    @FXML
    private MenuItem menuItemOpenFile;

    @FXML
    private MenuItem menuItemDelete;

    @FXML
    private MenuItem menuItemDownload;

    @FXML
    private MenuItem menuItemStopRunning;

    @FXML
    private MenuItem menuItemDownloadUrl;

    @FXML
    private MenuItem menuItemRun;

    @FXML
    private MenuItem menuItemDeleteAllItems;

    @FXML
    private MenuItem menuItemDeleteFromList;

    @FXML
    private MenuItem menuItemDeleteMedia;

    @FXML
    private MenuItem menuItemDeleteDownloadAndMedia;

    @FXML
    private MenuItem menuItemDownloadMultiple;

    @FXML
    private MenuItem menuItemUrlCopy;

    @FXML
    private MenuItem menuItemUrlOpen;

    @FXML
    private MenuItem menuItemAbout;

    @FXML
    private Label labelStatusLeft;

    @FXML
    private Label labelStatusVersion;

    @FXML
    private MenuItem menuItemDownloadLog;

    @FXML
    private AnchorPane downloader;

    /**
     * The last URL text that was validated. `checkValidUrl` compares against it so that the same
     * text is not fetched from the engine twice in a row.
     */
    private String urlText = "";
    private final Clipboard SYSTEM_CLIPBOARD = Clipboard.getSystemClipboard();
    /**
     * Insertion-ordered maps from an engine format key to its menu label. `resetConversionFormats`
     * copies them into the target combo in this exact order.
     */
    private LinkedHashMap<String, String> videoFormats = new LinkedHashMap<>();
    private LinkedHashMap<String, String> audioFormats = new LinkedHashMap<>();
    /**
     * These hold the current target and source choices. `targetFormats` is built once in
     * `initialize`. `sourceFormats` is rebuilt from each fetched JSON.
     */
    private ArrayList<TargetFormat> targetFormats = new ArrayList<>();
    private ArrayList<SourceFormat> sourceFormats = new ArrayList<>();
    /**
     * The one list of downloads. The table shows it, `Manager` receives it, and every add or
     * remove here is paired with a `dbUtil` insert or delete.
     */
    ObservableList<Download> downloads = FXCollections.observableArrayList();
    private Settings settings = new Settings();
    /**
     * True while the update or multiple-URL dialog is open. The clipboard listeners check it, so
     * copying text inside those dialogs does not overwrite the URL field.
     */
    private boolean popupShown = false;
    /**
     * The title from the latest JSON fetch for the text in the URL field. `parseJSON` resets it to
     * null, and `addDownload` uses it only when the URL being added still matches the field.
     */
    private String tempTitle = null;
    /**
     * Created in `initialize` and made static, so other classes can reach the download queue
     * through it.
     */
    public static Manager manager;
    /**
     * Used to bring the window forward when several source formats arrive, and as the source of
     * the synthetic close event in `onMenuExit`.
     */
    Stage primaryStage;
    private javafx.scene.layout.Background background;

    @FXML
    private MenuBar menuBar;
    
    /**
     * This runs before FXML injection, so only the plain dictionaries can be filled here. The
     * combos are built from them later, in `initialize`.
     */
    public DownloaderController() {
        fillAudioDictionary();
        fillVideoDictionary();
    }

    DbUtil dbUtil = new DbUtil();
    public static TableView<Download> table;


    /**
     * Order matters here. Target formats must exist before the combo gets its items and
     * `refreshComboFormats` picks the saved one. Downloads are loaded from the database before
     * `Manager` is built around the same list.
     */
    @FXML
    void initialize() {
        table = tableProcess;
        resetConversionFormats(true, true);
        ObservableList<SourceFormat> sourceFormatsList = FXCollections.observableArrayList(sourceFormats);
        comboBoxSource.setItems(sourceFormatsList);
        // This replaces the items just set with a single "best" entry, because `sourceFormats` is
        // still empty at this point.
        resetSourceFormats();
        ObservableList<TargetFormat> targetFormatsList = FXCollections.observableArrayList(targetFormats);
        comboBoxTarget.setItems(targetFormatsList);
        bindComboFormatShortcuts(comboBoxTarget);
        refreshComboFormats();
        hyperlinkFolder.setText(settings.getDownloadPath());
        bindTableColumns();
        setTableContextMenu();
        downloads.addAll(dbUtil.selectAll());
        tableProcess.refresh();
        manager = new Manager(tableProcess, labelStatusLeft, downloads);
        manager.dbUtil = dbUtil;
        // Each text change plays a short timeline: at 0 ms the source combo drops back to "best",
        // and at 10 ms the URL is validated. Formats from the previous URL are therefore cleared
        // before a new fetch can add its own.
        textFieldUrl.textProperty().addListener((observable, oldValue, newValue) -> {
            KeyFrame kf1 = new KeyFrame(Duration.millis(0), event -> resetSourceFormats()); //does stuff first
            KeyFrame kf2 = new KeyFrame(Duration.millis(10), event -> checkValidUrl()); //does stuff second

            Timeline tl = new Timeline(kf1, kf2);
            Platform.runLater(tl::play);
         });
         // Registered last, because clipboard changes write into `textFieldUrl`, and that needs
         // the listener above already attached.
         monitorClipboard();
    }

    /**
     * Called once the window is visible. It restores the selection, resumes queued downloads,
     * updates the engine on a background thread, pastes a URL from the clipboard, and schedules
     * the install check at 1 s and the program update check at 5 s.
     */
    public void onShown() {
        labelStatusVersion.setText( "yt-dlp version: " + settings.getEngineVersion()  );
        manager.selectLastDownload();
        manager.advanceDownloads();
        // On Windows, `startAccessBridge` waits for its helper process to exit before the steps
        // below run.
        startAccessBridge();
        new Thread( () -> {
            try {
                updateEngine(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        initialPaste();
        KeyFrame kfc = new KeyFrame(Duration.millis(1000), event -> checkForInstall() );
        KeyFrame kfu = new KeyFrame(Duration.millis(5000), event -> checkForUpdates() );
        Timeline timeline = new Timeline(kfc, kfu);
        Platform.runLater(timeline::play);
    }

    /**
     * The engine config file acts as the first-run marker. When it is missing, defaults are
     * written and an install is reported, so this happens once per fresh config.
     */
    void checkForInstall() {
        File configFile = new File(Download.getEngineDirectory(), "yt-dlp.conf");
        if ( ! configFile.exists() ) {
            Utils.writeConfig();
            Utils.reportInstall();
        }
    }

    void checkForUpdates() {
        checkForUpdates(false);
    }

    /**
     * Runs on its own thread. It fetches a JSON document whose "latest" object maps an OS key from
     * `Utils.getOsUpdateString` to an integer build number. A higher number opens the update
     * dialog unless it is at or below `settings.ignoredUpdateVersion`. `forceGUI` overrides that
     * and also reports when no update exists.
     */
    void checkForUpdates(boolean forceGUI) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address =  "https://downloader.example/ro/utile/instrumente/pmd/update.json";
                try {
                    URL url = new URL(address);
                    //Send GET and check response code (200 is OK)
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    // Only a 200 response is read. Any other code, like any exception below, ends
                    // the check silently apart from the stack trace.
                    if (conn.getResponseCode() == 200) {
                        //Reads JSON response
                        StringBuilder sb = new StringBuilder();
                        Scanner scan = new Scanner(url.openStream());
                        while (scan.hasNext()) sb.append(scan.nextLine());
                        scan.close();
                        JSONObject o = new JSONObject(sb.toString());
                        // A missing "latest" key means nothing is shown. A missing OS key throws
                        // `JSONException`, and the catch below absorbs it.
                        if (o.has("latest")) {
                            JSONObject object = o.getJSONObject("latest");
                            int version = object.getInt( Utils.getOsUpdateString() );
                            // newer than the installed build
                            if (version > Settings.VERSION_NUMBER) {
                                // The dialog is built on the FX thread, since this code runs on
                                // the checker's worker thread. For example, with build 5
                                // installed, 7 offered and 7 ignored, nothing shows unless the
                                // check was forced.
                                if (version > settings.ignoredUpdateVersion || forceGUI) Platform.runLater(() -> showUpdateDialogue(o));
                            } else if (forceGUI) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showMessage("Sample Media Downloader is up to date!", "You already have the latest version installed (3.5.2-230327)!", Alert.AlertType.INFORMATION);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Must run on the FX thread. `popupShown` stays true from show until the window is hidden,
     * which pauses clipboard monitoring meanwhile. The controller receives the full JSON and its
     * own stage after `show`.
     */
    void showUpdateDialogue(JSONObject object) {
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/update.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new javafx.scene.image.Image("Icons/media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("New version available");
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            Sounds.play("Notifications/update");
            stage.show();
            popupShown = true;
            UpdateController controller = fxmlLoader.getController();
            controller.setJsonObject(object);
            controller.setStage( stage);
            stage.setOnHidden( windowEvent -> {
                popupShown = false;
            } );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Windows only. If the bundled runtime's `jabswitch.exe` exists, it is run with "/enable". A
     * side thread echoes its output to the console so the pipe keeps draining, while `waitFor`
     * blocks the caller until the process ends.
     */
    void startAccessBridge() {
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Windows) {
            File bridge = new File(Download.getAppDirectory(),"jre/bin/jabswitch.exe" );
            if (bridge.exists()) {
                try {
                    Process p = Runtime.getRuntime().exec(bridge.getAbsolutePath() + " /enable");
                    new Thread( () -> {
                        BufferedReader input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line = null;
                        try {
                            while ((line = input.readLine()) != null) {
                                System.out.println(line);
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }).start();
                    p.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every table row gets its own context menu. The menu is bound to appear only while the row
     * holds a download, so empty rows have none. The Start item's label is recomputed from the
     * selection each time the menu opens.
     */
    void setTableContextMenu() {
        tableProcess.setRowFactory(tableView -> {
            TableRow<Download> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem startItem = new MenuItem("Start" );
            startItem.setOnAction(event -> triggerRowAction(tableView.getSelectionModel().getSelectedItem()  ));
            MenuItem removeItem = new MenuItem("Delete");
            removeItem.setOnAction(event -> {
                dbUtil.delete(tableView.getSelectionModel().getSelectedItem());
                // The database row goes first, while the selected item is still the one to delete.
                // Removing it from the list then changes the selection.
                tableView.getItems().remove(tableView.getSelectionModel().getSelectedItem());
            });
            MenuItem showLog = new MenuItem("Show log");
            showLog.setOnAction( event -> onMenuLog(event) );
            MenuItem copyUrl = new MenuItem("Copy media URL");
            copyUrl.setOnAction( event -> onMenuItemUrlCopy( event) );

            SeparatorMenuItem separator = new SeparatorMenuItem();
            MenuItem clearCompleted = new MenuItem("Clear completed downloads");
            clearCompleted.setOnAction( event -> deleteAllCompleted() );
            rowMenu.setOnShowing(windowEvent -> {
                startItem.setText( getStartItemText() );
            });
            rowMenu.getItems().addAll(startItem, removeItem, showLog, copyUrl, separator, clearCompleted);
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(rowMenu)
                            .otherwise((ContextMenu)null));
            // A double-click on a filled row runs the same start, stop or open action as Enter or
            // the context menu.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    triggerRowAction( row.getItem()  );
                }
            });
            return row;
        });

        // keyboard shortcuts for the downloads table
        tableProcess.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case L:
                    onMenuLog(new ActionEvent() );
                    break;
                case O:
                    onMenuItemUrlOpen( new ActionEvent() );
                    break;
                case SPACE:
                case ENTER:
                    triggerRowAction(tableProcess.getSelectionModel().getSelectedItem()  );
                    break;
                case BACK_SPACE:
                case DELETE:
                    onMenuItemDeleteFromList( new ActionEvent() );
                    break;
                case I:
                    onMenuMediaInfo( new ActionEvent() );
                    break;
                case U:
                    onMenuItemUrlCopy( new ActionEvent() );
                    break;
            }
        });
    }

    /**
     * The stage codes are grouped as in getStartItemText: 1, 7 and 8 start the download, 2, 3 and
     * 9 stop it, and 5 and 6 open the saved file. Any other stage does nothing.
     */
    void triggerRowAction(Download download) {
        if (download == null) return;
        switch (download.getStage()) {
            case Download.STAGE_QUEUED:
            case Download.STAGE_CANCELED:
            case Download.STAGE_ERROR:
                download.startDownload();
                break;
            case Download.STAGE_STARTING:
            case Download.STAGE_DOWNLOADING:
            case Download.STAGE_FETCHING:
                download.stopDownloading();
                break;
            case Download.STAGE_FINISHED:
            case Download.STAGE_IDLE:
                // `onMenuItemOpenFile` reads the table's selection rather than `download`, so this
                // branch opens whichever row is selected.
                onMenuItemOpenFile( new ActionEvent() );
                break;
        }
    }

    /**
     * Reads the selected row with no null check, so it depends on a selection existing while the
     * row menu opens. Any stage outside the grouped cases keeps the default "Start download".
     */
    String getStartItemText() {
        String text = "Start download";
        switch ( tableProcess.getSelectionModel().getSelectedItem().getStage() ) {
            case Download.STAGE_QUEUED:
            case Download.STAGE_CANCELED:
            case Download.STAGE_ERROR:
                text = "Start download";
                break;
            case Download.STAGE_STARTING:
            case Download.STAGE_DOWNLOADING:
            case Download.STAGE_FETCHING:
                text = "Stop download";
                break;
            case Download.STAGE_FINISHED:
            case Download.STAGE_IDLE:
                text = "Open file";
                break;
        }
        return text;
    }

    /**
     * The download is added before the field is cleared. `addDownload(String)` matches the URL
     * against the field text to decide whether `tempTitle` applies. Clearing the field then fires
     * the listener, which disables the button again.
     */
    @FXML
    private void addDownload() {
        addDownload( textFieldUrl.getText() );
        textFieldUrl.setText("");
        // This selects the last row, which is the new download unless the duplicate prompt was
        // declined.
        tableProcess.getSelectionModel().select(tableProcess.getItems().size() - 1);
        tableProcess.requestFocus();
    }

    /**
     * Pastes whatever the clipboard holds and keeps it only if it is a valid URL. The paste fires
     * the text listener, so a valid URL starts a format fetch right away.
     */
    void initialPaste() {
        textFieldUrl.paste();
        UrlValidator urlValidator = new UrlValidator();
        if (!urlValidator.isValid(textFieldUrl.getText() ) ) {
            textFieldUrl.setText("");
        }
    }

    /**
     * Runs from the 10 ms keyframe of the text listener. Unchanged text returns early, so the
     * fetch is not repeated. A change to a valid URL enables downloading and starts a fetch.
     * Anything else disables it.
     */
    @FXML
    private void checkValidUrl() {
        if ( textFieldUrl.getText().equals(urlText) ) {
            return;
        }
        urlText = textFieldUrl.getText();
        UrlValidator urlValidator = new UrlValidator();
        if (urlValidator.isValid(textFieldUrl.getText() ) ) {
            toggleDownloadEnableGui(true);
        } else {
            toggleDownloadEnableGui(false);
        }
    }

    /**
     * The enable path posts its GUI changes with `runLater` and runs `getSourceJson` on a new
     * thread, using the `Task` as a plain `Runnable`. The disable path touches the controls
     * directly, so it expects to be called on the FX thread.
     */
    void toggleDownloadEnableGui(Boolean enableGui) {
        if (enableGui == true) {
            Platform.runLater(() -> {
                resetSourceFormats();
                buttonDownload.setDisable(false);
                menuItemDownloadUrl.setVisible(true);
            });
            new Thread( new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    getSourceJson();
                    return null;
                }
            }).start();
        } else {
            buttonDownload.setDisable(true);
            menuItemDownloadUrl.setVisible(false);
        }
    }

    /**
     * Uses exact string equality, so URLs that differ only in a trailing slash or in letter case
     * count as different.
     */
    private boolean isUrlInList(String urlText) {
        for (Download d : downloads) {
            if (d.getUrl().equals( urlText) ) return true;
        }
        return false;
    }

    /**
     * Shared by the Download button, search and multiple-URL input. A URL already in the list asks
     * before adding. Then the selected source format id and target format build the download,
     * which gets the next list index, is handed to `Manager`, and finally receives its database
     * id.
     */
    private void addDownload(String urlText) {
        // Holder for a value the dialog lambda below must change, since a plain local would have
        // to be effectively final.
        AtomicBoolean canDownload = new AtomicBoolean(true);
        if ( isUrlInList(urlText) )  {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.getDialogPane().getScene().getStylesheets().add(settings.getThemeFile() );
            alert.setTitle("Selected URL already in list");
            alert.setContentText("Download it again?");
            ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);
            ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);
            alert.getButtonTypes().setAll(okButton, noButton);
            if (settings.playSoundOnProgramAlerts) Sounds.play("Notifications/multiple");
            // An empty result skips the lambda, leaving the flag true so the download proceeds.
            // Only a result other than the Yes button blocks it.
            alert.showAndWait().ifPresent(type -> {
                if (type == okButton) {

                } else if (type == noButton) {
                    canDownload.set( false );
                } else {
                    canDownload.set( false );
                }
            });
        }
        if ( ! canDownload.get() ) {
            return;
        }
        SourceFormat sf = comboBoxSource.getSelectionModel().getSelectedItem();
        TargetFormat tf = comboBoxTarget.getSelectionModel().getSelectedItem();
        Download download = new Download(urlText, sf.getFormat_id(), tf.getFormat() );
        // The fetched title belongs to the URL in the field alone.
        if (urlText.equals(textFieldUrl.getText())) download.setTitle(tempTitle);
        // The index is taken before the add, so it equals the download's position. With three
        // downloads, the new one gets index 3.
        download.setListIndex( downloads.size() );
        downloads.add( download );
        manager.advanceDownloads();
        download.setId(dbUtil.insert(download));

    }

    /**
     * Leaves "best" as the only source choice and selects it. That makes the combo always hold a
     * selection, which `addDownload` relies on when it reads the format id.
     */
    private void resetSourceFormats() {
        SourceFormat sf = new SourceFormat("best", "Best source format available");
        comboBoxSource.getItems().clear();
        comboBoxSource.getItems().add(sf);
        comboBoxSource.getSelectionModel().select(sf);
    }

    @FXML
    private void browsePath() {
        Stage stage = (Stage) downloader.getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose download directory");
        directoryChooser.setInitialDirectory( new File(settings.getDownloadPath() ) );
        // A stored folder that no longer exists would make the chooser throw.
        if (!directoryChooser.getInitialDirectory().isDirectory()) directoryChooser.setInitialDirectory(null);
        // Returns null when the dialog is cancelled. In that case the stored path and the link
        // text stay as they were.
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            settings.setDownloadPath(selectedDirectory.getAbsolutePath());
            hyperlinkFolder.setText(settings.getDownloadPath());
        }
    }

    /**
     * Selects the target format whose key equals the saved conversion format. If none matches, the
     * selection is left unchanged.
     */
    private void refreshComboFormats() {
        for (TargetFormat tf : targetFormats) {
            if (tf.getFormat().equals(settings.getConversionFormat()) ) {
                comboBoxTarget.getSelectionModel().select(tf);
            }
        }
    }

    /**
     * Matches by key against this controller's `targetFormats`, and returns null when the key is
     * absent.
     */
    private TargetFormat searchFormat(String formatText) {
        for ( TargetFormat tf : targetFormats) {
            if (tf.getFormat().equals(formatText)) return tf;
        }
        return null;
    }

    /**
     * One-key format shortcuts. The mnemonic letters B, L, K, V, M, G, W, F, A, O and N, plus the
     * digits 4 and 3, each select a format from `targetFormats`. The playlist dialog's combo is
     * bound here too, and gets these same objects.
     */
    private void bindComboFormatShortcuts(ComboBox<TargetFormat> comboBox) {
        comboBox.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case B:
                    comboBox.getSelectionModel().select(searchFormat("webm"));
                    break;
                case L:
                    comboBox.getSelectionModel().select(searchFormat("flv"));
                    break;
                case K:
                    comboBox.getSelectionModel().select(searchFormat("mkv"));
                    break;
                case DIGIT4:
                    comboBox.getSelectionModel().select(searchFormat("mp4"));
                    break;
                case V:
                    comboBox.getSelectionModel().select(searchFormat("avi"));
                    break;
                case DIGIT3:
                    comboBox.getSelectionModel().select(searchFormat("mp3"));
                    break;
                case M:
                    comboBox.getSelectionModel().select(searchFormat("m4a"));
                    break;
                case G:
                    comboBox.getSelectionModel().select(searchFormat("vorbis"));
                    break;
                case W:
                    comboBox.getSelectionModel().select(searchFormat("wav"));
                    break;
                case F:
                    comboBox.getSelectionModel().select(searchFormat("flac"));
                    break;
                case A:
                    comboBox.getSelectionModel().select(searchFormat("aac"));
                    break;
                case O:
                    comboBox.getSelectionModel().select(searchFormat("opus"));
                    break;
                case N:
                    comboBox.getSelectionModel().select(searchFormat("auto"));
                    break;
            }
        });
    }


    /**
     * Keys are the engine's format names, stored as `TargetFormat` keys. Values are the labels the
     * combo shows.
     */
    private void fillVideoDictionary() {
        videoFormats.clear();
        videoFormats.put("webm", "Convert to WebM video (.webm)");
        videoFormats.put("flv", "Convert to Flash video (.flv)");
        videoFormats.put("mkv", "Convert to Matroska video (.mkv)");
        videoFormats.put("mp4", "Convert to MPEG Layer 4 video (.mp4)");
        videoFormats.put("avi", "Convert to AVI video (.avi)");
    }

    private void fillAudioDictionary() {
        audioFormats.clear();
        audioFormats.put("mp3", "Convert to MPEG Layer 3 audio (.mp3)");
        audioFormats.put("vorbis", "Convert to Vorbis audio (.ogg)");
        audioFormats.put("m4a", "Convert to MPEG Layer 4 audio (.m4a)");
        audioFormats.put("wav", "Convert to uncompressed audio (.wav)");
        audioFormats.put("flac", "Convert to Free Lossless Audio Codec (.flac)");
        audioFormats.put("aac", "Convert to Advanced Audio Codec (.aac)");
        audioFormats.put("opus", "Convert to Opus audio (.opus)");
    }

    /**
     * Builds the target list in three blocks: the video entries, the "auto" entry, then the audio
     * entries. The boolean passed to `TargetFormat` is true for video and "auto" and false for
     * audio. With both flags true there are 5 + 1 + 7 = 13 entries. "auto" is added even when both
     * flags are false.
     */
    void resetConversionFormats(boolean video, boolean audio) {
        targetFormats.clear();
        if (video) {
            for (Map.Entry<String, String> entry : videoFormats.entrySet()) {
                targetFormats.add( new TargetFormat(entry.getKey(), entry.getValue(), true) );
            }
        }
        targetFormats.add( new TargetFormat("auto", "Download original video only (no conversion)" ,true));
        if (audio) {
            for (Map.Entry<String, String> entry : audioFormats.entrySet()) {
                targetFormats.add( new TargetFormat(entry.getKey(), entry.getValue(), false) );
            }
        }
    }

    /**
     * On macOS an AWT flavor listener watches the system clipboard. There the text is written back
     * as this program's own contents, then posted to the URL field on the FX thread. Other systems
     * use a JavaFX clipboard callback. Both skip the change when monitoring is off in settings or
     * `popupShown` is set.
     */
    void monitorClipboard() {
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.MacOS) {
            java.awt.datatransfer.Clipboard SYSTEM_CLIPBOARD_OSX = Toolkit.getDefaultToolkit().getSystemClipboard();
            SYSTEM_CLIPBOARD_OSX.addFlavorListener( ( (listener) -> {
                if ( settings.monitorClipboard == false || popupShown) return;
                try {
                    String clipboardText = (String) SYSTEM_CLIPBOARD_OSX.getData(DataFlavor.stringFlavor);
                    SYSTEM_CLIPBOARD_OSX.setContents( new StringSelection(clipboardText), null);
                    Platform.runLater(() -> textFieldUrl.setText( clipboardText ));
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } ));
            return;
        }
        new ClipboardAssistance("SYSTEM") {
            @Override
            public void contentChanged() {
                if ( settings.monitorClipboard == false || popupShown) return;
                // `getString` is used even when only a URL is present, so the field may be set to
                // null text.
                if ( SYSTEM_CLIPBOARD.hasString() || SYSTEM_CLIPBOARD.hasUrl() ) {
                    textFieldUrl.setText( SYSTEM_CLIPBOARD.getString() );
                }
            }
        };
    }

    /**
     * The property names must match getters or properties on `Download`. Status is wrapped in a
     * new property each time, so it is a snapshot that only changes when the table refreshes the
     * cell.
     */
    void bindTableColumns() {
        cTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        cTarget.setCellValueFactory(new PropertyValueFactory<>("target"));
        cSpeed.setCellValueFactory(new PropertyValueFactory<>("speed"));
        cEta.setCellValueFactory(new PropertyValueFactory<>("eta"));
        cSize.setCellValueFactory(new PropertyValueFactory<>("size"));
        cProgress.setCellValueFactory(new PropertyValueFactory<>("percent"));
        cProgress.setCellFactory(ProgressBarTableCell.forTableColumn());
        cStatus.setCellValueFactory(cellData -> new SimpleStringProperty( cellData.getValue().getStatus() ));
        tableProcess.setItems( downloads );
    }

    /**
     * "-J" makes the engine print one JSON document, and "--flat-playlist" lists playlist entries
     * without resolving each one. Stdout lines are joined without separators, and stderr is echoed
     * as it comes. The result is empty when the engine prints nothing.
     */
    public static String fetchJson(String url) throws IOException {
        String commands[] = {Download.getEnginePath(), "--flat-playlist", "-J", "--", url};
        // stderr goes straight to ours, so a full error pipe cannot stall the engine. "--" ends the
        // options, so a URL is never read as one.
        Process process = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer stringBuffer = new StringBuffer();
        String s;
        while ( ( s = stdInput.readLine() ) != null) {
            stringBuffer.append(s);
        }
        // The process is destroyed only after stdout reaches its end, by which point the engine
        // has closed its output.
        process.destroy();
        return stringBuffer.toString();
    }

    /**
     * Runs on a worker thread: the status text and the parsed result are posted to the FX thread,
     * and the fetch itself runs here.
     */
    private void getSourceJson() {
        // The status update is posted to the FX thread and does not delay the fetch below.
        Platform.runLater(() -> {
            labelStatusLeft.setText("Status: Checking url...");
            labelStatusLeft.layout();
        });
        try {
            // The field is read at the moment the fetch starts, which is the URL that
            // `checkValidUrl` just accepted.
            String jsonData = fetchJson( textFieldUrl.getText() );
            Platform.runLater(() -> parseJSON( jsonData ));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the FX thread. It always resets the status and the title first, so a failed or
     * non-JSON fetch leaves no title from an earlier URL. Output must start with "{", and empty
     * engine output is ignored. Any parse or JSON error puts the source combo back to "best".
     */
    void parseJSON(String jsonData) {
        labelStatusLeft.setText("Status: Idle");
        tempTitle = null;
        if ( ! jsonData.startsWith("{") ) return;
        try {
            JSONObject object = new JSONObject(jsonData);
            // The playlist dialog opens only for more than one entry. A playlist holding a single
            // entry is treated like a single media URL.
            if (object.has("title") && object.has("entries") && object.getJSONArray("entries").length() > 1) {
                    showPlaylistDialogue(jsonData);
            }
            if ( object.has("formats") ) {
                extractJsonFormats(jsonData);
                if (object.has("title") ) {
                    tempTitle = object.optString("title", null);
                }
            }
        } catch (Exception ex) {
             resetSourceFormats();
             ex.printStackTrace();
        }
    }

    /**
     * Disabled playlist items are skipped, and each enabled one is added with its own title,
     * folder and target format and stored right away. The report fires once if the list is
     * non-empty, even if every item is disabled. `Manager` is advanced once, after all items are
     * added.
     */
    void addBatchDownloads(ObservableList<PlaylistItem> playlistItems, String targetFolder, TargetFormat targetFormat) {
        if (playlistItems.size() > 0) Utils.reportDownload(Utils.LOG_MULTIPLE);
        for (PlaylistItem playlistItem : playlistItems) {
            if ( ! playlistItem.getEnabled() ) continue;
            Download download = new Download(playlistItem.getUrl(), playlistItem.getTitle(), targetFormat, targetFolder);
            download.setListIndex( downloads.size() );
            downloads.add(download);
            download.setId(dbUtil.insert(download));
        }
        textFieldUrl.setText("");
        manager.advanceDownloads();
    }

    void extractJsonFormats(String jsonData)  {
        // A disabled button means the URL was found invalid after this fetch began, so the
        // now-outdated formats are dropped.
        if (buttonDownload.isDisabled()) return;
        JSONObject object = new JSONObject(jsonData);
        JSONArray formats = object.getJSONArray("formats");
        sourceFormats.clear();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject item = formats.getJSONObject(i);
            sourceFormats.add( new SourceFormat(item) );
        }
        // Reversing puts the last format from the engine's list at the top of the combo, below
        // "best".
        Collections.reverse( sourceFormats ); //elegant way to reverse elements in a list.
        // A single format adds nothing, which leaves "best" as the only choice. With several
        // formats, they are appended after "best", which stays selected, and the window comes to
        // the front with the combo focused.
        if (sourceFormats.size() > 1) Platform.runLater( () -> {
            if (settings.playSoundNotifications && settings.playMultipleSources ) Sounds.play("Multiple");
            for (SourceFormat sourceFormat : sourceFormats) {
                comboBoxSource.getItems().add( sourceFormat);
            }
            primaryStage.toFront();
            comboBoxSource.requestFocus();
            if (settings.expandMultipleSources ) comboBoxSource.show();
        });
    }

    /**
     * Walks the list backwards and stops each running download, saving its new state.
     * `manager.stopRunning` is held true for the whole loop and reset afterwards.
     */
    private void cancelRunningDownloads() {
        manager.stopRunning = true;
        for (int i = downloads.size() - 1; i > -1; i--) {
            Download download = downloads.get(i);
            if (download.isRunning()) {
                download.stopDownloading();
                dbUtil.update(download);
            }
        }
        manager.stopRunning = false;
    }

    /**
     * Completed means the idle or finished stage. The loop goes backwards, so removing an item
     * never shifts an index still to be visited.
     */
    void deleteAllCompleted() {
        for (int i = downloads.size() - 1; i > -1; i--) {
            Download download = downloads.get(i);
            if (download.getStage() == Download.STAGE_IDLE || download.getStage() == Download.STAGE_FINISHED) {
                dbUtil.delete(download);
                downloads.remove(download);
            }
        }
    }

    /**
     * True as soon as one download reports that it is running. Used by the close prompt and the
     * Edit menu.
     */
    private boolean checkForRunningDownloads() {
        for (Download download : downloads) {
            if (download.isRunning()) return true;
        }
        return false;
    }

    /**
     * Uses the same definition of completed as `deleteAllCompleted`, so the "delete completed"
     * menu item is enabled exactly when that method would remove something.
     */
    private boolean checkForCompletedDownloads() {
        for (Download download : downloads) {
            if (download.getStage() == Download.STAGE_IDLE || download.getStage() == Download.STAGE_FINISHED) return true;
        }
        return false;
    }

    /**
     * Exit goes through the same check as closing the window: it asks while downloads run, then
     * exitApp cleans up.
     */
    @FXML
    void onMenuExit(ActionEvent event) {
        closingCheck.handle(new WindowEvent(primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void onMenuStopRunningDownloads(ActionEvent event) {
        cancelRunningDownloads();
    }

    @FXML
    void onMenuDelete(ActionEvent event) {
        deleteAllCompleted();
    }

    /**
     * The dialog is skipped entirely when playlist downloads are turned off in settings. Its
     * controller is given the target formats, the current target and the raw JSON. On hide, a set
     * `trigger` flag queues the chosen items. Otherwise, focus returns to the URL field.
     */
    void showPlaylistDialogue(String jsonData) {
        if ( settings.preventPlaylistDownload ) return;
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/PlaylistDownloader.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.getIcons().add(new javafx.scene.image.Image("Icons/media.png"));
            stage.show();
            PlaylistDownloader playlistDownloader = fxmlLoader.getController();
            playlistDownloader.setStage(stage);
            playlistDownloader.setTargetFormats(targetFormats, comboBoxTarget.getSelectionModel().getSelectedItem());
            playlistDownloader.setJsonData(jsonData);
            bindComboFormatShortcuts(playlistDownloader.comboTargetFormats);
            stage.setOnHidden( windowEvent -> {
                if (playlistDownloader.trigger) {
                    textFieldUrl.setText("");
                    addBatchDownloads( playlistDownloader.getPlaylistItems(), playlistDownloader.getTargetFolder(), playlistDownloader.getTargetFormat());
                } else {
                    textFieldUrl.requestFocus();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @FXML
    void onMenuEditConfiguration(ActionEvent event) {
        try {
            openDesktopFile( Download.getConfigPath()  );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Yes, the config file is rewritten with defaults and opened. Closing or No leaves it
     * untouched.
     */
    @FXML
    void onMenuResetConfiguration(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.getDialogPane().getScene().getStylesheets().add(settings.getThemeFile() );
        alert.setTitle("Reset engine configuration?");
        alert.setContentText("File yt-dlp.conf will be reset to program defaults! Are you sure?");
        ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(okButton, noButton);
        if (settings.playSoundOnProgramAlerts) Sounds.play("Notifications/multiple");
        alert.showAndWait().ifPresent(type -> {
            if (type == okButton) {
                Utils.writeConfig();
                openDesktopFile( Download.getConfigPath()  );
            }
        });
    }

    @FXML
    void onMenuReadManual(ActionEvent event) {
        try {
            // The engine's help text comes back joined with "\n". It is turned into "\r\n" line
            // endings before being saved to the manual path and opened.
            String manualText = getInfoFromEngine("--help").replaceAll( "\n", "\r\n"  );
            BufferedWriter writer = new BufferedWriter(new FileWriter(  Download.getManualPath()  ) );
            writer.write( manualText );
            writer.close();
            openDesktopFile(  Download.getManualPath()  );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuSupported(ActionEvent event) {
        try {
            String supported = getInfoFromEngine("--list-extractors");
            // Empty engine output means no window is opened.
            if (supported.length() < 1) return;
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/supported.fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new Image( "Icons/media.png") );
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Supported services");
            stage.setScene(new Scene(root1));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            SupportedController sc = fxmlLoader.getController();
            sc.setServices(supported);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuOptions(ActionEvent event) {
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/options.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Program options");
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            OptionsController controller = fxmlLoader.getController();
            controller.stage = stage;
            controller.parentScene = buttonDownload.getScene();
            // Options are read back when the dialog closes, so `Manager` and the folder link see
            // any new settings.
            stage.setOnHidden( windowEvent -> {
                settings.load();
                manager.refreshSettings();
                hyperlinkFolder.setText(settings.getDownloadPath());
            }  );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuItemSearch(ActionEvent event) {
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/search.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Search");
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            SearchController controller = fxmlLoader.getController();
            controller.stage = stage;
            stage.setOnHidden( windowEvent -> {
                // The chosen result goes through `addDownload(String)`. Its URL differs from the
                // field text, so no `tempTitle` is attached.
                if (controller.trigger) addDownload(controller.selected.getUrl());
            }  );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuUpdate(ActionEvent event) {
        // `showAlert` is true here, so the result is reported even when the engine is already up
        // to date.
        new Thread( () -> {
            try {
                updateEngine(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @FXML
    void onMenuOpenHomePage(ActionEvent event) {
        Utils.openWebpage("https://github.com/yt-dlp/yt-dlp/");
    }

    @FXML
    void onMenuOpenYoutube(ActionEvent event) {
        Utils.openWebpage("https://youtube.com/");
    }

    @FXML
    void onMenuItemMorePrograms(ActionEvent event) {
        Utils.openWebpage("http://www.downloader.example/en/scripts/");
    }

    @FXML
    void onMenuShortcuts(ActionEvent event) {
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/shortcuts.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Keyboard shortcuts");
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            ShortcutsController controller = fxmlLoader.getController();
            controller.stage = stage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuDownloadMultiple(ActionEvent event) {
        try {
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/multiple.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Download multiple URL's");
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            popupShown = true;
            MultipleController controller = fxmlLoader.getController();
            controller.setStage(stage);
            // `popupShown` is cleared before the lines are added. Each line is then added on its
            // own and may raise its own duplicate prompt.
            stage.setOnHidden( windowEvent -> {
                popupShown = false;
                if (controller.trigger) {
                    for (String line : controller.lines) {
                        addDownload(line);
                    }
                }
            }  );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A setting decides whether clicking the folder link opens the folder or lets the user pick
     * another one.
     */
    @FXML
    void onHyperlinkClick(ActionEvent event) {
        if (settings.openFolderOnHyperlink) {
            openDesktopFile(settings.getDownloadPath());
        } else {
            browsePath();
        }
    }

    @FXML
    void onMenuOpenMediaFolder(ActionEvent event) {
        openDesktopFile(settings.getDownloadPath());
    }

    /**
     * On Linux the path goes straight to `xdg-open`. Elsewhere `Desktop.open` runs on the FX
     * thread. If it fails on Windows, the "Open with" chooser is started, or Notepad for ".conf"
     * files. On other systems without desktop support nothing happens.
     */
    static void openDesktopFile(String path) {
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Linux) {
            String[] command = {"xdg-open", path };
            try {
                Runtime.getRuntime().exec( command );
            } catch (IOException ex) {
                Utils.showMessage("Error!", ex.getMessage(), AlertType.ERROR);
                ex.printStackTrace();
            }
            return;
        }
        if (Desktop.isDesktopSupported()) {
            Platform.runLater( () -> {
                try {
                    Desktop.getDesktop().open(new File( path ) );
                } catch (Exception e) {
                    Utils.showMessage("Error!", e.getMessage(), AlertType.ERROR);
                    e.printStackTrace();
                    // With no program for the file, Windows is asked to offer one.
                    if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Windows) {
                        String[] command = {"RUNDLL32.EXE", "SHELL32.DLL,OpenAs_RunDLL", path};
                        if (path.toLowerCase().endsWith(".conf")) command = new String[] {"NOTEPAD.EXE", path};
                        try {
                            Runtime.getRuntime().exec(command);
                        } catch (IOException ex) {
                            Utils.showMessage("Error!", ex.getMessage(), AlertType.ERROR);
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Toggles the selected download: a running one is stopped, and any other stage is started.
     */
    @FXML
    void onMenuItemRun(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            if (download.isRunning()) {
                download.stopDownloading();
            } else {
                download.startDownload();
                tableProcess.requestFocus();
            }
        }
    }

    @FXML
    void onMenuMediaInfo(ActionEvent event) {
        try {
            Download download = tableProcess.getSelectionModel().getSelectedItem();
            if (download == null) return;
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/mediaInfo.fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png") );
            stage.initModality(Modality.APPLICATION_MODAL);
            // The title takes the download's stored title. The controller gets the URL and stage
            // before the window is shown.
            stage.setTitle("Nedia info for: " + download.getTitle() );
            stage.setScene(new Scene(root1));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            MediaInfoController c = fxmlLoader.getController();
            c.url = download.getUrl();
            c.stage = stage;
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuLog(ActionEvent event) {
        try {
            Download download = tableProcess.getSelectionModel().getSelectedItem();
            if (download == null) return;
            // load your FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ro/weldeno/mediadownloader/fxml/logViewer.fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add( new javafx.scene.image.Image("Icons/media.png") );
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Log for " + download.getTitle());
            stage.setScene(new Scene(root1));
            stage.getScene().getStylesheets().add(settings.getThemeFile() );
            stage.show();
            LogViewerController lc = fxmlLoader.getController();
            lc.setDownload(download);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onMenuItemConversion(ActionEvent event) {
        comboBoxTarget.requestFocus();
        comboBoxTarget.show();
    }

    /**
     * Reads the selection with no null check, so it relies on a row being selected. It separates a
     * download that never recorded a file from one whose file has since gone.
     */
    @FXML
    void onMenuItemOpenFile(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download.getFile() != null) {
            if (download.getFile().exists()) {
                openDesktopFile(download.getFile().getAbsolutePath());
            } else {
                Utils.showMessage("Error!", "File " + download.getFile().getName() + " not found!", AlertType.ERROR);
            }
        } else {
            Utils.showMessage("Error!", "Download " + download.getTitle() + " does not appear to have a file saved!!", AlertType.ERROR);
        }
    }

    @FXML
    void onMenuItemDeleteAllItems(ActionEvent event) {
        boolean running = false;
        // The first pass only detects running downloads, so the prompt appears once and before
        // anything is stopped. The second pass, after Yes, stops, deletes and removes from the end
        // of the list.
        for (int i = downloads.size(); i > 0; i--) {
            Download download = downloads.get(i - 1);
            if (download.isRunning() ) running = true;
        }
        if (running) {
            Alert alert = new Alert(AlertType.CONFIRMATION, "You have running downloads. Are you sure you want to delete them?", ButtonType.YES, ButtonType.NO);
            alert.setTitle("Media downloading!");
            alert.setHeaderText(null);
            alert.getDialogPane().getScene().getStylesheets().add(settings.getThemeFile());
            if (settings.playSoundOnProgramAlerts) Sounds.play("Notifications/multiple");
            Optional<ButtonType> result = alert.showAndWait();
            // `get()` assumes the dialog returned a button.
            if (result.get() == ButtonType.NO) {
                return;
            }
        }
        for (int i = downloads.size(); i > 0; i--) {
            Download download = downloads.get(i - 1);
            if (download.isRunning() ) {
                download.stopDownloading();
            }
            dbUtil.delete( download );
            downloads.remove(download);
        }
    }

    /**
     * A running download asks first. No leaves it untouched, and Yes stops it before it leaves the
     * list and the database.
     */
    @FXML
    void onMenuItemDeleteFromList(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            if (download.isRunning()) {
                Alert alert = new Alert(AlertType.CONFIRMATION, "Do you want to delete this running download?", ButtonType.YES, ButtonType.NO);
                alert.setTitle("Media downloading!");
                alert.setHeaderText(null);
                alert.getDialogPane().getScene().getStylesheets().add(settings.getThemeFile());
                if (settings.playSoundOnProgramAlerts) Sounds.play("Notifications/multiple");
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.NO) {
                    return;
                }
                download.stopDownloading();
            }
            downloads.remove(download);
            dbUtil.delete( download );
        }
    }

    /**
     * Only the saved file is deleted. The table entry and its database row stay in place.
     */
    @FXML
    void onMenuItemDeleteMedia(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            if (download.getFile() != null && download.getFile().exists() ) {
                download.getFile().delete();
            }
        }
    }

    /**
     * Both handlers read the current selection. The file is deleted first, because removing the
     * entry would move the selection to another row.
     */
    @FXML
    void onMenuItemDeleteDownloadAndMedia(ActionEvent event) {
        onMenuItemDeleteMedia(event);
        onMenuItemDeleteFromList(event);
    }

    @FXML
    void onMenuItemSource(ActionEvent event) {
        comboBoxSource.requestFocus();
        comboBoxSource.show();
    }

    @FXML
    void onMenuItemStatus(ActionEvent event) {
        labelStatusLeft.requestFocus();
    }

    @FXML
    void onMenuItemTable(ActionEvent event) {
        tableProcess.requestFocus();
    }

    @FXML
    void onMenuItemUrl(ActionEvent event) {
        textFieldUrl.requestFocus();
    }

    @FXML
    void onMenuItemUrlCopy(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString( download.getUrl() );
            clipboard.setContent(content);
        }
    }

    @FXML
    void onMenuItemUrlOpen(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            Utils.openWebpage( download.getUrl() );
        }
    }

    @FXML
    void onMenuItemSelectMediaFolder(ActionEvent event) {
        browsePath();
    }

    /**
     * The File menu's Download item follows the button's state, so it is enabled only for a valid
     * URL.
     */
    @FXML
    void onMenuFileShown(Event event) {
        menuItemDownload.setDisable( buttonDownload.isDisable()  );
    }

    @FXML
    void onMenuItemDownload(ActionEvent event) {
        buttonDownload.fire();
    }

    @FXML
    void onMenuItemAbout(ActionEvent event) {
        Utils.showAboutDialogue();
    }

    @FXML
    public void onMenuUpdateProgram(ActionEvent actionEvent) {
        checkForUpdates(true);
    }

    /**
     * Runs the engine with one argument. Stdout is read to its end before stderr is echoed. Lines
     * are joined with "\n" and the result is trimmed, so empty output gives an empty string.
     */
    public static String getInfoFromEngine(String param) throws IOException {
        String[] commands = {Download.getEnginePath(), param };
        Process process = Runtime.getRuntime().exec(commands, null, null);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        StringBuilder info = new StringBuilder();
        String s = null;
        while ((s = stdInput.readLine()) != null) {
            info.append(s).append("\n");
        }
        while ((s = stdError.readLine()) != null) {
            System.out.println(s);
        }
        process.destroy();
        return info.toString().trim();
    }

    /**
     * Runs the engine's self-update and shows every output line in the status label. "Updating to
     * version" marks an update and stores the new version. An "up-to-date" line stores the version
     * found between its first parentheses. Output with no lines returns without restoring the
     * version label or alerting.
     */
    private void updateEngine(boolean showAlert) throws IOException {
        String[] commands = {Download.getEnginePath(), "-U"};
        Process process = Runtime.getRuntime().exec(commands, null, null);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String s = null;
        ArrayList<String> info = new ArrayList<>();
        boolean updating = false;
        String version = "";
        updateStatusVersion("Checking for updates...");
        while ((s = stdInput.readLine()) != null) {
            info.add(s.trim());
            if (s.contains("Updating to version")) {
                // Takes the text after "version", which is 7 characters long, trims it, then drops
                // its last three characters. For "Updating to version ab ..." the rest is "ab ..."
                // and the stored value is "ab ".
                version = s.substring(s.indexOf("version") + 7).trim();
                version = version.substring(0,version.length() - 3);
                settings.setEngineVersion( version );
                updating = true;
            }
            if (s.contains("yt-dlp is up-to-date")) {
                version = s.substring(s.indexOf("(") + 1, s.indexOf(")") );
                settings.setEngineVersion( version );
            }
            updateStatusVersion(s);
        }
        process.destroy();
        if (info.size() < 1) return;
        // With no update, the alert shows the engine's last output line.
        String message = info.get(info.size() - 1);
        String title = "Engine up to date!";
        if (updating) {
            message = "yt-dlp updated to version " + version + "!";
            title = "Engine updated!!";
        }
        updateStatusVersion( String.format("yt-dlp version: %s", settings.getEngineVersion() ) );

        if ( ! showAlert ) return;
        String finalTitle = title;
        String finalMessage = message;
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                Utils.showMessage(finalTitle, finalMessage, AlertType.INFORMATION);
            }
        } );
    }

    /**
     * Posts the text to the FX thread, so worker threads such as the engine updater may call it.
     */
    void updateStatusVersion(String text) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelStatusVersion.setText(text);
                labelStatusVersion.layout();
            }
        });
    }

    /**
     * Recomputed each time the Edit menu opens. Items that need a selection are disabled without
     * one. Delete-completed and stop-running follow the current list. For a selected download, the
     * run label names the action and title, and the file items depend on the saved file.
     */
    @FXML
    void onMenuEditShown(Event event) {
        menuItemDeleteAllItems.setDisable( downloads.size() == 0 );
        menuItemDownloadLog.setDisable( tableProcess.getSelectionModel().getSelectedItem() == null  );
        menuItemOpenFile.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null  );
        menuItemRun.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null  );
        menuDeleteDownload.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null  );
        menuUrl.setDisable( tableProcess.getSelectionModel().getSelectedItem() == null  );
        menuItemDelete.setDisable( ! checkForCompletedDownloads() );
        menuItemStopRunning.setDisable( ! checkForRunningDownloads() );
        if ( ! menuItemRun.isDisable() ) {
            Download download = tableProcess.getSelectionModel().getSelectedItem();
            if (download != null) {
                if (download.isRunning()) {
                    menuItemRun.setText("Stop downloading " + download.getTitle() );
                }  else {
                    menuItemRun.setText("Download " + download.getTitle() );
                }
                // Delete-media is disabled only when a recorded file is missing. With no recorded
                // file it stays enabled, and the open item is disabled by the else branch below.
                menuItemDeleteMedia.setDisable(download.getFile() != null && !download.getFile().exists());
                menuItemDeleteDownloadAndMedia.setDisable(menuItemDeleteMedia.isDisable());
                menuItemOpenFile.setDisable(menuItemDeleteMedia.isDisable());
                if (!menuItemOpenFile.isDisable() && download.getFile() != null) {
                    menuItemOpenFile.setText("Open " + download.getFile().getName());
                } else {
                    menuItemOpenFile.setText("Open");
                    menuItemOpenFile.setDisable(true);
                }
            }
        }
    }

    /**
     * Order matters: downloads are stopped before the table is emptied, and leftover partial files
     * are removed before the JVM ends. `System.exit(0)` follows `Platform.exit`, so the process
     * ends even if non-FX threads are still alive.
     */
    void exitApp() {
        cancelRunningDownloads();
        emptyDownloadTable();
        if (settings.deleteIncompleteDownloads) deletePartialFiles();
        Platform.exit();
        System.exit(0);
    }

    /**
     * Runs only when the setting asks for it. Each entry is deleted from the database and then
     * from the list, walking backwards.
     */
    void emptyDownloadTable() {
        if (settings.emptyDownloadsTableOnExit == false) return;
        for (int i = downloads.size(); i > 0; i--) {
            Download download = downloads.get(i - 1);
            dbUtil.delete(download);
            downloads.remove(download);
        }
    }

    /**
     * Only the top level of the download folder is scanned. Names ending in ".part" or ".ytdl", in
     * any letter case, are removed.
     */
    void deletePartialFiles() {
        File folder = new File( settings.getDownloadPath() );
        File[] fList = folder.listFiles();
        // the download folder may be missing or unreadable
        if (fList == null) return;
        for (File file : fList) {
            if (file.getName().toLowerCase().endsWith(".part")) file.delete();
            if (file.getName().toLowerCase().endsWith(".ytdl")) file.delete();
        }
    }
}
