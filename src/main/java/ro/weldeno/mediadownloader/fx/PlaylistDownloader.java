/*
 * Runs a playlist dialog: the caller passes in a JSON description of a playlist, and the user
 * ticks which entries to fetch, picks an output format and can choose a folder named after the
 * playlist. setStage must be called before setJsonData, because decoding a playlist that has a
 * title also retitles the stage. decodeJson fills playlistItems. The table shows them through the
 * value and enabled properties of PlaylistItem, and the selection buttons and the mouse and key
 * handlers all flip those same enabled flags. After the window closes, trigger tells whether
 * Download was pressed, and the getters give the items with their flags, the folder and the
 * format.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.TargetFormat;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistDownloader {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Label labelPlaylistName;

    @FXML
    private CheckBox checkBoxCreateFolder;

    @FXML
    private Button tSelectAll;

    @FXML
    private Button tSelectNone;

    @FXML
    private Button tSelectInverse;

    @FXML
    private Button buttonDownload;

    @FXML
    private TableView<PlaylistItem> tablePlaylist;

    @FXML
    private TableColumn<PlaylistItem, Boolean> colDownload;

    @FXML
    private TableColumn<PlaylistItem, String> colUrl;

    @FXML
    private Button buttonClose;

    @FXML
    private ComboBox<TargetFormat> comboTargetFormats;

    private String jsonData;

    private ObservableList<PlaylistItem> playlistItems;
    private ObservableList<TargetFormat> targetFormats;
    private Stage stage;

    /**
     * Starts as the value from the settings' getConversionFormat and is replaced by the playlist
     * title when the JSON has one; callers only get it when the create-folder box is checked.
     */
    String targetFolder;
    Settings settings;

    /**
     * Only the Download button sets it; Close leaves it false, so callers can tell a confirmed
     * dialog from a dismissed one.
     */
    Boolean trigger = false;

    public PlaylistDownloader() {
        // Reading settings here means targetFolder already has a value even when the playlist JSON
        // has no title.
        settings = new Settings();
        targetFormats = FXCollections.observableArrayList();
        playlistItems = FXCollections.observableArrayList();
        targetFolder = settings.getConversionFormat();
    }

    @FXML
    void onButtonClose(ActionEvent event) {
        stage.close();
    }

    @FXML
    void onButtonDownload(ActionEvent event) {
        trigger = true;
        stage.close();
    }

    @FXML
    void onSelectAll(ActionEvent event) {
        for(PlaylistItem playlistItem:playlistItems){
            playlistItem.setEnabled(true);
        }
        // Redraws the visible rows so the checkbox column shows the flags that were just changed
        // in bulk.
        tablePlaylist.refresh();
    }

    @FXML
    void onSelectInverse(ActionEvent event) {
        for(PlaylistItem playlistItem:playlistItems){
            // Each flag is flipped on its own, so items that were ticked, unticked, ticked become
            // unticked, ticked, unticked.
            playlistItem.setEnabled(!playlistItem.getEnabled());
        }
        tablePlaylist.refresh();
    }

    @FXML
    void onSelectNone(ActionEvent event) {
        for(PlaylistItem playlistItem:playlistItems){
            playlistItem.setEnabled(false);
        }
        tablePlaylist.refresh();
    }

    @FXML
    void initialize() {
        assert labelPlaylistName != null : "fx:id=\"labelPlaylistName\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert checkBoxCreateFolder != null : "fx:id=\"checkBoxCreateFolder\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert tSelectAll != null : "fx:id=\"tSelectAll\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert tSelectNone != null : "fx:id=\"tSelectNone\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert tSelectInverse != null : "fx:id=\"tSelectInverse\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert buttonDownload != null : "fx:id=\"buttonDownload\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert tablePlaylist != null : "fx:id=\"tablePlaylist\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert colDownload != null : "fx:id=\"colDownload\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert colUrl != null : "fx:id=\"colUrl\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert buttonClose != null : "fx:id=\"buttonClose\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";
        assert comboTargetFormats != null : "fx:id=\"comboTargetFormats\" was not injected: check your FXML file 'PlaylistDownloader.fxml'.";

    }

    /**
     * Decodes the playlist first, then sets up the columns and input handlers; a second call adds
     * the entries again, because decodeJson appends to playlistItems.
     */
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
        decodeJson(jsonData);
        // table values
        colUrl.setCellValueFactory(new PropertyValueFactory("value"));
        // checkbox values
        Callback<TableColumn<PlaylistItem, Boolean>,TableCell<PlaylistItem, Boolean>> booleanCellFactory = p -> new BooleanCell();
        // The checkbox column reads each item's live enabled property, and CheckBoxTableCell binds
        // its box to that property in both directions, so ticking a box changes the item and
        // flipping the item changes the box.
        colDownload.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PlaylistItem, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<PlaylistItem, Boolean> param) {
                return param.getValue().getEnabledProp();
            }
        });
        colDownload.setEditable(true);
        colDownload.setCellFactory(CheckBoxTableCell.forTableColumn(colDownload));
        // add items to table view
        tablePlaylist.setItems(playlistItems);

        

        // Each row gets its own handlers; a double click on a filled row flips that entry's flag,
        // and the empty rows below the last entry are ignored.
        tablePlaylist.setRowFactory( tv -> {
            TableRow<PlaylistItem> row = new TableRow<>();
            row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                        PlaylistItem pi = row.getItem();
                        pi.setEnabled(!pi.getEnabled());
                    }
                }
            });
            row.setOnKeyTyped(event -> {
                if (! row.isEmpty()) {
                    if (event.getCode() == KeyCode.SPACE|| event.getCode() == KeyCode.ENTER) {
                        PlaylistItem pi = row.getItem();
                        pi.setEnabled(!pi.getEnabled());
                    }
                }
                if(event.isControlDown()){
                    if(event.getCode()==KeyCode.A){
                        tSelectAll.fire();
                    }
                    if(event.getCode()==KeyCode.N){
                        tSelectNone.fire();
                    }
                    if(event.getCode()==KeyCode.I){
                        tSelectInverse.fire();
                    }
                }
            });
            return row ;
        });
        // Space on the table flips the selected entry; with nothing selected, getSelectedItem
        // returns null and the key does nothing.
        tablePlaylist.setOnKeyPressed(event -> {
            if(event.getCode()==KeyCode.SPACE){
                PlaylistItem playlistItem = tablePlaylist.getSelectionModel().getSelectedItem();
                if(playlistItem!=null){
                    playlistItem.setEnabled(!playlistItem.getEnabled());
                }
            }
        });

    }

    /**
     * Adds the formats to the existing list rather than replacing it, and makes tf the starting
     * choice.
     */
    public void setTargetFormats(ArrayList<TargetFormat> targetFormats, TargetFormat tf){
        this.targetFormats.addAll(targetFormats);
        comboTargetFormats.setItems(this.targetFormats);
        comboTargetFormats.getSelectionModel().select(tf);
    }

    /**
     * Expects a JSON object with an "entries" array whose elements each have a "url"; getJSONArray
     * and getString throw a JSONException when either is missing, and the exception leaves
     * setJsonData before any column is set up.
     */
    void decodeJson(String jsonData){
        JSONObject object = new JSONObject(jsonData);
        if(object.has("title")){
            // if title is present, create folder checkbox visible
            targetFolder=object.getString("title");
            labelPlaylistName.setText("Playlist: "+targetFolder);
            stage.setTitle(targetFolder);
            checkBoxCreateFolder.setVisible(true);
        }else{
            // if there are no title/folder - hide checkbox
            checkBoxCreateFolder.setVisible(false);
        }

        String title = "";

        JSONArray items = object.getJSONArray("entries");
        for(int i=0; i<items.length(); i++){
            JSONObject item = items.getJSONObject(i);
            System.out.println(item.toString());
            // The display title falls back to the URL, so an entry with only a url shows that URL
            // in the table; every entry starts ticked.
            if(item.has("title")){
                title=item.getString("title");
            }else{
                title=item.getString("url");
            }
            playlistItems.add(new PlaylistItem(item.getString("url"), title,true));
        }

    }

    public void setStage(Stage stage){
        this.stage=stage;
    }

    public ObservableList<PlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    public String getTargetFolder(){
        // Gives the playlist title only when the user asked for a folder; an empty string means no
        // extra folder.
        if(checkBoxCreateFolder.isSelected()) {
            return targetFolder;
        }
        return "";
    }

    public TargetFormat getTargetFormat(){
        // Null when nothing is selected in the combo box.
        return comboTargetFormats.getSelectionModel().getSelectedItem();
    }

    /*
    boxed boolean table view cell
     */
    class BooleanCell extends TableCell<PlaylistItem, Boolean> {
        private CheckBox checkBox;
        /**
         * Shows only a centered checkbox as the cell's graphic, with cell editing turned off.
         */
        public BooleanCell() {
            checkBox = new CheckBox();
            setGraphic(checkBox);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            this.setEditable(false);
            this.setAlignment(Pos.CENTER);
        }
        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Only filled cells copy their value into the box.
            if (!isEmpty()) {
                checkBox.setSelected(item);
            }

        }
    }    
}
