/*
 * Checks that faults end a download as Error! without blocking the queue. The three faults are a
 * 404 from the media site, an engine executable renamed away, and an engine replaced through
 * FxTestSupport.withEngine by a shell script that floods stderr. The first two tests allow one
 * simultaneous download, so the second URL has to wait for the failed first one to end before it
 * runs.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Faults the queue rests on: a failed download ends as Error!, is kept so, and the next waiting one still starts. */
class ErrorFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void failedDownloadEndsInErrorAndTheQueueGoesOn() throws Exception {
        String site = FxTestSupport.mediaSite();
        // With one slot, the second URL must still show Waiting... right after it is queued. Error
        // notifications are switched on so the failure path runs with them enabled.
        DownloaderController c = MainWindow.open("simultaneousDownloads=1", "showNotifications=true", "notifyError=true");
        for (String url : new String[] {site + "/missing.mp4", site + "/night%20song.mp3"}) {
            MainWindow.typeUrl(url, true);
            FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
        }
        assertEquals("Waiting...", c.downloads.get(1).getStatus());
        assertTrue(MainWindow.allEnded(60), c.downloads.toString());
        assertEquals("Error!", c.downloads.get(0).getStatus());
        // The 404 from the site must appear in the download's log text, which also serves as the
        // failure message.
        assertTrue(c.downloads.get(0).getLogString().contains("404"), c.downloads.get(0).getLogString());
        assertEquals("Complete!", c.downloads.get(1).getStatus());
        // The failure must be stored as the error stage in the database, not only shown in the
        // table.
        assertEquals(Download.STAGE_ERROR, new DbUtil().selectAll().get(0).getStage());
    }

    @Test
    void missingEngineEndsInErrorAndTheQueueGoesOn() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open("simultaneousDownloads=1");
        // The engine is renamed rather than deleted, so the finally block can put it back even
        // when an assertion fails.
        File engine = new File(Download.getEnginePath()), away = new File(engine.getPath() + ".away");
        assertTrue(engine.renameTo(away));
        try {
            for (String url : new String[] {site + "/city%20lights.mp4", site + "/night%20song.mp3"}) {
                MainWindow.typeUrl(url, true);
                FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
            }
            // Without an engine, both downloads are expected to fail quickly, hence the 20-second
            // limit.
            assertTrue(MainWindow.allEnded(20), c.downloads.toString());
            for (Download d : c.downloads) assertEquals("Error!", d.getStatus());
        } finally {
            away.renameTo(engine);
        }
    }

    @Test
    void manyEngineMessagesEndInErrorWithoutStalling() throws Exception {
        DownloaderController c = MainWindow.open();
        // The script exits 0 when its arguments contain -J. Otherwise it writes 3000 error lines
        // to stderr and then one progress line to stdout. The download must still end as Error!
        // within 20 seconds.
        FxTestSupport.withEngine(Download.getEnginePath(), "[[ \" $* \" == *\" -J \"* ]] && exit 0\n"
                + "for i in $(seq 3000); do echo \"ERROR: message number $i of many\" >&2; done\n"
                + "echo '[download] 100% of 1.00KiB at 1.00KiB/s ETA 00:00'", () -> {
            // The script never fetches the port 1 URL; the URL only has to pass the check that
            // enables Download.
            MainWindow.typeUrl("http://127.0.0.1:1/talk.mp3", true);
            FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
            assertTrue(MainWindow.allEnded(20), c.downloads.toString());
            assertEquals("Error!", c.downloads.get(0).getStatus());
        });
    }
}
