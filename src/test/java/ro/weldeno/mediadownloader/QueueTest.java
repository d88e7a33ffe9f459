/*
 * Queue tests and the add helper that other tests share. The main test limits the queue to one
 * download and turns playlist download off. It queues three files, and while waiting for them it
 * records the largest number seen running at once. A playlist row then shows that Enter starts a
 * row, the Run menu item stops it, Space starts it again and the stop-all menu stops it. The
 * finally block restores the limit and the playlist flag and refreshes the manager.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/** No more than the simultaneous setting run at once; rows start and stop by key or menu; stop all running. */
class QueueTest {

    /**
     * Adds a row for url to the controller's list and inserts it in the database, both on the FX
     * thread. The id that insert returns is stored on the download, so later database calls can
     * find the row.
     */
    static Download add(DownloaderController c, String url) throws Exception {
        Download d = new Download(url, "best", "auto");
        FxTestSupport.onFx(() -> {
            c.downloads.add(d);
            d.setId(c.dbUtil.insert(d));
        });
        return d;
    }

    @Test
    void simultaneousLimitHoldsAndRowsStartStop() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        Settings settings = new Settings();
        settings.setSimultaneousDownloads("1");
        settings.preventPlaylistDownload = true;
        settings.save();
        try {
            DownloaderController.manager.refreshSettings();
            List<Download> queued = new ArrayList<>();
            for (String f : new String[] {"night%20song.mp3", "ocean%20waves.mp4", "city%20lights.mp4"}) queued.add(add(c, site + "/" + f));
            FxTestSupport.onFx(() -> DownloaderController.manager.advanceDownloads());
            // A one-element array so the lambda below can update the peak.
            int[] most = {0};
            assertTrue(FxTestSupport.waitUntil(() -> {
                // Stages from STAGE_STARTING to STAGE_ENCODING count as running. The count is
                // sampled each time waitUntil polls, so most[0] holds the highest count it saw.
                most[0] = Math.max(most[0], (int) queued.stream().filter(d -> d.getStage() >= Download.STAGE_STARTING && d.getStage() <= Download.STAGE_ENCODING).count());
                return queued.stream().allMatch(d -> d.getStage() == Download.STAGE_FINISHED);
            }, 90));
            // With the limit at 1, the peak must be exactly 1: never two at once, and at least one
            // run observed.
            assertEquals(1, most[0]);
            // the last one advances the queue after it is marked finished; the next row is added after that
            assertTrue(FxTestSupport.waitUntil(() -> queued.stream().noneMatch(Download::isRunning), 10));

            // a slow one (a whole playlist in one engine run): Enter starts it, the Download menu stops it
            Download slow = add(c, site + "/playlist.rss");
            // Set to canceled right after it is added, so it sits in the list as a stopped row
            // that Enter then starts.
            slow.setStage(Download.STAGE_CANCELED);
            TableView<Download> table = MainWindow.node("tableProcess");
            FxTestSupport.onFx(() -> {
                table.getSelectionModel().select(slow);
                Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            });
            // A log that is not empty shows the engine has produced output, so the stop below acts
            // on a live run.
            assertTrue(FxTestSupport.waitUntil(() -> slow.isRunning() && !slow.log.isEmpty(), 20));
            // On a running row the Run menu item stops it, and the status becomes "Canceled!".
            FxTestSupport.onFx(() -> c.onMenuItemRun(null));
            assertTrue(FxTestSupport.waitUntil(() -> !slow.isRunning(), 10));
            assertEquals("Canceled!", slow.getStatus());

            // Space starts it again; stop all running stops it
            FxTestSupport.onFx(() -> Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false)));
            assertTrue(FxTestSupport.waitUntil(() -> slow.isRunning() && !slow.log.isEmpty(), 20));
            FxTestSupport.onFx(() -> c.onMenuStopRunningDownloads(null));
            // The stop-all action must leave the row both not running and in the canceled stage.
            assertTrue(FxTestSupport.waitUntil(() -> !slow.isRunning() && slow.getStage() == Download.STAGE_CANCELED, 10));
        } finally {
            settings.setSimultaneousDownloads("5");
            settings.preventPlaylistDownload = false;
            settings.save();
            DownloaderController.manager.refreshSettings();
        }
    }
}
