/*
 * Starts the JavaFX application by loading the main window from downloader.fxml, applying the
 * theme stylesheet named by Settings, and handing the stage to its controller. The controller's
 * onShown and closingCheck are wired to the window's show and close-request events.
 */
package ro.weldeno.mediadownloader;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {
	Settings settings = new Settings();
	@Override
	public void start(Stage primaryStage) throws Exception{
		// With implicit exit off, the FX runtime keeps running after the last window closes.
		Platform.setImplicitExit(false);
		
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("fxml/downloader.fxml"));
		Parent root = fxmlLoader.load();
		primaryStage.setResizable(false);
		primaryStage.getIcons().add(new Image("Icons/media.png"));
		primaryStage.setTitle("Pontes Media Downloader");
		primaryStage.setScene(new Scene(root));

		primaryStage.getScene().getStylesheets().add(settings.getThemeFile());
		
		DownloaderController controller = fxmlLoader.getController();
		controller.primaryStage = primaryStage;
		// The handler is set before show(), so it fires for the first showing.
		primaryStage.setOnShown(event -> {
			controller.onShown();
		}); 
		primaryStage.show();
		primaryStage.toFront();
		primaryStage.setOnCloseRequest(controller.closingCheck);
	}


	public static void main(String[] args) {
		launch(args);
	}
}
