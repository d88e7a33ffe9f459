/*
 * Shows the metadata the download engine reports for one URL as a two-column table of property and
 * value. Shortly after initialize, a background thread runs the engine, gathers its stdout and
 * hands the text to the FX thread. parseJSON keeps top-level string, integer and array values.
 * Arrays become an item count, except "tags", which is joined. A few chosen rows are ordered
 * first. The caller sets url and stage from outside, and the fetch uses url as it stands when the
 * timer fires.
 */
package ro.weldeno.mediadownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInfoController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TableView<MediaProperty> tableMediaInfo;

    @FXML
    private TableColumn<MediaProperty, String> columnProperty;

    @FXML
    private TableColumn<MediaProperty, String> columnData;

    @FXML
    private Button closeWindowButton;

    /**
     * Set by the caller and used to close the window.
     */
    public Stage stage;
    public String url;
    /**
     * Filled by parseJSON, then replaced by a sorted view of itself.
     */
    private ObservableList<MediaProperty> properties;

    @FXML
    void onButtonClose(ActionEvent event) {
        stage.close();
    }

    @FXML
    void initialize() {
        assert tableMediaInfo != null : "fx:id=\"tableMediaInfo\" was not injected: check your FXML file 'mediaInfo.fxml'.";
        assert columnProperty != null : "fx:id=\"columnProperty\" was not injected: check your FXML file 'mediaInfo.fxml'.";
        assert columnData != null : "fx:id=\"columnData\" was not injected: check your FXML file 'mediaInfo.fxml'.";
        assert closeWindowButton != null : "fx:id=\"closeWindowButton\" was not injected: check your FXML file 'mediaInfo.fxml'.";

        // getProperty shows "Duration string" as "Duration" and stores that new name in the row.
        columnProperty.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getProperty()));
        columnData.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInfo()));
        properties = FXCollections.observableArrayList();
        // The single-cycle timeline delays the fetch by 50 ms, after initialize, so the caller has
        // time to set url. The fetch then runs on a thread of its own, so the window stays live.
        KeyFrame kfu = new KeyFrame(Duration.millis(50), event -> new Thread(() -> {
            try {
                fetchMediaInfo();
            } catch (IOException e) {
                // IOException is rethrown unchecked out of the fetch thread.
                throw new RuntimeException(e);
            }
        }).start());
        Timeline timeline = new Timeline(kfu);
        Platform.runLater(timeline::play);
    }

    void fetchMediaInfo() throws IOException {
        // The engine prints its JSON to stdout with these flags. The output is expected to be one
        // JSON object.
        // "--" ends the options, so the URL is never read as one. stderr goes straight to ours, so
        // a full error pipe cannot stall the engine.
        String[] commands = {Download.getEnginePath(), "--flat-playlist", "-J", "--", url};
        Process process = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Read the output from the command
        StringBuffer stringBuffer = new StringBuffer();
        String s;
        // Lines are joined without separators, which JSON parsing tolerates.
        while ((s = stdInput.readLine()) != null) {
            stringBuffer.append(s);
        }
        // The engine is destroyed only after its stdout has reached end of stream.
        process.destroy();
        // Parsing is posted to the FX thread because it fills the table and may show an alert.
        Platform.runLater(()->parseJSON(stringBuffer.toString()));
    }

    void parseJSON(String jsonData){
        // Output not starting with "{" counts as a failure; for example, an empty output when the
        // engine prints nothing.
        if(!jsonData.startsWith("{")){
            Utils.showMessage("Error!", "Could not retrieve media info for url:\n" + url, Alert.AlertType.ERROR);
            return;
        }
        try{
            JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // Only String, Integer and JSONArray values become rows. A number too large for
                // int or one with a fraction is not an Integer, so it is left out, as are
                // booleans, nested objects and nulls.
                if(jsonObject.get(key) instanceof String){
                    properties.add(new MediaProperty(key, jsonObject.get(key).toString()));
                }
                if(jsonObject.get(key) instanceof Integer) {
                    properties.add(new MediaProperty(key, jsonObject.get(key).toString()));
                }
                if(jsonObject.get(key) instanceof JSONArray){
                    // join writes each element as JSON text, so string tags keep their quotes, as
                    // in "a", "b".
                    if(key.equals("tags"))
                        properties.add(new MediaProperty(key, ((JSONArray)jsonObject.get(key)).join(", ")));
                    else
                        properties.add(new MediaProperty(key,((JSONArray)jsonObject.get(key)).length() + " item(s)"));
                }
            }
            // The names compared here are keys after MediaProperty normalization. For example,
            // "duration_string" becomes "Duration string".
            // These names come first, in this order; the other rows keep their order after them.
            properties = properties.sorted(new Comparator<MediaProperty>() {
                @Override public int compare(MediaProperty o1, MediaProperty o2) {
                    return Integer.compare(rank(o1), rank(o2));
                }
                int rank(MediaProperty row) {
                    if (row.property.get().equals("Title"))
                        return 0;
                    if (row.property.get().equals("Duration string"))
                        return 1;
                    if (row.property.get().equals("Thumbnail"))
                        return 2;
                    if (row.property.get().equals("Description"))
                        return 3;
                    if (row.property.get().equals("Tags"))
                        return 4;
                    return 5;
                }
            });
            // The table shows the sorted view, not the list the rows were added to.
            tableMediaInfo.setItems(properties);
        }
        catch (Exception ex){
            ex.printStackTrace();
            Utils.showMessage("Error!", "Could not retrieve media info for url:\n" + url, Alert.AlertType.ERROR);
        }
    }

    /**
     * One table row holding a normalized key and its value as text.
     */
    private class MediaProperty{
        private SimpleStringProperty property;
        private SimpleStringProperty info;

        public MediaProperty(String property, String info) {
            this.property = new SimpleStringProperty();
            this.info = new SimpleStringProperty();
            this.property.set(normalize(property.trim()));
            this.info.set(info);
        }

        /**
         * Capitalizes the first letter and turns underscores into spaces, so "upload_date" becomes
         * "Upload date". The key needs at least one character.
         */
        private String normalize(String text) {
            return text.substring(0, 1).toUpperCase() + text.substring(1).replaceAll("_", " ");
        }

        public String getProperty() {
            if (property.get().equals("Duration string"))
                property.set("Duration");
            return property.get();
        }

        public SimpleStringProperty propertyProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property.set(property);
        }

        public String getInfo() {
            if (property.get().equals("Tags")) {
                return info.get();
            }
            else
                return info.get();
        }

        public SimpleStringProperty infoProperty() {
            return info;
        }

        public void setInfo(String info) {
            this.info.set(info);
        }
    }
}
