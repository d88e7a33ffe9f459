/*
 * Runs downloads end to end through the main window. queue types a URL, waits for the download
 * button to enable, selects the target format and calls the download handler; waitComplete then
 * polls until the download is finished and no longer running. The first test checks titles, files,
 * the status label and the stored row, then that a URL already in the list prompts before it is
 * added again. The second test swaps the engine for a script that floods stderr.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A download is queued with the chosen source and target, runs to "Complete!", lands in the folder and is kept in the database. */
class DownloadTest {

    /**
     * Returns the item at the old list size, which is the one just appended. The target is matched
     * on getFormat; if no format matches, the current selection is left as it is.
     */
    static Download queue(String url, String target) throws Exception {
        DownloaderController c = MainWindow.open();
        TextField field = MainWindow.node("textFieldUrl");
        Button button = MainWindow.node("buttonDownload");
        ComboBox<TargetFormat> targets = MainWindow.node("comboBoxTarget");
        int before = c.downloads.size();
        FxTestSupport.onFx(() -> field.setText(url));
        // Waits up to 30 seconds for the download button to become enabled after the URL is set.
        assertTrue(FxTestSupport.waitUntil(() -> !button.isDisabled(), 30));
        FxTestSupport.onFx(() -> {
            targets.getItems().stream().filter(t -> t.getFormat().equals(target)).forEach(t -> targets.getSelectionModel().select(t));
            c.onMenuItemDownload(null);
        });
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == before + 1, 10));
        return c.downloads.get(before);
    }

    static void waitComplete(Download d) throws Exception {
        // The failure message carries the status and the full log, to show why a download did not
        // finish within 90 seconds.
        assertTrue(FxTestSupport.waitUntil(() -> d.getStage() == Download.STAGE_FINISHED && !d.isRunning(), 90), d.getStatus() + " " + d.log);
    }

    @Test
    void downloadsWithTargetsKeepsRowsAndAsksForRepeatedUrl() throws Exception {
        String site = MainWindow.site();
        MainWindow.open();
        MainWindow.clearList();
        // Empties the download folder, so the file existence checks below can only pass for files
        // written by this run.
        for (File f : MainWindow.downloadFolder().listFiles()) f.delete();
        // The URLs are percent-encoded; the startsWith check below expects %20 to appear as a
        // space in the title ("night song").
        Download plain = queue(site + "/night%20song.mp3", "auto");
        Download audio = queue(site + "/city%20lights.mp4", "mp3");
        Download recode = queue(site + "/ocean%20waves.webm", "mkv");
        for (Download d : new Download[] {plain, audio, recode}) waitComplete(d);

        assertEquals("Complete!", plain.getStatus());
        assertEquals("auto", plain.getTarget());
        assertTrue(plain.getTitle().startsWith("night song"), plain.getTitle());
        assertTrue(plain.getSize() != null && plain.getSpeed() != null && plain.getEta() != null);
        // Percent is held as a fraction, so a complete download reads 1.0 rather than 100.
        assertEquals(1.0, plain.getPercent());
        File folder = MainWindow.downloadFolder();
        assertEquals(folder, plain.getFile().getParentFile());
        assertTrue(plain.getFile().exists());
        assertTrue(audio.getFile().getName().endsWith(".mp3") && audio.getFile().exists(), audio.getFile().getName());
        assertTrue(recode.getFile().getName().endsWith(".mkv") && recode.getFile().exists(), recode.getFile().getName());
        Label status = MainWindow.node("labelStatusLeft");
        assertTrue(FxTestSupport.waitUntil(() -> status.getText().equals("Status: Idle"), 10));

        Download stored = new DbUtil().selectAll().stream().filter(d -> d.getId() == plain.getId()).findFirst().orElseThrow();
        assertEquals(Download.STAGE_FINISHED, stored.getStage());
        assertEquals(plain.getFile(), stored.getFile());

        // a URL already listed asks first; "No" keeps the list as it is
        DownloaderController c = MainWindow.controller;
        TextField field = MainWindow.node("textFieldUrl");
        Button button = MainWindow.node("buttonDownload");
        FxTestSupport.onFx(() -> field.setText(plain.getUrl()));
        assertTrue(FxTestSupport.waitUntil(() -> !button.isDisabled(), 30));
        // The button is fired with later because a repeated URL opens a modal question that would
        // block an onFx call.
        MainWindow.later(button::fire);
        Stage ask = MainWindow.window("Download it again?");
        MainWindow.press(ask, "No");
        // Three downloads are still listed, so answering No added nothing.
        assertEquals(3, FxTestSupport.onFx(() -> c.downloads.size()));
    }

    @Test
    void manyEngineWarningsDoNotStallTheDownload() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        // The script writes 3000 warning lines to stderr and then one progress line at 100
        // percent. The test fails if that much stderr output keeps the download from finishing
        // within 20 seconds.
        MainWindow.withEngine("for i in $(seq 3000); do echo \"WARNING: warning number $i of many\" >&2; done\n"
                + "echo '[download] 100% of 1.00KiB at 1.00KiB/s ETA 00:00'", () -> {
            Download d = QueueTest.add(c, "http://127.0.0.1:1/talk.mp3");
            FxTestSupport.onFx(d::startDownload);
            assertTrue(FxTestSupport.waitUntil(() -> d.getStage() == Download.STAGE_FINISHED && !d.isRunning(), 20), d.getStatus());
        });
        MainWindow.clearList();
    }
}
