package ro.weldeno.mediadownloader.fx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import ro.weldeno.mediadownloader.FxTestSupport;

/**
 * Test helper for part 002: fresh settings and an empty download list in the Engine folder, the main
 * window loaded from downloader.fxml, and the windows it opens.
 */
final class MainWindow {
    static DownloaderController controller;
    static Stage stage;
    static File folder;

    /**
     * Empties the list kept in the database, writes config.properties with a new download folder and
     * the given extra key=value pairs, resets the conversion settings, and opens a new main window.
     */
    static DownloaderController open(String... settings) throws Exception {
        FxTestSupport.startFx();
        closeAll();
        DbUtil db = new DbUtil();
        db.selectAll().forEach(db::delete);
        File home = new File(System.getProperty("user.home"));
        home.mkdirs();
        folder = Files.createTempDirectory(home.toPath(), "fx-downloads").toFile();
        Properties p = new Properties();
        p.setProperty("downloadPath", folder.getAbsolutePath());
        p.setProperty("monitorClipboard", "false");
        p.setProperty("expandMultipleSources", "false");
        p.setProperty("playSoundNotifications", "false");
        for (String kv : settings) p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        try (OutputStream out = new FileOutputStream(new File(Download.getEngineDirectory(), "config.properties"))) {
            p.store(out, null);
        }
        new File(Download.getEngineDirectory(), "convert.properties").delete();
        return reopen();
    }

    /** Opens a new main window on the same settings and list (the kept downloads are read again). */
    static DownloaderController reopen() throws Exception {
        closeAll();
        FxTestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/fxml/downloader.fxml"));
            Parent root = loader.load();
            stage = new Stage();
            stage.setScene(new Scene(root));
            controller = loader.getController();
            controller.primaryStage = stage;
            stage.show();
            return null;
        });
        return controller;
    }

    /** Closes every window, stops the downloads still running and turns clipboard watching off. */
    static void closeAll() throws Exception {
        if (controller != null) {
            FxTestSupport.onFx(() -> {
                for (Download d : controller.downloads) if (d.isRunning()) d.stopDownloading();
            });
            Field f = DownloaderController.class.getDeclaredField("settings");
            f.setAccessible(true);
            ((Settings) f.get(controller)).monitorClipboard = false;
        }
        FxTestSupport.onFx(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w instanceof Stage s && s.isShowing() && s.getScene().lookup("#textFieldUrl") == null
                        || w == stage) ((Stage) w).close();
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage window, String id) {
        return (T) window.getScene().lookup("#" + id);
    }

    /** Waits for a showing window, other than the main one, whose title or dialog text contains the text. */
    static Stage window(String text) throws Exception {
        return FxTestSupport.window(text, stage);
    }

    /** Presses a button of a dialog window. */
    static void press(Stage dialog, ButtonType type) throws Exception {
        FxTestSupport.onFx(() -> ((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(type)).fire());
    }

    /** Types a URL as the user does and waits for the check to enable or disable Download. */
    static void typeUrl(String url, boolean valid) throws Exception {
        FxTestSupport.onFx(() -> ((javafx.scene.control.TextField) node("textFieldUrl")).setText(url));
        Button download = node("buttonDownload");
        if (!FxTestSupport.waitUntil(() -> download.isDisabled() != valid, 20)) throw new AssertionError("URL check of " + url);
    }

    /** Waits until every download of the list has ended (complete, canceled or error). */
    static boolean allEnded(long seconds) throws InterruptedException {
        return FxTestSupport.waitUntil(() -> !controller.downloads.isEmpty() && controller.downloads.stream()
                .allMatch(d -> d.getStage() >= Download.STAGE_FINISHED && !d.isRunning()), seconds);
    }
}
