/*
 * Opens the main window, triggers the About menu handler, and reads the HTML rendered in the About
 * dialog's web view to check the version values and the project link.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The About box shows the page with the versions filled in and its links. */
class AboutTest {

    @Test
    void aboutShowsVersionsAndLinks() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.later(() -> c.onMenuItemAbout(null));
        Stage about = MainWindow.window("About");
        WebView web = FxTestSupport.onFx(() -> (WebView) ((BorderPane) ((DialogPane) about.getScene().getRoot()).getContent()).getCenter());
        // A one-element array lets the polling lambda store the last HTML it read.
        String[] html = {""};
        assertTrue(FxTestSupport.waitUntil(() -> {
            try {
                html[0] = FxTestSupport.onFx(() -> (String) web.getEngine().executeScript("document.documentElement.outerHTML"));
            } catch (Exception e) {
                // The script can fail before the page has loaded, so a failure just means poll
                // again.
                return false;
            }
            return html[0].contains("ffmpeg.org");
        }, 10));
        assertTrue(html[0].contains("3.5.2-230327") && html[0].contains(new Settings().getEngineVersion()) && html[0].contains("5.0.1"));
        // No placeholder token may remain, which shows each one was replaced.
        assertFalse(html[0].contains("@yt-version") || html[0].contains("@pmd-version") || html[0].contains("@ffmpeg-version"));
        assertTrue(html[0].contains("href=\"https://github.com/yt-dlp/yt-dlp\""));
        MainWindow.press(about, "Close");
    }
}
