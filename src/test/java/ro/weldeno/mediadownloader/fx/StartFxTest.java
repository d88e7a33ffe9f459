/*
 * Starts the application through fx.Main.start on a new Stage, after storing one finished download
 * in the database and putting a URL on the clipboard. It then checks that the stage has one icon,
 * that the kept download is the first table row, that the URL field holds the copied text and that
 * the version label eventually names the engine version. The stage is closed in finally, so a
 * failed assertion does not leave it open.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** fx.Main opens the main window with its icon, the kept downloads, the engine version and the pasted clipboard URL. */
class StartFxTest {

    @Test
    void mainShowsKeptDownloadsVersionAndPastesClipboardUrl() throws Exception {
        String site = FxTestSupport.mediaSite();
        MainWindow.open();
        MainWindow.closeAll();
        Download kept = new Download(site + "/kept.mp4", "best", "auto");
        kept.setStage(Download.STAGE_FINISHED);
        // DbUtil.insert returns the new row's id, which is stored back on the download.
        kept.setId(new DbUtil().insert(kept));
        // The URL keeps its %20 because the field's text is compared character for character with
        // what was copied.
        String url = site + "/night%20song.mp3";
        FxTestSupport.copy(url);
        Stage stage = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        try {
            assertEquals(1, stage.getIcons().size());
            TableView<?> table = (TableView<?>) stage.getScene().lookup("#tableProcess");
            assertEquals(kept.getUrl(), ((Download) table.getItems().get(0)).getUrl());
            // A row stored at STAGE_FINISHED is expected to show the status text "Complete!".
            assertEquals("Complete!", ((Download) table.getItems().get(0)).getStatus());
            assertEquals(url, ((TextField) stage.getScene().lookup("#textFieldUrl")).getText());
            Label version = (Label) stage.getScene().lookup("#labelStatusVersion");
            // The label fills in later, so it is polled with a limit of 20 and its text is the
            // failure message; the "20" prefix fits a date-style version such as 2020.03.24.
            assertTrue(FxTestSupport.waitUntil(() -> version.getText().startsWith("Youtube-dl version: 20"), 20), version.getText());
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }
}
