/*
 * Drives a JavaFX window that lists the program's keyboard shortcuts in a searchable two-column
 * table and can export them to a text file. FXMLLoader calls initialize after field injection. It
 * wires the key and row handlers, fills the backing list through fillShortcuts, and shows that
 * list through a FilteredList whose predicate is replaced each time the filter text changes.
 * Closing, by button or by Escape, goes through the public stage field, which the code that opens
 * the window must set first. Export writes the full, unfiltered list to Shortcuts.txt in the
 * download folder and then opens that file.
 */
package ro.weldeno.mediadownloader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class ShortcutsController {

	@FXML // ResourceBundle that was given to the FXMLLoader
	private ResourceBundle resources;

	@FXML // URL location of the FXML file that was given to the FXMLLoader
	private URL location;

	@FXML // fx:id="tableShortcuts"
	private TableView<KeyboardShortcut> tableShortcuts; // Value injected by FXMLLoader

	@FXML // fx:id="colShortcut"
	private TableColumn<KeyboardShortcut, String> colShortcut; // Value injected by FXMLLoader

	@FXML // fx:id="colAction"
	private TableColumn<KeyboardShortcut, String> colAction; // Value injected by FXMLLoader

	@FXML // fx:id="textFieldFilter"
	private TextField textFieldFilter; // Value injected by FXMLLoader

	@FXML // fx:id="buttonClose"
	private Button buttonClose; // Value injected by FXMLLoader

	@FXML // fx:id="buttonExport"
	private Button buttonExport; // Value injected by FXMLLoader
	
	/**
	 * Must be assigned by whoever creates the window, because onButtonClose and the Escape handler
	 * both dereference it.
	 */
	public Stage stage;
	
	/**
	 * Backing list in insertion order. The table sees it only through the FilteredList, while
	 * createText iterates it directly, so the filter never affects the export.
	 */
	private ObservableList<KeyboardShortcut> shortcuts;

	@FXML
	void initialize() {
		
		// These asserts run only when the JVM has assertions enabled, and buttonExport is not
		// among the fields checked.
		assert tableShortcuts != null : "fx:id=\"tableShortcuts\" was not injected: check your FXML file 'shortcuts.fxml'.";
		assert colShortcut != null : "fx:id=\"colShortcut\" was not injected: check your FXML file 'shortcuts.fxml'.";
		assert colAction != null : "fx:id=\"colAction\" was not injected: check your FXML file 'shortcuts.fxml'.";
		assert buttonClose != null : "fx:id=\"buttonClose\" was not injected: check your FXML file 'shortcuts.fxml'.";
		assert textFieldFilter != null : "fx:id=\"textFieldFilter\" was not injected: check your FXML file 'shortcuts.fxml'.";

		// Set event listeners on table
		tableShortcuts.setOnKeyPressed((event) -> {

			// Escape while the table has focus closes the window. Passing null is fine because
			// onButtonClose ignores its event.
			if (event.getCode() == KeyCode.ESCAPE) {

				onButtonClose(null);
			}
		});				
		
		// Shortcut cell
		
		colShortcut.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShortcut()));

		// Action cell	

		colAction.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAction()));

		// Row factory showing the full row text as a tooltip

		tableShortcuts.setRowFactory(tv -> new TableRow<KeyboardShortcut>() {

			// One Tooltip per row object, reused as the row is recycled for different items.
			private Tooltip tooltip = new Tooltip();

			@Override
			public void updateItem(KeyboardShortcut shortcut, boolean empty) {
				super.updateItem(shortcut, empty);

				// Empty rows receive a null item, so their tooltip is removed instead of still
				// showing an earlier item. A filled row shows the action, then the shortcut, for
				// example "Open media folder - Control E".
				if (shortcut == null) {
					setTooltip(null);
				} else {
					tooltip.setText(shortcut.getAction() + " - " + shortcut.getShortcut());
					setTooltip(tooltip);
				}
			}
		});		
		
		// Wrap the ObservableList in a FilteredList (initially display all data)
        
		shortcuts = FXCollections.observableArrayList();
		// Must come after the list is created on the line above, since fillShortcuts adds to
		// shortcuts.
		fillShortcuts();
		
        // The predicate that accepts every item shows all rows until the user types.
        FilteredList<KeyboardShortcut> filteredList = new FilteredList<>(shortcuts, data -> true);
        tableShortcuts.setItems(filteredList);

        // Filter as user types
        
        textFieldFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            
        	// A new predicate is installed on every text change, which makes the FilteredList
        	// re-evaluate every item.
        	filteredList.setPredicate(data -> {
                // If filter text is empty, display all shortcuts
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                
                // Compare strings ignoring case
                String lowerCaseSearch = newValue.toLowerCase();

                // Only the action text is searched, as a case-insensitive substring. Typing TARGET
                // matches every "Target:" row and the section row whose action is "-- When target
                // combo is selected --". It does not match on the label "Target format shortcuts",
                // which sits in the shortcut column.
                if (data.getAction().toLowerCase().contains(lowerCaseSearch)) {
                    return true;
                }                
                return false; // Does not match
            });            
        });				
	}
	
	
	void fillShortcuts() {
		
		// Insertion order is both the table order and the export order. Rows whose action begins
		// with "--" are section headings, which createText sets off with a blank line and joins
		// with a space instead of a dash. Single keys such as L and O appear in more than one
		// section because each section applies to a different focused control.
		shortcuts.add(new KeyboardShortcut("Control D", "Download current URL"));
		shortcuts.add(new KeyboardShortcut("Control M", "Download multiple URLs"));
		shortcuts.add(new KeyboardShortcut("Control E", "Open media folder"));
		shortcuts.add(new KeyboardShortcut("Control L", "Go to URL field"));
		shortcuts.add(new KeyboardShortcut("Control F", "Go to source formats combo"));
		shortcuts.add(new KeyboardShortcut("Control N", "Go to conversion formats combo"));
		shortcuts.add(new KeyboardShortcut("Control T", "Go to downloads table"));
		shortcuts.add(new KeyboardShortcut("Control S", "Go to status bar"));		
		shortcuts.add(new KeyboardShortcut("Control Enter", "Open downloaded file"));		
		shortcuts.add(new KeyboardShortcut("Control G", "Show selected download log"));
		shortcuts.add(new KeyboardShortcut("Control Shift U", "Update download engine"));		
		shortcuts.add(new KeyboardShortcut("Control P", "Open Supported services window"));	
		shortcuts.add(new KeyboardShortcut("Control Shift A", "Edit advanced yt-dlp configuration"));
		shortcuts.add(new KeyboardShortcut("Control Shift R", "Reset yt-dlp configuration to default"));
		shortcuts.add(new KeyboardShortcut("Control Shift H", "Read yt-dlp commands help manual"));
		shortcuts.add(new KeyboardShortcut("Control Shift Y", "Open yt-dlp website"));
		shortcuts.add(new KeyboardShortcut("Control Y", "Open YouTube website"));		
		shortcuts.add(new KeyboardShortcut("Control Shift E", "Select media folder"));		
		shortcuts.add(new KeyboardShortcut("Control O", "Open Program Options window"));
		shortcuts.add(new KeyboardShortcut("Control Shift P", "Open Northwind website"));
		shortcuts.add(new KeyboardShortcut("Control B", "Show About box"));
		shortcuts.add(new KeyboardShortcut("Control K", "Show Keyboard Shortcuts window"));
		shortcuts.add(new KeyboardShortcut("Control U", "Check for program updates"));
		shortcuts.add(new KeyboardShortcut("Control Backspace", "Delete all completed downloads"));
		shortcuts.add(new KeyboardShortcut("Control Shift Backspace", "Delete all list items"));
		shortcuts.add(new KeyboardShortcut("Table shortcuts", "-- When downloads table is selected --"));
		shortcuts.add(new KeyboardShortcut("Enter or Space", "Table: stop, resume or open selected"));
		shortcuts.add(new KeyboardShortcut("Delete or Backspace", "Table: delete selected item"));
		shortcuts.add(new KeyboardShortcut("L", "Table: show selected item download log"));
		shortcuts.add(new KeyboardShortcut("U", "Table: copy selected item URL"));
		shortcuts.add(new KeyboardShortcut("O", "Table: open selected item URL"));
		shortcuts.add(new KeyboardShortcut("Target format shortcuts", "-- When target combo is selected --"));
		shortcuts.add(new KeyboardShortcut("N", "Target: Original format (No conversion)"));
		shortcuts.add(new KeyboardShortcut("B", "Target: WEBM video format"));
		shortcuts.add(new KeyboardShortcut("L", "Target: FLV video format"));
		shortcuts.add(new KeyboardShortcut("K", "Target: MKV video format"));
		shortcuts.add(new KeyboardShortcut("4", "Target: MP4 video format"));
		shortcuts.add(new KeyboardShortcut("V", "Target: AVI video format"));
		shortcuts.add(new KeyboardShortcut("3", "Target: MP3 audio format"));
		shortcuts.add(new KeyboardShortcut("M", "Target: M4A audio format"));
		shortcuts.add(new KeyboardShortcut("G", "Target: OGG audio format"));
		shortcuts.add(new KeyboardShortcut("W", "Target: WAV audio format"));
		shortcuts.add(new KeyboardShortcut("F", "Target: FLAC audio format"));
		shortcuts.add(new KeyboardShortcut("A", "Target: AAC audio format"));
		shortcuts.add(new KeyboardShortcut("O", "Target: OPUS audio format"));
		
		// The Alt menu section is added unless OsCheck reports MacOS.
		if (OsCheck.getOperatingSystemType() != OsCheck.OSType.MacOS) {

			shortcuts.add(new KeyboardShortcut("Menu shortcuts", "-- Open window menus --"));
			shortcuts.add(new KeyboardShortcut("Alt F", "Open File menu"));
			shortcuts.add(new KeyboardShortcut("Alt G", "Open Go To menu"));
			shortcuts.add(new KeyboardShortcut("Alt D", "Open Download menu"));
			shortcuts.add(new KeyboardShortcut("Alt E", "Open Engine menu"));
			shortcuts.add(new KeyboardShortcut("Alt O", "Open Options menu"));
			shortcuts.add(new KeyboardShortcut("Alt H", "Open Help menu"));
		}
	}

	@FXML
	void onButtonClose(ActionEvent event) {
	
		stage.close();
	}

	@FXML
	void onButtonExport(ActionEvent event) {
				
		// A fresh Settings reads config.properties from disk again. If no path is stored,
		// getDownloadPath creates the default folder and saves it.
		Settings settings = new Settings();	
		// Any existing Shortcuts.txt in that folder is overwritten, since the FileWriter is opened
		// without append.
		File file = new File(settings.getDownloadPath(), "Shortcuts.txt");		

		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(createText());

			writer.close();

		} catch (IOException ex) {
			ex.printStackTrace();
			// On failure the error is shown and the method returns before trying to open the file.
			Utils.showMessage("Error!", ex.getMessage(), Alert.AlertType.ERROR);
			return;
		}
		
		// Opening is handed to DownloaderController.openDesktopFile with the absolute path.
		DownloaderController.openDesktopFile(file.getAbsolutePath());
	}
	
	private String createText() {

		StringBuilder sb = new StringBuilder();
		// Lines end with CRLF and are indented with a tab, and the heading includes
		// Settings.VERSION.
		sb.append("\r\n\t");
		sb.append("Northwind Media Downloader");
		sb.append(" Keyboard Shortcuts\r\n");
		sb.append("\t----------  Version ");
		sb.append(Settings.VERSION);
		sb.append("  ----------\r\n");		
		sb.append("\r\n");
		
		for (KeyboardShortcut ks : shortcuts) {
		
			// Worked trace: a normal entry becomes tab, "Control D - Download current URL", CRLF.
			// A heading entry becomes a blank line, then tab, "Table shortcuts -- When downloads
			// table is selected --", CRLF.
			if(ks.action.get().startsWith("--")) sb.append("\r\n");
			sb.append("\t");		
			
			sb.append(ks.shortcut.get());
			if(!ks.action.get().startsWith("--")) sb.append(" - ");
			else sb.append(" ");
			
			sb.append(ks.action.get());		
			sb.append("\r\n");		
		}

		return sb.toString();
	}	
	
	/**
	 * Row model that holds a key combination and its description as JavaFX string properties.
	 * Because it is a private inner class, createText can read its private fields directly.
	 */
	private class KeyboardShortcut {

		private SimpleStringProperty shortcut = new SimpleStringProperty();
		private SimpleStringProperty action = new SimpleStringProperty();
						
		public KeyboardShortcut(String shortcut, String action) {
		
			this.shortcut.set(shortcut);
			this.action.set(action);
		}
		
		public String getShortcut() {
			return shortcut.get();
		}
		public SimpleStringProperty shortcutProperty() {
			return shortcut;
		}
		public void setShortcut(String shortcut) {
			this.shortcut.set(shortcut);
		}
		public String getAction() {
			return action.get();
		}
		public SimpleStringProperty actionProperty() {
			return action;
		}
		public void setAction(String action) {
			this.action.set(action);
		}				
	}		
}
