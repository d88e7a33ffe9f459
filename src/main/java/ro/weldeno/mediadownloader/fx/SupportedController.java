/*
 * Shows the list of supported services in a window and lets the user search it. initialize wraps
 * an empty observable list in a FilteredList bound to the ListView, and it filters that view again
 * each time the search field changes. setServices must run after initialize, because it fills that
 * same list, and the filtered view shows the new entries. Pressing Enter on an entry, or
 * double-clicking it, opens a web search for it. Escape or the OK button closes the window.
 */
package ro.weldeno.mediadownloader.fx;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class SupportedController
{
	@FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

	@FXML
	private Label labelSupported;

	@FXML
	private TextField editText;

	@FXML
	private ListView<String> listViewServices;

	@FXML
	private Button buttonOk;

	/**
	 * This is the source for the filtered view. Entries must be added here, because the ListView
	 * holds a FilteredList, which can't be changed directly.
	 */
	ObservableList<String> list;

	private ArrayList<String> services = new ArrayList<String>();

	@FXML
	void onButtonOk(ActionEvent event) {
		Stage stage = (Stage) buttonOk.getScene().getWindow();
		stage.close();
	}

	@FXML
	void initialize() {
		assert labelSupported != null : "fx:id=\"labelSupported\" was not injected: check your FXML file 'supported.fxml'.";
		assert listViewServices != null : "fx:id=\"listViewServices\" was not injected: check your FXML file 'supported.fxml'.";
		assert buttonOk != null : "fx:id=\"buttonOk\" was not injected: check your FXML file 'supported.fxml'.";
		assert editText != null : "fx:id=\"editText\" was not injected: check your FXML file 'supported.fxml'.";

		// we need this to be able to access the items of the list
		list = FXCollections.observableArrayList();

		// The starting predicate accepts every entry, so the whole list shows before anything is
		// typed.
		FilteredList<String> filteredList = new FilteredList<>(list, data -> true);//Pass the data to a filtered list
		listViewServices.setItems(filteredList);//Set the filtered data to the list
		editText.textProperty().addListener((observable, oldValue, newValue) -> {
			// A new predicate is set on each change. Matching ignores case and looks for the typed
			// text anywhere in the entry: typing "tube" keeps "YouTube" but drops "Vimeo".
			// Clearing the field shows everything again.
			filteredList.setPredicate(data -> {//set the predicate filter each time something is typed
				if (newValue == null || newValue.isEmpty())
					return true;

				//Filter the data
				String lowerCaseSearch = newValue.toLowerCase();
				return data.toLowerCase().contains(lowerCaseSearch);
			});

		});

		listViewServices.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			@Override
			public void handle(KeyEvent event)
			{
				if (event.getCode().equals(KeyCode.ENTER))
				{
					// If nothing is selected, Enter does nothing.
					if (listViewServices.getSelectionModel().getSelectedItem() == null)
						return;

					String item = listViewServices.getSelectionModel().getSelectedItem();
					Utils.openWebpage(String.format("https://www.google.com/search?q=%s", item));
				}

				if (event.getCode().equals(KeyCode.ESCAPE))
				{
					// Passing null works because onButtonOk ignores its event and finds the window
					// through buttonOk.
					onButtonOk(null);
				}
			}
		});

	}

	/**
	 * Each line of the text becomes one entry. String.split drops trailing empty strings, so
	 * "a\nb\n" gives two entries. Calling this again adds its lines to the entries already there.
	 */
	void setServices(String services)
	{
		list.addAll(Arrays.asList(services.split("\n")));
		listViewServices.refresh();
		// The count is the size of the full list, not the filtered view, so typing in the search
		// field leaves the label unchanged.
		labelSupported.setText(String.format("Youtube-dl version %s supports %d channels:",
		                                     new Settings().getEngineVersion(),
		                                     list.size()));
		// The label text is copied into the list's accessible help so assistive tools can read the
		// count.
		listViewServices.setAccessibleHelp(labelSupported.getText());
	}

	@FXML
	void listItemClick(MouseEvent event)
	{
		// This check comes first, so a click on an empty part of the list is ignored.
		if (listViewServices.getSelectionModel().getSelectedItem() == null)
			return;

		if (event.getButton().equals(MouseButton.PRIMARY))
		{
			if (event.getClickCount() == 2)//Checking double click
			{
				String item = listViewServices.getSelectionModel().getSelectedItem();
				Utils.openWebpage(String.format("https://www.google.com/search?q=%s", item));
			}
		}
	}

}
