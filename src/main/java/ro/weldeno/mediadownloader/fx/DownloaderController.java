/*
 * Drives the main downloader window: it checks a URL that is typed in or taken from the clipboard,
 * asks the external engine for that URL's formats or playlist entries on a worker thread, and
 * queues Download rows that a Manager runs and DbUtil stores. The constructor fills the conversion
 * dictionaries, and initialize() builds the combo boxes, the table bindings, the saved download
 * list and the Manager. onShown() needs that Manager, so it must run after initialize(); it starts
 * queued downloads and a silent engine update. The downloads list is shared by the table, the
 * Manager and the add and delete paths, which also write to the database. Worker threads pass UI
 * changes back through Platform.runLater, and modal dialogs return their results through their
 * hidden-window handlers.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.Sounds;
import ro.weldeno.mediadownloader.OsCheck;
import ro.weldeno.mediadownloader.TargetFormat;
import com.sun.glass.ui.ClipboardAssistance;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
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
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloaderController {

	/**
	 * The JavaFX system clipboard, read by the clipboard monitor on systems other than macOS.
	 */
	private final Clipboard SYSTEM_CLIPBOARD = Clipboard.getSystemClipboard();
	
	/**
	 * Keys are engine format names and values are combo labels; LinkedHashMap keeps insertion
	 * order, which becomes the order of the conversion combo.
	 */
	private LinkedHashMap<String, String> videoFormats = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> audioFormats = new LinkedHashMap<String, String>();
    /**
     * Built by resetConversionFormats; it is also handed to the playlist dialog, so that dialog
     * offers the same choices as the main combo.
     */
    private ArrayList<TargetFormat> targetFormats = new ArrayList<TargetFormat>();
    /**
     * Holds the formats from the last engine probe; the source combo gets its own list, and
     * entries are copied into it only when there is more than one.
     */
    private ArrayList<SourceFormat> sourceFormats = new ArrayList<SourceFormat>();
    
    /**
     * The single list behind the table; its index order is used as each download's list index when
     * a download is added.
     */
    ObservableList<Download> downloads = FXCollections.observableArrayList(); 
    private Settings settings = new Settings();
	/**
	 * True while the multiple-URL dialog is open; both clipboard listeners ignore clipboard
	 * changes while it is set.
	 */
	private boolean popupShown = false;

    Stage primaryStage;
    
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
     * Shared by window closing and the Exit menu. It asks for confirmation only when some download
     * is running; consuming the event on NO keeps the window open, and every other path ends in
     * exitApp().
     */
    EventHandler<WindowEvent> closingCheck = windowEvent -> {
        if (checkForRunningDownloads()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Stop all running downloads and exit?", ButtonType.YES, ButtonType.NO);
            alert.setTitle("Media downloading!");
            alert.setHeaderText(null);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.NO) {
                windowEvent.consume();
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
     * The URL text last passed to checkValidUrl, so the same text is not probed twice.
     */
    private String urlText = "";
    
    DbUtil dbUtil = new DbUtil();
    
	/**
	 * Static copy of the table, set in initialize() and reachable without a controller reference.
	 */
	public static TableView<Download> table;
    /**
     * Fills the dictionaries before FXML injection, so initialize() can build the target formats
     * from them.
     */
    public DownloaderController() {
        fillAudioDictionary();
        fillVideoDictionary();
    }

    @FXML
    void initialize() {

        // Order matters here: the target formats must exist before their combo is filled, and the
        // downloads are loaded before the Manager is created with that list.
        table = tableProcess;
        resetConversionFormats(true, true);

        // observableArrayList(collection) copies the list, so clearing the combo later does not
        // touch sourceFormats.
        ObservableList<SourceFormat> sourceFormatsList = FXCollections.observableArrayList(sourceFormats);
        comboBoxSource.setItems(sourceFormatsList);
        resetSourceFormats();

        ObservableList<TargetFormat> targetFormatsList = FXCollections.observableArrayList(targetFormats);
        comboBoxTarget.setItems(targetFormatsList);
        // Selects the saved conversion format, which is why the combo items have to be set first.
        refreshComboFormats();

        hyperlinkFolder.setText(settings.getDownloadPath());

        bindTableColumns();
        setTableContextMenu();

        // Restores the saved downloads; the table already shows this list because bindTableColumns
        // set it as the table's items.
        downloads.addAll(dbUtil.selectAll());
        tableProcess.refresh();

        manager = new Manager(tableProcess, labelStatusLeft, downloads);
        
        // Each edit schedules two steps on the FX thread: the source combo is reset back to "best"
        // at 0 ms, then the URL is checked at 10 ms, so a new probe never adds to formats left
        // from the old URL.
        textFieldUrl.textProperty().addListener((observable, oldValue, newValue) -> {
            KeyFrame kf1 = new KeyFrame(Duration.millis(0), actionEvent -> {
                resetSourceFormats();
            });

            KeyFrame kf2 = new KeyFrame(Duration.millis(10), actionEvent -> {
                checkValidUrl();
            });

            Timeline timeline = new Timeline(kf1, kf2);
            Platform.runLater(timeline::play);
        });

        monitorClipboard();
    }


	/**
	 * Created in initialize(); public static, so it can be reached without an instance of this
	 * class.
	 */
	public static Manager manager;

    /**
     * Expects initialize() to have run, because it uses manager. The access bridge step waits for
     * its process on the calling thread. The update check runs on its own thread with no alert.
     * The final paste puts clipboard text into the URL field, which starts the usual validation.
     */
    public void onShown() {
    	
    	labelStatusVersion.setText("Youtube-dl version: " + settings.getEngineVersion());

        manager.selectLastDownload();
        manager.advanceDownloads();

        startAccessBridge();

        new Thread(()->{
			try {
				updateEngine(false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
        
        textFieldUrl.paste();
    }

    /**
     * Windows only, and only when the bundled runtime has jabswitch.exe: it runs the tool with
     * /enable, echoes its output from a helper thread, and blocks until the tool exits; failures
     * are printed and otherwise ignored.
     */
    void startAccessBridge() {
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Windows) {
            File bridge = new File(Download.getAppDirectory(), "jre/bin/jabswitch.exe");
            if (bridge.exists()) {
                try {
                    Process p = Runtime.getRuntime().exec(new String[] {bridge.getAbsolutePath(), "/enable"});
                    new Thread(() -> {
                        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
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
     * Each row gets a Start, Stop and Delete menu. The binding gives empty rows no menu, and
     * onShowing shows only Start or only Stop, depending on whether the row's download is running.
     */
    void setTableContextMenu() {

    	   tableProcess.setRowFactory(new Callback<TableView<Download>, TableRow<Download>>() {
    		   @Override
    		   public TableRow<Download> call(TableView<Download> tableView) {
    			   final TableRow<Download> row = new TableRow<>();
    			   final ContextMenu rowMenu = new ContextMenu();
    			   MenuItem startItem = new MenuItem("Start");
    			   startItem.setOnAction(actionEvent -> {
    				   row.getItem().startDownload();
    			   });

    			   MenuItem stopItem = new MenuItem("Stop");
    			   stopItem.setOnAction(actionEvent -> {
    				   if (row.getItem() != null) {
    					   row.getItem().stopDownloading();
    				   }
    			   });

    			   MenuItem removeItem = new MenuItem("Delete");
    			   removeItem.setOnAction(actionEvent -> {
    				   // The database row is deleted first, then the item is removed from the
    				   // shared downloads list, which is the table's item list.
    				   dbUtil.delete(row.getItem());
    				   tableView.getItems().remove(row.getItem());
    			   });
    			   rowMenu.getItems().addAll(startItem, stopItem, removeItem);

    			   rowMenu.setOnShowing(windowEvent -> {
    				   if (!row.isEmpty()) {
    					   if (row.getItem().isRunning()) {
    						   startItem.setVisible(false);
    						   stopItem.setVisible(true);
    					   } else {
    						   startItem.setVisible(true);
    						   stopItem.setVisible(false);
    					   }
    				   }
    			   });

    			   row.contextMenuProperty().bind(
    					   Bindings.when(Bindings.isNotNull(row.itemProperty()))
    					   .then(rowMenu)
    					   .otherwise((ContextMenu)null));
    			   return row;
    		   }

    	   });
	}
 
	/**
	 * Button and menu action: queues the field's URL, clears the field, then selects the last row,
	 * which is the download just appended.
	 */
	@FXML
    private void addDownload() {
        addDownload(textFieldUrl.getText());
        textFieldUrl.setText("");
        tableProcess.getSelectionModel().select(tableProcess.getItems().size()-1);
        tableProcess.requestFocus();
	}
	
    /**
     * When the text differs from the cached urlText, a valid URL enables the button and starts a
     * background probe; any other text disables the button. Text that has not changed since the
     * last call returns at once, so a repeated event does not start a second engine run.
     */
    @FXML
    private void checkValidUrl() {
        if (textFieldUrl.getText().equals(urlText)) {
            return;
        }
        urlText = textFieldUrl.getText();
        UrlValidator urlValidator = new UrlValidator();
        if (urlValidator.isValid(textFieldUrl.getText())) {
            // Posted to the FX thread because this can run from the timeline or from FXML.
            Platform.runLater(()->{
                buttonDownload.setDisable(false);
                resetSourceFormats();
            });
            
            new Thread(new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    getSourceJson();
                    return null;
                }
            }).start();            
            
        } else {
            buttonDownload.setDisable(true);
        }
    }
    
    /**
     * Uses the current combo selections: the source format's id and the target's format name. The
     * download is appended with its list index and handed to the Manager, and then inserted, and
     * the id returned by the insert is stored on it.
     */
    private void addDownload(String urlText) {
        SourceFormat sf = comboBoxSource.getSelectionModel().getSelectedItem();
        TargetFormat tf = comboBoxTarget.getSelectionModel().getSelectedItem();

        Download download = new Download(urlText, sf.getFormat_id(), tf.getFormat());
        download.setListIndex(downloads.size());
        downloads.add(download);

        manager.advanceDownloads();

        download.setId(dbUtil.insert(download));
	}
    
    /**
     * Leaves the source combo with a single "best" entry, selected; format probes add their
     * entries after it.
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
        // The chooser opens at the stored download folder.
        directoryChooser.setInitialDirectory(new File(settings.getDownloadPath()));
        // A stored folder that no longer exists would make the chooser throw.
        if (!directoryChooser.getInitialDirectory().isDirectory()) directoryChooser.setInitialDirectory(null);
        File selectedDirectory = directoryChooser.showDialog(stage);

        // A cancelled dialog returns null and the stored folder stays the same.
        if (selectedDirectory != null) {
            settings.setDownloadPath(selectedDirectory.getAbsolutePath());
            hyperlinkFolder.setText(settings.getDownloadPath());
        }
    }
    	
	/**
	 * Selects the target whose format equals the saved conversion format; if none matches, the
	 * selection is left unchanged.
	 */
	private void refreshComboFormats() {
		for (TargetFormat tf : targetFormats) {
	        if (tf.getFormat().equals(settings.getConversionFormat())) {
	            comboBoxTarget.getSelectionModel().select(tf);
	        }
	    }
	}
	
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
     * Rebuilds targetFormats in a fixed order: the video conversions, then "auto" (no conversion),
     * then the audio conversions. The third argument is true for the video entries and "auto" and
     * false for the audio ones. With both flags true there are 5 + 1 + 7 = 13 entries, and "auto"
     * is always present.
     */
    void resetConversionFormats(boolean video, boolean audio) {
        targetFormats.clear();

        if (video) {
            for (Map.Entry<String, String> set : videoFormats.entrySet()) {
                targetFormats.add(new TargetFormat(set.getKey(), set.getValue(), true));
            } 
        }
        targetFormats.add(new TargetFormat("auto", "Download original video only (no conversion)", true));
        
        if (audio) {
            for (Map.Entry<String, String> set : audioFormats.entrySet()) {
                targetFormats.add(new TargetFormat(set.getKey(), set.getValue(), false));
            } 
        }        
    }

    /**
     * Property names are looked up on Download by PropertyValueFactory. The percent column draws a
     * progress bar, and status is read once into a new string property per cell rather than bound
     * to a property.
     */
    void bindTableColumns() {
        cTitle.setCellValueFactory(new PropertyValueFactory<Download, String>("title"));
        cTarget.setCellValueFactory(new PropertyValueFactory<Download, String>("target"));
        cSpeed.setCellValueFactory(new PropertyValueFactory<Download, String>("speed"));
        cEta.setCellValueFactory(new PropertyValueFactory<Download, String>("eta"));
        cSize.setCellValueFactory(new PropertyValueFactory<Download, String>("size"));
        cProgress.setCellValueFactory(new PropertyValueFactory<Download, Double>("percent"));
        cProgress.setCellFactory(ProgressBarTableCell.forTableColumn());
        cStatus.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getStatus()));

        tableProcess.setItems(downloads);
    }
    
	private void getSourceJson() throws IOException {
		// Runs on a worker thread, so the label is updated on the FX thread.
		Platform.runLater(() -> {
			labelStatusLeft.setText("Status: Checking url...");
			labelStatusLeft.layout();
		});
        
		// "--flat-playlist" with "-J" asks the engine for one JSON document. Its lines are joined
		// without separators, which the JSON parser accepts.
		// "--" ends the options, so the URL is never read as one. stderr goes straight to ours, so a
		// full error pipe cannot stall the engine.
		String[] commands ={Download.getEnginePath(), "--flat-playlist", "-J", "--", textFieldUrl.getText()};
		// The engine's standard output is read to its end before the process is destroyed.
		Process process = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		
		StringBuffer stringBuffer = new StringBuffer();
		String s;
		while ((s = stdInput.readLine()) != null) {
		    stringBuffer.append(s);
		}
		
		process.destroy();
		// Parsing touches controls, so it is posted to the FX thread with the text gathered so
		// far.
		Platform.runLater(() -> parseJSON(stringBuffer.toString()));
    }
	
    /**
     * Runs on the FX thread. Output that does not start with "{" (empty, or an error) only resets
     * the status. A playlist with more than one entry opens the playlist dialog, and a "formats"
     * array fills the source combo; one document can do both. Any parse error puts the source
     * combo back to "best".
     */
    void parseJSON(String jsonData) {
        labelStatusLeft.setText("Status: Idle");
        if (!jsonData.startsWith("{")) {
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonData);

            // check if is playlist
            if (object.has("title") && object.has("entries")) {
                if (object.getJSONArray("entries").length() > 1) {
                    showPlaylistDialogue(jsonData);
                }
            }
            // check if has formats
            if (object.has("formats")) {
                extractJsonFormats(jsonData);
            }

        } catch (Exception ex) {
            resetSourceFormats();
            ex.printStackTrace();
        }
    }

    /**
     * On macOS an AWT flavor listener watches the clipboard and writes the text back as a new
     * StringSelection before setting the URL field. Other systems use a glass ClipboardAssistance
     * on the "SYSTEM" clipboard, which copies a string or URL into the field. Either path works
     * only while monitoring is enabled and no multiple-URL dialog is open, and any text it sets
     * goes through the field's listener like typed input.
     */
    void monitorClipboard() {

        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.MacOS) {
            final java.awt.datatransfer.Clipboard SYSTEM_CLIPBOARD_OSX = Toolkit.getDefaultToolkit().getSystemClipboard();
            SYSTEM_CLIPBOARD_OSX.addFlavorListener(listener -> {
                if (settings.monitorClipboard && !popupShown) {
                    try {
                        String clipboardText = (String) SYSTEM_CLIPBOARD_OSX.getData(DataFlavor.stringFlavor);
                        SYSTEM_CLIPBOARD_OSX.setContents(new StringSelection(clipboardText), null);
                        textFieldUrl.setText(clipboardText);
                    } catch (UnsupportedFlavorException | IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            final ClipboardAssistance clipboardAssistance = new ClipboardAssistance("SYSTEM") {
                public void contentChanged() {
                    if (settings.monitorClipboard && !popupShown) {
                        if (SYSTEM_CLIPBOARD.hasString() || SYSTEM_CLIPBOARD.hasUrl()) {
                            textFieldUrl.setText(SYSTEM_CLIPBOARD.getString());
                        }
                    }
                }
            };
        }
    }

    /**
     * Adds only the enabled playlist items, each with the dialog's folder and format, and inserts
     * each one into the database. The download report is sent once whenever the list is non-empty,
     * even if no item is enabled, and the Manager is advanced once after all of them are queued.
     */
    void addBatchDownloads(ObservableList<PlaylistItem> playlistItems, String targetFolder, TargetFormat targetFormat) {
        if (playlistItems.size() > 0) {
            Utils.reportDownload(Utils.LOG_MULTIPLE);
        }

        for (PlaylistItem playlistItem : playlistItems) {
            if (playlistItem.getEnabled()) {
                Download download = new Download(playlistItem.getUrl(), targetFormat, targetFolder);
                download.setListIndex(downloads.size());
                downloads.add(download);
                download.setId(dbUtil.insert(download));
            }
        }

        textFieldUrl.setText("");
        manager.advanceDownloads();
    }

    /**
     * A disabled download button means the current text is not a valid URL, so formats from a
     * finished probe are dropped. With two or more formats they are added after "best" on a later
     * FX pass; for example, three formats give the combo four entries. A single format leaves only
     * "best". Sound and auto-expanding the combo depend on the settings.
     */
    void extractJsonFormats(String jsonData) {
        if (buttonDownload.isDisabled()) {
            return;
        }
        JSONObject object = new JSONObject(jsonData);
        JSONArray formats = object.getJSONArray("formats");
        sourceFormats.clear();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject item = formats.getJSONObject(i);

            sourceFormats.add(new SourceFormat(item));
        }

        if (sourceFormats.size() > 1) {
            Platform.runLater(() -> {
                if (settings.playSoundNotifications && settings.playMultipleSources) {
                    Sounds.play("Multiple");
                }

                for (SourceFormat sourceFormat : sourceFormats) {
                    comboBoxSource.getItems().add(sourceFormat);
                }

                if (settings.expandMultipleSources) {
                    comboBoxSource.requestFocus();
                    comboBoxSource.show();
                    primaryStage.toFront();
                }
            });
        }
    }
    
    /**
     * Runs from the end of the list and saves each stopped download to the database;
     * manager.stopRunning is true only while this loop runs.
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
     * Idle and finished downloads count as completed. The loop runs backward, so removing an item
     * does not shift the ones not yet visited.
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
     * True as soon as one download is running; an empty list gives false.
     */
    private boolean checkForRunningDownloads() {
        for (Download download : downloads) {
            if (download.isRunning()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the same idle-or-finished test as deleteAllCompleted, so the Delete menu item is
     * enabled only when that action has something to remove.
     */
    private boolean checkForCompletedDownloads() {
        for (Download download : downloads) {
            if (download.getStage() == Download.STAGE_IDLE || download.getStage() == Download.STAGE_FINISHED) {
                return true;
            }
        }
        return false;
    }
    
    @FXML
    void onMenuExit(ActionEvent event) {
        // Sends a synthetic close request through the same confirm-and-exit path as closing the
        // window.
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
     * Does nothing when playlist downloads are turned off in the settings. The modal dialog gets
     * the stage, the shared targetFormats with the current target preselected, and the raw JSON.
     * When it is hidden, its items are queued only if its trigger flag is set.
     */
    void showPlaylistDialogue(String jsonData) {
        if (settings.preventPlaylistDownload) {
            return;
        }
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/PlaylistDownloader.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));
            stage.getIcons().add(new Image("media.png"));
            stage.show();

            PlaylistDownloader playlistDownloader = fxmlLoader.getController();
            playlistDownloader.setStage(stage);
            playlistDownloader.setTargetFormats(targetFormats, comboBoxTarget.getSelectionModel().getSelectedItem());
            playlistDownloader.setJsonData(jsonData);


                stage.setOnHidden(windowEvent -> {
                    if (playlistDownloader.trigger) {
                        addBatchDownloads(playlistDownloader.getPlaylistItems(), playlistDownloader.getTargetFolder(), playlistDownloader.getTargetFormat());
                    }
                });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the engine synchronously on the FX thread to list supported services; empty output
     * opens no window.
     */
    @FXML
    void onMenuSupported(ActionEvent event) {

        try {
            String supported = getInfoFromEngine("--list-extractors");
            if (supported.length() < 1) {
                return;
            }
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/supported.fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new Image("media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Supported services");
            stage.setScene(new Scene(root1));
            stage.show();

            SupportedController sc = fxmlLoader.getController();
            sc.setServices(supported);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the options dialog is hidden, the settings are reloaded from storage and the Manager
     * is told to reread them.
     */
    @FXML
    void onMenuOptions(ActionEvent event) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/options.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new Image("media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Program options");
            stage.setScene(new Scene(root));
            stage.show();
            OptionsController controller = fxmlLoader.getController();
            controller.stage = stage;
            stage.setOnHidden(windowEvent -> {
                settings.load();
                manager.refreshSettings();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the update on a new thread with an alert at the end, because updateEngine blocks while
     * it reads the engine's output.
     */
    @FXML
    void onMenuUpdate(ActionEvent event) {
        new Thread(()->{
			try {
				this.updateEngine(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
    }

    @FXML
    void onMenuOpenHomePage(ActionEvent event) {
        Utils.openWebpage("https://rg3.github.io/youtube-dl/");
    }

    @FXML
    void onMenuItemMorePrograms(ActionEvent event) {
        Utils.openWebpage("http://www.more-programs.example/en/scripts/");
    }

    @FXML
    void onMenuShortcuts(ActionEvent event) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/shortcuts.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new Image("media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Keyboard shortcuts");
            stage.setScene(new Scene(root));
            stage.show();

            ShortcutsController controller = fxmlLoader.getController();
            controller.stage = stage;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * popupShown is set while the dialog is open so clipboard changes do not overwrite the URL
     * field. On close, each line is queued through addDownload with the source and target selected
     * in the main window at that moment.
     */
    @FXML
    void onMenuDownloadMultiple(ActionEvent event) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/multiple.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new Image("media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Download multiple URL's");
            stage.setScene(new Scene(root));
            stage.show();
            popupShown = true;

            MultipleController controller = fxmlLoader.getController();
            controller.setStage(stage);

                stage.setOnHidden(windowEvent -> {
                    popupShown = false;
                    if (controller.trigger) {
                        for (String line : controller.lines) {
                            addDownload(line);
                        }
                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Depending on a setting, the folder link either opens the folder or lets the user choose a
     * new one.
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
     * On Linux the path is handed to xdg-open. Elsewhere Desktop.open is posted to the FX thread,
     * and nothing happens when the desktop API is unsupported. Errors are printed only.
     */
    void openDesktopFile(String path) {
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Linux) {
            String[] command =new String[]{"xdg-open",path};
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            if (Desktop.isDesktopSupported()) {
                Platform.runLater(() -> {
                    try {
                        Desktop.getDesktop().open(new File(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Toggles the selected download: a running one is stopped, any other is started and focus goes
     * back to the table.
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
    void onMenuLog(ActionEvent event) {
        try {
            Download download = tableProcess.getSelectionModel().getSelectedItem();
            if (download == null) {
                return;
            }
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/logViewer.fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setResizable(false);
            stage.getIcons().add(new Image("media.png"));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Log for " + download.getTitle());
            stage.setScene(new Scene(root1));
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
    
    @FXML
    void onMenuItemOpenFile(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download.getFile() != null && download.getFile().exists()) {
            openDesktopFile(download.getFile().getAbsolutePath());
        }
    }

    /**
     * Walks from index size-1 down to 0, for example 2, 1, 0 for three items, stopping running
     * downloads before deleting each from the database and the list.
     */
    @FXML
    void onMenuItemDeleteAllItems(ActionEvent event) {
        for (int i = downloads.size(); i > 0; i--) {
            Download download = downloads.get(i - 1);
            if (download.isRunning()) {
                download.stopDownloading();
            }
            dbUtil.delete(download);
            downloads.remove(download);
        }
    }

    /**
     * A running download is stopped before it leaves the list and the database.
     */
    @FXML
    void onMenuItemDeleteFromList(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            if (download.isRunning()) {
                download.stopDownloading();
            }
            downloads.remove(download);
            dbUtil.delete(download);
        }
    }
    
    /**
     * Deletes only the media file on disk; the list entry and database row are kept.
     */
    @FXML
    void onMenuItemDeleteMedia(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            if (download.getFile() != null && download.getFile().exists()) {
                download.getFile().delete();
            }
        }
    }
    
    /**
     * The file is deleted first, while the download is still selected, and then the entry is
     * removed from the list.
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
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(download.getUrl());
            clipboard.setContent(content);
        }
    }

    @FXML
    void onMenuItemUrlOpen(ActionEvent event) {
        Download download = tableProcess.getSelectionModel().getSelectedItem();
        if (download != null) {
            Utils.openWebpage(download.getUrl());
        }
    }
    
    @FXML
    void onMenuItemSelectMediaFolder(ActionEvent event) {
    	browsePath();
    }

    /**
     * Keeps the File menu's Download item in step with the download button each time the menu
     * opens.
     */
    @FXML
    void onMenuFileShown(Event event) {
    	 menuItemDownload.setDisable(buttonDownload.isDisable());
    }

    @FXML
    void onMenuItemDownload(ActionEvent event) {
    	// Firing the button runs the same action as a click, so the menu item cannot queue
    	// anything the button would not.
    	buttonDownload.fire();
    }
    
    @FXML
    void onMenuItemAbout(ActionEvent event) {
    	Utils.showAboutDialogue();
    }

    @FXML
    private MenuBar menuBar;

	/**
	 * Reads all of stdout, then stderr (echoed to the console), and joins the stdout lines with
	 * newlines; the result is trimmed, so no output gives an empty string.
	 */
	private String getInfoFromEngine(String param) throws IOException {
        String[] commands ={Download.getEnginePath(), param};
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
     * Runs on a worker thread, so every label update goes through updateStatusVersion. A stdout
     * line containing "Updating to version" gives the new version: the text after the seven
     * letters of "version" is trimmed and its last three characters are dropped, so a line ending
     * in "version 1.2.3 ..." gives "1.2.3". No output returns before the cache is cleared and
     * before the label is set back.
     */
    private void updateEngine(boolean showAlert) throws IOException {
        String[] commands ={Download.getEnginePath(), "-U"};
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
                version = s.substring(s.indexOf("version") + 7).trim();
                version = version.substring(0, version.length() - 3);
                settings.setEngineVersion(version);
                updateStatusVersion(s);
                updating = true;
            }
        }

        process.destroy();

        if (info.size() < 1) {
            return;
        }

        // After an update check that produced output, the engine's cache directory is removed.
        this.getInfoFromEngine("--rm-cache-dir");

        // With no update, the alert shows the engine's last output line.
        String message = info.get(info.size() - 1);
        String title = "Engine up to date!";
        if (updating) {
            message = "Youtube-dl updated to version " + version + "!";
            title = "Engine updated!!";
        }

        // Shows the stored version, which the parse above has changed only if an update was
        // reported.
        updateStatusVersion(String.format("Youtube-dl version: %s", settings.getEngineVersion()));

        if (!showAlert) {
            return;
        }

        String finalTitle = title;
        String finalMessage = message;
        // The alert is built on the FX thread because this method runs on a worker thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(finalTitle);
                alert.setHeaderText(null);
                alert.setContentText(finalMessage);
                alert.showAndWait();
            }
        });

    }
    
    /**
     * Posts the text to the FX thread, so worker threads can call it.
     */
    void updateStatusVersion(String text)  {
		Platform.runLater(new Runnable() {
			    @Override
			    public void run() {
			    	labelStatusVersion.setText(text);
			    	labelStatusVersion.layout();

			    }
			});
    }
    
    /**
     * Recomputes the Edit menu each time it opens: items that act on one download need a
     * selection, Delete needs a completed download, and Stop needs a running one. The Run item's
     * label names the selected download and says whether clicking it will start or stop it.
     */
    @FXML
    void onMenuEditShown(Event event) {
    	menuItemDeleteAllItems.setDisable(downloads.size() == 0);
    	menuItemDownloadLog.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null);
    	menuItemOpenFile.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null);
    	menuItemRun.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null);
    	menuDeleteDownload.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null);
    	menuUrl.setDisable(tableProcess.getSelectionModel().getSelectedItem() == null);

    	menuItemDelete.setDisable(!checkForCompletedDownloads());
        menuItemStopRunning.setDisable(!checkForRunningDownloads());
        
        if (!menuItemRun.isDisable()) {
	    	Download download = tableProcess.getSelectionModel().getSelectedItem();
	        if (download != null) {
	        	if (download.isRunning()) {
	        		menuItemRun.setText("Stop downloading " + download.getTitle());
	        	} else {
	        		menuItemRun.setText("Download " + download.getTitle());
	        	}
	        	// Media actions are enabled unless the download has a file that no longer exists;
	        	// the branch below disables Open again when the file is null.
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
     * Running downloads are stopped and saved before cleanup, and System.exit ends any worker
     * threads still alive.
     */
    void exitApp() {
        cancelRunningDownloads();
        deletePartialFiles();
        Platform.exit();
        System.exit(0);
    }
    
    /**
     * When emptyDownloadsTableOnExit is set, every download is deleted from the database and the
     * list, from the end backward. When deleteIncompleteDownloads is set, files ending in ".part"
     * in any letter case are deleted, but only at the top level of the download folder.
     */
    void deletePartialFiles() {

        if (settings.emptyDownloadsTableOnExit) {
            for (int i = downloads.size(); i > 0; i--) {
                Download download = downloads.get(i - 1);
                dbUtil.delete(download);
                downloads.remove(download);
            }
        }

        if (!settings.deleteIncompleteDownloads) {
            return;
        }
        File folder = new File(settings.getDownloadPath());
        File[] fList = folder.listFiles();
        // the download folder may be missing or unreadable
        if (fList == null) {
            return;
        }
        for (File file : fList) {
            if (file.getName().toLowerCase().endsWith(".part")) {
                file.delete();
            }
        }
    }    
}
