package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 6: the multiple-URLs window queues its valid lines, drops invalid ones and tells when none is valid. */
class MultipleUrlsTest {

    @Test
    void validLinesAreQueuedInvalidDroppedNoneValidGivesMessage() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        FxTestSupport.onFx(() -> c.onMenuDownloadMultiple(null));
        Stage dialog = MainWindow.window("Download multiple URL's");
        TextArea text = (TextArea) dialog.getScene().lookup("#editTextUrls");
        Button download = (Button) dialog.getScene().lookup("#buttonDownload");

        FxTestSupport.onFx(() -> text.setText("just words\nftp//broken"));
        MainWindow.later(download::fire);
        MainWindow.press(MainWindow.window("No valid URLs were found"), "OK");
        assertTrue(dialog.isShowing());

        FxTestSupport.onFx(() -> text.setText("not a url\n" + site + "/night%20song.mp3\n" + site + "/ocean%20waves.mp4"));
        FxTestSupport.onFx(download::fire);
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == 2, 10));
        assertEquals(site + "/night%20song.mp3", c.downloads.get(0).getUrl());
        assertEquals(site + "/ocean%20waves.mp4", c.downloads.get(1).getUrl());
        for (Download d : c.downloads) DownloadTest.waitComplete(d);
    }
}
