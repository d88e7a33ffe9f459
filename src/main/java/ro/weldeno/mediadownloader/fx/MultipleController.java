/*
 * Shows a dialog where the user pastes a list of web addresses, one per line, or loads them from a
 * text file, and then confirms or cancels. Open fills the text area from a file. Download keeps
 * only the valid URLs in lines and sets trigger. Cancel only closes the window. Cancel and a
 * successful Download both call stage.close(), so setStage must be called first.
 */
package ro.weldeno.mediadownloader.fx;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.validator.routines.UrlValidator;

public class MultipleController {
    private Stage stage;
    /**
     * This is the dialog's result flag: only Download sets it to true, and only when at least one
     * valid URL is left.
     */
    public boolean trigger = false;

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TextArea editTextUrls;

    @FXML
    private Button buttonDownload;

    @FXML
    private Button buttonCancel;

    @FXML
    private Button buttonOpen;

    /**
     * Holds the valid URLs from the last Download press, in typed order; each press rebuilds it.
     */
    List<String> lines;

    @FXML
    void onButtonCancel(ActionEvent event) {
        stage.close();
    }

    @FXML
    void onButtonDownload(ActionEvent event) {
        // Each line is one candidate URL; an empty text area splits into a single empty string,
        // which fails validation and leads to the alert below.
        String[] split = editTextUrls.getText().split("\n");
        lines = new ArrayList<>(Arrays.asList(split));
        // remove invalid urls - start iterating from end so that we keep in sync with the array
        for(int i=lines.size(); i>0; i--){
            String line = lines.get(i-1);
            // UrlValidator.getInstance() accepts only the http, https and ftp schemes by default,
            // so a bare host name with no scheme is dropped.
            if(!UrlValidator.getInstance().isValid(line)){
                lines.remove(line);
            }
        }
        if(lines.size()>0){
            trigger = true;
        }
        else{
            // Nothing valid remains: the dialog stays open and trigger keeps its previous value.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("No URLs detected!");
            alert.setHeaderText(null);
            alert.setContentText("No valid URLs were found. Please enter website addresses one per line.");
            alert.showAndWait();
            return;
        }
        stage.close();
    }

    @FXML
    void onButtonOpen(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select text file with URL's");
        fileChooser.setInitialDirectory(
                FileSystemView.getFileSystemView().getDefaultDirectory()
        );
        File selectedFile = fileChooser.showOpenDialog(stage);
        if (selectedFile != null) {
            StringBuilder stringBuilder = new StringBuilder();
            // Scanner splits on whitespace by default, so each token is appended with a newline,
            // not each line: a line holding two URLs separated by a space becomes two lines in the
            // text area.
            try (Scanner scanner = new Scanner(selectedFile)) {
                while (scanner.hasNext()) {
                    stringBuilder.append(scanner.next()).append("\n");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // An empty file, or one that could not be opened, leaves the current text as it was
            // instead of clearing it.
            if(stringBuilder.length()>0){
                editTextUrls.setText(stringBuilder.toString());
            }
        }
    }

    @FXML
    void initialize() {
        assert editTextUrls != null : "fx:id=\"editTextUrls\" was not injected: check your FXML file 'multiple.fxml'.";
        assert buttonDownload != null : "fx:id=\"buttonDownload\" was not injected: check your FXML file 'multiple.fxml'.";
        assert buttonCancel != null : "fx:id=\"buttonCancel\" was not injected: check your FXML file 'multiple.fxml'.";
        assert buttonOpen != null : "fx:id=\"buttonOpen\" was not injected: check your FXML file 'multiple.fxml'.";

    }

    public void setStage(Stage stage){
        this.stage=stage;
    }

}
