/*
 * Shows the supported services in a window, with a text field that narrows the list by
 * case-insensitive substring. initialize creates the backing list and wraps it in a filtered view.
 * setServices must be called after loading to fill that list and the heading. Enter or a double
 * click on an entry opens a web search for its name, and Escape or the OK button closes the
 * window.
 */
package ro.weldeno.mediadownloader;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

public class SupportedController {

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
    ObservableList<String> list ;
    private ArrayList<String> services = new ArrayList<>();
    @FXML
    void initialize(){
        assert labelSupported != null : "fx:id=\"labelSupported\" was not injected: check your FXML file 'supported.fxml'.";
        assert listViewServices != null : "fx:id=\"listViewServices\" was not injected: check your FXML file 'supported.fxml'.";
        assert buttonOk != null : "fx:id=\"buttonOk\" was not injected: check your FXML file 'supported.fxml'.";
        assert editText != null : "fx:id=\"editText\" was not injected: check your FXML file 'supported.fxml'.";
        list =  FXCollections.observableArrayList();

        // Every row shows at first. Each text change installs a new predicate, so the whole list
        // is checked again against the latest text.
        FilteredList<String> filteredList = new FilteredList<String>(list, data -> true);
        listViewServices.setItems(filteredList);
        editText.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate( s->{
                if(newValue == null  || newValue.isEmpty())
                    return true;
                String lowerCaseSearch =  newValue.toLowerCase();
                return  s.toLowerCase().contains(lowerCaseSearch);
            });
        });

        listViewServices.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Enter with nothing selected does nothing. The name is URL-encoded, so "Some
                // site" becomes "Some+site" in the query.
                if(event.getCode().equals(KeyCode.ENTER)) {
                    if(listViewServices.getSelectionModel().getSelectedItem() ==  null )
                        return;
                    String item =  listViewServices.getSelectionModel().getSelectedItem();
                    Utils.openWebpage(String.format("https://www.google.com/search?q=%s", URLEncoder.encode(item, StandardCharsets.UTF_8)));
                }
                if(event.getCode().equals(KeyCode.ESCAPE)) {
                    onButtonOk(null);
                }
            }
        });
    }
    /**
     * Expects one service per line. split drops trailing empty strings, but an empty input still
     * yields one empty entry. The heading counts the full list, not the filtered view. A fresh
     * Settings supplies the engine version, and the same text becomes the list's accessible help.
     */
    void setServices(String services){
        list.addAll(Arrays.asList(services.split("\n")));
        listViewServices.refresh();
        labelSupported.setText(String.format("Youtube-dl version %s supports %d channels:",new Settings().getEngineVersion(), list.size()));
        listViewServices.setAccessibleHelp(labelSupported.getText());
    }

    @FXML
    void listItemClick(MouseEvent event){
        if(listViewServices.getSelectionModel().getSelectedItem() ==  null )
            return;
        // Only a primary-button double click opens the search. The null check above runs first, so
        // clicks that leave nothing selected do nothing.
        if(event.getButton().equals(MouseButton.PRIMARY)){
            if(event.getClickCount()==2) {
                String item = listViewServices.getSelectionModel().getSelectedItem();
                Utils.openWebpage(String.format("https://www.google.com/search?q=%s", URLEncoder.encode(item, StandardCharsets.UTF_8)));
            }
        }
    }
    @FXML
    void onButtonOk(ActionEvent event) {
        // The stage is taken from the button's scene, so no stage has to be handed in before the
        // window is shown.
        Stage stage = (Stage) buttonOk.getScene().getWindow();
        stage.close();
    }
}
