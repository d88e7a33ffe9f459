/*
 * URL checks on the main window. A page with several formats must enable Download and fill the
 * source box with three entries, while text that is not a URL must disable Download and leave one
 * source. A URL copied to the clipboard must reach the field by itself. The second test swaps the
 * engine for a shell command that sleeps, then prints media JSON. During the sleep the FX thread
 * must stay responsive, and sizes over 2 GB must be read and shown correctly.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** A valid URL enables Download and fills the sources of a several-format media; an invalid one disables it. */
class UrlCheckTest {

    @Test
    void validUrlEnablesDownloadAndListsSourcesInvalidDisables() throws Exception {
        String site = MainWindow.site();
        MainWindow.open();
        TextField field = MainWindow.node("textFieldUrl");
        Button download = MainWindow.node("buttonDownload");
        ComboBox<?> sources = MainWindow.node("comboBoxSource");

        FxTestSupport.onFx(() -> field.setText(site + "/multi.html"));
        // Three sources here means two formats plus the one entry that remains for an invalid URL.
        assertTrue(FxTestSupport.waitUntil(() -> !download.isDisabled() && sources.getItems().size() == 3, 30));

        FxTestSupport.onFx(() -> field.setText("not a url"));
        assertTrue(FxTestSupport.waitUntil(download::isDisabled, 10));
        assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 1, 10));

        // copied with clipboard watching on
        FxTestSupport.copy(site + "/night%20song.mp3");
        // No code sets the field here; the copied URL must be picked up from the clipboard.
        assertTrue(FxTestSupport.waitUntil(() -> field.getText().endsWith("night%20song.mp3") && !download.isDisabled(), 30));
        FxTestSupport.onFx(() -> field.setText(""));
    }

    @Test
    void checkLeavesTheWindowLiveAndReadsSizesOverTwoGigabytes() throws Exception {
        MainWindow.open();
        TextField field = MainWindow.node("textFieldUrl");
        ComboBox<?> sources = MainWindow.node("comboBoxSource");
        // Both sizes exceed the int range of 2147483647, so they only come out right if read as
        // long: 3000000000 bytes shows as 3.0 GB and 2500000000 as 2.5 GB, dividing by 10^9.
        String json = "{\"title\":\"Long film\",\"formats\":[{\"format_id\":\"1\",\"ext\":\"mp4\",\"filesize\":3000000000},"
                + "{\"format_id\":\"2\",\"ext\":\"webm\",\"filesize\":2500000000}]}";
        MainWindow.withEngine("sleep 2; echo '" + json + "'", () -> {
            FxTestSupport.onFx(() -> field.setText("http://127.0.0.1:1/long%20film.mp4"));
            Thread.sleep(500);
            // Half a second into the two-second engine sleep, fxDelay must stay under 1000, so the
            // check must not block the FX thread.
            assertTrue(MainWindow.fxDelay() < 1000);
            assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 3, 10));
        });
        // The 2.5 GB webm entry comes before the 3.0 GB mp4, the reverse of their order in the
        // JSON.
        assertTrue(sources.getItems().get(1).toString().endsWith("(2.5 GB)"), sources.getItems().toString());
        assertTrue(sources.getItems().get(2).toString().endsWith("(3.0 GB)"), sources.getItems().toString());
        FxTestSupport.onFx(() -> field.setText(""));
    }
}
