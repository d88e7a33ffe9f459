/*
 * Drives the delete menu actions against downloads built by done, then checks the in-memory list,
 * the database rows (through inDb) and the media files on disk. Table selections and handler calls
 * run on the FX thread through FxTestSupport.onFx. Handlers that open a modal question are started
 * with MainWindow.later, so the test thread stays free to press the dialog button. Each step works
 * on the list the previous step left, so the order of the checks matters.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** Delete from the list, the media file, both, all completed, and all items (asking while one runs). */
class DeleteTest {

    /**
     * Writes a small file into the download folder and queues a download for a loopback URL
     * through QueueTest.add. It gives that download the file, one log line and the given stage, so
     * every delete action has a real file to act on whatever the stage.
     */
    static Download done(DownloaderController c, String name, int stage) throws Exception {
        File file = new File(MainWindow.downloadFolder(), name);
        Files.writeString(file.toPath(), "media");
        Download d = QueueTest.add(c, "http://127.0.0.1:1/" + name);
        d.setFile(file);
        d.log.add("ERROR: unable to download " + name);
        d.setStage(stage);
        return d;
    }

    /**
     * Reads all rows from a new DbUtil and matches on id, so the check reflects the database and
     * not the in-memory list.
     */
    static boolean inDb(Download d) {
        return new DbUtil().selectAll().stream().anyMatch(r -> r.getId() == d.getId());
    }

    @Test
    void deletesRowsFilesCompletedAndAll() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download a = done(c, "a.mp4", Download.STAGE_FINISHED);
        Download b = done(c, "b.mp4", Download.STAGE_FINISHED);
        Download e = done(c, "e.mp4", Download.STAGE_ERROR);
        Download f = done(c, "f.mp4", Download.STAGE_IDLE);

        // Deleting the media alone must remove the file but leave the row, both in the list and in
        // the database.
        FxTestSupport.onFx(() -> { table.getSelectionModel().select(a); c.onMenuItemDeleteMedia(null); });
        assertFalse(a.getFile().exists());
        assertTrue(c.downloads.contains(a) && inDb(a));
        FxTestSupport.onFx(() -> { table.getSelectionModel().select(a); c.onMenuItemDeleteFromList(null); });
        assertFalse(c.downloads.contains(a) || inDb(a));
        FxTestSupport.onFx(() -> { table.getSelectionModel().select(b); c.onMenuItemDeleteDownloadAndMedia(null); });
        assertFalse(c.downloads.contains(b) || inDb(b) || b.getFile().exists());

        // Before this call the list holds e (error) and f (idle). Afterwards only e may remain,
        // f's row must be gone from the database, and f's file must stay on disk.
        FxTestSupport.onFx(() -> c.onMenuDelete(null));
        assertEquals(java.util.List.of(e), c.downloads);
        assertFalse(inDb(f));
        assertTrue(f.getFile().exists());

        // all items: asks while one runs; "No" keeps them, "Yes" stops and deletes them all
        Settings settings = new Settings();
        // Playlist downloads are blocked and the setting is saved before the RSS URL is queued;
        // the setting is turned off and saved again at the end.
        settings.preventPlaylistDownload = true;
        settings.save();
        Download running = QueueTest.add(c, site + "/playlist.rss");
        FxTestSupport.onFx(running::startDownload);
        // A non-empty log is taken as the sign that the download has started running.
        assertTrue(FxTestSupport.waitUntil(() -> !running.log.isEmpty(), 20));
        // Uses later, not onFx, because the handler waits inside a modal dialog and onFx would
        // block until the 30-second timeout.
        MainWindow.later(() -> c.onMenuItemDeleteAllItems(null));
        MainWindow.press(MainWindow.window("You have running downloads"), "No");
        assertEquals(2, FxTestSupport.onFx(() -> c.downloads.size()));
        // If the download ended on its own after the No answer, it is started again so the Yes
        // branch still meets a running download.
        if (!running.isRunning()) FxTestSupport.onFx(running::startDownload);
        MainWindow.later(() -> c.onMenuItemDeleteAllItems(null));
        MainWindow.press(MainWindow.window("You have running downloads"), "Yes");
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.isEmpty() && !running.isRunning(), 10));
        assertFalse(inDb(e) || inDb(running));
        settings.preventPlaylistDownload = false;
        settings.save();
    }
}
