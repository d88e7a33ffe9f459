/*
 * Controls the window that lists the keyboard shortcuts in a two-column table. FXMLLoader injects
 * the annotated fields and then calls initialize(), which sets up the column values, the row
 * tooltips and the Escape key, fills the shared shortcuts list and binds it to the table. The
 * close button and Escape both close the stage, so the code that opens the window must assign
 * stage before either can be used.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.OsCheck;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class ShortcutsController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TableView<KeyboardShortcut> tableShortcuts;

    @FXML
    private TableColumn<KeyboardShortcut, String> colShortcut;

    @FXML
    private TableColumn<KeyboardShortcut, String> colAction;

    @FXML
    private Button buttonClose;

	/**
	 * Assigned from outside; onButtonClose dereferences it, so it must be set before the window
	 * can be closed.
	 */
	public Stage stage;

	/**
	 * Filled once in initialize(); calling fillShortcuts() again would append duplicate rows.
	 */
	private ObservableList<KeyboardShortcut> shortcuts = FXCollections.observableArrayList();

    @FXML
    void onButtonClose(ActionEvent event) {
        stage.close();
    }

    @FXML
    void initialize() {
        // These checks run only when the JVM has assertions enabled with -ea.
        assert tableShortcuts != null : "fx:id=\"tableShortcuts\" was not injected: check your FXML file 'shortcuts.fxml'.";
        assert colShortcut != null : "fx:id=\"colShortcut\" was not injected: check your FXML file 'shortcuts.fxml'.";
        assert colAction != null : "fx:id=\"colAction\" was not injected: check your FXML file 'shortcuts.fxml'.";
        assert buttonClose != null : "fx:id=\"buttonClose\" was not injected: check your FXML file 'shortcuts.fxml'.";

		// The handler is on the table, so Escape closes the window only while the table has
		// keyboard focus.
		tableShortcuts.setOnKeyPressed((event) -> {
			// check the event code
			if(event.getCode() == KeyCode.ESCAPE)
				onButtonClose(null);

		});

		// Each cell gets a new property holding a copy of the text, so later setShortcut or
		// setAction calls show up only after the cell is refreshed.
		colShortcut.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShortcut()));
		colAction.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAction()));


//tooltips
		tableShortcuts.setRowFactory(tv -> new TableRow<KeyboardShortcut>()
		{
			// The table reuses rows, so each row keeps one tooltip and changes its text instead of
			// creating a new one.
			private Tooltip tooltip = new Tooltip();

			@Override
			public void updateItem(KeyboardShortcut shortcut, boolean empty) {
				super.updateItem(shortcut, empty);

				// Empty rows get a null item; clearing the tooltip keeps a reused row from showing
				// its previous text, while a filled row shows, for example, "Open File menu - Alt
				// F".
				if(shortcut == null)
				{
					setTooltip(null);
				}
				else
				{
					tooltip.setText(shortcut.getAction() + " - " + shortcut.getShortcut());
					setTooltip(tooltip);
				}
			}
		});

		// The list is filled before it is handed to the table, so the table shows every row from
		// its first layout.
		fillShortcuts();

		tableShortcuts.setItems(shortcuts);
    }

	/**
	 * Adds only display labels and binds no keys. There are always 21 entries, plus 6 Alt menu
	 * entries when the OS is not macOS, for a total of 27 or 21.
	 */
	void fillShortcuts()
	{
		shortcuts.add(new KeyboardShortcut("Control D", "Download current URL"));
		shortcuts.add(new KeyboardShortcut("Control M", "Download multiple URL's"));
		shortcuts.add(new KeyboardShortcut("Control E", "Open media folder"));
		shortcuts.add(new KeyboardShortcut("Control L", "Go to URL field"));
		shortcuts.add(new KeyboardShortcut("Control F", "Go to source formats combo"));
		shortcuts.add(new KeyboardShortcut("Control N", "Go to conversion formats combo"));
		shortcuts.add(new KeyboardShortcut("Control T", "Go to downloads table"));
		shortcuts.add(new KeyboardShortcut("Control S", "Go to status bar"));
		shortcuts.add(new KeyboardShortcut("Control Enter", "Open downloaded file"));
		shortcuts.add(new KeyboardShortcut("Control G", "Show selected download log"));
		shortcuts.add(new KeyboardShortcut("Control U", "Update download engine"));
		shortcuts.add(new KeyboardShortcut("Control P", "Open Supported services window"));
		shortcuts.add(new KeyboardShortcut("Control Y", "Open Youtube-dl web page"));
		shortcuts.add(new KeyboardShortcut("Control Shift E", "Select media folder"));
		shortcuts.add(new KeyboardShortcut("Control O", "Open Program Options window"));
		shortcuts.add(new KeyboardShortcut("Control Shift P", "Open Pontes website"));
		shortcuts.add(new KeyboardShortcut("Control B", "Show About box"));
		shortcuts.add(new KeyboardShortcut("Control K", "Show Keyboard Shortcuts window"));
		shortcuts.add(new KeyboardShortcut("Control Backspace", "Delete all completed downloads"));
		shortcuts.add(new KeyboardShortcut("Control Shift Backspace", "Delete all list items"));
		shortcuts.add(new KeyboardShortcut("Control Z", "Stop running downloads"));

		if(OsCheck.getOperatingSystemType() != OsCheck.OSType.MacOS)
		{
			shortcuts.add(new KeyboardShortcut("Alt F", "Open File menu"));
			shortcuts.add(new KeyboardShortcut("Alt G", "Open Go To menu"));
			shortcuts.add(new KeyboardShortcut("Alt D", "Open Download menu"));
			shortcuts.add(new KeyboardShortcut("Alt E", "Open Engine menu"));
			shortcuts.add(new KeyboardShortcut("Alt O", "Open Options menu"));
			shortcuts.add(new KeyboardShortcut("Alt H", "Open Help menu"));
		}
	}

	/**
	 * A non-static inner class that can only be created inside the controller; its
	 * get/set/property methods follow the JavaFX property naming pattern.
	 */
	private class KeyboardShortcut
	{
		private SimpleStringProperty shortcut = new SimpleStringProperty();
		private SimpleStringProperty action = new SimpleStringProperty();

		public KeyboardShortcut(String shortcut, String action)
		{
			this.shortcut.set(shortcut);
			this.action.set(action);
		}

		public String getShortcut()
		{
			return shortcut.get();
		}

		public SimpleStringProperty shortcutProperty()
		{
			return shortcut;
		}

		public void setShortcut(String shortcut)
		{
			this.shortcut.set(shortcut);
		}

		public String getAction()
		{
			return action.get();
		}

		public SimpleStringProperty actionProperty()
		{
			return action;
		}

		public void setAction(String action)
		{
			this.action.set(action);
		}


	}
}
