/*
 * Two rules of the download queue. With one download allowed at a time, a failing URL is queued
 * ahead of a good one. The failure must end in the error stage with the engine's message as its
 * title, and the good one must then run to completion. The finally block puts the limit back to 5.
 * The second test sets row stages by hand, without running anything, and reads the status label
 * after refreshStatus.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Rules the queue rests on: a failing download ends in "Error!" with the engine's message and lets the next one start; the status bar counts by stage. */
class QueueRulesTest {

    @Test
    void failedDownloadShowsEngineErrorAndNextStarts() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        Settings settings = new Settings();
        // A limit of 1 makes the second download wait for the first, so its completion shows the
        // failure freed the slot.
        settings.setSimultaneousDownloads("1");
        DownloaderController.manager.refreshSettings();
        try {
            Download bad = QueueTest.add(c, site + "/missing.mp4");
            Download next = QueueTest.add(c, site + "/night%20song.mp3");
            FxTestSupport.onFx(() -> DownloaderController.manager.advanceDownloads());
            assertTrue(FxTestSupport.waitUntil(() -> bad.getStage() == Download.STAGE_ERROR, 30));
            assertEquals("Error!", bad.getStatus());
            // The title is replaced by the engine's message, passed as the assertion text to show
            // it on failure.
            assertTrue(bad.getTitle().startsWith("Unable to download"), bad.getTitle());
            DownloadTest.waitComplete(next);
        } finally {
            settings.setSimultaneousDownloads("5");
            DownloaderController.manager.refreshSettings();
        }
    }

    @Test
    void statusBarCountsDownloadingAndConverting() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        Label status = MainWindow.node("labelStatusLeft");
        Download a = QueueTest.add(c, "http://127.0.0.1:1/a");
        Download b = QueueTest.add(c, "http://127.0.0.1:1/b");
        Download d = QueueTest.add(c, "http://127.0.0.1:1/d");
        a.setStage(Download.STAGE_DOWNLOADING);
        b.setStage(Download.STAGE_ENCODING);
        d.setStage(Download.STAGE_ENCODING);
        FxTestSupport.onFx(() -> DownloaderController.manager.refreshStatus());
        // One downloading and two encoding rows give "Downloading 1 files, converting 2 file(s)".
        assertTrue(FxTestSupport.waitUntil(() -> status.getText().equals("Status: Downloading 1 files, converting 2 file(s)"), 5), status.getText());
        a.setStage(Download.STAGE_FINISHED);
        d.setStage(Download.STAGE_FINISHED);
        FxTestSupport.onFx(() -> DownloaderController.manager.refreshStatus());
        // With only b left encoding, the downloading part is left out and the text becomes
        // "Converting 1 file".
        assertTrue(FxTestSupport.waitUntil(() -> status.getText().equals("Status: Converting 1 file"), 5), status.getText());
        // b is marked finished as well, so clearList starts the next test from an empty list.
        b.setStage(Download.STAGE_FINISHED);
        MainWindow.clearList();
    }
}
