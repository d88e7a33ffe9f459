/*
 * Controller for a playlist dialog: setJsonData parses a JSON playlist into PlaylistItem rows, and
 * each row's enabled flag is shown as a checkbox. The user can toggle rows by checkbox, double
 * click, keys or the All/None/Inverse buttons. setStage must be called before setJsonData, because
 * decoding sets the window title, and setTargetFormats fills the format combo box. Close and
 * Download both just close the stage, and only Download sets trigger. After that, the getters
 * expose the items, the folder and the chosen format.
 */
package ro.weldeno.mediadownloader;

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
import javafx.scene.input.KeyEvent;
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
    public ComboBox<TargetFormat> comboTargetFormats;

    private String jsonData;

    private ObservableList<PlaylistItem> playlistItems;

    private ObservableList<TargetFormat> targetFormats;

    private Stage stage;

    /**
     * Starts from a Settings value and is replaced by the playlist title when the JSON has one;
     * getTargetFolder hands it out only while the create-folder box is checked.
     */
    String targetFolder;

    Settings settings;

    /**
     * Stays false when the window is closed through Close and becomes true only in
     * onButtonDownload, so after closing it tells a download request apart from a cancel.
     */
    Boolean trigger = false;

    public PlaylistDownloader() {
        this.settings = new Settings();
        this.targetFormats = FXCollections.observableArrayList();
        this.playlistItems = FXCollections.observableArrayList();
        this.targetFolder = settings.getConversionFormat();
    }

    @FXML
    void onButtonClose(ActionEvent event) {
        this.stage.close();
    }

    @FXML
    void onButtonDownload(ActionEvent event) {
        this.trigger = true;
        this.stage.close();
    }

    @FXML
    void onSelectAll(ActionEvent event) {
        for (PlaylistItem playlistItem : playlistItems) {
            playlistItem.setEnabled(true);
        }

        // Redraws the visible cells after the bulk change to the items.
        tablePlaylist.refresh();
    }

    @FXML
    void onSelectInverse(ActionEvent event) {
        for (PlaylistItem playlistItem : playlistItems) {
            // Flips each item on its own, e.g. rows checked, unchecked, checked become unchecked,
            // checked, unchecked.
            playlistItem.setEnabled(!playlistItem.getEnabled());
        }

        tablePlaylist.refresh();
    }

    @FXML
    void onSelectNone(ActionEvent event) {
        for (PlaylistItem playlistItem : playlistItems) {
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
     * Decodes the playlist first, then wires the columns. The URL column reads getValue (the
     * title, else the URL) through PropertyValueFactory, and the download column binds to each
     * item's enabled property. decodeJson appends without clearing, so a second call adds the
     * entries again and re-installs the handlers.
     */
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;

        this.decodeJson(jsonData);

        this.colUrl.setCellValueFactory(new PropertyValueFactory<PlaylistItem,String>("value"));

        // Factory for read-only checkbox cells
        Callback<TableColumn<PlaylistItem, Boolean>, TableCell<PlaylistItem, Boolean>> booleanCellFactory =
                new Callback<TableColumn<PlaylistItem, Boolean>, TableCell<PlaylistItem, Boolean>>() {
                    @Override
                    public TableCell<PlaylistItem, Boolean> call(TableColumn<PlaylistItem, Boolean> p) {
                        return new BooleanCell();
                    }
                };

        // Returning the item's live property lets CheckBoxTableCell write a click straight back
        // into the item, so table edits and the toggle handlers change the same state.
        this.colDownload.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<PlaylistItem, Boolean>, ObservableValue<Boolean>>() {
                    @Override
                    public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<PlaylistItem, Boolean> param) {
                        return param.getValue().getEnabledProp();
                    }
                });

        this.colDownload.setEditable(true);
        this.colDownload.setCellFactory(CheckBoxTableCell.forTableColumn(this.colDownload));

        this.tablePlaylist.setItems(this.playlistItems);

        // Each row gets its own handlers; a double click on a non-empty row toggles that row's
        // item, and empty rows below the last item are ignored because they hold no item.
        this.tablePlaylist.setRowFactory(tv -> {
            TableRow<PlaylistItem> row = new TableRow<>();
            row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2 && (! row.isEmpty()) ){
                        PlaylistItem pi = row.getItem();
                        pi.setEnabled(!pi.getEnabled());
                    }
                }
            });

            row.setOnKeyTyped(event -> {
                if (! row.isEmpty()
                        && (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER)) {
                    PlaylistItem pi = row.getItem();
                    pi.setEnabled(!pi.getEnabled());
                }

                // The shortcuts fire the matching buttons, so they reuse onSelectAll, onSelectNone
                // and onSelectInverse instead of repeating their loops.
                if (event.isControlDown()) {
                    if (event.getCode() == KeyCode.A) this.tSelectAll.fire();

                    if (event.getCode() == KeyCode.N) this.tSelectNone.fire();

                    if (event.getCode() == KeyCode.I) this.tSelectInverse.fire();
                }

            });

            return row ;
        });

        // Space on the table toggles the selected item; with no selection getSelectedItem returns
        // null and nothing changes.
        this.tablePlaylist.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE) {
                PlaylistItem playlistItem = tablePlaylist.getSelectionModel().getSelectedItem();
                if (playlistItem != null) playlistItem.setEnabled(!playlistItem.getEnabled());
            }
        });
    }

    /**
     * Appends to the existing list, so a second call adds duplicates; the combo box shows that
     * shared list and preselects tf.
     */
    public void setTargetFormats(ArrayList<TargetFormat> targetFormats, TargetFormat tf) {
        this.targetFormats.addAll(targetFormats);
        this.comboTargetFormats.setItems(this.targetFormats);
        this.comboTargetFormats.getSelectionModel().select(tf);
    }

    /**
     * Expects an object with an "entries" array, and getJSONArray throws JSONException when it is
     * missing; each entry needs a "url" string. A top-level "title" becomes the folder name, the
     * label text and the window title, and only then is the create-folder checkbox shown.
     */
    void decodeJson(String jsonData) {
        JSONObject object = new JSONObject(jsonData);

        if (object.has("title")) {
            this.targetFolder = object.getString("title");
            this.labelPlaylistName.setText("Playlist: " + this.targetFolder );
            this.stage.setTitle(targetFolder);
            checkBoxCreateFolder.setVisible(true);
        } else {
            checkBoxCreateFolder.setVisible(false);
        }


        // Each entry is labelled by its title, falling back to its URL, e.g. {"url":"u1"} gives a
        // row titled u1.
        String title = "";
        JSONArray items = object.getJSONArray("entries");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("title")) {
                title = item.getString("title");
            } else {
                title = item.getString("url");
            }

            PlaylistItem playlistItem = new PlaylistItem(item.getString("url"), title, true);
            // The match is case-insensitive, so a title such as "[Private video]" lowercases to a
            // match and that row starts unchecked; every other row starts checked.
            if (title.toLowerCase().contains("[private video]") || title.toLowerCase().contains("[deleted video]")) {
                // disable restricted videos
                playlistItem.setEnabled(false);
            }

            this.playlistItems.add(playlistItem);
        }

    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public ObservableList<PlaylistItem> getPlaylistItems() {
        return this.playlistItems;
    }

    /**
     * Returns an empty string whenever the box is unchecked; without a playlist title,
     * targetFolder still holds its Settings value.
     */
    public String getTargetFolder() {
        if (this.checkBoxCreateFolder.isSelected()) {
            return this.targetFolder;
        }

        return "";
    }

    public TargetFormat getTargetFormat() {
        return this.comboTargetFormats.getSelectionModel().getSelectedItem();
    }

    /**
     * Inner-class for boolean/checkbox cell
     */
    class BooleanCell extends TableCell<PlaylistItem, Boolean> {
        private CheckBox checkBox;

        public BooleanCell() {
            this.checkBox = new CheckBox();
            this.setGraphic(checkBox);
            this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            this.setEditable(false);
            setAlignment(Pos.CENTER);
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells carry a null item, so skipping them keeps setSelected from unboxing
            // null.
            if (!isEmpty()) {
                this.checkBox.setSelected(item);
            }
        }
    }
}
