/*
 * Shared convert helper plus three conversion tests. convert opens the window with the given
 * settings and turns on the mp3, ogg and aac overrides, with mp3 at a constant 96k and ogg saved
 * as .oga. It types the URL, picks the target format, starts the download, waits for every
 * download to end and returns the first row. The tests then check the converted file, whether the
 * source survives, and the bitrate that ffmpeg wrote to the log. Each test closes all windows
 * afterwards.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** With an override on in the conversion options, ffmpeg converts after the download with those settings. */
class ConversionFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    static Download convert(String url, String format, String... settings) throws Exception {
        // Each settings string is a key=value pair handed to MainWindow.open, as in
        // "keepSourceOnComplete=true".
        DownloaderController c = MainWindow.open(settings);
        ConversionSettings cs = new ConversionSettings();
        cs.mp3OverrideSettings = true;
        cs.mp3convBitRate = ConversionSettings.MP3_CBR;
        cs.mp3convCBR = "96k";
        cs.oggOverrideSettings = true;
        cs.oggUseOgaExtension = true;
        cs.aacOverrideSettings = true;
        // Saved before the download starts, so this run reads the override values.
        cs.save();
        MainWindow.typeUrl(url, true);
        DownloadFxTest.target(format);
        FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
        // allEnded waits for every download, so index 0 is the single row this helper queued.
        assertTrue(MainWindow.allEnded(60));
        return c.downloads.get(0);
    }

    @Test
    void overrideConvertsWithFfmpegAndReplacesTheSource() throws Exception {
        String site = FxTestSupport.mediaSite();
        Download d = convert(site + "/city%20lights.mp4", "mp3");
        assertEquals("Complete!", d.getStatus(), d.getLogString());
        assertEquals(new File(MainWindow.folder, "city lights.mp3"), d.getFile());
        assertTrue(d.getFile().isFile());
        // Without keepSourceOnComplete the mp4 source is gone once the mp3 is written.
        assertFalse(new File(MainWindow.folder, "city lights.mp4").exists());
        assertTrue(d.getLogString().contains("Audio: mp3") && d.getLogString().contains(" 96 kb/s"), d.getLogString());
        // The big progress must reach 100 after conversion, within 1.0.
        assertEquals(100.0, d.getPercentBig(), 1.0);
    }

    @Test
    void keepSourceKeepsTheDownloadedFileBesideTheConvertedOne() throws Exception {
        String site = FxTestSupport.mediaSite();
        // A vorbis target with oggUseOgaExtension on gives city lights.oga; keepSourceOnComplete
        // keeps the mp4 beside it.
        Download d = convert(site + "/city%20lights.mp4", "vorbis", "keepSourceOnComplete=true");
        assertEquals("Complete!", d.getStatus(), d.getLogString());
        assertTrue(new File(MainWindow.folder, "city lights.oga").isFile());
        assertTrue(new File(MainWindow.folder, "city lights.mp4").isFile());
    }

    @Test
    void sourceWithTheTargetExtensionIsConvertedNotLost() throws Exception {
        // The source already ends in .m4a, the target extension, yet it must still be converted,
        // as the 128 kb/s in the log shows.
        Download d = convert(FxTestSupport.mediaSite() + "/audio/city%20lights.mp4.m4a", "m4a");
        assertEquals("Complete!", d.getStatus(), d.getLogString());
        assertTrue(d.getFile().isFile() && d.getLogString().contains(" 128 kb/s"), d.getLogString());
    }
}
