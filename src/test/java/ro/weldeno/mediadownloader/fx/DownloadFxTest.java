/*
 * Drives the main window end to end against the media site from FxTestSupport. The first test
 * queues three downloads: one through the Download button with a chosen source format, and two
 * through the File menu's Download action with mkv and mp3 targets. It then waits for all of them
 * to end and checks their status, progress, files and the rows kept in the database. The second
 * test inserts a canceled vorbis row, reopens the window so the row is read back, and restarts it
 * from the row menu. Each test opens its own window through MainWindow.open, which empties the
 * kept list and writes fresh settings.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;
import ro.weldeno.mediadownloader.TargetFormat;

/** Download (button, Ctrl D's menu item) queues the chosen source and target and runs it to "Complete!". */
class DownloadFxTest {

    /**
     * Runs after each test so a download left running or a window left open cannot carry over into
     * the next test's main window.
     */
    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    /**
     * Selects the target whose format string equals the given one. When no item matches, the
     * selection stays as it was, so a format the combo lacks quietly keeps the previous target.
     */
    static void target(String format) throws Exception {
        ComboBox<TargetFormat> targets = MainWindow.node("comboBoxTarget");
        FxTestSupport.onFx(() -> targets.getItems().stream().filter(t -> t.getFormat().equals(format)).findFirst()
                .ifPresent(t -> targets.getSelectionModel().select(t)));
    }

    @Test
    void downloadsWithSourceAndTargetToCompleteAndKeepsThemInTheDatabase() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open();
        AtomicBoolean offFx = new AtomicBoolean(); // the table is refreshed on the FX thread only
        // Any change to the table's property map that arrives off the FX application thread flips
        // the flag, and the final assertFalse rejects it.
        DownloaderController.table.getProperties().addListener((MapChangeListener<Object, Object>) ch -> {
            if (!Platform.isFxApplicationThread()) offFx.set(true);
        });
        // a chosen source, no conversion, by the button
        MainWindow.typeUrl(site + "/multi.html", true);
        ComboBox<SourceFormat> sources = MainWindow.node("comboBoxSource");
        // multi.html is expected to offer exactly three source formats. The list fills after the
        // URL check, so the test polls for up to 30 seconds before picking index 2.
        assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 3, 30));
        FxTestSupport.onFx(() -> sources.getSelectionModel().select(2));
        // Read now so it can be compared with the first download's recorded source format after it
        // completes.
        String sourceId = sources.getItems().get(2).getFormat_id();
        target("auto");
        FxTestSupport.onFx(() -> ((Button) MainWindow.node("buttonDownload")).fire());
        // video recode and audio extraction, by the File menu's Download (Ctrl D)
        MainWindow.typeUrl(site + "/ocean%20waves.webm", true);
        target("mkv");
        FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
        MainWindow.typeUrl(site + "/night%20song.mp3", true);
        target("mp3");
        FxTestSupport.onFx(() -> c.onMenuItemDownload(null));

        // The count is checked before any waiting, so each Download action must add its row by the
        // time its FX call returns; only completion is awaited.
        assertEquals(3, c.downloads.size());
        // If the wait fails, the message is the list's toString, which shows where each download
        // stopped.
        assertTrue(MainWindow.allEnded(90), c.downloads.toString());
        for (Download d : c.downloads) {
            assertEquals("Complete!", d.getStatus(), d.getLogString());
            assertEquals(1.0, d.getPercent());
            assertNotNull(d.getSize());
            assertNotNull(d.getSpeed());
            // Each file must land directly in the temporary folder that MainWindow.open wrote as
            // downloadPath, not in a subfolder.
            assertEquals(MainWindow.folder, d.getFile().getParentFile());
            assertTrue(d.getFile().isFile(), d.getFile().toString());
        }
        assertEquals(sourceId, c.downloads.get(0).getSourceFormat());
        assertTrue(c.downloads.get(1).getFile().getName().endsWith(".mkv"));
        assertTrue(c.downloads.get(2).getFile().getName().endsWith(".mp3"));
        Label status = MainWindow.node("labelStatusLeft");
        // The status label may update after the last download ends, so it gets its own short wait.
        assertTrue(FxTestSupport.waitUntil(() -> status.getText().equals("Status: Idle"), 5), status.getText());
        assertFalse(offFx.get());

        // A new DbUtil reads the kept rows back. The loop compares by index, so selectAll must
        // return the rows in queue order.
        List<Download> kept = new DbUtil().selectAll();
        assertEquals(3, kept.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(c.downloads.get(i).getUrl(), kept.get(i).getUrl());
            assertEquals(Download.STAGE_FINISHED, kept.get(i).getStage());
            assertEquals(c.downloads.get(i).getFile(), kept.get(i).getFile());
            assertEquals(c.downloads.get(i).getTargetFormat(), kept.get(i).getTargetFormat());
        }
    }

    @Test
    void keptAudioRowWithoutFileStartsAgainAsAudioInTheDownloadFolder() throws Exception {
        String site = FxTestSupport.mediaSite();
        // The settings default to the auto target while the kept row asks for vorbis. The expected
        // city lights.ogg shows that the row's own target is used, and that the name comes from
        // the URL with %20 decoded.
        MainWindow.open("conversionFormat=auto");
        Download kept = new Download();
        kept.setUrl(site + "/city%20lights.mp4");
        kept.setTargetFormat("vorbis");
        kept.setStage(Download.STAGE_CANCELED);
        kept.setId(new DbUtil().insert(kept));
        // reopen reads the kept list again, so the inserted row becomes the first item of the new
        // window's list.
        DownloaderController c = MainWindow.reopen();
        Download d = c.downloads.get(0);
        // Fires the Start item of this row's context menu, the same path a user would take.
        QueueFxTest.rowMenu(d, "Start");
        assertTrue(MainWindow.allEnded(60));
        assertEquals("Complete!", d.getStatus(), d.getLogString());
        assertEquals(new File(MainWindow.folder, "city lights.ogg"), d.getFile());
        assertTrue(d.getFile().isFile());
    }
}
