/*
 * Two tests that feed the test site's playlist.rss in. The first types it into the URL field,
 * which opens the playlist dialog; one of its four entries is checked, mp3 is chosen and Download
 * is pressed. Exactly that entry must be queued and saved in a subfolder named after the playlist,
 * and the URL field is then emptied. The second puts the whole playlist into the list as one
 * Download and starts the queue. The engine run must replace that row with one download per entry,
 * each saved in the same subfolder.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A playlist URL opens the playlist window and queues the checked entries into its subfolder; a playlist handed to the engine becomes one download per entry. */
class PlaylistTest {

    @Test
    void playlistWindowQueuesCheckedEntriesIntoSubfolder() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TextField field = MainWindow.node("textFieldUrl");
        FxTestSupport.onFx(() -> field.setText(site + "/playlist.rss"));
        Stage dialog = MainWindow.window("Media site playlist");
        TableView<PlaylistItem> table = (TableView<PlaylistItem>) dialog.getScene().lookup("#tablePlaylist");
        ComboBox<TargetFormat> targets = (ComboBox<TargetFormat>) dialog.getScene().lookup("#comboTargetFormats");
        // Select none, inverse, then none again leaves every entry unchecked, so enabling item 1
        // alone means exactly one download.
        FxTestSupport.onFx(() -> {
            ((Button) dialog.getScene().lookup("#tSelectNone")).fire();
            ((Button) dialog.getScene().lookup("#tSelectInverse")).fire();
            ((Button) dialog.getScene().lookup("#tSelectNone")).fire();
            table.getItems().get(1).setEnabled(true);
            // The key press goes to the target box itself; the assertion below checks that
            // pressing 3 selects mp3.
            Event.fireEvent(targets, new KeyEvent(KeyEvent.KEY_PRESSED, "3", "3", KeyCode.DIGIT3, false, false, false, false));
        });
        assertEquals(4, table.getItems().size());
        assertEquals("mp3", targets.getValue().getFormat());
        assertTrue(((CheckBox) dialog.getScene().lookup("#checkBoxCreateFolder")).isSelected());
        FxTestSupport.onFx(() -> ((Button) dialog.getScene().lookup("#buttonDownload")).fire());

        // Only the single checked entry may reach the list.
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == 1, 10));
        Download d = c.downloads.get(0);
        // Item 1 of the playlist is the night song entry.
        assertEquals(site + "/night%20song.mp3", d.getUrl());
        assertEquals("mp3", d.getTargetFormat());
        DownloadTest.waitComplete(d);
        // The subfolder carries the playlist title, the same text the dialog uses as its window
        // title.
        assertEquals(new File(MainWindow.downloadFolder(), "Media site playlist"), d.getFile().getParentFile());
        assertTrue(d.getFile().exists());
        assertEquals("", field.getText());
    }

    @Test
    void playlistGivenToEngineBecomesOneDownloadPerEntry() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        Download whole = new Download(site + "/playlist.rss", "best", "auto");
        FxTestSupport.onFx(() -> {
            c.downloads.add(whole);
            DownloaderController.manager.advanceDownloads();
        });
        // The row for the whole playlist must leave the list, and four entry rows take its place.
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == 4 && !c.downloads.contains(whole), 60));
        List<String> urls = c.downloads.stream().map(Download::getUrl).toList();
        assertTrue(urls.contains(site + "/watch/city%20lights.mp4") && urls.contains(site + "/watch/ocean%20waves.webm"), urls.toString());
        // A copy is looped over so that changes to the live list while waiting do not disturb the
        // loop.
        for (Download d : List.copyOf(c.downloads)) DownloadTest.waitComplete(d);
        assertFalse(c.downloads.stream().anyMatch(d -> !d.getFile().getParentFile().getName().equals("Media site playlist")));
    }
}
