/*
 * Checks the multiple-URLs dialog. First, one download is queued from the URL field with a fetched
 * title. Then the dialog's text area is filled with lines. Lines with no valid URL give a message
 * and leave the dialog open; mixed lines queue only the valid ones, after the first item. Those
 * new items must not take the title fetched for the field's URL.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The multiple-URLs window queues its valid lines, drops invalid ones and tells when none is valid. */
class MultipleUrlsTest {

    @Test
    void validLinesAreQueuedInvalidDroppedNoneValidGivesMessage() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TextField field = MainWindow.node("textFieldUrl");
        ComboBox<?> sources = MainWindow.node("comboBoxSource");
        FxTestSupport.onFx(() -> field.setText(site + "/multi.html"));
        // Three source formats show that the field's URL has been examined, so the download queued
        // next carries its title, "Ocean waves (1)".
        assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 3, 30));
        FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
        assertEquals("Ocean waves (1)", FxTestSupport.onFx(() -> c.downloads.get(0).getTitle()));
        FxTestSupport.onFx(() -> c.onMenuDownloadMultiple(null));
        Stage dialog = MainWindow.window("Download multiple URL's");
        TextArea text = (TextArea) dialog.getScene().lookup("#editTextUrls");
        Button download = (Button) dialog.getScene().lookup("#buttonDownload");

        FxTestSupport.onFx(() -> text.setText("just words\nftp//broken"));
        // Fired with later because the message about no valid URLs is a modal dialog.
        MainWindow.later(download::fire);
        MainWindow.press(MainWindow.window("No valid URLs were found"), "OK");
        assertTrue(dialog.isShowing());

        FxTestSupport.onFx(() -> text.setText("not a url\n" + site + "/night%20song.mp3\n" + site + "/ocean%20waves.mp4"));
        // This time onFx is used, since the valid lines are expected to open no dialog.
        FxTestSupport.onFx(download::fire);
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == 3, 10));
        // The valid lines keep their order and follow the item queued from the field at index 0.
        assertEquals(site + "/night%20song.mp3", c.downloads.get(1).getUrl());
        assertEquals(site + "/ocean%20waves.mp4", c.downloads.get(2).getUrl());
        // the title fetched for the URL in the field stays with it
        assertNotEquals("Ocean waves (1)", FxTestSupport.onFx(() -> c.downloads.get(1).getTitle()));
        assertNotEquals("Ocean waves (1)", FxTestSupport.onFx(() -> c.downloads.get(2).getTitle()));
        // All three downloads, including the one from the field, must still run to completion.
        for (Download d : c.downloads) DownloadTest.waitComplete(d);
    }
}
