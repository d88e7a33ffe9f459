/*
 * Backs the log window for one download. setDownload shows the download's own observable log in
 * the list view and starts a 500 ms timeline that, while the download is running, refreshes the
 * view and scrolls to the newest line. Export writes the shown lines to a file the user picks.
 * Closing by button, Escape or the window frame stops the timeline, and only a frame close also
 * saves settings.
 */
package ro.weldeno.mediadownloader.fx;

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
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class LogViewerController
{
    private Download download;
    /**
     * Created in setDownload and null before that, hence the null checks on close.
     */
    Timeline timeline;
    Settings settings = new Settings();

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    @FXML //  fx:id="listViewLog"
    private ListView<String> listViewLog; // Value injected by FXMLLoader

    @FXML //  fx:id="buttonClose"
    private Button buttonClose; // Value injected by FXMLLoader

    @FXML
    void onButtonExport(ActionEvent event)
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save download log");
        
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        fileChooser
                .getExtensionFilters()
                .addAll(new FileChooser.ExtensionFilter("Log files", "*.log"),
                        new FileChooser.ExtensionFilter("All files", "*.*"));
        // Suggested name comes from the download's title, which is the file name or the URL.
        fileChooser.setInitialFileName(download.getTitle() + ".log");
        
        // null when the dialog is canceled, in which case nothing is written.
        File file = fileChooser.showSaveDialog(null);

        if (file != null)
        {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file)))
            {
                for(String line : listViewLog.getItems())
                {
                    bw.write(line+"\n");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                new Alert(Alert.AlertType.ERROR, "The log could not be saved: " + e.getMessage()).showAndWait();
            }
        }
    }


    @FXML
    void onButtonClose(ActionEvent event)
    {
        Stage stage = (Stage) buttonClose.getScene().getWindow();
        // close() fires no close request, so the timeline is stopped here as well.
        if(timeline != null) timeline.stop();
        stage.close();
    }

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize()
    {
        listViewLog.setOnKeyPressed(event ->
        {
			if(event.getCode() == KeyCode.ESCAPE)
			{
				onButtonClose(null);
			}
        });


    	// Deferred because the list view is not yet in a scene while the loader runs initialize,
    	// so getScene() would return null here.
    	Platform.runLater(() ->
		{
			Stage stage = (Stage) buttonClose.getScene().getWindow();
    		stage.setOnCloseRequest(event ->
			{
				settings.save();
				if(timeline != null) timeline.stop();
			});
		});
    }
    
    public void setDownload(Download download)
    {
        this.download = download;
        // Showing the download's own list means lines added by the worker appear without copying.
        listViewLog.setItems(download.log);
        listViewLog.scrollTo(listViewLog.getItems().size()-1);
        
        timeline = new Timeline(new KeyFrame(Duration.millis(500),
                ae ->
                {
                    // The timeline keeps ticking after the download ends but then does nothing.
                    if (!download.isRunning())
                    {
                        return;
                    }

                    Platform.runLater(() ->
                    {
                        this.listViewLog.refresh();
                        listViewLog.scrollTo(listViewLog.getItems().size()-1);
                    });
                    
                }));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }
}
