/*
 * Runs the update dialog. setJsonObject reads the per-OS latest version and shows the matching
 * change entry. onButtonUpdate downloads the per-OS installer into a temporary directory on a
 * background Task, with its message and progress bound to the label and progress bar. On success
 * the installer is opened and the JavaFX application exits; on failure an error is shown and the
 * dialog closes. setStage and setJsonObject must be called before either button is used.
 */
package ro.weldeno.mediadownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Label labelMessage;

    @FXML
    private TextArea textAreaChanges;

    @FXML
    private CheckBox checkBoxIgnore;

    @FXML
    private Button buttonUpdate;

    @FXML
    private Button buttonClose;

    @FXML
    private ProgressBar progressBarUpdate;
    private JSONObject jsonObject;
    private Stage stage;
    /**
     * Stays 0 until setJsonObject runs, so ticking the ignore box and closing before then stores
     * 0.
     */
    private int latestVersion = 0;
    /**
     * Null until the first update click, which the close handler checks before cancelling.
     */
    Task<Void> downloadTask = null;

    @FXML
    void initialize() {
        assert labelMessage != null : "fx:id=\"labelMessage\" was not injected: check your FXML file 'update.fxml'.";
        assert textAreaChanges != null : "fx:id=\"textAreaChanges\" was not injected: check your FXML file 'update.fxml'.";
        assert checkBoxIgnore != null : "fx:id=\"checkBoxIgnore\" was not injected: check your FXML file 'update.fxml'.";
        assert buttonUpdate != null : "fx:id=\"buttonUpdate\" was not injected: check your FXML file 'update.fxml'.";
        assert buttonClose != null : "fx:id=\"buttonClose\" was not injected: check your FXML file 'update.fxml'.";
        assert progressBarUpdate != null : "fx:id=\"progressBarUpdate\" was not injected: check your FXML file 'update.fxml'.";
    }

    @FXML
    void onButtonClose(ActionEvent event) {
        if(downloadTask != null && downloadTask.isRunning()) {
            downloadTask.cancel();
        }
        // The ignored version is saved whether the dialog closes normally or cancels a download.
        if( checkBoxIgnore.isSelected()) {
            Settings settings =  new Settings();
            settings.ignoredUpdateVersion  = latestVersion;
            settings.save();
        }

        stage.close();
    }


    @FXML
    void onButtonUpdate(ActionEvent event) {
        buttonUpdate.setDisable(true);
        buttonUpdate.setText("Updating...");
        buttonClose.setText("Cancel update");
        // A one-element array lets the task write the installer path that the success handler
        // later reads, since lambda-captured locals must be effectively final.
        String[] target = new String[1];
        File tempDir;
        try {
            tempDir = Files.createTempDirectory("PMD_Update").toFile();
            // File.deleteOnExit removes a directory only if it is empty when the JVM exits.
            tempDir.deleteOnExit();
        } catch (IOException e) {
            // Any failure here is rethrown unchecked on the FX thread before a task exists.
            throw new RuntimeException(e);
        }
        downloadTask =  new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // call() runs off the FX thread, so the bar is shown through runLater, while
                // updateMessage marshals to the FX thread itself.
                Platform.runLater(() -> progressBarUpdate.setVisible(true));
                updateMessage("Please wait while the installer is downloading!");
                String url =  jsonObject.getJSONObject("installer").getString(Utils.getOsUpdateString());
                // The saved file keeps the URL's last path segment; for example, a URL ending in
                // "/setup.exe" becomes tempDir/setup.exe.
                target[0] = new File(tempDir,new File(url).getName()).getAbsolutePath();
                try (InputStream in  = new URL(url).openStream()) {
                    Files.copy(in, Paths.get(target[0]), StandardCopyOption.REPLACE_EXISTING);
                }

                updateMessage("Installer download complete! Please install the program.");
                return null;
            }
            };
        downloadTask.setOnFailed(wse -> {
            Utils.showMessage("Update error!",wse.getSource().getException().getMessage(), Alert.AlertType.ERROR);
            stage.close();
        });
        downloadTask.setOnSucceeded(wse -> {
            progressBarUpdate.setVisible(false);
            Utils.showMessage("Download successful","The program will close to update.\n Please follow the instructions from the installer!", Alert.AlertType.WARNING);
            DownloaderController.openDesktopFile(target[0]);
            Platform.exit();
        });
        // The task never calls updateProgress, so progress stays at -1 and the bar shows as
        // indeterminate.
        progressBarUpdate.progressProperty().bind(downloadTask.progressProperty());
        labelMessage.textProperty().bind(downloadTask.messageProperty());
        new Thread(downloadTask).start();
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        // getInt and getJSONObject throw JSONException if the "latest" object or this OS's key is
        // missing.
        latestVersion = jsonObject.getJSONObject("latest").getInt(Utils.getOsUpdateString());
        JSONObject news = null;
        JSONArray array =  jsonObject.getJSONArray("changes");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // If several entries share the version, the last one wins; if none match, the label
            // and text area keep their FXML text.
            if(o.getInt("version") == latestVersion)
                news = o;
        }
        if(news!=null) {
            labelMessage.setText("Version "+news.getString("code") + " (released "+news.getString("date")+") is available for download! Do you wish to update?");
            textAreaChanges.setText("Recent changes\n\n"+news.getString("news").replaceAll("\n","\n"));
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
