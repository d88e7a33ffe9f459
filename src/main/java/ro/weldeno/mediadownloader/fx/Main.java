/*
 * Starts the JavaFX application: it loads the main window from downloader.fxml, fixes its size,
 * gives the controller the stage, and connects the controller's onShown and closingCheck handlers
 * to the window's shown and close events.
 */
package ro.weldeno.mediadownloader.fx;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application
{
    
    @Override
    public void start(Stage primaryStage) throws Exception
    {
        // With implicit exit off, closing the last window does not shut down the JavaFX runtime by
        // itself.
        Platform.setImplicitExit(false);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/downloader.fxml"));
        
        Parent root = fxmlLoader.load();
        
        primaryStage.setResizable(false); 
        primaryStage.getIcons().add(new Image("media.png"));
        primaryStage.setTitle("Pontes Media Downloader");
        primaryStage.setScene(new Scene(root));
        
        DownloaderController controller = fxmlLoader.getController();
        controller.primaryStage = primaryStage;
        primaryStage.setOnShown(event ->
        {
            controller.onShown();
        });

        primaryStage.show();
        primaryStage.toFront();
        primaryStage.setOnCloseRequest(controller.closingCheck);
    }
    
    public static void main(String[] args)
    {
        launch(args);
    }

}
