/*
 * Launches the program through Main.start on a new stage, after preparing what it should pick up.
 * Before launch the test stores ignoredUpdateVersion 12 and inserts a finished download in the
 * database. It also deletes yt-dlp.conf and copies a URL to the clipboard. The window must then
 * show one icon, the theme stylesheet, the engine version, the stored row and the pasted URL, and
 * must recreate the config. The finally block deletes the row, closes the stage and reloads the
 * shared main window for the next tests.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Launcher's start opens the main window with theme, icon, kept downloads, engine version, first-run config and clipboard paste. */
class StartTest {

    @Test
    void startOpensMainWindowWithKeptDownloadsVersionConfigAndPastedUrl() throws Exception {
        String site = MainWindow.site();
        FxTestSupport.startFx();
        Settings settings = new Settings();
        // 12 is the version number that UpdateTest expects to be stored when the offered update is
        // ignored.
        settings.ignoredUpdateVersion = 12;
        settings.save();
        DbUtil db = new DbUtil();
        Download kept = new Download(site + "/kept.mp4", "best", "auto");
        kept.setStage(Download.STAGE_FINISHED);
        kept.setId(db.insert(kept));
        File conf = new File(Download.getEngineDirectory(), "yt-dlp.conf");
        // Removing the config lets the wait at 463 show that start writes it again.
        conf.delete();
        String url = site + "/night%20song.mp3";
        FxTestSupport.copy(url);

        Stage stage = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            // Main.start must run on the FX thread because it builds the scene; onFx returns the
            // stage to this thread.
            new Main().start(s);
            return s;
        });
        try {
            assertEquals(1, stage.getIcons().size());
            assertTrue(stage.getScene().getStylesheets().contains(new Settings().getThemeFile()));
            Label version = (Label) stage.getScene().lookup("#labelStatusVersion");
            // The version is filled in after start returns, so it is polled; the current text is
            // the assertion message.
            assertTrue(FxTestSupport.waitUntil(() -> version.getText().startsWith("yt-dlp version: 20"), 20), version.getText());
            TableView<?> table = (TableView<?>) stage.getScene().lookup("#tableProcess");
            assertTrue(table.getItems().stream().anyMatch(d -> ((Download) d).getUrl().equals(kept.getUrl())));
            TextField field = (TextField) stage.getScene().lookup("#textFieldUrl");
            assertEquals(url, field.getText());
            assertTrue(FxTestSupport.waitUntil(conf::exists, 10));
        } finally {
            db.delete(kept);
            FxTestSupport.onFx(stage::close);
            // reload restores the shared main window that the other tests use through MainWindow.
            MainWindow.reload();
        }
    }
}
