package ro.weldeno.mediadownloader;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helper: the main window of part 001 loaded from its FXML once per test JVM, and its dialogs. */
final class MainWindow {
    static DownloaderController controller;
    static Stage stage;

    /** The local media site (and update server), started if needed. */
    static String site() throws Exception {
        return FxTestSupport.mediaSite();
    }

    static synchronized DownloaderController open() throws Exception {
        FxTestSupport.startFx();
        if (controller == null) reload();
        return controller;
    }

    /** Loads a new main window (the downloads kept in the database are read again). */
    static synchronized DownloaderController reload() throws Exception {
        FxTestSupport.startFx();
        if (stage != null) FxTestSupport.onFx(stage::close);
        {
            FxTestSupport.onFx(() -> {
                FXMLLoader loader = new FXMLLoader(DownloaderController.class.getResource("fxml/downloader.fxml"));
                Parent root = loader.load();
                stage = new Stage();
                stage.setScene(new Scene(root));
                stage.getScene().getStylesheets().add(new Settings().getThemeFile());
                controller = loader.getController();
                controller.primaryStage = stage;
                stage.show();
                return null;
            });
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    static File downloadFolder() {
        return new File(new Settings().getDownloadPath());
    }

    /** Runs code on the FX thread without waiting, for handlers that open a modal dialog. */
    static void later(Runnable code) {
        Platform.runLater(code);
    }

    /** Waits for a showing window whose title contains the text (or whose dialog text does) and returns it. */
    static Stage window(String text) throws Exception {
        return FxTestSupport.window(text, stage);
    }

    /** Presses the dialog button whose text is given, in the dialog window. */
    static void press(Stage dialog, String buttonText) throws Exception {
        FxTestSupport.onFx(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(buttonText)) ((Button) pane.lookupButton(type)).fire();
            }
        });
    }

    /** Closes every window but the main one. */
    static void closeOthers() throws Exception {
        FxTestSupport.onFx(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w instanceof Stage s && s != stage && s.isShowing()) s.close();
            }
        });
    }

    /** Runs the body with Engine/yt-dlp replaced by a bash script of the given lines, then puts the engine back. */
    static void withEngine(String script, FxTestSupport.Body body) throws Exception {
        FxTestSupport.withEngine(Download.getEnginePath(), script, body);
    }

    /** How long the FX thread takes to run an empty task, in milliseconds. */
    static long fxDelay() throws Exception {
        long start = System.currentTimeMillis();
        FxTestSupport.onFx(() -> { });
        return System.currentTimeMillis() - start;
    }

    /** Empties the downloads list (and its database rows) between tests. */
    static void clearList() throws Exception {
        FxTestSupport.onFx(() -> controller.onMenuItemDeleteAllItems(null));
    }
}
