/*
 * Runs real downloads from the test site with an audio conversion override saved to the engine's
 * convert.properties, then checks the converted file on disk and in the download log. Each test
 * turns its override back off in a finally block so later tests see the defaults.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import ro.weldeno.mediadownloader.fx.ConversionSettings;

import org.junit.jupiter.api.Test;

/** With an audio override on, ffmpeg converts after the download ("Encoding..." with progress) and replaces the source. */
class ConversionTest {

    @Test
    void overrideConvertsAfterDownloadAndReplacesSource() throws Exception {
        String site = MainWindow.site();
        MainWindow.open();
        MainWindow.clearList();
        // Deleting the saved file makes the new ConversionSettings start from its defaults rather
        // than from values left by earlier runs.
        new java.io.File(Download.getEngineDirectory(), "convert.properties").delete(); // the defaults
        ConversionSettings cs = new ConversionSettings();
        cs.oggOverrideSettings = true;
        cs.oggQuality = "2";
        cs.save();
        try {
            Download d = DownloadTest.queue(site + "/night%20song.mp3", "vorbis");
            List<String> seen = new ArrayList<>();
            FxTestSupport.waitUntil(() -> {
                // Statuses are recorded only while the stage is encoding, so the check below
                // proves that stage was reached.
                if (d.getStage() == Download.STAGE_ENCODING) seen.add(d.getStatus());
                return d.getStage() == Download.STAGE_FINISHED && !d.isRunning();
            }, 90);
            assertTrue(seen.contains("Encoding..."));
            assertTrue(d.getFile().getName().endsWith(".ogg") && d.getFile().exists(), d.getFile().getName());
            // The source, which has the same base name, must be gone after conversion.
            assertFalse(Utils.changeExtension(d.getFile(), "mp3").exists());
            assertTrue(d.log.stream().anyMatch(l -> l.contains("Stream #0:0") && l.contains("vorbis")), String.join("\n", d.log));
        } finally {
            cs.oggOverrideSettings = false;
            cs.save();
        }
    }

    @Test
    void sourceWithTheTargetExtensionIsConvertedNotLost() throws Exception {
        String site = MainWindow.site();
        MainWindow.open();
        MainWindow.clearList();
        new java.io.File(Download.getEngineDirectory(), "convert.properties").delete(); // the defaults
        ConversionSettings cs = new ConversionSettings();
        cs.aacOverrideSettings = true;
        cs.save();
        try {
            // Here the source already ends in the target extension, so the assertion checks that
            // the result file survives the replacement of its source.
            Download d = DownloadTest.queue(site + "/audio/city%20lights.mp4.m4a", "m4a");
            DownloadTest.waitComplete(d);
            assertTrue(d.getFile().getName().endsWith(".m4a") && d.getFile().exists(), d.getFile().getName());
        } finally {
            cs.aacOverrideSettings = false;
            cs.save();
        }
    }
}
