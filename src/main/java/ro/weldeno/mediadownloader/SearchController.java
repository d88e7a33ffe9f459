/*
 * Controller for a search dialog: the user picks a search service, and doSearch builds a prefixed
 * query, fetches its JSON through DownloaderController.fetchJson and lists each entry as a
 * PlaylistItem. Choosing a result and pressing Download stores it in selected, sets trigger and
 * closes the stage, while Close leaves trigger false. setStage must be called before either button
 * is used, since both close the stored stage.
 */
package ro.weldeno.mediadownloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TextField textFieldSearch;

    @FXML
    private ComboBox<SearchService> comboService;

    @FXML
    private Button buttonSearch;

    @FXML
    private Pane mediaPane;

    @FXML
    private ListView<PlaylistItem> listViewResults;

    @FXML
    private Button buttonDownloadSelected;

    @FXML
    private Button buttonCloseWindow;

    /**
     * services fills the combo box; results holds the entries of the latest search and is copied
     * into the list view.
     */
    List<SearchService> services = new ArrayList<>();
    List<PlaylistItem> results = new ArrayList<>();

    Stage stage;
    boolean trigger = false;
    PlaylistItem selected;
    /**
     * Hit count put into every query prefix.
     */
    Integer numberOfResults = 5;

    @FXML
    void onButtonClose(ActionEvent event) {
        this.stage.close();
    }

    /**
     * With nothing selected, the window stays open and trigger stays false.
     */
    @FXML
    void onButtonDownloadSelected(ActionEvent event) {
        selected = this.listViewResults.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        trigger = true;
        this.stage.close();
    }

    @FXML
    void onButtonSearch(ActionEvent event) {
        doSearch();
    }

    @FXML
    void onSearch(ActionEvent event) {
        doSearch();
    }

    void doSearch() {
        String text = this.textFieldSearch.getText();
        // Terms shorter than three characters are rejected, and focus returns to the field so the
        // user can retype.
        if (text.length() < 3) {
            Utils.showMessage("Error!", "Search term must be at least 3 characters long", Alert.AlertType.ERROR);
            this.textFieldSearch.requestFocus();
            return;
        }

        String service = this.comboService.getSelectionModel().getSelectedItem().service;

        // The query joins the service prefix, the hit count and the term, e.g. "ytsearch" + 5 +
        // ":" + "cats" gives "ytsearch5:cats".
        String query = service + numberOfResults + ":" + this.textFieldSearch.getText();

        try {
            // Only IOException is caught below; a response that is not a JSON object throws
            // JSONException out of this handler.
            String info = DownloaderController.fetchJson(query);
            JSONObject object = new JSONObject(info);

            System.out.println(info);

            // A response without "entries" leaves the previous results on screen; otherwise
            // results is rebuilt and setAll replaces the list view's items in one step.
            if (object.has("entries")) {
                this.results.clear();
                this.listViewResults.getItems().removeAll();
                JSONArray entries = object.getJSONArray("entries");


                // Entries that are not JSON objects are skipped.
                for (Object o :entries) {
                    if (o instanceof JSONObject) {
                        extractJson((JSONObject) o);
                    }
                }

                this.listViewResults.getItems().setAll(this.results);

            }



        } catch (IOException e) {
            // IO failures are printed and shown; the list keeps its previous contents.
            e.printStackTrace();
            Utils.showMessage("Error!", e.getMessage(), Alert.AlertType.ERROR);
        }


    }

    /**
     * Missing keys become null rather than throwing, so an entry without a title shows its URL,
     * and one without either shows the PlaylistItem field dump.
     */
    void extractJson(JSONObject object) {
        String url = object.optString("url", null);
        String title = object.optString("title", null);
        this.results.add(new PlaylistItem(url, title, true));
    }

    @FXML
    void initialize() {
        assert textFieldSearch != null : "fx:id=\"textFieldSearch\" was not injected: check your FXML file 'search.fxml'.";
        assert comboService != null : "fx:id=\"comboService\" was not injected: check your FXML file 'search.fxml'.";
        assert buttonSearch != null : "fx:id=\"buttonSearch\" was not injected: check your FXML file 'search.fxml'.";
        assert listViewResults != null : "fx:id=\"listViewResults\" was not injected: check your FXML file 'search.fxml'.";
        assert buttonDownloadSelected != null : "fx:id=\"buttonDownloadSelected\" was not injected: check your FXML file 'search.fxml'.";
        assert buttonCloseWindow != null : "fx:id=\"buttonCloseWindow\" was not injected: check your FXML file 'search.fxml'.";
        assert mediaPane != null : "fx:id=\"mediaPane\" was not injected: check your FXML file 'search.fxml'.";

        // The prefix before the hit count chooses the search service; the label is what the combo
        // box shows, through SearchService.toString.
        services.add(new SearchService("ytsearch","YouTube"));
        services.add(new SearchService("gvsearch","Google video"));
        services.add(new SearchService("scsearch","Soundcloud"));
        services.add(new SearchService("yvsearch","Yahoo screen"));
        services.add(new SearchService("bilisearch","Bilibili video"));
        services.add(new SearchService("nicosearch", "NicoVideo"));
        services.add(new SearchService("prxseries","PRX Series"));
        services.add(new SearchService("rkfnsearch","Rokfin"));

        this.comboService.getItems().setAll(services);
        // Preselecting the first service means getSelectedItem in doSearch has a service before
        // the user picks one.
        this.comboService.getSelectionModel().select(0);

        // Enter on a result fetches the JSON for that item's URL and prints it to standard output;
        // with no selection nothing happens, and an IO failure only prints its stack trace.
        this.listViewResults.setOnKeyPressed(keyEvent -> {

            switch (keyEvent.getCode()) {
                case ENTER:
                    PlaylistItem item = this.listViewResults.getSelectionModel().getSelectedItem();
                    if (item == null) {
                        break;
                    }

                    try {
                        System.out.println(DownloaderController.fetchJson(item.getUrl()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Pairs a query prefix with its display label.
     */
    private class SearchService {
        private String service;
        private String label;
        private Integer hits;

        public SearchService(String service, String label) {
            this.service = service;
            this.label = label;
            this.hits = hits;
        }

        @Override
        public String toString() {
            return label;
        }

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Integer getHits() {
            return hits;
        }

        public void setHits(Integer hits) {
            this.hits = hits;
        }
    }

}
