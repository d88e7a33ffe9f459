/*
 * Shows a download's log lines in a list window and keeps the view on the newest line while the
 * download runs. setDownload binds the list to the download's log and starts a half-second
 * timeline that refreshes and scrolls the list. The auto-scroll checkbox plays or stops that
 * timeline. Closing by button, Escape or the window's close request stops it. Export writes the
 * shown lines to a chosen file and reads the download's title, so it relies on setDownload having
 * run.
 */
package ro.weldeno.mediadownloader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class LogViewerController {

    private Download          download;
    /**
     * Null until setDownload runs, which is why the checkbox and close handlers test it first.
     */
    Timeline timeline;
    /**
     * Saved when the window's close request fires.
     */
    Settings settings = new Settings();

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ListView<String> listViewLog;

    @FXML
    private Button buttonClose;

    @FXML
    private CheckBox checkBoxAutoScroll;

    @FXML
    void onButtonExport(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save download log");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Log files", "*.log"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        // The suggested name is the title plus ".log", so a title "clip" gives "clip.log".
        fileChooser.setInitialFileName(download.getTitle() + ".log");
        File file = fileChooser.showSaveDialog(null);
        if(file != null ){
            try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                // Every line ends with "\n" whatever the platform.
                for(String line : listViewLog.getItems())
                    bw.write(line + "\n");
                bw.close();
            } catch (IOException e) {
                // A failed write is printed and shown.
                e.printStackTrace();
                Utils.showMessage("Error!", e.getMessage(), Alert.AlertType.ERROR);
            }
        }
    }

    @FXML
    void onCheckBoxAutoScroll(ActionEvent event) {
        if(timeline != null) {
            if (checkBoxAutoScroll.isSelected()) {
                timeline.play();
            } else {
                timeline.stop();
            }
        }
    }

    @FXML
    void onButtonClose(ActionEvent event) {
        Stage stage = (Stage) buttonClose.getScene().getWindow();
        // close() fires no close request, so the timeline is stopped here as well.
        if(timeline != null) timeline.stop();
        stage.close();
    }

    @FXML
    void initialize() {
        // Escape goes through the same path as the close button, so the timeline is stopped too.
        listViewLog.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ESCAPE){
                onButtonClose(null);
            }
        });
        // During initialize the controls are not yet in a scene, so the window is looked up later
        // on the FX thread.
        Platform.runLater(()->{
                    Stage stage = (Stage)buttonClose.getScene().getWindow();
                    stage.setOnCloseRequest(event -> {
                        settings.save();
                        if(timeline != null)
                            timeline.stop();
                    });
        });
    }

    public void setDownload(Download download){
        this.download = download;
        listViewLog.setItems(download.log);
        // The view opens at the last log line.
        listViewLog.scrollTo(listViewLog.getItems().size()-1);
        timeline = new Timeline(new KeyFrame(Duration.millis(500),
                event -> {
                    // Ticks do nothing once the download is not running, so a finished log stops
                    // moving while the timeline keeps ticking.
                    if(!download.isRunning()) {
                        return;
                    }
                    Platform.runLater(() -> {
                        listViewLog.refresh();
                        listViewLog.scrollTo(listViewLog.getItems().size() - 1);
                    });
                }));
        // It repeats until the checkbox or a window close stops it.
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }
}
