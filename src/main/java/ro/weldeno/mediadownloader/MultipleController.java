/*
 * A dialog that collects URLs for a batch download. Download splits the text on newlines and drops
 * every line UrlValidator rejects. If any remain, it sets trigger and closes, leaving the kept
 * URLs in lines; otherwise it shows an alert and stays open. Open fills the text area from a text
 * file. setStage must be called before any button can close the window.
 */
package ro.weldeno.mediadownloader;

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
     * Stays false when the dialog is closed with Cancel or from the window frame.
     */
    public boolean trigger = false;
    /**
     * Null until Download is pressed, then holds only the lines that passed validation.
     */
    List<String> lines;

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

    @FXML
    void onButtonCancel(ActionEvent event) {
        stage.close();
    }

    @FXML
    void onButtonDownload(ActionEvent event) {
        // Blank lines fail validation, so they are dropped as well.
        lines = new ArrayList<>(Arrays.asList(editTextUrls.getText().split("\n")));
        for(int i = lines.size(); i > 0; i--){
            String line = lines.get(i-1);
            if(!UrlValidator.getInstance().isValid(line))
                lines.remove(line);
        }
        if(lines.size()>0) {
            trigger = true;
            stage.close();
        }
        else{
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("No URLs detected!");
            alert.setHeaderText(null);
            alert.setContentText("No valid URLs were found. " +
                         "Please enter website addresses one per line.");
            alert.getDialogPane().getScene().getStylesheets().add(new Settings().getThemeFile());
            alert.showAndWait();
        }
    }

    @FXML
    void onButtonOpen(ActionEvent event) {
        // Scanner.next reads tokens split on any whitespace, so URLs separated by spaces end up
        // one per line. Blank lines disappear, and an empty file leaves the text area unchanged.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select text file with URL's");
        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
        File selectedFile = fileChooser.showOpenDialog(stage);
        if (selectedFile != null) {
            StringBuilder stringBuilder = new StringBuilder();
            try (Scanner scanner = new Scanner(selectedFile)) {
                while (scanner.hasNext()) {
                    stringBuilder.append(scanner.next()).append("\n");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (stringBuilder.length()>0)
                editTextUrls.setText(stringBuilder.toString());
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
        this.stage = stage;
    }
}
